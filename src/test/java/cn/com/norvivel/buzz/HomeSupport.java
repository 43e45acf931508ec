package cn.com.norvivel.buzz;

import android.content.Context;

import cn.com.norvivel.buzz.https.CookieHttpUtils;
import cn.com.norvivel.buzz.utils.PreferencesUtils;

import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import buzzserver.BuzzServer;

/** What the home and My Page tests share: letting time pass, and a logged-in member. */
public final class HomeSupport {
    private HomeSupport() {
    }

    /** Waits (up to 10 s of app time) until the condition holds. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            run(100);
        }
        return condition.call();
    }

    /** Lets ms of the app's time pass, giving its background work (AsyncTasks, images) real time too. */
    public static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(40);
        }
    }

    /** A member logged in on the server (the app keeps its cookie) and in the app's local state. */
    public static BuzzServer.Member login(BuzzServer server, Context context) {
        BuzzServer.Member m = server.addMember("13800000001", "abc123");
        // an id of its own, so the local photos and films of other tests' members are not this one's
        m.userId = "home" + System.nanoTime();
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", m.mobile);
        params.put("password", m.password);
        new CookieHttpUtils().doPost("https://api.club.example/v1/member/login", params, "UTF-8", context);
        PreferencesUtils.saveBooleanToSP(context, true);
        PreferencesUtils.setUserID(context, m.userId);
        PreferencesUtils.setFirstLauncher(context, false);
        return m;
    }
}
