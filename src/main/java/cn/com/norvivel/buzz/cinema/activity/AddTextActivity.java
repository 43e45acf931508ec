/*
 * Shows one editable text row for each image of the current template that has a non-empty path.
 * The finish button writes the entered texts back into CinemaResources.images. Both the back arrow
 * and the finish button end in onBackPressed, which starts MicrofilmMakingActivity, finishes this
 * activity and plays a slide transition.
 */
package cn.com.norvivel.buzz.cinema.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.adapter.AddTextListAdapter;
import cn.com.norvivel.buzz.entity.PhotoInfo;
import cn.com.norvivel.buzz.utils.CommonConst;
import cn.com.norvivel.buzz.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 添加文字
 */
public class AddTextActivity extends Activity implements View.OnClickListener, CommonConst {
    private static final String TAG = "AddTextActivity";

    private List<PhotoInfo> photosList;

    private ListView listView;

    private RelativeLayout finishLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_edit);

        finishLayout = (RelativeLayout) findViewById(R.id.title_right_layout);
        finishLayout.setOnClickListener(this);

        findViewById(R.id.title_left_back).setOnClickListener(this);

        listView = (ListView) findViewById(R.id.text_edit_listview);
        AddTextListAdapter adapter = new AddTextListAdapter(getList(), this);
        listView.setAdapter(adapter);
        CommonUtils.showToastMessage(this, getString(R.string.only_can_add_10_strings));
    }

    private List<PhotoInfo> getList() {
        photosList = new ArrayList<PhotoInfo>();
        // Images with an empty path are skipped, so the list can be shorter than getPhotoNum and
        // list positions need not match image indices.
        for (int i = 0; i < CinemaResources.getCurTemplate().getPhotoNum(); i++) {
            String path = CinemaResources.images[i].getPath();
            if (!TextUtils.isEmpty(path)) {
                PhotoInfo photoInfo = new PhotoInfo();
                photoInfo.setPath_absolute(path);
                photosList.add(photoInfo);
            }
        }
        return photosList;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_left_back:
                onBackPressed();
                break;
            case R.id.title_right_layout:
                AddTextListAdapter adapter = (AddTextListAdapter) listView.getAdapter();
                String[] texts = adapter.getTexts();
                Log.i(TAG, Arrays.toString(texts) + "   strs.leng=" + texts.length);
                // Texts are indexed by image index up to getPhotoNum, so the adapter's array must
                // have at least that many entries even when getList skipped some images.
                for (int i = 0; i < CinemaResources.getCurTemplate().getPhotoNum(); i++) {
                    CinemaResources.images[i].setText(texts[i]);
                }

                onBackPressed();
                break;
        }

    }

    /**
     * Returns a new ARGB_8888 copy of the bitmap with a translucent white band
     * TEXT_HEIGHT_ON_PHOTO high across the bottom and the text drawn in black at size 30, centred
     * horizontally.
     */
    private Bitmap drawTextOnBitmap(Bitmap originalBitmap, String text) {
        int w = originalBitmap.getWidth();
        int h = originalBitmap.getHeight();

        Bitmap newImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(newImage);
        Paint paint = new Paint();
        canvas.drawBitmap(originalBitmap, 0, 0, paint);
        paint.setColor(Color.WHITE);
        // An alpha of 100 out of 255 makes the band about 39% opaque.
        paint.setAlpha(100);
        canvas.drawRect(0, h - TEXT_HEIGHT_ON_PHOTO, w, h, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(30);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int textWidth = bounds.width();
        int textHeight = bounds.height();
        // The baseline is h + (textHeight - TEXT_HEIGHT_ON_PHOTO) / 2, which centres the text
        // bounds in the band. For example, with h = 600, a band height of 60 and a text height of
        // 20, the baseline is 600 + (20 - 60) / 2 = 580, so the text spans 560 to 580 inside the
        // 540 to 600 band.
        canvas.drawText(text, (w - textWidth) / 2, h + (textHeight - TEXT_HEIGHT_ON_PHOTO) / 2, paint);
        canvas.save();
        canvas.restore();

        return newImage;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MicrofilmMakingActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}
