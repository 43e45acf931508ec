/*
 * Exercises My Page in TabHostActivity, with photos and films stored straight into the local
 * databases before the activity is built. It checks the counts and that only the logged-in user's
 * rows are shown. It also checks in-row film play, pausing for full screen and resuming, and the
 * share intents for a film and a photo. The second test checks that the page keeps its two pages
 * after a login screen is shown over it, and that the big-photo page keeps its photo when the
 * activity is made again.
 */
package cn.com.norvivel.buzz.fragment.myspace;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.TestServer;
import cn.com.norvivel.buzz.activity.TabHostActivity;
import cn.com.norvivel.buzz.cinema.activity.CinemaSaveShareActivity;
import cn.com.norvivel.buzz.db.database.MicroFilmDatabaseManager;
import cn.com.norvivel.buzz.db.database.PhotosDB;
import cn.com.norvivel.buzz.entity.MicroFilm;
import cn.com.norvivel.buzz.entity.PhotosDBEntity;
import cn.com.norvivel.buzz.photos.activity.PhotosShareActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static cn.com.norvivel.buzz.TestServer.run;
import static cn.com.norvivel.buzz.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyPageFragmentTest {
    @ClassRule
    public static final TestServer server = new TestServer();

    @Test
    public void myPageShowsTheUsersPhotosAndFilms_aPhotoOpensBigAndGoesToShare() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // login returns the member whose userId tags the rows stored below.
        String userId = server.login("13820000001").userId;
        long now = System.currentTimeMillis();
        // One photo for the user and an identical one for another owner. The photo count of 1
        // below shows the page filters by user id.
        for (String owner : new String[]{userId, "someone else"}) {
            PhotosDBEntity photo = new PhotosDBEntity();
            photo.setUserId(owner);
            photo.setName("20261217101010");
            photo.setTitle("宝宝的生日");
            photo.setUploaddate(now);
            photo.setPhoto(context.getExternalFilesDir(null) + "/photo.jpg");
            photo.setPhotoThumbnail(context.getExternalFilesDir(null) + "/photo_thumbnail.jpg");
            photo.setTag("生日");
            PhotosDB.getInstance(context).insertPhotosInfo(photo);
        }
        MicroFilm film = new MicroFilm();
        film.setUserId(userId);
        film.setTitle("我的微电影");
        film.setDescription("一岁了");
        film.setVideoUri("file://" + context.getExternalFilesDir(null) + "/film.mp4");
        film.setCoverUri("file://" + context.getExternalFilesDir(null) + "/cover.png");
        film.setThumbnailUri(film.getCoverUri());
        film.setCreateTime(now);
        film.setUpdateTime(now);
        MicroFilmDatabaseManager.getInstance(context).saveMicrofilm(film);

        TabHostActivity a = Robolectric.buildActivity(TabHostActivity.class).setup().get();
        a.findViewById(R.id.mypageBtn).performClick();
        run(500);
        assertEquals("1", ((TextView) a.findViewById(R.id.tv_photo_num)).getText().toString());
        assertEquals("1", ((TextView) a.findViewById(R.id.tv_mv_num)).getText().toString());
                // a film plays in its row until the page changes; its share button opens the film's share screen
        ViewPager pages = (ViewPager) a.findViewById(R.id.id_vp_mypage);
        // Page 1 of the pager holds the film list; page 0 holds the photo grid used at the end.
        pages.setCurrentItem(1);
        run(300);
        ListView films = (ListView) a.findViewById(R.id.lv_my_page_mv);
        films.getChildAt(0).findViewById(R.id.btn_movie_play).performClick();
        run(300);
        // The play button hides while the film plays inside its row.
        assertEquals(View.INVISIBLE, films.getChildAt(0).findViewById(R.id.btn_movie_play).getVisibility());
        // full screen hands the film to a player and leaves the row paused; play goes on from there
        VideoView video = (VideoView) films.getChildAt(0).findViewById(R.id.vv_my_movie);
        // Robolectric's VideoView does not prepare by itself, so the prepared listener is called
        // by hand (with no player) to start playback.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        video.seekTo(2000); // two seconds in (Robolectric's video view keeps no clock)
        films.getChildAt(0).findViewById(R.id.iv_big).performClick();
        run(300);
        // The full-screen button sends a VIEW intent and pauses the row's video.
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(video.isPlaying());
        films.getChildAt(0).findViewById(R.id.btn_movie_play).performClick();
        run(300);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        // The second play resumes at the 2000 ms position set before full screen, not at zero.
        assertEquals(2000, video.getCurrentPosition());
        pages.setCurrentItem(0);
        run(300);
        // Going back to page 0 stops the film and shows its play button again.
        assertEquals(View.VISIBLE, films.getChildAt(0).findViewById(R.id.btn_movie_play).getVisibility());
        films.getChildAt(0).findViewById(R.id.iv_share).performClick();
        Intent shareFilm = shadowOf(a).getNextStartedActivity();
        assertEquals(CinemaSaveShareActivity.class.getName(), shareFilm.getComponent().getClassName());
        // The MicroFilm travels as a Serializable extra; its description shows it is the saved
        // film.
        assertEquals("一岁了", ((MicroFilm) shareFilm.getSerializableExtra("microfilm")).getDescription());

        GridView grid = (GridView) a.findViewById(R.id.gv_my_page_photo);
        assertEquals(1, grid.getAdapter().getCount());

        // A null view with position 0 and id 0 is enough for the grid's listener to open the
        // photo.
        grid.performItemClick(null, 0, 0);
        run(300);
        assertTrue(a.getFragment() instanceof PhotoBigFragment);
        a.findViewById(R.id.title_right_layout).performClick();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotosShareActivity.class.getName(), share.getComponent().getClassName());
        // The share intent names the source fragment in "mark" and carries the photo's path, its
        // name as "currentTime" and 0 for "isUpload". The -1 default would show up if the extra
        // were absent.
        assertEquals("PhotoBigFragment", share.getStringExtra("mark"));
        assertEquals(context.getExternalFilesDir(null) + "/photo.jpg", share.getStringExtra("path"));
        assertEquals("20261217101010", share.getStringExtra("currentTime"));
        assertEquals(0, share.getIntExtra("isUpload", -1));
    }

    @Test
    public void myPageKeepsTwoPagesAfterALoginOverIt_theBigPhotoComesBackAfterATurn() throws Exception {
        PhotosDBEntity photo = new PhotosDBEntity();
        // A photo for this user, so the big-photo page has a path to share after the activity is
        // made again.
        photo.setUserId(server.login("13820000002").userId);
        photo.setName("20261218090000");
        photo.setPhoto("/sdcard/turn.jpg");
        PhotosDB.getInstance(RuntimeEnvironment.getApplication()).insertPhotosInfo(photo);
        ActivityController<TabHostActivity> c = Robolectric.buildActivity(TabHostActivity.class).setup();
        final TabHostActivity a = c.get();
        a.findViewById(R.id.mypageBtn).performClick();
        run(500);
        // the create screen answers that a login is needed: the login screen over My Page, then back to it
        a.findViewById(R.id.rlCreate).performClick();
        // The create screen's request is answered with result code 1, and My Page then puts the
        // login screen over itself.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, 1, null);
        run(300);
        ((EditText) a.findViewById(R.id.login_ed_nickname)).setText("13820000002");
        ((EditText) a.findViewById(R.id.login_ed_password)).setText("abc123");
        a.findViewById(R.id.login_btn).performClick();
        // After the login the top fragment is MyPageFragment again.
        until(() -> a.getFragment() instanceof MyPageFragment);
        // The pager still has both pages after the login fragment was shown over it.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.id_vp_mypage)).getAdapter().getCount());

        ((GridView) a.findViewById(R.id.gv_my_page_photo)).performItemClick(null, 0, 0);
        run(300);
        // recreate rebuilds the activity. From here c.get() is the new instance and a is no longer
        // used.
        c.recreate(); // the phone is turned
        // The restored fragment in R.id.container is looked up on the new activity. Sharing from
        // it must give the stored path, so the big-photo page kept its photo across the rebuild.
        c.get().getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.title_right_layout).performClick();
        assertEquals("/sdcard/turn.jpg", shadowOf(c.get()).getNextStartedActivity().getStringExtra("path"));
    }
}
