/*
 * Lets the user choose where a 10-second clip starts in the video from CinemaResources.videoInfo.
 * The seek bar's progress is the start in whole seconds; it is shown in the title and applied to
 * the VideoView when a drag ends or play is pressed. OK runs CropAndCutVideoTo10sTask from that
 * second. On success the screen finishes with RESULT_OK; otherwise it shows a toast and stays.
 */
package cn.com.norvivel.buzz.cinema.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.cinema.utils.CropAndCutVideoTo10sTask;
import cn.com.norvivel.buzz.cinema.utils.MediaMetadataUtil;
import cn.com.norvivel.buzz.utils.CommonConst;
import cn.com.norvivel.buzz.utils.CommonUtils;

/**
 * 视频裁剪：拖动选择10秒片段的起点，裁剪为4:3后写入cinemaRes/format_selected_video.mp4
 */
public class VideoCutActivity extends Activity implements View.OnClickListener, CommonConst {

	private VideoView videoView;
	private SeekBar seekBar;
	private TextView descriptionTv;
	private int startSecond;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_cut_activity);
		videoView = (VideoView) findViewById(R.id.video_edit_surfaceview);
		seekBar = (SeekBar) findViewById(R.id.video_edit_seekbar);
		descriptionTv = (TextView) findViewById(R.id.title_text);
		findViewById(R.id.title_left_layout).setOnClickListener(this);
		((Button) findViewById(R.id.video_edit_playBtn)).setOnClickListener(this);
		((Button) findViewById(R.id.video_edit_okBtn)).setOnClickListener(this);

		String path = CinemaResources.videoInfo.getPath();
		videoView.setVideoURI(Uri.parse("file://" + path));
		// 可选的起点：0 ~ 时长-10秒
		long duration = MediaMetadataUtil.getDuration(path);
		// For example, a 25 s video (25000 ms) with a 10 s clip length gives a max of 15, so
		// starts 0..15. A video shorter than the clip gets max 0, so only start 0.
		seekBar.setMax((int) Math.max(0, duration / 1000 - VIDEO_RECORD_MAX_LENGTH));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Runs for user and programmatic changes alike, so startSecond follows the bar.
				startSecond = progress;
				descriptionTv.setText(getString(R.string.scroll_to_select_10s_video) + " " + progress + "s");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The video seeks only once the drag ends, not for every intermediate step.
				videoView.seekTo(startSecond * 1000);
			}
		});
		descriptionTv.setText(getString(R.string.scroll_to_select_10s_video) + " 0s");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_layout:
			onBackPressed();
			break;
		case R.id.video_edit_playBtn:
			// Playback restarts from the chosen start each time, so the preview matches the clip
			// that will be cut.
			videoView.seekTo(startSecond * 1000);
			videoView.start();
			break;
		case R.id.video_edit_okBtn:
			videoView.pause();
			new CropAndCutVideoTo10sTask(this, new CropAndCutVideoTo10sTask.OnFinishListener() {
				@Override
				public void onFinish(boolean result) {
					if (result) {
						setResult(RESULT_OK);
						finish();
					} else {
						CommonUtils.showToastMessage(VideoCutActivity.this, getString(R.string.video_cut_failed));
					}
				}
			}, null).execute(startSecond);
			break;
		}
	}

	@Override
	protected void onPause() {
		// Playback is paused whenever the screen is left.
		videoView.pause();
		super.onPause();
	}
}
