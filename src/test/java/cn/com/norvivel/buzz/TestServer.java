package cn.com.norvivel.buzz;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import cn.com.norvivel.buzz.activity.LoginActivity;
import cn.com.norvivel.buzz.utils.PreferencesUtils;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import buzzserver.BuzzServer;

import static org.junit.Assert.assertTrue;

/**
 * The server's stand-in on a free local port, with the app pointed at it
 * ({@code @ClassRule public static final TestServer server = new TestServer();}),
 * and what the tests share: letting time pass, a logged-in member, pictures and the phone's photo list.
 */
public final class TestServer extends ExternalResource {
    private BuzzServer server;

    @Override
    protected void before() throws Exception {
        server = new BuzzServer(0).start();
        System.setProperty("buzz.server", server.baseUrl());
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** The running server. */
    public BuzzServer get() {
        return server;
    }

    /** Lets the app's time pass (up to 25 s, 10 s of real time for its background work) until the condition holds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            run(100);
        }
        assertTrue(condition.call());
    }

    /** Lets ms of the app's time pass, giving its background work (AsyncTasks, images) real time too. */
    public static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(40);
        }
    }

    /**
     * A new member logged in through the login screen (the app keeps its cookie), past the first launch's guide.
     * Its id is its own, so the local photos and films of other tests' members are not this one's.
     */
    public BuzzServer.Member login(String mobile) throws Exception {
        BuzzServer.Member m = server.addMember(mobile, "abc123");
        m.userId = "m" + System.nanoTime();
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.login_ed_nickname)).setText(m.mobile);
        ((EditText) a.findViewById(R.id.login_ed_password)).setText(m.password);
        a.findViewById(R.id.login_btn).performClick();
        until(a::isFinishing);
        PreferencesUtils.setFirstLauncher(a, false);
        return m;
    }

    /** A picture file of one colour in the app's external files folder. */
    public static String picture(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }

    /** The phone's photo list (MediaStore images, all in the album "Camera"): these files. */
    public static void media(final String... paths) {
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
            public Cursor query(Uri uri, String[] projection, String s, String[] a, String order) {
                MatrixCursor c = new MatrixCursor(projection);
                for (int row = 0; row < paths.length; row++) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = projection[i].equals(MediaStore.Images.Media._ID) ? row + 1
                                : projection[i].equals(MediaStore.Images.Media.DATA) ? paths[row] : "Camera";
                    }
                    c.addRow(values);
                }
                return c;
            }
        });
    }
}
