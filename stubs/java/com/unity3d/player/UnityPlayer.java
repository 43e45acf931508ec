/*
 * Stand-in for the Unity engine's player view (no engine here). It takes UnitySendMessage("UI Root",
 * "startAnimation", album JSON) and "OnlyDelTempl"/"OnDestroyTempl", shows the album's photos with their
 * captions one after the other, has ScreenRecorder write the recording when asked, and fires the plug-in
 * callbacks of cn.com.norvivel.movie.AndroidInterface in the engine's order: onStartPlay, onPhotosWallFinish,
 * onRecordFinish, onPlayFinish. Callbacks come from a worker thread, as from the engine.
 */
package com.unity3d.player;

import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.com.norvivel.movie.AndroidInterface;
import cn.com.norvivel.movie.ScreenRecorder;

public class UnityPlayer extends FrameLayout {

	private static UnityPlayer current;
	private static volatile int generation;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ImageView photoView;
	private final TextView captionView;

	public UnityPlayer(ContextWrapper context) {
		super(context);
		photoView = new ImageView(context);
		photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(photoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		captionView = new TextView(context);
		captionView.setTextColor(Color.WHITE);
		addView(captionView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		current = this;
	}

	public void init(int glesMode, boolean trueColor) {
	}

	public View getView() {
		return this;
	}

	public void pause() {
	}

	public void resume() {
	}

	public void quit() {
	}

	public void windowFocusChanged(boolean hasFocus) {
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		if (!"UI Root".equals(gameObject) || current == null) {
			return;
		}
		final int gen = ++generation;
		if ("startAnimation".equals(method)) {
			current.start(message, gen);
		}
		// "OnlyDelTempl" / "OnDestroyTempl": the new generation ends the running animation quietly.
	}

	private void start(String json, final int gen) {
		final List<String> photos = new ArrayList<String>();
		final List<String> texts = new ArrayList<String>();
		final boolean needToRec;
		try {
			JSONObject album = new JSONObject(json);
			needToRec = album.optBoolean("needToRec");
			JSONArray urls = album.getJSONArray("photos_url");
			JSONArray captions = album.optJSONArray("photos_text");
			for (int i = 0; i < urls.length(); i++) {
				photos.add(urls.getString(i).replaceFirst("^file://", ""));
				texts.add(captions == null || captions.isNull(i) ? "" : captions.getString(i));
			}
		} catch (Exception e) {
			return;
		}
		new Thread("unity-stand-in") {
			@Override
			public void run() {
				AndroidInterface.onStartPlay();
				for (int i = 0; i < photos.size() && gen == generation; i++) {
					final String path = photos.get(i);
					final String text = texts.get(i);
					handler.post(new Runnable() {
						@Override
						public void run() {
							Bitmap bmp = BitmapFactory.decodeFile(path);
							photoView.setImageBitmap(bmp);
							captionView.setText(text);
						}
					});
				}
				AndroidInterface.onPhotosWallFinish();
				if (needToRec) {
					ScreenRecorder.record(photos, AndroidInterface.getRecordVideoSavePath());
					AndroidInterface.onRecordFinish();
				}
				if (gen == generation) {
					AndroidInterface.onPlayFinish();
				}
			}
		}.start();
	}
}
