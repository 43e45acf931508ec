/*
 * Applies colour lookup filters to one image and passes the result on to PhotosEditdActivity. The
 * input image comes from the bitmap the base class caches, or else from the file path extra, and
 * is then size-checked and shown in a GPUImageView. LoadFiltersTask reads a JSON list of lookup
 * images from assets on a background thread. For each entry it renders a small preview of the
 * input and adds a selectable view to mFiltersLayout on the UI thread. Clicking a preview loads
 * its lookup image into mFilter and mLookUpBitmap. The Next button renders the full image with
 * that lookup, then either caches the result or writes it to the output path extra.
 */
package cn.com.norvivel.buzz.photos.activity;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.norvivel.buzz.AppManager;
import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.cinema.utils.FileUtil;
import cn.com.norvivel.buzz.photos.CacheBitmapActivity;
import cn.com.norvivel.buzz.photos.utils.BitmapUtil;
import cn.com.norvivel.buzz.photos.utils.PhotoUtil;
import cn.com.norvivel.buzz.utils.ProgressHelper;
import cn.com.norvivel.buzz.utils.ViewInjector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加滤镜的Activity
 */
public class PhotosFilterActivity extends CacheBitmapActivity implements View.OnClickListener {

    /**
     * Extra holding the file path that is decoded when the base class has no cached bitmap.
     */
    public static final String EXTRA_INPUT_IMAGE_PATH = "extra_input_image_path";

    /**
     * When this extra is present, the filtered image is saved as a PNG there; otherwise the result
     * goes through the base class bitmap cache.
     */
    public static final String EXTRA_OUTPUT_IMAGE_PATH = "extra_output_image_path";

    private final String TAG = PhotosFilterActivity.class.getSimpleName();
    private RelativeLayout mBackLayout;
    private GPUImageView mImageView;
    private GPUImageLookupFilter mFilter;
    private RelativeLayout mNextLayout;
    private LinearLayout mFiltersLayout;

    private Bitmap mInputBitmap;
    /**
     * The lookup bitmap of the filter the user last clicked. Next applies it, and it is recycled
     * when replaced or when the activity is destroyed.
     */
    private Bitmap mLookUpBitmap;
    private LoadFiltersTask mLoadFilterTask;
    /**
     * Size limit passed to BitmapUtil.checkAndAdjustBitmapSize for the input image.
     */
    private final int MAX_VALUE_OF_WIDTH_OR_HEIGHT = 1280;
    /**
     * The filter item view that currently shows the selected background, so the next click can
     * reset it.
     */
    private View mCurSelectedFilterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(PhotosFilterActivity.this);
        setContentView(R.layout.photos_filter_activity);
        initViews();
        mInputBitmap = getCachedBeautifiedBitmap();
        if (mInputBitmap == null && getIntent() != null) {
            String inputImagePath = getIntent().getStringExtra(EXTRA_INPUT_IMAGE_PATH);
            if (!TextUtils.isEmpty(inputImagePath) && new File(inputImagePath).exists()) {
                mInputBitmap = BitmapFactory.decodeFile(inputImagePath);
            } else {
                Log.e(TAG, "input image path is null or file " + inputImagePath + " not exists");
                finish();
            }
        }
        if (mInputBitmap != null && !mInputBitmap.isRecycled()) {
            // When BitmapUtil returns a different bitmap, the original is recycled and replaced,
            // so only one full-size copy stays in memory.
            Bitmap tempBitmap = BitmapUtil.checkAndAdjustBitmapSize(mInputBitmap, MAX_VALUE_OF_WIDTH_OR_HEIGHT);
            if (tempBitmap != null && tempBitmap != mInputBitmap) {
                recycleBitmap(mInputBitmap);
                mInputBitmap = tempBitmap;
            }
            mImageView.setImage(mInputBitmap);
            mFilter = new GPUImageLookupFilter();
            initFilters();
        } else {
            Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onStart() {
        mFiltersLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mFiltersLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        ProgressHelper.getInstance().cancel(this);
    }

    private void initViews() {
        // mNextLayout, mImageView and mFiltersLayout are never assigned in this class, so they
        // rely on this injection being done before they are used below.
        ViewInjector.injectViews(this);
        mBackLayout = (RelativeLayout) findViewById(R.id.photo_back);
        TextView textView = (TextView) findViewById(R.id.title_text);
        textView.setText(R.string.filter);
        mNextLayout.setOnClickListener(this);
        mBackLayout.setOnClickListener(this);
        int windowWidth = getWindowManager().getDefaultDisplay().getWidth();
        // onCreate calls this before mInputBitmap is assigned, so on that call the view is square.
        // With a bitmap, a 1080 px wide window and a 4000×3000 image give a height of
        // 1080*3000/4000 = 810.
        int windowHeight = windowWidth;
        if (mInputBitmap != null && !mInputBitmap.isRecycled()) {
            windowHeight = (int) (((float)(windowWidth) * mInputBitmap.getHeight() / mInputBitmap.getWidth()));
        }
        mImageView.setLayoutParams(new LinearLayout.LayoutParams(windowWidth, windowHeight));
    }

    private void initFilters() {
        startLoadFiltersTask();
    }

    private View generateFilterImageView(String name, Bitmap bitmap, int bgResId) {
        View view = getLayoutInflater().inflate(R.layout.filter_item_layout, null);
        TextView nameTv = (TextView) view.findViewById(R.id.nameTv);
        ImageView filterBtn = (ImageView) view.findViewById(R.id.filterBtn);
        nameTv.setText(name);
        filterBtn.setImageBitmap(bitmap);
        filterBtn.setBackgroundResource(bgResId);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Moves the selected background from the previous item to this one.
                setFilterViewBgNormal(mCurSelectedFilterView);
                mCurSelectedFilterView = v;
                ((ImageView) mCurSelectedFilterView.findViewById(R.id.filterBtn)).setBackgroundResource(R.drawable.ic_card_like_bg_selected);
                Bitmap lookupBitmap = null;
                // The tag holds the asset path of this filter's lookup image, set by
                // LoadFiltersTask. A missing tag or a failed decode leaves the current filter
                // unchanged.
                Object tag = v.getTag();
                if (tag != null && tag instanceof String && !TextUtils.isEmpty((String) tag)) {
                    try {
                        InputStream in = getAssets().open((String) tag);
                        lookupBitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (lookupBitmap != null && !lookupBitmap.isRecycled()) {
                    // The new lookup is handed to mFilter before the old one is recycled, so the
                    // filter never holds a recycled bitmap.
                    mFilter.setBitmap(lookupBitmap);
                    recycleBitmap(mLookUpBitmap);
                    mLookUpBitmap = lookupBitmap;
                    mImageView.setFilter(mFilter);
                    mImageView.requestRender();
                }
            }
        });
        return view;
    }

    private void setFilterViewBgNormal(View filterView) {
        if (filterView != null) {
            ((ImageView) filterView.findViewById(R.id.filterBtn)).setBackgroundResource(R.drawable.ic_card_like_bg_normal);
        }
    }

    /**
     * Builds the preview views off the UI thread and publishes them one at a time, so they appear
     * as each one is rendered.
     */
    private class LoadFiltersTask extends AsyncTask<Void, View, Void> {
        private GPUImage gpuImage;
        private GPUImageLookupFilter filter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            init();
            loadFiltersFromAssets("image_filters", "filter_names.json");
            return null;
        }

        private void init() {
            if (mInputBitmap != null) {
                // Renders previews from a 200 px wide thumbnail with the same aspect ratio, so a
                // 4000×3000 input gives 200×150. If mInputBitmap is null, gpuImage and filter stay
                // null.
                Bitmap thumbnail = ThumbnailUtils.extractThumbnail(mInputBitmap, 200, (int) (200.0F * mInputBitmap.getHeight() / mInputBitmap.getWidth()));
                gpuImage = new GPUImage(PhotosFilterActivity.this);
                gpuImage.setImage(thumbnail);
                filter = new GPUImageLookupFilter();
                gpuImage.setFilter(filter);
            }
        }

        private void loadFiltersFromAssets(String imageFolderPath, String filterJsonName) {
            try {
                AssetManager assetManager = getAssets();
                JSONObject jsonObj = FileUtil.readJsonFromAssets(PhotosFilterActivity.this, imageFolderPath + "/" + filterJsonName);
                if (jsonObj != null) {
                    try {
                        // Each array entry is an object whose first key is the lookup image's file
                        // name within the folder and whose value is the name shown under the
                        // preview.
                        JSONArray filterNamesJson = jsonObj.getJSONArray("filter_names");
                        for (int index = 0; index < filterNamesJson.length(); index++) {
                            JSONObject itemJson = filterNamesJson.getJSONObject(index);
                            String lookupBitmapName = itemJson.names().getString(0);
                            String filterName = itemJson.getString(lookupBitmapName);
                            // A JSONException skips the rest of the list, and so does an
                            // IOException from opening an asset, which is caught outside the loop.
                            // An entry whose image fails to decode is skipped alone.
                            Bitmap lookupBitmap = BitmapFactory.decodeStream(assetManager.open(imageFolderPath + "/" + lookupBitmapName));
                            if (lookupBitmap != null && !lookupBitmap.isRecycled()) {
                                filter.setBitmap(lookupBitmap);
                                Bitmap filterBitmap = gpuImage.getBitmapWithFilterApplied();

                                // The lookup is no longer needed once the preview is rendered. The
                                // click handler decodes it again from the tag.
                                recycleBitmap(lookupBitmap);

                                View filterView;
                                // The first entry only gets the selected background. Its lookup is
                                // not loaded into mFilter or mLookUpBitmap until it is clicked.
                                if (index == 0) {
                                    filterView = generateFilterImageView(filterName, filterBitmap, R.drawable.ic_card_like_bg_selected);
                                    mCurSelectedFilterView = filterView;
                                } else {
                                    filterView = generateFilterImageView(filterName, filterBitmap, R.drawable.ic_card_like_bg_normal);
                                }
                                filterView.setTag(imageFolderPath + "/" + lookupBitmapName);
                                publishProgress(filterView);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException", e);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "cannot open this file: " + imageFolderPath, e);
            }
        }

        @Override
        protected void onProgressUpdate(View... values) {
            super.onProgressUpdate(values);
            // Views published after the task is cancelled are not added.
            if (values != null && !isCancelled()) {
                for (View view : values) {
                    if (view != null) {
                        mFiltersLayout.addView(view);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo_back:
                onBackPressed();
                break;
            case R.id.mNextLayout:
                // Uses a fresh GPUImage on the full-size input. With no lookup chosen yet, no
                // filter is set on it.
                GPUImage gpuImage = new GPUImage(this);
                if (mLookUpBitmap != null && !mLookUpBitmap.isRecycled()) {
                    GPUImageLookupFilter gpuImageLookupFilter = new GPUImageLookupFilter();
                    gpuImageLookupFilter.setBitmap(mLookUpBitmap);
                    gpuImage.setFilter(gpuImageLookupFilter);
                }
                gpuImage.setImage(mInputBitmap);
                final Bitmap outputBitmap = gpuImage.getBitmapWithFilterApplied();
                final String outputPath = getIntent().getStringExtra(EXTRA_OUTPUT_IMAGE_PATH);
                // With no output path, the result goes to the base class cache for the next
                // screen. Otherwise it is saved as a PNG on a worker thread while a progress
                // indicator shows, which onStop cancels.
                if (TextUtils.isEmpty(outputPath)) {
                    cacheBeautifiedBitmap(outputBitmap);
                    Intent intent = new Intent(this, PhotosEditdActivity.class);
                    startActivity(intent);
                } else {
                    ProgressHelper.getInstance().show(this, null);
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            if (outputBitmap != null && !outputBitmap.isRecycled() && !TextUtils.isEmpty(outputPath)) {
                                PhotoUtil.saveAsPNGto(outputBitmap, outputPath);
                                Intent intent = new Intent(PhotosFilterActivity.this, PhotosEditdActivity.class);
                                // The saved path travels to PhotosEditdActivity in the
                                // "path_absolute" extra.
                                intent.putExtra("path_absolute", outputPath);
                                PhotosFilterActivity.this.startActivity(intent);
                            }
                        }
                    }.start();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Frees both bitmaps and stops any filter loading still running before the activity is
        // unregistered from AppManager.
        recycleBitmap(mInputBitmap);
        recycleBitmap(mLookUpBitmap);
        if (mLoadFilterTask != null && !mLoadFilterTask.isCancelled()) {
            mLoadFilterTask.cancel(true);
        }
        AppManager.getAppManager().finishActivity(this);
        super.onDestroy();
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private void startLoadFiltersTask() {
        // Cancels any earlier run, so only one task adds preview views.
        if (mLoadFilterTask != null) {
            mLoadFilterTask.cancel(true);
        }
        mLoadFilterTask = new LoadFiltersTask();
        mLoadFilterTask.execute();
    }
}
