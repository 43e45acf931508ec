package cn.com.norvivel.buzz.photos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.com.norvivel.buzz.AppManager;
import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.adapter.TigerSelectAdapter;
import cn.com.norvivel.buzz.photos.downloader.Material;
import cn.com.norvivel.buzz.utils.APIValue;
import cn.com.norvivel.buzz.utils.CommonConst;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.PreferencesUtils;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * 素材选择
 */
public class PhotosTigerIconActivity extends Activity implements APIValue,
        CommonConst {

    public static final String EXTRA_INPUT_LAST_UPDATE_TIME = "extra_input_last_update_time";

    private GridView gv;
    private Button imagesCancel;
    private List<String> mStickerUris = new ArrayList<String>();
    private TigerSelectAdapter tigerListAdapter;

    private ImageView mNewIconIv;

    private String mUpdateTime;
    private RelativeLayout mMoreLayout;
    
    private final int REQUEST_TO_DOWNLOAD_PAGE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_images_activity);
        
        AppManager.getAppManager().addActivity(this);
        
        if(getIntent() != null) {
        	mUpdateTime = getIntent().getStringExtra(EXTRA_INPUT_LAST_UPDATE_TIME);
        }

        // initView creates the adapter before the lists are filled, so the notifyDataSetChanged
        // calls in the loaders reach it.
        initView();
        initBuitInStickers(TIGERSELECT);
        // Each subfolder of this folder is read as one sticker series.
        loadLocalStickers(getExternalFilesDir(null) + "/download_materials/stickers/");
    }

    private void initView() {
        gv = (GridView) findViewById(R.id.GridView1);
        imagesCancel = (Button) findViewById(R.id.bt_images_cancel);
        mNewIconIv = (ImageView) findViewById(R.id.mNewIconIv);

        // The badge is made visible only when the intent's update time is later than the stored
        // one; if the comparison throws ParseException it is not shown.
        String lastUpdateTime = PreferencesUtils.getLastLatestUpdateTime(this, Material.Type.STICKER);
        try {
            if(CommonUtils.isFirstDateLater(mUpdateTime, lastUpdateTime)) {
            	mNewIconIv.setVisibility(View.VISIBLE);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        mMoreLayout = (RelativeLayout) findViewById(R.id.mMoreLayout);
        mMoreLayout.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
            	// Storing the incoming time keeps the badge from showing for this same update next
            	// time.
            	if(!TextUtils.isEmpty(mUpdateTime)) {
            		PreferencesUtils.saveLatestUpdateTime(PhotosTigerIconActivity.this, Material.Type.STICKER, mUpdateTime);
            	}
            	mNewIconIv.setVisibility(View.INVISIBLE);
        
                Intent intent = new Intent(PhotosTigerIconActivity.this, DownloadActivity.class);
                intent.putExtra("extra_input_type", Material.Type.STICKER);
                // The reply is handled in onActivityResult under the same request code.
                startActivityForResult(intent, REQUEST_TO_DOWNLOAD_PAGE);
            }
        });

        tigerListAdapter = new TigerSelectAdapter(this, mStickerUris);
        gv.setAdapter(tigerListAdapter);
        
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                Intent intent = new Intent();
                // position indexes the same list the grid shows, with built-in stickers first.
                intent.putExtra("extra_sticker_uri", mStickerUris.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }

        });
        
        imagesCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });

    }

    private void initBuitInStickers(int[] stickerResIds) {
        for(int id : stickerResIds) {
            mStickerUris.add("drawable://" + id);
        }
        if(tigerListAdapter != null) {
            tigerListAdapter.notifyDataSetChanged();
        }
    }
  
    /**
     * 加载所有下载的素材
     */
    private void loadLocalStickers(String saveFileDirPath) {
        if (!TextUtils.isEmpty(saveFileDirPath)) {
            File materialsDir = new File(saveFileDirPath);
            if (materialsDir.exists() && materialsDir.isDirectory()) {
                // Walks backwards so that each removal does not shift indexes still to be visited,
                // dropping entries whose index exceeds TIGERSELECT.length.
                for(int i = mStickerUris.size() - 1; i > TIGERSELECT.length; i--) {
                    mStickerUris.remove(i);
                }
        
                // listFiles gives no fixed order, so the order of the series may differ between
                // runs.
                for (File f : materialsDir.listFiles()) {
                    addLocalSerieStickerUris(f.getAbsolutePath());
                    if (tigerListAdapter != null) {
                    	tigerListAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * mStickerUris：文件uri
     * 加载所有文件
     */
    private void loadLocalSerieStickers(String... seriesDirPaths) {
        addLocalSerieStickerUris(seriesDirPaths);
        
        if(tigerListAdapter != null) {
            tigerListAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * mStickerUris：文件uri
     *
     * @param seriesDirPaths
     */
    private void addLocalSerieStickerUris(String... seriesDirPaths) {
        for (String seriesDirPath : seriesDirPaths) {
            File seriesDirFile = new File(seriesDirPath);
            if (seriesDirFile.exists() && seriesDirFile.isDirectory()) {
                for (File f : seriesDirFile.listFiles()) {
                    if (f.exists() && !f.isDirectory()) {
                        if (!TextUtils.isEmpty(f.getName())) {
                            mStickerUris.add("file://" + f.getAbsolutePath());
                        }
                    } else {
                        break;
                    }
                }
            } else {
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_TO_DOWNLOAD_PAGE:
            if(resultCode == RESULT_OK && data != null) {
        	
                Serializable type = data.getSerializableExtra("extra_output_type");
                // Only sticker downloads are accepted; results for other material types are
                // ignored.
                if(type != null && type instanceof Material.Type && (Material.Type) type == Material.Type.STICKER) {
                    String[] seriesDirPaths = data.getStringArrayExtra("extra_output_downloaded_paths");
            
                    if(seriesDirPaths != null && seriesDirPaths.length > 0) {
                        // The new series are appended after the entries already shown, without the
                        // trimming done at startup.
                        loadLocalSerieStickers(seriesDirPaths);
                    }
                }
            }
            break;
        }
    }
}
