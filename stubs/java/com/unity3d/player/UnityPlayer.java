/*
 * Stand-in for the Unity engine's player view (no engine here). It takes UnitySendMessage("UI Root",
 * "startAnimation", album JSON) and "OnlyDelTempl"/"OnDestroyTempl", plays the template's animation in real
 * time: the album's photos with their captions one after the other, each for its share of the animation's
 * length, which is the template music (37 s, or 45 s with the user's 10 s video) less the video and the 3 s
 * ending clip that the app joins after it: 34 s, or 32 s with a video. When asked it has ScreenRecorder record
 * that length. It fires the plug-in callbacks of cn.com.norvivel.movie.AndroidInterface in the engine's order:
 * onStartPlay, onPhotosWallFinish, onRecordFinish, onPlayFinish (onRecordFinish at once when the recording is
 * stopped). Callbacks come from a worker thread, as from the engine; a new message ends the running animation
 * quietly.
 */
package com.unity3d.player;

import android.content.ContextWrapper;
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
		final JSONObject album;
		try {
			album = new JSONObject(json);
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
		final long millis = ((album.optString("movie_url").isEmpty() ? 37 : 45 - 10) - 3) * 1000L;
		new Thread("unity-stand-in") {
			@Override
			public void run() {
				AndroidInterface.onStartPlay();
				long played = 0; // real time (the host's clocks are the test's own)
				Process recording = needToRec ? ScreenRecorder.record(photos, AndroidInterface.getRecordVideoSavePath(), millis) : null;
				boolean recordFinished = !needToRec;
				for (int i = 0; i < photos.size() && gen == generation; i++) {
					final String path = photos.get(i);
					final String text = texts.get(i);
					handler.post(new Runnable() {
						@Override
						public void run() {
							photoView.setImageBitmap(BitmapFactory.decodeFile(path));
							captionView.setText(text);
						}
					});
					for (; played < millis * (i + 1) / photos.size() && gen == generation; played += 50) {
						if (!recordFinished && !ScreenRecorder.isRecording()) {
							ScreenRecorder.finish(recording);
							recordFinished = true;
							AndroidInterface.onRecordFinish();
						}
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				if (gen != generation) {
					if (!recordFinished) {
						if (recording != null) {
							recording.destroy();
						}
						ScreenRecorder.finish(recording);
					}
					return;
				}
				AndroidInterface.onPhotosWallFinish();
				if (!recordFinished) {
					ScreenRecorder.finish(recording);
					AndroidInterface.onRecordFinish();
				}
				AndroidInterface.onPlayFinish();
			}
		}.start();
	}
}
