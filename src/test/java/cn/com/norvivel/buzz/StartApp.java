package cn.com.norvivel.buzz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static cn.com.norvivel.buzz.TestServer.run;

/**
 * The start command, not a test (its name keeps it out of the normal test run):
 * mvn -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * It brings the server stand-in up and starts the launcher activity the manifest names: the first
 * launch shows the guide, whose last picture's start button is pressed; a later launch runs through
 * the splash, the version check and the news banner. Each time it prints the texts on the screen and
 * writes a PNG of it into the build folder (target/, or -Dbuild.dir).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @ClassRule
    public static final TestServer server = new TestServer();

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);

        ActivityController<? extends Activity> first = Robolectric.buildActivity(cls, main).setup();
        ViewPager guide = (ViewPager) first.get().findViewById(R.id.splashPager);
        guide.setCurrentItem(guide.getAdapter().getCount() - 1);
        run(3000);
        show(first.get(), "start-guide.png");
        first.get().findViewById(R.id.splashStartBtn).performClick();
        run(500);
        first.pause().stop().destroy();

        ActivityController<? extends Activity> later = Robolectric.buildActivity(cls, main).setup();
        run(500);
        show(later.get(), "start-splash.png");
        run(6000);
        show(later.get(), "start-home.png");
        later.pause().stop().destroy();
    }

    private static void show(Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("---- " + activity.getClass().getSimpleName() + " (" + png + ")");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("build.dir", "target"), png);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("---- screen written to " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (!covered(group, i)) {
                    printTexts(group.getChildAt(i));
                }
            }
        }
    }

    /** Whether a view drawn later in the group (a fragment, the guide, the splash) covers child i. */
    private static boolean covered(ViewGroup group, int i) {
        View child = group.getChildAt(i);
        for (int j = i + 1; j < group.getChildCount(); j++) {
            View above = group.getChildAt(j);
            if (above.getVisibility() == View.VISIBLE && above.getLeft() <= child.getLeft() && above.getTop() <= child.getTop()
                    && above.getRight() >= child.getRight() && above.getBottom() >= child.getBottom()) {
                return true;
            }
        }
        return false;
    }
}
