/*
 * Lets the user pick an image from every image the media store lists on external storage. onCreate
 * first runs the media store query, which fills allPhots, and only then builds the views, because
 * the grid adapter and the initial scroll position both read that list. Tapping a photo opens
 * PhotosFilterActivity with the file path. The camera button opens CameraActivity. The back button
 * and the system back key both open PhotosAlbumFragmentActivity and close this screen.
 */
package cn.com.norvivel.buzz.photos.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.norvivel.buzz.AppManager;
import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.adapter.PhotoAlbumChoiceAdapter;
import cn.com.norvivel.buzz.cinema.activity.CameraActivity;
import cn.com.norvivel.buzz.entity.PhotoInfo;
import cn.com.norvivel.buzz.photos.utils.ThumbnailsUtil;
import cn.com.norvivel.buzz.photos.utils.UniversalImageLoadTool;
import cn.com.norvivel.buzz.utils.ProgressHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows all images on external storage in a grid for selection.
 */
public class PhotosAllActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener{

    /**
     * GridView
     */
    private GridView gridView;
    private PhotoAlbumChoiceAdapter adapter;
    private RelativeLayout photoBack;
    private PhotoInfo photoInfo;
    private RelativeLayout btCamera;
    /**
     * Filled once by getColumnData. The grid adapter and onItemClick share it, so grid positions
     * index straight into it.
     */
    List<PhotoInfo> allPhots;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photos_select_activity);
        AppManager.getAppManager().addActivity(PhotosAllActivity.this);
        // Must run before initView, which hands allPhots to the adapter and calls size() on it.
        getColumnData();
        initView();
    }

    private void initView() {
        TextView textView = (TextView) findViewById(R.id.title_text);
        textView.setText(R.string.photo_select_title);
        photoBack = (RelativeLayout) findViewById(R.id.photo_back);
        btCamera = (RelativeLayout) findViewById(R.id.bt_camera);
        btCamera.setOnClickListener(this);
        gridView =  (GridView) findViewById(R.id.gridView);
        adapter = new PhotoAlbumChoiceAdapter(allPhots, this);
        gridView.setAdapter(adapter);
        photoBack.setOnClickListener(this);
        gridView.setOnItemClickListener(this);
        // Pauses image loading while the grid scrolls or flings and resumes it once scrolling
        // stops, so only the cells the user settles on load images.
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    UniversalImageLoadTool.resume();
                } else {
                    UniversalImageLoadTool.pause();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Together with setSelection on the last index, this makes the grid open at the end of the
        // list rather than the start.
        gridView.setTranscriptMode(GridView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        gridView.setSelection(allPhots.size()-1);
    }

    /**
     * Queries all images from the media store.
     */
    private void getColumnData() {
        ThumbnailsUtil.clear();
        List<PhotoInfo> mlists = new ArrayList<PhotoInfo>();
        String[] projection = new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
        ContentResolver mContentResolver = this.getContentResolver();
        // No selection, arguments or sort order are passed, so every external image row comes back
        // in the provider's default order.
        Cursor mCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,projection,null,null,null);
        if (mCursor != null) {
            while (mCursor.moveToNext()) {
                // The photoInfo field is reused as a loop variable and ends up holding the last
                // row read.
                photoInfo = new PhotoInfo();
                int image_id = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.Media._ID));
                String image_path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                ThumbnailsUtil.put(image_id, "file://" + image_path);
                photoInfo.setImage_id(image_id);
                photoInfo.setPath_file(image_path);
                photoInfo.setPath_absolute("file://" + image_path);
                mlists.add(photoInfo);
            }
            mCursor.close();
            // Assigned only when the query returned a cursor.
            allPhots = mlists;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PhotoInfo item = allPhots.get(position);
        if(item != null){
            String path = item.getPath_file();
            if(!TextUtils.isEmpty(path)){
                File file = new File(path);
                // The filter screen opens only for a file that still exists and is not empty. Any
                // other tap does nothing.
                if(file.exists() && file.length() > 0){
                    Intent intent = new Intent(this,PhotosFilterActivity.class);
                    intent.putExtra(PhotosFilterActivity.EXTRA_INPUT_IMAGE_PATH,path);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo_back:
                Intent pIntent = new Intent(this, PhotosAlbumFragmentActivity.class);
                startActivity(pIntent);
                finish();
                break;
            case R.id.bt_camera:
                Intent mIntent = new Intent(this, CameraActivity.class);
                // Tells CameraActivity which screen launched it by passing this class's simple
                // name, "PhotosAllActivity".
                mIntent.putExtra("component_name", getClass().getSimpleName());
                startActivity(mIntent);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ProgressHelper.getInstance().cancel(this);
    }

    @Override
    protected void onStart() {
        // Re-enables the grid each time the screen becomes visible again.
        gridView.setEnabled(true);
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, this explicitly starts the album screen, so back leads
        // there instead of to whatever screen lies below.
        super.onBackPressed();
        Intent pIntent = new Intent(this, PhotosAlbumFragmentActivity.class);
        startActivity(pIntent);
        finish();
    }
}
