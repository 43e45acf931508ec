/*
 * Tests the camera screen with shadows for the two devices. The camera focuses at once and
 * delivers a green 640x480 JPEG. The recorder writes a real clip by running an external ffmpeg
 * process when it starts, then reports the maximum duration on the main looper once that many
 * milliseconds of looper time have passed. open registers a back camera and two camcorder
 * profiles, builds the screen and fires the surface callbacks by hand; surface and shutter then
 * stand in for the surface coming or going and for touches on the shutter. The tests cover a
 * photo, a video that is too short and one held to 10 s, where a tap focuses, and a clip cut short
 * by leaving the screen.
 */
package cn.com.norvivel.buzz.cinema.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.TimeUnit;

import cn.com.norvivel.buzz.R;

import static cn.com.norvivel.buzz.cinema.activity.MicrofilmMakingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera takes a photo and a video of 10 s for the film's slots. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraActivityTest.CameraDevice.class, CameraActivityTest.RecorderDevice.class})
public class CameraActivityTest {

    /** Robolectric's camera, focusing at once and delivering a 640x480 JPEG. */
    @Implements(Camera.class)
    public static class CameraDevice extends ShadowCamera {
        /** The camera that focused last. */
        static Camera focused;
        /**
         * The Camera this shadow stands for, handed back to the callbacks and kept as the focused
         * camera.
         */
        @RealObject
        Camera real;

        /**
         * Records this camera, so a test can read the parameters the screen set for focusing, and
         * answers at once with success on the calling thread.
         */
        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            focused = real;
            callback.onAutoFocus(true, real);
        }

        /**
         * Calls only the JPEG callback; the shutter and raw callbacks are not called.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(Color.GREEN);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), real);
        }
    }

    /** Robolectric's media recorder, writing a clip and reporting the maximum duration when it is reached. */
    @Implements(MediaRecorder.class)
    public static class RecorderDevice extends ShadowMediaRecorder {
        /**
         * The recorder this shadow stands for, passed to the info listener.
         */
        @RealObject
        MediaRecorder real;
        /**
         * Output path, maximum duration in ms, and the info listener, kept from the setters below
         * for use in start().
         */
        String path;
        int max;
        MediaRecorder.OnInfoListener info;
        /**
         * Posts to the main looper, so the "maximum reached" report only runs when a test lets
         * looper time pass, e.g. idleMainLooper for 10 s.
         */
        final Handler clock = new Handler(Looper.getMainLooper());

        @Implementation
        protected void setOutputFile(String path) {
            // Each setter calls the Robolectric shadow too, so its own records stay as they were.
            super.setOutputFile(path);
            this.path = path;
        }

        @Implementation
        protected void setMaxDuration(int ms) {
            super.setMaxDuration(ms);
            max = ms;
        }

        @Implementation
        protected void setOnInfoListener(MediaRecorder.OnInfoListener listener) {
            super.setOnInfoListener(listener);
            info = listener;
        }

        @Implementation
        protected void start() {
            super.start();
            // Blocks until ffmpeg has written a 640x480, 30 fps H.264 test pattern into the output
            // file; the length is max / 1000 in whole seconds, so 10000 ms gives 10 s. The exit
            // code is not checked, and a failure to run the process is rethrown unchecked.
            try {
                new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=s=640x480:r=30:d=" + max / 1000,
                        "-c:v", "libx264", "-preset", "ultrafast", "-f", "mp4", path).inheritIO().start().waitFor();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Needs setOnInfoListener to have been called before start, since the posted report
            // calls the saved listener after max ms.
            clock.postDelayed(() -> info.onInfo(real, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0), max);
        }
    }

    // A phone whose back camera's sensor is not turned.
    static CameraActivity open(boolean photo) {
        return open(photo, 0);
    }

    /** The screen on a phone whose back camera's sensor is turned by the given degrees. */
    static CameraActivity open(boolean photo, int sensorOrientation) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = sensorOrientation;
        // Camera 0 is the back camera, with 480p and 720p profiles whose frames are 640x480 and
        // 1280x720.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_480P, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P,
                ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_720P, 2, 2, 4000000, 30, 1280, 720, 3, 96000, 44100, 1));
        // true opens the screen for a photo, false for a video.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("to_take_picture", photo);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().visible().get();
        // Robolectric creates no real surface, so the preview's callbacks are told it exists.
        surface(camera, true);
        return camera;
    }

    /** The preview's surface comes (the screen shows) or goes (the screen leaves). */
    static void surface(CameraActivity camera, boolean created) {
        SurfaceView surface = (SurfaceView) camera.findViewById(R.id.surfaceView);
        SurfaceHolder holder = surface.getHolder();
        // Calls every callback the screen registered on the fake holder, which is how the screen
        // learns the surface is there or gone.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            if (created) {
                c.surfaceCreated(holder);
            } else {
                c.surfaceDestroyed(holder);
            }
        }
    }

    // One touch at (5, 5) on the shutter with the current uptime; a press and a release are two
    // calls.
    static void shutter(CameraActivity camera, int action) {
        View btn = camera.findViewById(R.id.shutterBtn);
        long now = SystemClock.uptimeMillis();
        btn.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
    }

    @Test
    public void photoForASlot() throws Exception {
        final CameraActivity camera = open(true);
        shutter(camera, MotionEvent.ACTION_DOWN);
        shutter(camera, MotionEvent.ACTION_UP);
        waitFor(() -> camera.isFinishing());
        // A photo finishes with result code 3 and the file's path.
        assertEquals(3, shadowOf(camera).getResultCode());
        Bitmap photo = BitmapFactory.decodeFile(shadowOf(camera).getResultIntent().getStringExtra("picture_path"));
        assertEquals(640, photo.getWidth());
        // The pixel must still be strongly green and barely red after the JPEG round trip.
        assertTrue(Color.green(photo.getPixel(10, 10)) > 240 && Color.red(photo.getPixel(10, 10)) < 16);
    }

    @Test
    public void videoOfTenSecondsOnlyWhenHeldToTheEnd() throws Exception {
        CameraActivity camera = open(false);
        // released after 3 s: too short, the clip is dropped
        shutter(camera, MotionEvent.ACTION_DOWN);
        // Three seconds of looper time, too short for the recorder's report, before release.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        shutter(camera, MotionEvent.ACTION_UP);
        assertEquals(camera.getString(R.string.video_record_length_too_short), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The dropped clip leaves nothing in the DCIM folder, which may also not exist.
        File[] clips = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM).getPath()).listFiles();
        assertTrue(clips == null || clips.length == 0);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // held: the recorder stops itself at 10 s and the clip is offered
        shutter(camera, MotionEvent.ACTION_DOWN);
        // Ten seconds of looper time let the recorder's posted report run, which stops the
        // recording and brings up the save dialog.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(camera.getString(R.string.save_record_video_or_not), shadowOf(save).getMessage());
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A kept video finishes with result code 4, its path pointing at a non-empty file, and the
        // screen is not destroyed.
        assertEquals(4, shadowOf(camera).getResultCode());
        assertTrue(new File(shadowOf(camera).getResultIntent().getStringExtra("video_path")).length() > 0);
        assertFalse(camera.isDestroyed());
    }

    @Test
    public void tapFocusesWhereTappedAndThePhotoTakesThePreviewSize() throws Exception {
        // a phone whose sensor lies turned by 90 degrees to the upright screen, as most do
        CameraActivity camera = open(true, 90);
        // a tap at the preview's top right is the sensor's top left
        View preview = camera.findViewById(R.id.surfaceView);
        long now = SystemClock.uptimeMillis();
        // The tap is at 80% of the width and 20% of the height, with the main looper run between
        // its press and release.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, preview.getWidth() * 0.8f, preview.getHeight() * 0.2f, 0));
        ShadowLooper.idleMainLooper();
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, preview.getWidth() * 0.8f, preview.getHeight() * 0.2f, 0));
        Camera.Parameters params = CameraDevice.focused.getParameters();
        android.graphics.Rect area = params.getFocusAreas().get(0).rect;
        // Focus areas use coordinates from -1000 to 1000 with 0 at the centre, so negative right
        // and bottom put the whole area in the sensor's top-left quarter.
        assertTrue(area.toString(), area.right < 0 && area.bottom < 0);
        // the picture size the device offers that equals the preview's
        assertEquals(params.get("preview-size"), params.get("picture-size"));
    }

    @Test
    public void aClipCutShortByLeavingTheScreenIsDroppedAndTheNextOneRecords() throws Exception {
        CameraActivity camera = open(false);
        shutter(camera, MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // a call comes in while the shutter is held; back on the screen, the shutter is held again
        surface(camera, false);
        surface(camera, true);
        assertEquals(camera.getString(R.string.video_record_length_too_short), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Holding the shutter again after dismissing the dialog must record a full clip and offer
        // it for saving.
        shutter(camera, MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(camera.getString(R.string.save_record_video_or_not), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
