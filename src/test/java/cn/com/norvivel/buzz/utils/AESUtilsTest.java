/*
 * Runs under Robolectric and checks that PreferencesUtils stores the user ID in the default shared
 * preferences without its plain digits, reads it back unchanged, and reads null back after null is
 * set.
 */
package cn.com.norvivel.buzz.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AESUtilsTest {

    @Test
    public void userIdIsStoredEncryptedAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        PreferencesUtils.setUserID(context, "会员10086");

        String stored = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PreferencesKeyName.PREFERENCES_LOGINUSERID, null);
        // This only proves the digits do not appear verbatim in the stored value. If nothing had
        // been written under that key, stored would be null and this line would throw instead of
        // failing the assertion.
        assertFalse(stored.contains("10086"));
        assertEquals("会员10086", PreferencesUtils.getUserID(context));

        PreferencesUtils.setUserID(context, null);
        assertNull(PreferencesUtils.getUserID(context));
    }
}
