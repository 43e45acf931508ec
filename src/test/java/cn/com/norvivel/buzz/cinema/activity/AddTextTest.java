/*
 * Checks the caption screen of a template-5 film with one photo slot left empty: the list holds
 * only the filled slots, and each caption is stored on the slot its row stands for, cut to 10
 * characters. After the captions are finished, the film screen is taken through a restart and the
 * test waits until the engine's view shows the first caption. The preparation reuses the
 * film-making test's and clears the shared CinemaResources first.
 */
package cn.com.norvivel.buzz.cinema.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.cinema.utils.CustomUnityPlayer;
import cn.com.norvivel.buzz.entity.Template;

import static cn.com.norvivel.buzz.cinema.activity.MicrofilmMakingTest.select;
import static cn.com.norvivel.buzz.cinema.activity.MicrofilmMakingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Captions of up to 10 characters per photo, shown by the engine when the film plays again. */
@RunWith(RobolectricTestRunner.class)
public class AddTextTest {

    /**
     * Same preparation as the film-making test, and a clean CinemaResources so captions from other
     * tests are not in the slots.
     */
    @Before
    public void setUp() {
        new MicrofilmMakingTest().setUp();
        CinemaResources.clear();
    }

    @Test
    public void captionsGoToTheirPhotosAndToTheEngine() throws Exception {
        ActivityController<MicrofilmMakingActivity> making = Robolectric.buildActivity(MicrofilmMakingActivity.class).create().start();
        select(making.get(), Template.TEMPLATE5);
        // With slot 1 empty the list has 4 rows, which map to the filled slots in order: row 0 to
        // slot 0, row 1 to slot 2, row 2 to slot 3 and row 3 to slot 4.
        CinemaResources.images[1].setPath(null); // a slot left empty
        making.resume().visible();
        making.get().findViewById(R.id.addTextBtn).performClick();
        Intent toText = shadowOf(making.get()).getNextStartedActivity();
        AddTextActivity text = Robolectric.buildActivity(AddTextActivity.class, toText).setup().visible().get();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) text.findViewById(R.id.text_edit_listview);
        assertEquals(4, list.getCount());
        ((EditText) list.getChildAt(0).findViewById(R.id.text_edit_listitem_edittext)).setText("生日快乐");
        ((EditText) list.getChildAt(1).findViewById(R.id.text_edit_listitem_edittext)).setText("一二三四五六七八九十十一");
        ((EditText) list.getChildAt(3).findViewById(R.id.text_edit_listitem_edittext)).setText("再见");
        text.findViewById(R.id.title_right_layout).performClick();

        assertEquals("生日快乐", CinemaResources.images[0].getText());
        assertEquals(null, CinemaResources.images[1].getText());
        // Row 1's twelve characters (ten, then two more) are kept as the first ten only.
        assertEquals("一二三四五六七八九十", CinemaResources.images[2].getText());
        // Row 3 lands on slot 4, not slot 3, because the empty slot 1 has no row.
        assertEquals("再见", CinemaResources.images[4].getText());
        assertEquals(MicrofilmMakingActivity.class.getName(), shadowOf(text).getNextStartedActivity().getComponent().getClassName());

        // back on the film screen the animation plays again with the captions
        making.pause().stop().restart().start().resume();
        final ViewGroup engine = (ViewGroup) CustomUnityPlayer.getUnityView();
        // The engine view's child at index 1 must come to show the caption of the first slot.
        waitFor(() -> "生日快乐".contentEquals(((TextView) engine.getChildAt(1)).getText()));
    }
}
