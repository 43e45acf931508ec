/*
 * Lets the user pick a cover frame from a video. The gallery holds one entry per whole second of
 * the video, and the selected entry's bitmap is shown in the preview. The right title button
 * returns that bitmap as the "bitmap" extra with RESULT_OK. The video path comes from the "path"
 * intent extra and goes to CinemaCoverGalleryAdapter together with a list of empty slots.
 */
package cn.com.norvivel.buzz.cinema.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.adapter.CinemaCoverGalleryAdapter;
import cn.com.norvivel.buzz.cinema.utils.MediaMetadataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置封面：从视频每秒一帧中选择一帧，作为"bitmap"返回
 */
public class CinemaSettingCoverActivity extends Activity implements View.OnClickListener {

	private CinemaCoverGalleryAdapter adapter;
	private ImageView previewIv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cinema_setting_cover_activity);
		findViewById(R.id.title_left_layout).setOnClickListener(this);
		findViewById(R.id.title_right_layout).setOnClickListener(this);
		previewIv = (ImageView) findViewById(R.id.preview_image);
		Gallery gallery = (Gallery) findViewById(R.id.gallery_video);

		String path = getIntent().getStringExtra("path");
		adapter = new CinemaCoverGalleryAdapter(this, path);
		// 每秒一帧，帧在画廊显示时才抽取
		List<Bitmap> frames = new ArrayList<Bitmap>();
		// One null placeholder per whole second: a 12.7 s video (12700 ms) gives 12 entries, and a
		// video shorter than one second gives none.
		for (long i = MediaMetadataUtil.getDuration(path) / 1000; i > 0; i--) {
			frames.add(null);
		}
		adapter.setBitmapList(frames);
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The adapter is told the selection first, so getSelectedBitmap returns the frame
				// for this position.
				adapter.setSelectItem(position);
				previewIv.setImageBitmap(adapter.getSelectedBitmap());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_layout:
			onBackPressed();
			break;
		case R.id.title_right_layout:
			// With no entries there is nothing to select; a null bitmap finishes without setting a
			// result, so the caller receives RESULT_CANCELED.
			Bitmap bitmap = adapter.getCount() > 0 ? adapter.getSelectedBitmap() : null;
			if (bitmap != null) {
				Intent data = new Intent();
				data.putExtra("bitmap", bitmap);
				setResult(RESULT_OK, data);
			}
			finish();
			break;
		}
	}
}
