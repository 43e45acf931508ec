package cn.com.norvivel.buzz.utils;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CommonUtilsTest {

    /** The "new materials" badges: server update time against the one stored when last seen. */
    @Test
    public void isFirstDateLater() throws Exception {
        assertTrue(CommonUtils.isFirstDateLater("2015-03-02 10:00:00", "2015-03-01 23:59:59"));
        assertFalse(CommonUtils.isFirstDateLater("2015-03-01 10:00:00", "2015-03-01 10:00:00"));
        assertFalse(CommonUtils.isFirstDateLater("2015-02-01 10:00:00", "2015-03-01 10:00:00"));
        // nothing stored yet: any server time is new; no server time yet: nothing is new
        assertTrue(CommonUtils.isFirstDateLater("2015-03-01 10:00:00", null));
        assertFalse(CommonUtils.isFirstDateLater(null, "2015-03-01 10:00:00"));
    }
}
