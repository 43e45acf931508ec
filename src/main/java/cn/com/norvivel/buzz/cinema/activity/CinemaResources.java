/*
 * Holds the movie-making selections as process-wide static state: the current template, one
 * ImageInfo slot per template photo, the chosen music and video, and the finished output path.
 * Choosing a template resizes the image slots and checks whether the template's default music is
 * already extracted. If it is not, the ending video and music tracks are copied out of raw
 * resources on a background task before the default music path is chosen; otherwise the path is
 * chosen at once. createMemento stores cloned copies of the template's images, music and video,
 * and restoreMemento puts them back.
 */
package cn.com.norvivel.buzz.cinema.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.cinema.utils.FfmpegUtil;
import cn.com.norvivel.buzz.cinema.utils.FileUtil;
import cn.com.norvivel.buzz.entity.ImageInfo;
import cn.com.norvivel.buzz.entity.Music;
import cn.com.norvivel.buzz.entity.MusicInfo;
import cn.com.norvivel.buzz.entity.Template;
import cn.com.norvivel.buzz.entity.VideoInfo;
import cn.com.norvivel.buzz.utils.CommonConst;
import cn.com.norvivel.buzz.utils.ProgressHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CinemaResources implements CommonConst {
    private static final String TAG = "CinemaResources";

    public static String finishedCinemaPath;
    public static VideoInfo videoInfo;//视频选择
    public static MusicInfo musicInfo;//音乐选择
    public static ImageInfo[] images;//图片选择
    private static Template curTemplate;//模板选择
    /**
     * At most one extraction task is tracked; a later template whose music is missing cancels it
     * and calls FfmpegUtil.stop first.
     */
    private static ReadResFromRaw readTemplateResFromRaw;

    public static void setCurTemplate(Activity activity, Template template, boolean showdialog, DialogInterface.OnDismissListener onDismissListener) {
        // Passing the current template again does nothing at all, and in that case
        // onDismissListener is not called either.
        if (curTemplate != template) {
            curTemplate = template;

            if (template != null) {
                int photoNum = template.getPhotoNum();
                // Slots only grow. For example, going from 5 slots to a template with 8 photos
                // copies the array to length 8 and fills indices 5 to 7 with new ImageInfo
                // objects. A smaller template keeps the extra slots, so images.length can exceed
                // getPhotoNum.
                if (images == null || images.length == 0) {
                    images = new ImageInfo[photoNum];
                    for (int i = 0; i < photoNum; i++) {
                        images[i] = new ImageInfo();
                    }
                } else if (images.length < photoNum) {
                    int oriLength = images.length;
                    images = Arrays.copyOf(images, photoNum);
                    for (int i = oriLength; i < photoNum; i++) {
                        images[i] = new ImageInfo();
                    }
                } else if (images.length > photoNum) {
                }

                // videoInfo is created only for templates with video and is kept once it exists.
                if (template.hasVideo() && videoInfo == null) {
                    videoInfo = new VideoInfo();
                }

                if (musicInfo == null) {
                    musicInfo = new MusicInfo();
                }

                // Only the 45s music folder is checked to decide whether the template's resources
                // need extracting.
                if (!isMusicExists(activity, curTemplate.getDefaultMusic().name().toLowerCase() + ".mp4")) {
                    if (readTemplateResFromRaw != null) {
                        readTemplateResFromRaw.cancel(true);
                        FfmpegUtil.stop();
                        readTemplateResFromRaw = null;
                    }

                    Music music = curTemplate.getDefaultMusic();

                    List<Pair<Integer, String>> resourceMap = new ArrayList<>();
                    resourceMap.add(new Pair<>(curTemplate.getEndingVideoId(), activity.getExternalFilesDir(null) + "/ending_videos/" + curTemplate.getEndingVideoName()));//片尾
                    resourceMap.add(new Pair<>(music.getRawId45sWithAsides(), activity.getExternalFilesDir(null) + "/template_musics_45s/" + music.name().toLowerCase() + ".mp4"));//45秒音乐
                    resourceMap.add(new Pair<>(music.getRawId37sWithAsides(), activity.getExternalFilesDir(null) + "/template_musics_37s/" + music.name().toLowerCase() + ".mp4"));//37秒音乐
                    // The background-only tracks without asides are extracted only for music that
                    // allows voice recording.
                    if (music.canRecordVoice()) {
                        resourceMap.add(new Pair<>(music.getRawId45sWithoutAsides(), activity.getExternalFilesDir(null) + "/template_musics_45s_bg/" + music.name().toLowerCase() + ".mp4"));
                        resourceMap.add(new Pair<>(music.getRawId37sWithoutAsides(), activity.getExternalFilesDir(null) + "/template_musics_37s_bg/" + music.name().toLowerCase() + ".mp4"));
                    }

                    readTemplateResFromRaw = new ReadResFromRaw(activity, resourceMap,showdialog, onDismissListener);
                    readTemplateResFromRaw.execute();
                } else {
                    selectDefaultMusic(activity);
                    if (onDismissListener != null) {
                        // The dialog argument is null here, so listeners must not rely on it.
                        onDismissListener.onDismiss(null);
                    }
                }
            }

        }
    }

    /**
     * With a video path set, this uses the 45s track, but only if that video file exists;
     * otherwise musicInfo is left unchanged. With no video path, it uses the 37s track. musicInfo
     * and curTemplate must already be set.
     */
    public static void selectDefaultMusic(Activity activity) {
        if (videoInfo != null && !TextUtils.isEmpty(videoInfo.getPath())) {
            if ((new File(videoInfo.getPath())).exists()) {
                musicInfo.setPath(activity.getExternalFilesDir(null) + "/template_musics_45s/" + curTemplate.getDefaultMusic().name().toLowerCase() + ".mp4");
            }
        } else {
            musicInfo.setPath(activity.getExternalFilesDir(null) + "/template_musics_37s/" + curTemplate.getDefaultMusic().name().toLowerCase() + ".mp4");
        }
    }

    /**
     * Compares fileName with the names listed in the 45s folder and returns false when that folder
     * does not exist.
     */
    public static boolean isMusicExists(Activity activity, String fileName) {
        boolean isExists = false;
        File file = new File(activity.getExternalFilesDir(null) + "/template_musics_45s/");
        if (file.exists()) {
            for (String str : (new File(activity.getExternalFilesDir(null) + "/template_musics_45s/")).list()) {
                if (fileName.equals(str)) {
                    isExists = true;
                    break;
                }
            }
        }
        return isExists;
    }

    public static Template getCurTemplate() {
        return curTemplate;
    }

    public static void clear() {
        curTemplate = null;
        images = null;
        videoInfo = null;
        musicInfo = null;
        finishedCinemaPath = null;
    }

    /**
     * Checks only the first getPhotoNum slots. It returns true when images is null or empty or
     * every checked slot reports isEmpty, and it needs curTemplate whenever images is non-empty.
     */
    public static boolean hasNoImageSelected() {
        boolean hasNoImageSelected = true;
        if (images != null && images.length > 0) {
            for (int i = 0; i < curTemplate.getPhotoNum(); i++) {
                if (!images[i].isEmpty()) {
                    hasNoImageSelected = false;
                    break;
                }
            }
        }
        return hasNoImageSelected;
    }

    public static class ReadResFromRaw extends AsyncTask<Void, Void, Void> {

        private List<Pair<Integer, String>> resourceMap;
        private Template template;
        private boolean showdialog = true;
        private Activity activity;
        private DialogInterface.OnDismissListener onDismissListener;

        public ReadResFromRaw(Activity activity, List<Pair<Integer, String>> resourceMap,
                              boolean showdialog, DialogInterface.OnDismissListener onDismissListener) {
            this.activity = activity;
            this.resourceMap = resourceMap;
            this.showdialog = showdialog;
            this.onDismissListener = onDismissListener;
        }

        @Override
        protected void onPreExecute() {
            if (showdialog) {
                // The dismiss listener is handed to ProgressHelper together with the dialog.
                ProgressHelper.getInstance().show(activity, activity.getString(R.string.template_resources_init_ing), onDismissListener);
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (resourceMap != null && !resourceMap.isEmpty()) {
                    for (Pair<Integer, String> resource : resourceMap) {
                        // Entries with an empty target path are skipped. Because one try wraps the
                        // whole loop, an exception stops the remaining copies.
                        if (!TextUtils.isEmpty(resource.second)) {
                            FileUtil.readFileOutOfRaw(activity, resource.first, resource.second);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "ReadTemplateResFromRaw-doInBackground", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // Runs on the UI thread once copying ends, and picks the music path even if some
                // copies failed.
                selectDefaultMusic(activity);
                if (showdialog) {
                    ProgressHelper.getInstance().cancel(activity);
                }
            } catch (Exception e) {
                Log.e(TAG, "ReadTemplateResFromRaw-onPostExecute", e);
            }
            super.onPostExecute(aVoid);
        }
    }

    public static Memento createMemento() {
        return new CinemaResourcesMemento(curTemplate, images, musicInfo, videoInfo);
    }

    public static void restoreMemento(Memento moment) {
        if (moment instanceof CinemaResourcesMemento) {
            CinemaResourcesMemento memento = (CinemaResourcesMemento) moment;

            // The memento's objects are assigned directly, so edits made after a restore also
            // change the memento's copies.
            curTemplate = memento.curTemplate;
            images = memento.images;
            musicInfo = memento.musicInfo;
            videoInfo = memento.videoInfo;
        }
    }

    private static class CinemaResourcesMemento implements Memento {
        private Template curTemplate;
        private ImageInfo[] images;
        private MusicInfo musicInfo;
        private VideoInfo videoInfo;

        /**
         * images.clone copies only the array, so each element is cloned as well to keep later
         * edits out of the snapshot; the template itself is stored by reference.
         */
        public CinemaResourcesMemento(Template curTemplate, ImageInfo[] images, MusicInfo musicInfo, VideoInfo videoInfo) {
            try {
                this.curTemplate = curTemplate;
                if (images != null) {
                    this.images = images.clone();
                    for (int i = 0; i < this.images.length; i++) {
                        this.images[i] = images[i].clone();
                    }
                }

                if (musicInfo != null) {
                    this.musicInfo = musicInfo.clone();
                }
                if (videoInfo != null) {
                    this.videoInfo = videoInfo.clone();
                }
            } catch (CloneNotSupportedException e) {
                Log.e(TAG, "CloneNotSupportedException", e);
            }
        }
    }
}
