/*
 * Records a voice-over while background music plays. The start button starts or pauses the
 * MediaPlayer and AudioRecordUtils together, and the restart button rewinds both. When the music
 * completes, finishRecord stops recording, runs the encoder task and has FfmpegUtil mix the voice
 * into the music, then hands the result to MusicSelectActivity. The recording flag is shared by
 * the click handler, the progress updater, onPause and the completion path.
 */
package cn.com.norvivel.buzz.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import cn.com.norvivel.buzz.BuzzApplication;
import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.audiorecord.utils.AudioRecordUtils;
import cn.com.norvivel.buzz.cinema.utils.FfmpegUtil;
import cn.com.norvivel.buzz.utils.CommonConst;
import cn.com.norvivel.buzz.utils.CommonUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * 录制配音：播放背景音乐的同时录音，音乐结束后把配音混入背景音乐，
 * 存到record_musics_45s或record_musics_37s，交给MusicSelectActivity
 */
public class RecordMusicActivity extends Activity implements View.OnClickListener, CommonConst {
	private static final String TAG = "RecordMusicActivity";
	public static final String EXTRA_BG_MUSIC_PATH = "bg_music_path";

	/**
	 * Comes from the EXTRA_BG_MUSIC_PATH extra; its folder name decides the output folder in
	 * finishRecord.
	 */
	private String bgMusicPath;
	private MediaPlayer player;
	private AudioRecordUtils audioRecordUtils;
	private Button startBtn;
	private SeekBar seekBar;
	private View restartLayout;
	/**
	 * True while music plays and the voice is recorded; the progress updater stops rescheduling
	 * itself once this turns false.
	 */
	private boolean recording;
	private final Handler handler = new Handler();

	/**
	 * Copies the playback position in ms to the seek bar every 200 ms; onCreate sets the bar's max
	 * to the duration in ms, so both use the same scale.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (player != null && recording) {
				seekBar.setProgress(player.getCurrentPosition());
				handler.postDelayed(this, 200);
			}
		}
	};

	private final BroadcastReceiver homePressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// ACTION_CLOSE_SYSTEM_DIALOGS carries reason "homekey" when HOME is pressed; the value
			// 2 marks a press during music recording.
			if ("homekey".equals(intent.getStringExtra("reason"))) {
				BuzzApplication.home_pressed = 2;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_music);
		bgMusicPath = getIntent().getStringExtra(EXTRA_BG_MUSIC_PATH);
		// Without a background music path nothing can be recorded, so the screen goes straight
		// back to music selection.
		if (TextUtils.isEmpty(bgMusicPath)) {
			onBackPressed();
			return;
		}
		findViewById(R.id.title_left_layout).setOnClickListener(this);
		startBtn = (Button) findViewById(R.id.record_music_startBtn);
		startBtn.setOnClickListener(this);
		findViewById(R.id.record_music_restartBtn).setOnClickListener(this);
		restartLayout = findViewById(R.id.record_music_restart_layout);
		restartLayout.setVisibility(View.INVISIBLE);
		seekBar = (SeekBar) findViewById(R.id.record_music_seekbar);
		seekBar.setEnabled(false);

		audioRecordUtils = new AudioRecordUtils(this);
		player = new MediaPlayer();
		try {
			player.setDataSource(bgMusicPath);
			// prepare() runs synchronously; on IOException the seek bar keeps its default max and
			// the error is only logged.
			player.prepare();
			seekBar.setMax(player.getDuration());
		} catch (IOException e) {
			Log.e(TAG, "bg music " + bgMusicPath, e);
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finishRecord();
			}
		});
	}

	@Override
	protected void onResume() {
		// Cleared on each resume so that only a HOME press made while this screen is shown is
		// reported; the receiver registered here is unregistered in onPause.
		BuzzApplication.home_pressed = -1;
		registerReceiver(homePressReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_layout:
			onBackPressed();
			break;
		case R.id.record_music_startBtn:
			if (recording) { // 暂停
				recording = false;
				player.pause();
				audioRecordUtils.pauseRecord();
				startBtn.setText(R.string.record_play_continue);
			} else { // 开始或继续
				recording = true;
				player.start();
				audioRecordUtils.startRecord();
				startBtn.setText(R.string.record_play_stop);
				// Restart is offered only once recording has begun.
				restartLayout.setVisibility(View.VISIBLE);
				handler.post(progressUpdater);
			}
			break;
		case R.id.record_music_restartBtn:
			recording = false;
			player.pause();
			player.seekTo(0);
			seekBar.setProgress(0);
			// Restart throws away what was recorded so far and returns to the initial state,
			// keeping the same player and recorder.
			audioRecordUtils.resetRecord();
			startBtn.setText(R.string.record_music);
			restartLayout.setVisibility(View.INVISIBLE);
			break;
		}
	}

	/**
	 * 背景音乐播完：停止录音，编码后与背景音乐混合
	 */
	private void finishRecord() {
		recording = false;
		audioRecordUtils.stopRecord();
		// For example, music under /template_musics_45s_bg/ yields
		// .../record_musics_45s/<uuid>.mp4, and any other path goes to record_musics_37s.
		final String dir = bgMusicPath.contains("/template_musics_45s_bg/") ? "/record_musics_45s/" : "/record_musics_37s/";
		final String dest = getExternalFilesDir(null) + dir + UUID.randomUUID() + ".mp4";
		audioRecordUtils.new AudioEncoderTask() {
			private boolean mixed;

			@Override
			protected Long doInBackground(Void... voids) {
				// The superclass's background work runs before mixing; the mix then reads the
				// voice-over from cinemaRes/record_voiceover.m4a.
				super.doInBackground(voids);
				mixed = FfmpegUtil.mixAudio(bgMusicPath, getExternalFilesDir(null) + "/cinemaRes/record_voiceover.m4a", dest);
				return null;
			}

			@Override
			protected void onPostExecute(Long aLong) {
				super.onPostExecute(aLong);
				// Only a successful mix moves on to music selection; on failure the screen stays
				// and shows a toast.
				if (mixed) {
					Intent intent = new Intent(RecordMusicActivity.this, MusicSelectActivity.class);
					intent.putExtra(MusicSelectActivity.EXTRA_RECORD_MUSIC_PATH, dest);
					startActivity(intent);
					finish();
				} else {
					CommonUtils.showToastMessage(RecordMusicActivity.this, getString(R.string.record_finish_error));
				}
			}
		}.execute();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(homePressReceiver);
		if (recording) {
			// Leaving mid-recording reuses the pause branch of onClick, so music and recorder
			// pause together and the button offers to continue.
			onClick(startBtn);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Both can be null when onCreate returned early because the music path was missing.
		if (player != null) {
			player.release();
		}
		if (audioRecordUtils != null) {
			audioRecordUtils.release();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, MusicSelectActivity.class));
		finish();
	}
}
