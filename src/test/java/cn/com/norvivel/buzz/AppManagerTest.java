/*
 * Opens four activities in order through open, which registers each with AppManager. It then
 * checks that finishToActivity(Home) finishes those opened after Home and keeps Home and the one
 * before it, and that AppExit finishes the rest.
 */
package cn.com.norvivel.buzz;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    public static class Home extends Activity {
    }

    /**
     * Used for every non-target screen, so only one registered activity is of class Home.
     */
    public static class Screen extends Activity {
    }

    private Activity open(Class<? extends Activity> cls) {
        // Only create() is run, so the test itself never destroys these activities.
        Activity activity = Robolectric.buildActivity(cls).create().get();
        AppManager.getAppManager().addActivity(activity);
        return activity;
    }

    @Test
    public void finishToActivityKeepsTheTargetAndBelow_AppExitFinishesTheRest() {
        Activity below = open(Screen.class);
        Activity home = open(Home.class);
        Activity edit = open(Screen.class);
        Activity share = open(Screen.class);

        AppManager.getAppManager().finishToActivity(Home.class);
        assertTrue(edit.isFinishing());
        assertTrue(share.isFinishing());
        assertFalse(home.isFinishing());
        assertFalse(below.isFinishing());

        // a finished screen leaves the stack from its onDestroy
        AppManager.getAppManager().finishActivity(share);
        AppManager.getAppManager().AppExit(home);
        assertTrue(home.isFinishing());
        assertTrue(below.isFinishing());
    }
}
