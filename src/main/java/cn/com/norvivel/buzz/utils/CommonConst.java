/*
 * Holds app-wide constants as implicitly public static final interface fields. They cover two
 * external-storage paths, relative folder and file names that other code appends to a root, file
 * suffixes, database and table names, video size values, and drawable-id arrays for flash icons,
 * splash images, photo frames and selectable pictures. The two storage paths call Environment
 * once, when the interface is first initialized, and keep that result afterwards. Several arrays
 * are parallel and must be edited together.
 */
package cn.com.norvivel.buzz.utils;

import android.hardware.Camera;
import android.os.Environment;

import cn.com.norvivel.buzz.R;

public interface CommonConst {
	// sdcard文件路徑
	public static final String PHOTOS_SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/buzz/photos/";

	// 根目录
	public static final String FISH_SAYING_ROOT = "/buzz";

	// 視頻路徑
	public static final String MIDEO_DIRECTORY = Environment.getExternalStorageDirectory() + "/buzz/medio";
	/**
	 * Parallel to FLASHMODE_DRAWABLE_IDS: index 0 pairs FLASH_MODE_OFF with the disabled-flash
	 * icon and index 1 pairs FLASH_MODE_ON with the enabled one, so both arrays must keep the same
	 * length and order.
	 */
	public static final String[] FLASHMODES = { Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON };
	public static final int[] FLASHMODE_DRAWABLE_IDS = { R.drawable.camera_layout_flash_disable, R.drawable.camera_layout_flash_able };
	public static final float BANNER_RATIO = 0.5538462f;
	public static final int[] SPLASH_PICS = { R.drawable.splash01, R.drawable.splash02, R.drawable.splash03 };
	public static final int VIDEO_FRAME_INTERVAL = 5000;
	/**
	 * The database name, the three table names below it and DB_VERSION are plain identifiers;
	 * renaming one makes the code refer to a different database or table than the one already
	 * stored on a device.
	 */
	public static final String DATABASE_NAME = "buzz_db";
	public static final String TABLE_NAME = "buzz_table";
	public static final String TABLE_NAME_MICROFILM = "buzz_microfilms";
	public static final String TABLE_NAME_RECORD_MUSICS = "buzz_record_musics";
	public static final int DB_VERSION = 2;
	public static final int CINEMA_PHOTO_MAXSIZE = 480;
	/**
	 * These relative directory paths start and end with a slash, so they can be appended to a root
	 * directory and then followed by a file name without adding separators.
	 */
	public static final String CINEMA_RESROUCE_DIR_PATH = "/cinemaRes/";
	public static final String COLLAGE_TEMPLATES_DOWNLOAD_DIR_PATH = "/download_materials/collage_templates/";
	public static final String PHOTO_FRAMES_DOWNLOAD_DIR_PATH = "/download_materials/photo_frames/";
	public static final String STICKERS_DOWNLOAD_DIR_PATH = "/download_materials/stickers/";
	public static final String TEXT_FRAMES_DOWNLOAD_DIR_PATH = "/download_materials/text_frames/";
	/**
	 * Three output folders share one leading segment, with covers and thumbnails nested under it.
	 */
	public static final String CINEMA_FINISHED_DIR_PATH = "/巧虎相机/";
	public static final String MICROFILM_COVER_DIR_PATH = "/巧虎相机/covers/";
	public static final String MICROFILM_THUMBNAIL_DIR_PATH = "/巧虎相机/thumbnails/";
	public static final int TEXT_ADD_MAX_LENGTH = 10;
	public static final String IMAGE_RESROUCE_DIR_PATH = "/images/";
	public static final String IMAGE_COLLAGE_DIR_PATH = "/collage_images/";
	/**
	 * Equals VIDEO_HEIGHT / VIDEO_WIDTH below: 360 / 480 = 0.75, so changing either size means
	 * updating this ratio too.
	 */
	public static final float VIDEO_RATIO = 0.75f;
	public static final String HTTP_URI_PREFFIX = "http://";
	public static final String FILE_URI_PREFFIX = "file://";
	public static final float PHOTO_FRAME_RATIO = 1.1312399f;
	/**
	 * Default microfilm title, a Chinese string meaning 'my micro film'.
	 */
	public static final String DEFAULT__MICROFILM_TITLE = "我的微电影";
	public static final int TEXT_HEIGHT_ON_PHOTO = 60;
	/**
	 * Common parent of the four *_DOWNLOAD_DIR_PATH folders above, each of which begins with this
	 * same segment.
	 */
	public static final String MATERIALS_DOWNLOAD_DIR_PATH = "/download_materials/";
	public static final String VIDEO_RECORD_DIR_PATH = "/cinemaRes/videos/";
	/**
	 * AUDIO_SUFFIX, VIDEO_SUFFIX and MP4_SUFFIX all hold '.mp4', so audio and video files named
	 * with these suffixes share one extension.
	 */
	public static final String AUDIO_SUFFIX = ".mp4";
	public static final String VIDEO_SUFFIX = ".mp4";
	public static final int VIDEO_HEIGHT = 360;
	public static final int VIDEO_WIDTH = 480;
	public static final String ENDING_VIDEO_DIR_PATH = "/ending_videos/";
	public static final String FFMPEG_FILE_NAME = "ffmpeg_v2.4.2";
	public static final String M4A_SUFFIX = ".m4a";
	public static final String AAC_SUFFIX = ".aac";
	public static final String PCM_SUFFIX = ".pcm";
	public static final String MP3_SUFFIX = ".mp3";
	public static final String MP4_SUFFIX = ".mp4";
	/**
	 * Exact identifier strings, including the space and capitals in 'UI Root'; any lookup by name
	 * depends on this spelling.
	 */
	public static final String UNITY_GAMEOBJECT_NAME = "UI Root";
	public static final String UNITY_START_METHOD_NAME = "startAnimation";
	public static final String UNITY_STOP_METHOD_NAME = "OnDestroyTempl";
	/**
	 * Each '_bg' folder sits beside its 37s or 45s counterpart, and the record folders below keep
	 * the same 37s/45s split.
	 */
	public static final String TEMPLATE_MUSIC_37s_DIR_PATH = "/template_musics_37s/";
	public static final String TEMPLATE_MUSIC_45s_DIR_PATH = "/template_musics_45s/";
	public static final String TEMPLATE_MUSIC_37s_WITHOUTASIDES_DIR_PATH = "/template_musics_37s_bg/";
	public static final String TEMPLATE_MUSIC_45s_WITHOUTASIDES_DIR_PATH = "/template_musics_45s_bg/";
	public static final String RECORD_MUSIC_37s_DIR_PATH = "/record_musics_37s/";
	public static final String RECORD_MUSIC_45s_DIR_PATH = "/record_musics_45s/";
	/**
	 * Fixed file paths for the voiceover in three encodings plus two scratch media files, all
	 * under the same '/cinemaRes/' segment as CINEMA_RESROUCE_DIR_PATH and VIDEO_RECORD_DIR_PATH.
	 */
	public static final String RECORD_VOICEOVER_AAC_PATH = "/cinemaRes/record_voiceover.aac";
	public static final String RECORD_VOICEOVER_PCM_PATH = "/cinemaRes/record_voiceover.pcm";
	public static final String RECORD_VOICEOVER_M4A_PATH = "/cinemaRes/record_voiceover.m4a";
	public static final String TEMP_37s_MUSIC_PATH = "/cinemaRes/temp_37s_music.mp4";
	public static final String UNITY_RECORD_VIDEO_PATH = "/cinemaRes/unity_record.mp4";
	/**
	 * These are key names rather than values, such as 'versionLabel' or 'updateUrl', so they must
	 * match the field names in the data they are used to read.
	 */
	public static final String APK_VERSION_CODE = "versionLabel";
	public static final String APK_DOWNLOAD_URL = "updateUrl";
	public static final String APK_UPDATE_CONTENT = "message";
	public static final String APK_RESULT = "result";
	public static final String APK_UPDATE_STATUS_CODE = "code";
	public static final int VIDEO_RECORD_MAX_LENGTH = 10;
	public static final int VIDEO_RECORD_MIN_LENGTH = 10;
	/**
	 * Parallel to IMAGE_FRAME_RES_IDS: both list 19 frames in the same order (19, 18, 17, then 11
	 * to 16, then 01 to 10), so index i here is the thumbnail of index i there; reordering only
	 * one of them mismatches the pairs.
	 */
	public static final int[] IMAGE_FRAME_THUMBNAIL_RES_IDS = { R.drawable.photo_frame_19_thumbnail, R.drawable.photo_frame_18_thumbnail, R.drawable.photo_frame_17_thumbnail,
		R.drawable.photo_frame_11_thumbnail, R.drawable.photo_frame_12_thumbnail, R.drawable.photo_frame_13_thumbnail, R.drawable.photo_frame_14_thumbnail,
		R.drawable.photo_frame_15_thumbnail, R.drawable.photo_frame_16_thumbnail, R.drawable.photo_frame_01_thumbnail, R.drawable.photo_frame_02_thumbnail,
		R.drawable.photo_frame_03_thumbnail, R.drawable.photo_frame_04_thumbnail, R.drawable.photo_frame_05_thumbnail, R.drawable.photo_frame_06_thumbnail,
		R.drawable.photo_frame_07_thumbnail, R.drawable.photo_frame_08_thumbnail, R.drawable.photo_frame_09_thumbnail, R.drawable.photo_frame_10_thumbnail };

	public static final int[] IMAGE_FRAME_RES_IDS = { R.drawable.photo_frame_19, R.drawable.photo_frame_18, R.drawable.photo_frame_17, R.drawable.photo_frame_11,
		R.drawable.photo_frame_12, R.drawable.photo_frame_13, R.drawable.photo_frame_14, R.drawable.photo_frame_15, R.drawable.photo_frame_16, R.drawable.photo_frame_01,
		R.drawable.photo_frame_02, R.drawable.photo_frame_03, R.drawable.photo_frame_04, R.drawable.photo_frame_05, R.drawable.photo_frame_06, R.drawable.photo_frame_07,
		R.drawable.photo_frame_08, R.drawable.photo_frame_09, R.drawable.photo_frame_10 };
	/**
	 * Holds 90 drawable ids in order, so valid indices run from 0 to 89 and index i holds
	 * tiger_select_(i+1).
	 */
	public static final int[] TIGERSELECT = { R.drawable.tiger_select_01, R.drawable.tiger_select_02, R.drawable.tiger_select_03, R.drawable.tiger_select_04,
		R.drawable.tiger_select_05, R.drawable.tiger_select_06, R.drawable.tiger_select_07, R.drawable.tiger_select_08, R.drawable.tiger_select_09, R.drawable.tiger_select_10,
		R.drawable.tiger_select_11, R.drawable.tiger_select_12, R.drawable.tiger_select_13, R.drawable.tiger_select_14, R.drawable.tiger_select_15, R.drawable.tiger_select_16,
		R.drawable.tiger_select_17, R.drawable.tiger_select_18, R.drawable.tiger_select_19, R.drawable.tiger_select_20, R.drawable.tiger_select_21, R.drawable.tiger_select_22,
		R.drawable.tiger_select_23, R.drawable.tiger_select_24, R.drawable.tiger_select_25, R.drawable.tiger_select_26, R.drawable.tiger_select_27, R.drawable.tiger_select_28,
		R.drawable.tiger_select_29, R.drawable.tiger_select_30, R.drawable.tiger_select_31, R.drawable.tiger_select_32, R.drawable.tiger_select_33, R.drawable.tiger_select_34,
		R.drawable.tiger_select_35, R.drawable.tiger_select_36, R.drawable.tiger_select_37, R.drawable.tiger_select_38, R.drawable.tiger_select_39, R.drawable.tiger_select_40,
		R.drawable.tiger_select_41, R.drawable.tiger_select_42, R.drawable.tiger_select_43, R.drawable.tiger_select_44, R.drawable.tiger_select_45, R.drawable.tiger_select_46,
		R.drawable.tiger_select_47, R.drawable.tiger_select_48, R.drawable.tiger_select_49, R.drawable.tiger_select_50, R.drawable.tiger_select_51, R.drawable.tiger_select_52,
		R.drawable.tiger_select_53, R.drawable.tiger_select_54, R.drawable.tiger_select_55, R.drawable.tiger_select_56, R.drawable.tiger_select_57, R.drawable.tiger_select_58,
		R.drawable.tiger_select_59, R.drawable.tiger_select_60, R.drawable.tiger_select_61, R.drawable.tiger_select_62, R.drawable.tiger_select_63, R.drawable.tiger_select_64,
		R.drawable.tiger_select_65, R.drawable.tiger_select_66, R.drawable.tiger_select_67, R.drawable.tiger_select_68, R.drawable.tiger_select_69, R.drawable.tiger_select_70,
		R.drawable.tiger_select_71, R.drawable.tiger_select_72, R.drawable.tiger_select_73, R.drawable.tiger_select_74, R.drawable.tiger_select_75, R.drawable.tiger_select_76,
		R.drawable.tiger_select_77, R.drawable.tiger_select_78, R.drawable.tiger_select_79, R.drawable.tiger_select_80, R.drawable.tiger_select_81, R.drawable.tiger_select_82,
		R.drawable.tiger_select_83, R.drawable.tiger_select_84, R.drawable.tiger_select_85, R.drawable.tiger_select_86, R.drawable.tiger_select_87, R.drawable.tiger_select_88,
		R.drawable.tiger_select_89, R.drawable.tiger_select_90 };
	public static final int RESULT_CODE_IMAGE_ADD_TEXT = 1;
	public static final int MICROFILM_THUMBNAIL_SIZE = 100;
	public static final int TIME_OUT = 30000;
}
