/*
 * Keeps one process-wide Unity player that plays templates built from CinemaResources images and
 * video. The constructor registers a bridge with AndroidInterface: it updates the status and
 * forwards Unity's callbacks to whatever listener set_interface installed. play sends Unity a JSON
 * Album on the "UI Root" object, and pausePlay and stop change the status. The status goes from
 * PREPARED to LAUNCHING on play, to PLAYING when Unity calls onStartPlay, and to STOP on
 * onPlayFinish or stop.
 */
package cn.com.norvivel.buzz.cinema.utils;

import android.app.Activity;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import cn.com.norvivel.buzz.cinema.activity.CinemaResources;
import cn.com.norvivel.buzz.utils.CommonConst;
import cn.com.norvivel.movie.AndroidInterface;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

/** 
 * 这个类是定制的UnityPlayer类，使其只包含单例的UnityPlayer，避免重复初始化
 * 
 * @ClassName: CustomUnityPlayer
 * 
 */
public class CustomUnityPlayer extends UnityPlayer implements CommonConst {
	private static final String TAG = CustomUnityPlayer.class.getSimpleName();
	private static CustomUnityPlayer unityPlayer;
	/**
	 * Cached on the first getUnityView call after the player exists.
	 */
	private static View unityView;
	private AndroidInterface.Interface_Unity_and_Android _interface;

	private Status status;

	/**
	 * Only the first call's activity builds the player; later calls return that same instance
	 * whatever activity they pass.
	 */
	public static CustomUnityPlayer getInstance(Activity activity) {
		if (unityPlayer == null) {
			synchronized (CustomUnityPlayer.class) {
				if (unityPlayer == null) {
					unityPlayer = new CustomUnityPlayer(activity);
				}
			}
		}
		return unityPlayer;
	}

	private CustomUnityPlayer(ContextWrapper contextwrapper) {
		super(contextwrapper);
		setBackgroundColor(Color.TRANSPARENT);// 背景色透明
		init(0, false);
		AndroidInterface.setRecordVideoSavePath(contextwrapper.getExternalFilesDir(null) + "/cinemaRes/unity_record.mp4");

		// Each callback checks _interface, since it stays null until set_interface is called.
		AndroidInterface.set_interface(new AndroidInterface.Interface_Unity_and_Android() {

			@Override
			public void onStartPlay() {
				Log.i(TAG, "onStartPlay()");
				status = Status.PLAYING;
				if (_interface != null) {
					_interface.onStartPlay();
				}
			}

			@Override
			public void onPhotosWallFinish() {
				Log.i(TAG, "onPhotosWallFinish()");
				if (_interface != null) {
					_interface.onPhotosWallFinish();
				}
			}

			@Override
			public void onRecordFinish() {
				Log.i(TAG, "onRecordFinish()");
				if (_interface != null) {
					_interface.onRecordFinish();
				}
			}

			@Override
			public void onPlayFinish() {
				Log.i(TAG, "onPlayFinish()");
				status = Status.STOP;
				if (_interface != null) {
					_interface.onPlayFinish();
				}
			}
		});

		status = Status.PREPARED;
		Log.i(TAG, "prepared");
	}

	/**
	 * Returns null until getInstance has run. If the view already has a parent, all of that
	 * parent's children are removed so the view can be added to a new container.
	 */
	public static View getUnityView() {
		if (unityView == null) {
			if (unityPlayer != null) {
				unityView = unityPlayer.getView();
			}
		}
		if (unityView != null && unityView.getParent() != null) {
			((ViewGroup) unityView.getParent()).removeAllViews();
		}

		return unityView;
	}

	/**
	 * Does nothing while LAUNCHING. From PAUSE it resumes without resending data; from PLAYING it
	 * stops first. In every other case it sends fresh data and waits for onStartPlay.
	 */
	public void play(boolean needToRecord) {
		if (status != Status.LAUNCHING) {
			if (status == Status.PAUSE) {
				Log.i(TAG, "resume");
				// 恢复播放
				super.resume();
				status = Status.PLAYING;
			} else {
				if (status == Status.PLAYING) {
					// 停止重新播放
					stop();
				}

				Log.i(TAG, "launch, need to record?" + needToRecord);
				sendDataToUnity(needToRecord);
				requestFocus();
				status = Status.LAUNCHING;
			}
		}
	}

	public void pausePlay() {
		// Only a playing animation can be paused, so pausing twice or before start is ignored.
		if (status == Status.PLAYING) {
			super.pause();
			clearFocus();
			status = Status.PAUSE;
			Log.i(TAG, "pause");
		}
	}

	public boolean isLaunching() {
		return status == Status.LAUNCHING;
	}

	public boolean isPlaying() {
		return status == Status.PLAYING;
	}

	public void stop() {
		// The status becomes STOP as soon as the message is sent, without waiting for Unity to
		// confirm.
		UnitySendMessage("UI Root", "OnlyDelTempl", "");
		status = Status.STOP;
		Log.i(TAG, "stopManually");
	}

	public void set_interface(AndroidInterface.Interface_Unity_and_Android _interface) {
		this._interface = _interface;
	}

	// 给Unity发消息
	private void sendDataToUnity(boolean needToRecord) {
		// CinemaResources.images needs at least as many entries as the template's photo count, or
		// the loop indexes past its end.
		int photoCount = CinemaResources.getCurTemplate().getPhotoNum();
		// 图片Url
		String[] photos_url = new String[photoCount];
		// 图片文案
		String[] photos_text = new String[photoCount];
		for (int i = 0; i < photoCount; i++) {
			photos_url[i] = "file://" + CinemaResources.images[i].getPath();
			photos_text[i] = CinemaResources.images[i].getText();
		}

		String url = "";
		// With no usable video the movie URL stays empty.
		if (CinemaResources.videoInfo != null && !TextUtils.isEmpty(CinemaResources.videoInfo.getPath())) {
			url = "file://" + CinemaResources.videoInfo.getPath();
		}
		// The template type is its ordinal plus one as text, so ordinal 0 sends "1"; the frame
		// rate of 30 and time scale of 1.0 are fixed.
		Album album = new Album("" + (CinemaResources.getCurTemplate().ordinal() + 1), needToRecord, 30, 1.0f, photos_url, url, photos_text);

		Gson gson = new Gson();
		Log.i(TAG, "send data into Unity: " + gson.toJson(album));
		UnitySendMessage("UI Root", "startAnimation", gson.toJson(album));
	}

	/**
	 * 发给Unity的消息体
	 * 
	 * @ClassName: Album
	 */
	public class Album {
		/** 选择的模板类型：模板X */
		private String templ_type;
		/** 是否需要录制：true/false */
		private boolean needToRec;
		/** 帧率 */
		private int fps;
		/** 图片移动时长缩放比率 */
		private float time_scale;
		/** 图片URL */
		private String[] photos_url;
		/** 视频URL */
		private String movie_url;
		/** 文案 */
		private String[] photos_text;

		public Album(String templ_type, boolean needToRec, int fps, float time_scale, String[] photos_url, String movie_url, String[] photos_text) {
			this.templ_type = templ_type;
			this.needToRec = needToRec;
			this.fps = fps;
			this.time_scale = time_scale;
			this.photos_url = photos_url;
			this.movie_url = movie_url;
			this.photos_text = photos_text;
		}

		@Override
		public String toString() {
			return "Album [templ_type=" + templ_type + ", needToRec=" + needToRec + ", fps=" + fps + ", time_scale=" + time_scale + ", photos_url="
					+ Arrays.toString(photos_url) + ", movie_url=" + movie_url + ", photos_text=" + Arrays.toString(photos_text) + "]";
		}
	}

	private enum Status {
		PREPARED, LAUNCHING, PLAYING, PAUSE, STOP;
	}
}
