/*
 * Static bridge between the Unity side and Android: the recording path and the listener are stored
 * process-wide, and each method Unity calls forwards to the listener, doing nothing while none is
 * set.
 */
package cn.com.norvivel.movie;

/**
 * Unity插件的Java端：保存录屏文件路径，并把Unity的播放、录制事件转给Android端设置的接口
 */
public class AndroidInterface {

	private static String recordVideoSavePath;
	/**
	 * Only one listener is kept; setting another, or null, replaces it.
	 */
	private static Interface_Unity_and_Android _interface;

	public static void setRecordVideoSavePath(String path) {
		// Stored as given; the getter returns null until this is called.
		recordVideoSavePath = path;
	}

	public static String getRecordVideoSavePath() {
		return recordVideoSavePath;
	}

	public static void set_interface(Interface_Unity_and_Android i) {
		_interface = i;
	}

	/** 以下由Unity端调用 */
	public static void onStartPlay() {
		if (_interface != null) {
			_interface.onStartPlay();
		}
	}

	public static void onPhotosWallFinish() {
		if (_interface != null) {
			_interface.onPhotosWallFinish();
		}
	}

	public static void onRecordFinish() {
		if (_interface != null) {
			_interface.onRecordFinish();
		}
	}

	public static void onPlayFinish() {
		if (_interface != null) {
			_interface.onPlayFinish();
		}
	}

	public interface Interface_Unity_and_Android {
		void onStartPlay();

		void onPhotosWallFinish();

		void onRecordFinish();

		void onPlayFinish();
	}
}
