/*
 * The screen decodes one image into a square frame as wide as the screen. On the cut button it
 * renders what the frame currently draws into a bitmap and saves it as a new PNG. The new path
 * goes back as the result. Both buttons close the screen, and an unreadable image closes it at
 * once.
 */
package cn.com.norvivel.buzz.photos.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.UUID;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.cinema.activity.CinemaResources;
import cn.com.norvivel.buzz.photos.utils.BitmapUtil;
import cn.com.norvivel.buzz.photos.utils.PhotoUtil;
import cn.com.norvivel.buzz.utils.CommonConst;

/**
 * 照片裁剪：在正方形框内移动、缩放、旋转照片，确定后把框内的部分另存，
 * 以结果码5和picture_path返回。输入为照片路径input_picture_path，或微电影的图片序号imageIndex。
 */
public class PhotoCutActivity extends Activity implements View.OnClickListener, CommonConst {

    public static final int RESULT_FROM_PHOTO_CUT = 5;

    private FrameLayout mCutFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_cut_activity);

        String path = getIntent().getStringExtra("input_picture_path");
        int imageIndex = getIntent().getIntExtra("imageIndex", -1);
        // The path extra takes precedence; the cinema slot is used only when no path came and
        // imageIndex is not negative.
        if (TextUtils.isEmpty(path) && imageIndex >= 0) {
            path = CinemaResources.images[imageIndex].getPath();
        }
        // The image is sampled by powers of two while both sides stay at least 1024: 4000x3000
        // halves once to 2000x1500, since a second halving would give 1000.
        Bitmap bitmap = TextUtils.isEmpty(path) ? null : BitmapUtil.decodeSampleBitmap(path, 1024, 1024);
        if (bitmap == null) {
            finish();
            return;
        }
        mCutFrame = (FrameLayout) findViewById(R.id.photo_cut_frame);
        ViewGroup.LayoutParams params = mCutFrame.getLayoutParams();
        // Setting the height to the screen width makes the frame square, and that square is the
        // size of the saved image.
        params.width = getResources().getDisplayMetrics().widthPixels;
        params.height = params.width;
        mCutFrame.setLayoutParams(params);
        ((ImageView) findViewById(R.id.preview_image)).setImageBitmap(bitmap);

        findViewById(R.id.photo_cancel).setOnClickListener(this);
        findViewById(R.id.bt_cut).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo_cancel:
                finish();
                break;
            case R.id.bt_cut:
                // A zero width means the frame has not been laid out; no result is set and the
                // caller gets the default.
                if (mCutFrame.getWidth() > 0) {
                    Bitmap cut = Bitmap.createBitmap(mCutFrame.getWidth(), mCutFrame.getHeight(), Bitmap.Config.ARGB_8888);
                    // Drawing the frame captures the image exactly as displayed, cut to the
                    // frame's bounds.
                    mCutFrame.draw(new Canvas(cut));
                    // A random UUID name avoids overwriting earlier cuts in the app's image
                    // folder.
                    String newPath = getExternalFilesDir(null) + IMAGE_RESROUCE_DIR_PATH + UUID.randomUUID() + ".png";
                    PhotoUtil.saveAsPNGto(cut, newPath);
                    setResult(RESULT_FROM_PHOTO_CUT, new Intent().putExtra("picture_path", newPath));
                }
                finish();
                break;
        }
    }
}
