/*
 * Runs the photo editing screen. It shows the beautified photo in a zoomable view inside an edit
 * area whose height is a fixed ratio of the screen width, and it overlays a chosen photo frame,
 * image stickers and a text sticker. When the user saves, it renders that whole area into one
 * bitmap for saving and sharing. Frames come from built-in resources and assets at start, and from
 * downloaded series folders read by LoadMaterialsTask, whose buttons are inserted before the
 * trailing "more" button of each strip. RequestUpdateTimeTask fetches server update times to badge
 * the buttons that lead to the download and sticker pages, and onActivityResult brings back new
 * material folders, picked stickers and edited text. The selection fields and the setShowBorder
 * overloads decide which overlay shows its border and receives edits.
 */
package cn.com.norvivel.buzz.photos.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.norvivel.buzz.AppManager;
import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.activity.ImageAddTextActivity;
import cn.com.norvivel.buzz.cinema.utils.FileUtil;
import cn.com.norvivel.buzz.cinema.utils.PixelUtil;
import cn.com.norvivel.buzz.entity.TextFrame;
import cn.com.norvivel.buzz.https.CookieHttpUtils;
import cn.com.norvivel.buzz.photos.CacheBitmapActivity;
import cn.com.norvivel.buzz.photos.SaveAndShareTask;
import cn.com.norvivel.buzz.photos.downloader.Material;
import cn.com.norvivel.buzz.photos.utils.BitmapUtil;
import cn.com.norvivel.buzz.photos.utils.PhotoUtil;
import cn.com.norvivel.buzz.utils.CommonConst;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.buzz.widgets.DoubleTouchView;
import cn.com.norvivel.buzz.widgets.ImageAddTextView;
import cn.com.norvivel.buzz.widgets.OperaleImageView;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener and as the callback target of the zoom view, the text sticker and
 * the image stickers, so every selection change passes through the methods below.
 */
public class PhotosEditdActivity extends CacheBitmapActivity implements
        CommonConst, OperaleImageView.ZoomImageViewClickCallBack, ImageAddTextView.SingleTouchViewClick,
        DoubleTouchView.DelSingleTouchView, View.OnClickListener {

    public static final String EXTRA_INPUT_IMAGE_PATH = "path_absolute";
    private static final String BUILT_IN_TEXT_FRAMES_RELATIVE_PATH = "text_frames";
    public static final String EXTRA_STICKER_URI = "extra_sticker_uri";
    public static final String EXTRA_TEXT = "extra_text";
    private static final String TAG = "PhotosEditdActivity";
    /**
     * The three request codes are distinct, so onActivityResult can tell which page returned; the
     * sticker and text-edit codes then share one branch.
     */
    private final int REQUEST_TO_STICKER_SELECT_PAGE = 2;
    private final int REQUEST_TO_TEXT_EDIT_PAGE = 4;
    private final int REQUEST_TO_DOWNLOAD_PAGE = 8;
    private final String TEXT_FRAME_CONFIG_FILE_NAME = "text_config.json";

    /**
     * Holds the frame button that currently shows the selected background; the next click resets
     * it to the normal background before marking the new one.
     */
    private ImageButton curSelectedImageFrame;
    private Button btSelectText;
    private Button btSelectImage;
    private LinearLayout textSelectLayout;
    private LinearLayout mTextFramesLayout;
    private ImageButton curSelectedTextFrame;
    /**
     * Holds the single text sticker on the edit area; selecting another text frame removes it and
     * replaces it with a new view.
     */
    private ImageAddTextView curEditableTextSticker;
    /**
     * Holds the image sticker being edited; it is set to null whenever its border is hidden, so it
     * is non-null only while an image sticker is selected.
     */
    private DoubleTouchView curEditableImageSticker;
    /**
     * Counts only the text-frame buttons added from assets, and the text panel compares it with
     * the strip's child count to find out whether downloaded frames were already loaded.
     */
    private int builtInTextFramesCount;
    private LinearLayout imageFrameLayout;
    private ImageView imageFrame;
    /**
     * The three update times come from the server and are written to preferences only when the
     * user opens the matching download page, which clears the "new" badge until the server time
     * moves again.
     */
    private String mImgframUpdateTime;
    private String mStickersUpdateTime;
    private String mTextFramesUpdateTime;
    private ImageButton mMoreImageFrameBtn;
    private ImageButton mMoreTextFrameBtn;
    private LoadMaterialsTask mLoadImageFramesTask;
    private LoadMaterialsTask mLoadTextFramesTask;
    private SaveAndShareTask mSaveAndShareTask;
    private HorizontalScrollView photoFrameHorizontalScrollView;
    private ImageView textLayoutCancel;
    private ImageView textSelectedSubmit;

    private OperaleImageView zoomImageView;
    private RelativeLayout bottomLayout;
    private RelativeLayout relativeLayout1;
    private RelativeLayout photoBack;
    private RelativeLayout saveShare;
    /**
     * The photo shown in the zoom view; onBackPressed detaches it from the view and recycles it.
     */
    private Bitmap mSourceBitmap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photos_editd_activity);
        System.gc();
        AppManager.getAppManager().addActivity(this);
        initView();

        // Downloaded photo frames live in per-series folders under the app's external files
        // directory, and each subfolder is loaded as one series in the background.
        loadLocalMaterials(Material.Type.PHOTO_FRAME, getExternalFilesDir(null) + "/download_materials/photo_frames/");

        // A null type makes the request ask with pt "0", and the reply carries the update times of
        // all three material kinds at once.
        new RequestUpdateTimeTask(this, null).execute();
    }

    @Override
    protected void onResume() {
        // 隐藏虚拟按键(沉浸模式), 防止操作图片时虚拟按键显示
        relativeLayout1.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 恢复到普通模式
        relativeLayout1.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    private void initView() {
        TextView title_text = (TextView) findViewById(R.id.title_text);
        title_text.setText(R.string.photo_editd_title);
        textLayoutCancel = (ImageView) findViewById(R.id.iv_text_ll_cancel);
        textSelectedSubmit = (ImageView) findViewById(R.id.iv_text_selected_submit);
        btSelectText = (Button) findViewById(R.id.bt_selectText);
        textSelectLayout = (LinearLayout) findViewById(R.id.ll_add_text);
        mTextFramesLayout = (LinearLayout) findViewById(R.id.mTextFramesLayout);
        initBuiltInTextFrames();

        photoFrameHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView1);
        // 底部图片选择
        bottomLayout = (RelativeLayout) findViewById(R.id.ii);
        relativeLayout1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
        btSelectImage = (Button) findViewById(R.id.bt_selectimage);

        // back and save/share buttons
        photoBack = (RelativeLayout) findViewById(R.id.photo_back);
        saveShare = (RelativeLayout) findViewById(R.id.rt_saveShare);

        zoomImageView = (OperaleImageView) findViewById(R.id.iv_show);

        imageFrame = (ImageView) findViewById(R.id.image_frame);
        imageFrameLayout = (LinearLayout) findViewById(R.id.imageFrameLayout);
        initBuitInImageFrames(IMAGE_FRAME_THUMBNAIL_RES_IDS, IMAGE_FRAME_RES_IDS);

        saveShare.setOnClickListener(this);
        photoBack.setOnClickListener(this);
        btSelectImage.setOnClickListener(this);
        btSelectText.setOnClickListener(this);
        textLayoutCancel.setOnClickListener(this);
        textSelectedSubmit.setOnClickListener(this);

        // The edit area's height is the screen width times PHOTO_FRAME_RATIO, truncated to an int;
        // a 1080-pixel-wide screen gets 1080 times that ratio. The same size is the target when
        // the photo is decoded from a path below.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                (int) (dm.widthPixels * PHOTO_FRAME_RATIO));
        relativeLayout1.setLayoutParams(lp);

        // 从缓存中获取美化效果处理后的原始的bitmap对象
        mSourceBitmap = getCachedBeautifiedBitmap();
        // The cached beautified bitmap is preferred, and the file path from the intent is decoded
        // only when the cache is empty or recycled.
        if ((mSourceBitmap == null) || mSourceBitmap.isRecycled()) {
            String path = getIntent().getStringExtra(EXTRA_INPUT_IMAGE_PATH);
            mSourceBitmap = PhotoUtil.createBitmap(path, dm.widthPixels,
                                                   (int) (dm.widthPixels * PHOTO_FRAME_RATIO));
        }
        if ((mSourceBitmap == null) || mSourceBitmap.isRecycled()) {
            CommonUtils.showToastMessage(this, "图片加载失败");
            finish();
        }

        // Limits pinch zoom of the photo to between half and twice its size.
        zoomImageView.setZoomRatioLimit(0.5f, 2.0f);
        zoomImageView.setCallBack(this);
        zoomImageView.setImageBitmap(mSourceBitmap);

        // 默认选中第一个相框
        imageFrameLayout.getChildAt(0).performClick();
    }

    /**
     * Built-in frames from assets are added first and the "more" button last, so the strip starts
     * with builtInTextFramesCount frame buttons followed by one extra child.
     */
    private void initBuiltInTextFrames() {
        loadTextFramesFromAssets(BUILT_IN_TEXT_FRAMES_RELATIVE_PATH, true);

        mMoreTextFrameBtn = generateTextFrameView(R.drawable.ic_more, null);
        if (mMoreTextFrameBtn != null) {
            mTextFramesLayout.addView(mMoreTextFrameBtn);
        }
    }

    /**
     * Builds an 80 dp square text-frame button with 10 dp margins on every side. A positive
     * resource id wins over the bitmap, and a null or recycled bitmap leaves the button blank. The
     * button's click either opens the download page (for the "more" button) or selects the frame.
     */
    private ImageButton generateTextFrameView(int thumbnailId, Bitmap thumbnail) {
        ImageButton button = new ImageButton(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                PixelUtil.dip2px(this, 80), PixelUtil.dip2px(this, 80));
        int px = PixelUtil.dip2px(this, 10);
        lp.setMargins(px, px, px, px);
        button.setLayoutParams(lp);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if (thumbnailId > 0) {
            button.setImageResource(thumbnailId);
        } else {
            if ((thumbnail != null) && !thumbnail.isRecycled()) {
                button.setImageBitmap(thumbnail);
            } else {
                button.setImageResource(0);
            }
        }

        button.setBackgroundResource(0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "more" button saves the server's latest text-frame time as seen and restores
                // the plain icon before the download page opens. The REQUEST_TO_DOWNLOAD_PAGE
                // result then loads whatever was fetched.
                if (v == mMoreTextFrameBtn) {
                    if (!TextUtils.isEmpty(mTextFramesUpdateTime)) {
                        PreferencesUtils
                                .saveLatestUpdateTime(PhotosEditdActivity.this, Material.Type.TEXT_FRAME, mTextFramesUpdateTime);
                    }
                    mMoreTextFrameBtn.setImageResource(R.drawable.ic_more);

                    Intent intent = new Intent(PhotosEditdActivity.this,
                            DownloadActivity.class);
                    intent.putExtra(
                            "extra_input_type",
                            Material.Type.TEXT_FRAME);
                    startActivityForResult(intent, REQUEST_TO_DOWNLOAD_PAGE);
                } else if (v instanceof ImageButton) {
                    selectTextFrame((ImageButton) v);
                }

            }
        });
        return button;
    }

    /**
     * @param thumbnailResIds 内置相框缩略图
     * @param frameResIds     内置相框原始图片
     */
    private void initBuitInImageFrames(int[] thumbnailResIds,
                                       int[] frameResIds) {
        // The strip is built only when both arrays are non-empty. It gets index 0 as the "no
        // frame" entry, one button per frame resource and the "more" button at the end. When there
        // are fewer thumbnails than frames, the frame image itself serves as the thumbnail.
        if ((thumbnailResIds != null) && (thumbnailResIds.length > 0)
                && (frameResIds != null) && (frameResIds.length > 0)) {
            // 第一张透明的图片
            imageFrameLayout.addView(generateImageFrameView(0, null, R.drawable.ic_card_like_bg_normal));

            for (int i = 0; i < frameResIds.length; i++) {
                View view;
                if (thumbnailResIds.length > i) {
                    view = generateImageFrameView(thumbnailResIds[i], null, R.drawable.ic_card_like_bg_normal);
                } else {
                    view = generateImageFrameView(frameResIds[i], null, R.drawable.ic_card_like_bg_normal);
                }
                // The tag holds the full-size frame resource id, and the click handler reads it
                // back as an Integer to draw the frame over the photo.
                view.setTag(Integer.valueOf(frameResIds[i]));
                imageFrameLayout.addView(view);
            }

            // Kept in a field so click handlers can recognise it by identity and so the
            // update-time task can badge it.
            mMoreImageFrameBtn = generateImageFrameView(R.drawable.ic_more, null, R.drawable.ic_card_like_bg_normal);
            imageFrameLayout.addView(mMoreImageFrameBtn);
        }
    }

    /**
     * 从本地存储空间加载素材
     *
     * @param type           素材包类型
     * @param saveFileDirPath 素材包 解压后保存的文件夹路径
     */
    private void loadLocalMaterials(Material.Type type, String saveFileDirPath) {
        // Returns without loading when the path is empty, the folder is missing, or the folder is
        // empty. Otherwise each entry's absolute path is passed on as one series folder.
        if (!TextUtils.isEmpty(saveFileDirPath)) {

            File materialsDir = new File(saveFileDirPath);
            if (materialsDir.exists() && materialsDir.isDirectory()) {

                File[] files = materialsDir.listFiles();
                if (files != null && files.length > 0) {
                    String[] paths = new String[files.length];
                    for (int i = 0; i < paths.length; i++) {
                        paths[i] = files[i].getAbsolutePath();
                    }
                    loadMaterials(type, paths);
                }
            }
        }
    }

    /**
     * 加载素材
     *
     * @param type            素材包类型
     * @param seriesDirPaths 解压后保存在本地的素材包文件夹的路径
     */
    private void loadMaterials(Material.Type type, String... seriesDirPaths) {
        // Photo frames and text frames use separate tasks, so loading one kind never cancels the
        // other. A new load of the same kind cancels the previous task, and that task's queued
        // views are then dropped in onProgressUpdate.
        switch (type) {
            case PHOTO_FRAME:
                if (mLoadImageFramesTask != null) {
                    mLoadImageFramesTask.cancel(true);
                }
                mLoadImageFramesTask = new LoadMaterialsTask(type);
                mLoadImageFramesTask.execute(seriesDirPaths);
                break;
            case TEXT_FRAME:
                if (mLoadTextFramesTask != null) {
                    mLoadTextFramesTask.cancel(true);
                }
                mLoadTextFramesTask = new LoadMaterialsTask(type);
                mLoadTextFramesTask.execute(seriesDirPaths);
                break;
            default:
                break;
        }
    }

    /**
     * 从assets目录加载文字相框配置信息和相框图片资源.
     * 配置信息读取自text_config.json文件, 其中的字段有缩略图文件名和对应的大图文件名(均相对于assetsPath),
     * 以及相框中文字的颜色、大小、边距和默认文字.
     *
     * @param assetsPath assets路径下相对路径，例如传"text_frames"， 不含首尾的"/"
     * @param builtIn    是不是内置相框
     */
    private void loadTextFramesFromAssets(String assetsPath, boolean builtIn) {
        // Reads the config from the assets folder, parses each element of its "android" array into
        // a TextFrame, and adds one button per frame whose thumbnail decodes. Asset paths are kept
        // relative, and changeTextFrame relies on isBuiltIn to open them through AssetManager.
        if (!TextUtils.isEmpty(assetsPath)) {
            // 加载内置文字相框时先清空内置相框计数
            if (builtIn) {
                builtInTextFramesCount = 0;
            }
            JSONObject jsonObject = FileUtil.readJsonFromAssets(PhotosEditdActivity.this,
                                                                assetsPath + "/" + TEXT_FRAME_CONFIG_FILE_NAME);
            if (jsonObject != null) {
                try {
                    // getJSONArray throws JSONException when the key is missing, so a config
                    // without "android" only logs the error and adds nothing.
                    JSONArray textFramesArray = jsonObject.getJSONArray("android");
                    if (textFramesArray != null) {
                        Gson gson = new Gson();
                        TextFrame textFrame;
                        for (int i = 0; i < textFramesArray.length(); i++) {
                            // getString on an object element returns its JSON text, which Gson
                            // then maps onto TextFrame.
                            textFrame = gson.fromJson(
                                    textFramesArray.getString(i), TextFrame.class);
                            // Entries without a thumbnail file name are skipped and do not count
                            // toward builtInTextFramesCount.
                            if ((textFrame != null)
                                    && !TextUtils.isEmpty(textFrame
                                                                  .getThumbnailFileName())) {
                                textFrame.setBuiltIn(builtIn);
                                // 设置缩略图地址，如果是外部相框，则是绝对路径
                                textFrame.setThumbnailPath(assetsPath + "/"
                                                                   + textFrame.getThumbnailFileName());
                                // 设置相框素材的地址，如果是外部相框，则是绝对路径
                                textFrame.setImagePath(assetsPath + "/"
                                                               + textFrame.getImageFileName());

                                Bitmap thumbnail;
                                try {
                                    thumbnail = BitmapFactory.decodeStream(getAssets()
                                            .open(assetsPath + "/"
                                                          + textFrame
                                                    .getThumbnailFileName()));
                                } catch (IOException e) {
                                    Log.e(TAG,
                                          "IOException when decode assets "
                                                  + assetsPath
                                                  + "/"
                                                  + textFrame
                                                  .getThumbnailFileName(), e);
                                    // 缩略图读取失败时不再加载后面的文字相框
                                    return;
                                }
                                // The TextFrame is kept as the button's tag, so selectTextFrame
                                // can read back the image path and config when the button is
                                // clicked.
                                ImageButton btn = generateTextFrameView(0,
                                                                        thumbnail);
                                if (btn != null) {
                                    btn.setTag(textFrame);
                                    if (mTextFramesLayout != null) {
                                        mTextFramesLayout.addView(btn);
                                        // The count rises only when a button is actually added,
                                        // which keeps it equal to the number of built-in buttons
                                        // ahead of the "more" button.
                                        if (builtIn) {
                                            builtInTextFramesCount++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG,
                          "ERROR when parse json /assets/"
                                  + assetsPath
                                  + "/"
                                  + TEXT_FRAME_CONFIG_FILE_NAME, e);
                }
            }
        }
    }

    /**
     * Builds a 90 dp wide, full-height frame button with the given background. Its click either
     * opens the download page or marks the button as selected and draws the frame that its tag
     * names.
     */
    private ImageButton generateImageFrameView(int imageFrameResId, Bitmap frame, int bgResId) {
        ImageButton button = new ImageButton(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                PixelUtil.dip2px(this, 90), LinearLayout.LayoutParams.MATCH_PARENT);
        button.setLayoutParams(lp);
        button.setScaleType(ImageView.ScaleType.FIT_XY);
        if (imageFrameResId > 0) {
            button.setImageResource(imageFrameResId);
        } else {
            if ((frame != null) && !frame.isRecycled()) {
                button.setImageBitmap(frame);
            } else {
                button.setImageResource(0);
            }
        }

        button.setBackgroundResource(bgResId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns right after starting the download page, so the current selection and the
                // drawn frame stay unchanged.
                if (v == mMoreImageFrameBtn) {
                    if (!TextUtils.isEmpty(mImgframUpdateTime)) {
                        PreferencesUtils
                                .saveLatestUpdateTime(PhotosEditdActivity.this, Material.Type.PHOTO_FRAME, mImgframUpdateTime);
                    }
                    mMoreImageFrameBtn.setImageResource(R.drawable.ic_more);

                    Intent intent = new Intent(PhotosEditdActivity.this,
                            DownloadActivity.class);
                    intent.putExtra(
                            "extra_input_type",
                            Material.Type.PHOTO_FRAME);
                    startActivityForResult(intent, REQUEST_TO_DOWNLOAD_PAGE);
                    return;
                }
                // The previous selection goes back to the normal background before the clicked
                // button gets the selected one, which leaves only one highlighted frame.
                setImageFrameBgNormal(curSelectedImageFrame);
                curSelectedImageFrame = (ImageButton) v;
                curSelectedImageFrame
                        .setBackgroundResource(R.drawable.ic_card_like_bg_selected);
                // Child 0 is the "no frame" entry, so the overlay image is cleared.
                if (curSelectedImageFrame == imageFrameLayout.getChildAt(0)) {
                    imageFrame.setImageResource(0);
                } else {
                    // The tag type decides the source: an Integer is a built-in resource id, and a
                    // String is the path of a downloaded PNG decoded at full size. Any other tag
                    // clears the overlay. An OutOfMemoryError while decoding leaves the previous
                    // frame on screen.
                    Object object = v.getTag();
                    if ((object != null) && (object instanceof Integer)
                            && ((Integer) object).intValue() > 0) {
                        imageFrame.setImageResource(((Integer) object)
                                                            .intValue());
                    } else if ((object != null) && (object instanceof String)) {
                        try {
                            Bitmap bitmap = BitmapFactory
                                    .decodeFile((String) v.getTag());
                            imageFrame.setImageBitmap(bitmap);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                    } else {
                        imageFrame.setImageResource(0);
                    }
                }

            }
        });
        return button;
    }


    /**
     * Does nothing for null, which is the case before the first frame is chosen.
     */
    private void setImageFrameBgNormal(ImageButton imageFrame) {
        if (imageFrame != null) {
            imageFrame.setBackgroundResource(R.drawable.ic_card_like_bg_normal);
        }
    }

    /**
     * 选择文字相框.
     */
    private void selectTextFrame(ImageButton textframeBtn) {
        // Moves the selection highlight to the clicked button, hides the borders of the photo and
        // the image sticker, and swaps in a fresh text sticker, so the edit area holds at most one
        // text sticker made by this method.
        if (curSelectedTextFrame != null) {
            curSelectedTextFrame.setBackgroundResource(0);
        }
        curSelectedTextFrame = textframeBtn;
        curSelectedTextFrame.setBackgroundResource(R.drawable.text_frame_select_shape);
        // When no text sticker exists there is none to remove, so only the borders of the other
        // views are hidden.
        if (curEditableTextSticker == null) {
            setShowBorder(false, curEditableImageSticker, curEditableTextSticker, zoomImageView);
        } else {
            setShowBorder(false, curEditableImageSticker, zoomImageView);
            relativeLayout1.removeView(curEditableTextSticker);
        }
        curEditableTextSticker = new ImageAddTextView(this);
        relativeLayout1.addView(curEditableTextSticker);
        // The "more" button has no TextFrame tag, but it never reaches this method because its
        // click handler opens the download page instead.
        Object tag = curSelectedTextFrame.getTag();
        if ((tag != null) && (tag instanceof TextFrame)) {
            TextFrame textFrame = (TextFrame) tag;
            changeTextFrame(curEditableTextSticker, textFrame);
        }
    }


    /**
     * Does nothing unless the view, the frame and its image path are all present. Built-in frames
     * are opened as assets by relative path, and downloaded frames are decoded from absolute
     * paths. The config then sets the text colour, size, padding and default text. Only the asset
     * open throws IOException, and it is logged.
     */
    private void changeTextFrame(ImageAddTextView imageAddTextView, TextFrame textFrame) {
        if ((imageAddTextView != null) && (textFrame != null)
                && !TextUtils.isEmpty(textFrame.getImagePath())) {
            try {
                Bitmap frame;
                if (textFrame.isBuiltIn()) {
                    // 内置
                    frame = BitmapFactory.decodeStream(getAssets().open(textFrame
                                                                                .getImagePath()));
                } else {
                    // 下载的外部包
                    frame = BitmapFactory.decodeFile(textFrame
                                                             .getImagePath());
                }

                imageAddTextView.setImageBitamp(frame, true);
                TextFrame.Config config = textFrame.getConfig();
                imageAddTextView.setTextColor(config.getColor());
                imageAddTextView.setPreferredTextSize(config.getFontSize(), true);
                imageAddTextView.setTextPadding(config.getLeft(),
                                                config.getTop(), config.getRight(),
                                                config.getBottom());

                String textDefault = config.getTextDefault();
                imageAddTextView.setText(textDefault);

            } catch (IOException e) {
                Log.e(TAG, "ERROR decode text frame"
                        + textFrame.getImagePath(), e);
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rt_saveShare:// 保存和分享到其他应用
                startSaveAndShareTask();
                break;
            case R.id.photo_back:// 退回
                onBackPressed();
                break;
            // Swaps the frame strip and the bottom bar for the text-frame panel, and switches the
            // text button to its plain background, which drops a "new" badge.
            case R.id.bt_selectText:
                photoFrameHorizontalScrollView.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                textSelectLayout.setVisibility(View.VISIBLE);
                btSelectText
                        .setBackgroundResource(R.drawable.photos_editd_04);

                //加载适用于Android手机的具有文字填入功能的素材包
                if (mTextFramesLayout != null
                        && mTextFramesLayout.getChildCount() <= builtInTextFramesCount + 1) {
                    // The strip holds the built-in buttons plus the "more" button, so the count
                    // stays at or below builtInTextFramesCount + 1 until downloaded frames arrive.
                    // With 3 built-ins, folders load while there are at most 4 children, and they
                    // load only once.
                    loadLocalMaterials(Material.Type.TEXT_FRAME, getExternalFilesDir(null) + "/download_materials/text_frames/");
                }

                // Auto-selects the first frame only when no text sticker exists, so reopening the
                // panel keeps a sticker already placed.
                if ((mTextFramesLayout != null)
                        && (mTextFramesLayout.getChildAt(0) != null)
                        && (curEditableTextSticker == null)) {
                    // 默认选择第一个文本框
                    mTextFramesLayout.getChildAt(0).performClick();
                }
                break;
            case R.id.bt_selectimage: {
                btSelectImage
                        .setBackgroundResource(R.drawable.photos_editd_03);
                Intent intent = new Intent(PhotosEditdActivity.this,
                        PhotosTigerIconActivity.class);
                // Passes the server's sticker update time to the sticker page.
                intent.putExtra("extra_input_last_update_time", mStickersUpdateTime);
                startActivityForResult(intent,
                        REQUEST_TO_STICKER_SELECT_PAGE);
            }
            break;
            // Submit and cancel only hide the panel. A text sticker already placed stays in the edit area.
            case R.id.iv_text_selected_submit:
            case R.id.iv_text_ll_cancel:
                textSelectLayout.setVisibility(View.GONE);
                photoFrameHorizontalScrollView.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }


    /**
     * Renders the edit area exactly as shown, minus selection borders. Each sticker's border flag
     * is saved and cleared, the area is drawn onto a white RGB_565 bitmap of the same size, and
     * the flags are restored, so the borders never appear in the output.
     */
    private Bitmap CreatNewPhoto() {
        boolean isImageShowBorder = false;
        boolean isTextShowBorder = false;
        if (curEditableImageSticker != null) {
            isImageShowBorder = curEditableImageSticker.isShowBorder();
            if (isImageShowBorder) {
                curEditableImageSticker.setShowBorder(false);
            }
        }
        if (curEditableTextSticker != null) {
            isTextShowBorder = curEditableTextSticker.isShowBorder();
            if (isTextShowBorder) {
                curEditableTextSticker.setShowBorder(false);
            }
        }
        // The bitmap takes the layout's current width and height, so this must run after layout;
        // RGB_565 has no alpha, which is why the canvas is filled white first.
        Bitmap bitmap = Bitmap.createBitmap(relativeLayout1.getWidth(),
                                            relativeLayout1.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        relativeLayout1.draw(canvas);
        // Only borders that were on before the render are turned back on, so an unselected sticker
        // stays unselected.
        if (curEditableImageSticker != null && isImageShowBorder) {
            curEditableImageSticker.setShowBorder(isImageShowBorder);
        }
        if (curEditableTextSticker != null && isTextShowBorder) {
            curEditableTextSticker.setShowBorder(isTextShowBorder);
        }
        return bitmap;
    }

    /**
     * Sticker picks and text edits share one branch, told apart by result code. The download page
     * returns the material type and the new series folders.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_TO_STICKER_SELECT_PAGE:
            case REQUEST_TO_TEXT_EDIT_PAGE:
                switch (resultCode) {
                    // RESULT_FIRST_USER carries edited text in EXTRA_TEXT and replaces the text of
                    // the current text sticker, if there is one.
                    case RESULT_FIRST_USER:
                        if (curEditableTextSticker != null) {
                            curEditableTextSticker.setText(data.getStringExtra(EXTRA_TEXT));
                        }
                        break;
                    case RESULT_OK:
                        // 选择或拍摄的贴纸
                        String uri = data.getExtras().getString(EXTRA_STICKER_URI, null);
                        if (!TextUtils.isEmpty(uri)) {
                            setShowBorder(false, curEditableImageSticker, curEditableTextSticker, zoomImageView);
                            curEditableImageSticker = new DoubleTouchView(this);

                            if (uri.startsWith("drawable://")) {
                                String name = uri
                                        .substring("drawable://"
                                                           .length(), uri.length());
                                if (!TextUtils.isEmpty(name)) {
                                    int id = Integer.parseInt(name);
                                    if (id > 0) {
                                        curEditableImageSticker
                                                .setImageResource(id);
                                    }
                                }
                            } else if (uri.startsWith("file://")) {
                                String name = uri
                                        .substring("file://"
                                                           .length(), uri.length());
                                if (!TextUtils.isEmpty(name)) {
                                    Bitmap sticker = BitmapFactory.decodeFile(name);
                                    if (sticker != null && !sticker.isRecycled()) {
                                        curEditableImageSticker.setImageBitamp(sticker, true);
                                    }
                                }
                            }
                            // The new sticker is added even when its image failed to load, and
                            // hiding the borders above cleared the previous reference before this
                            // view was assigned.
                            relativeLayout1.addView(curEditableImageSticker);
                        }
                    default:
                        break;
                }
                break;
            // The returned type picks which strip receives the new series folders. A null intent,
            // a missing type or an empty path array changes nothing.
            case REQUEST_TO_DOWNLOAD_PAGE:
                if (resultCode == RESULT_OK && data != null) {
                    // 新增加了素材包
                    Serializable type = data.getSerializableExtra("extra_output_type");
                    if (type != null && type instanceof Material.Type) {
                        String[] seriesDirPaths = data.getStringArrayExtra("extra_output_downloaded_paths");
                        if (seriesDirPaths != null && seriesDirPaths.length > 0) {
                            loadMaterials((Material.Type) type, seriesDirPaths);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void singleClick(ImageAddTextView view, String text) {

    }

    /**
     * Opens the text editor with the sticker's current text; the edited text comes back through
     * the RESULT_FIRST_USER branch of onActivityResult.
     */
    @Override
    public void doubleClick(ImageAddTextView view, String text) {
        Intent intent = new Intent(PhotosEditdActivity.this,
                ImageAddTextActivity.class);
        intent.putExtra(EXTRA_TEXT, text);
        startActivityForResult(intent, REQUEST_TO_TEXT_EDIT_PAGE);
    }

    /**
     * Removes the view and clears only the reference of the matching kind, so the other selection
     * survives.
     */
    @Override
    public void delSingleTouchView(View view) {
        relativeLayout1.removeView(view);
        if (view instanceof DoubleTouchView) {
            curEditableImageSticker = null;
        } else if (view instanceof ImageAddTextView) {
            curEditableTextSticker = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The photo view lets go of the source bitmap before it is recycled.
        zoomImageView.setImageBitmap(null);
        // mSourceBitmap is recycled here, so the activity finishes right after and the bitmap is
        // never drawn again.
        mSourceBitmap.recycle();
        System.gc();
        finish();
    }

    /**
     * Cancelling the load tasks makes their onProgressUpdate skip views that are still queued.
     */
    @Override
    protected void onDestroy() {
        cancelTask(mLoadImageFramesTask);
        cancelTask(mLoadTextFramesTask);
        cancelTask(mSaveAndShareTask);
        AppManager.getAppManager().finishActivity(this);
        super.onDestroy();
    }

    /**
     * A tap on the photo hides both sticker borders and makes the photo the editable view, unless
     * some view is in the middle of a gesture.
     */
    @Override
    public void zoomImageViewClickCallBack() {
        if (!hasViewsBeingEdited()) {
            setShowBorder(false, curEditableImageSticker,
                          curEditableTextSticker);
            zoomImageView.setEditable(true);
        }
    }

    /**
     * Dispatches each non-null view to the overload for its type; a null entry is skipped, so
     * callers may pass unset stickers.
     */
    private void setShowBorder(boolean showBorder, View... views) {
        for (View view : views) {
            if ((view != null) && (view instanceof DoubleTouchView)) {
                setShowBorder((DoubleTouchView) view, showBorder);
            } else if ((view != null) && (view instanceof ImageAddTextView)) {
                setShowBorder((ImageAddTextView) view, showBorder);
            } else if ((view != null) && (view instanceof OperaleImageView)) {
                setShowBorder((OperaleImageView) view, showBorder);
            }
        }
    }

    /**
     * Hiding a border also clears the current image sticker reference. "Current" therefore always
     * means the image sticker that shows its border.
     */
    private void setShowBorder(DoubleTouchView view, boolean showBorder) {
        view.setShowBorder(showBorder);
        if (!showBorder) {
            curEditableImageSticker = null;
        }
    }

    /**
     * Not for text stickers: there is only one, so hiding its border keeps curEditableTextSticker.
     */
    private void setShowBorder(ImageAddTextView view, boolean showBorder) {
        view.setShowBorder(showBorder);
    }

    private void setShowBorder(OperaleImageView view, boolean showBorder) {
        view.setEditable(showBorder);
    }

    /**
     * True when any of the three views is being touched while it is the editable or bordered one.
     * Selection callbacks check it so that a touch landing on another view cannot steal the
     * selection mid-gesture.
     */
    private boolean hasViewsBeingEdited() {
        return ((zoomImageView != null)
                && zoomImageView.isBeingTouched() && zoomImageView
                .isEditable())
                || ((curEditableTextSticker != null)
                && curEditableTextSticker.isBeingTouched() && curEditableTextSticker
                .isShowBorder())
                || ((curEditableImageSticker != null)
                && curEditableImageSticker.isBeingTouched() && curEditableImageSticker
                .isShowBorder());
    }

    @Override
    public void showBorder(DoubleTouchView view) {
        if (!hasViewsBeingEdited()) {
            // This call nulls the current image sticker, so the new view is assigned afterwards and
            // then shown with a border.
            setShowBorder(false, curEditableImageSticker,
                          curEditableTextSticker, zoomImageView);
            curEditableImageSticker = view;
            setShowBorder(view, true);
        }
    }

    @Override
    public void imageAddTextViewShowBorder(ImageAddTextView view) {
        // Mirrors showBorder for the text sticker, but the reference is kept whether or not the
        // border shows.
        if (!hasViewsBeingEdited()) {
            setShowBorder(false, curEditableImageSticker,
                          curEditableTextSticker, zoomImageView);
            curEditableTextSticker = view;
            setShowBorder(view, true);
        }
    }

    /**
     * A save in progress is cancelled before a new one starts, and the snapshot is taken on the UI
     * thread before the task runs.
     */
    private void startSaveAndShareTask() {
        cancelTask(mSaveAndShareTask);
        // The task gets half of the edit area's width and height.
        mSaveAndShareTask = new SaveAndShareTask(this,
                relativeLayout1.getWidth() / 2,
                relativeLayout1.getHeight() / 2);
        Bitmap mBitmap = CreatNewPhoto();
        mSaveAndShareTask.execute(mBitmap);
    }

    /**
     * Skips null tasks and tasks already cancelled; cancel(true) also interrupts a task that is
     * already running.
     */
    private void cancelTask(AsyncTask task) {
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
    }


    /**
     * 加载素材包的异步任务
     */
    private class LoadMaterialsTask extends AsyncTask<String, View, Void> {

        /**
         * Decides whether the series folders are read as photo frames or text frames, and which
         * strip onProgressUpdate inserts into.
         */
        private Material.Type type;

        public LoadMaterialsTask(Material.Type type) {
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Reads the folders off the UI thread and hands each finished button to publishProgress.
         * Any exception is logged and ends the load without affecting buttons already shown.
         */
        @Override
        protected Void doInBackground(String... seriesDirs) {
            try {
                switch (type) {
                    case PHOTO_FRAME:
                        loadImageFramesFromLocalStorage(seriesDirs);
                        break;
                    case TEXT_FRAME:
                        loadTextFramesFromLocalStorage(seriesDirs);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "ERROR in load materials task", e);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(View... views) {
            super.onProgressUpdate(views);
            // Runs on the UI thread; buttons published after cancellation are dropped.
            if (views != null && !isCancelled()) {
                for (View view : views) {
                    if (view != null) {
                        switch (type) {
                            case PHOTO_FRAME:
                                if (mTextFramesLayout != null) {
                                    // Inserts before the last child, the "more" button. With the
                                    // "no frame" entry, 5 built-ins and "more" making 7 children,
                                    // the new button goes to index 6 and "more" moves to 7.
                                    imageFrameLayout.addView(view, imageFrameLayout.getChildCount() - 1);
                                }
                                break;
                            case TEXT_FRAME:
                                if (mTextFramesLayout != null) {
                                    // An empty strip gets the button appended; otherwise it goes
                                    // before the last child so "more" stays at the end.
                                    if (mTextFramesLayout.getChildCount() <= 0) {
                                        mTextFramesLayout.addView(view);
                                    } else {
                                        mTextFramesLayout.addView(view, mTextFramesLayout.getChildCount() - 1);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

        }

        /**
         * Each series folder is scanned for files ending in ".png", compared case-insensitively.
         * Every frame is fully decoded once to confirm it loads, while its button shows a
         * thumbnail of at most 200 from BitmapUtil, and the full path is kept as the tag for the
         * click handler.
         */
        private void loadImageFramesFromLocalStorage(String... seriesDirPaths) {
            if (seriesDirPaths != null) {
                for (String seriesDirPath : seriesDirPaths) {
                    File seriesDir = new File(seriesDirPath);
                    if (seriesDir.exists() && seriesDir.isDirectory()) {

                        File[] files = seriesDir.listFiles();
                        af:
                        for (File file : files) {
                            if (file.exists() && !file.isDirectory()) {
                                String fileName = file.getName();
                                if (!TextUtils.isEmpty(fileName) && ".png".equalsIgnoreCase(fileName.substring(fileName.lastIndexOf("."), fileName.length()))) {
                                    try {
                                        String path = file.getAbsolutePath();
                                        Bitmap frame = BitmapFactory.decodeFile(path);
                                        if (frame != null && !frame.isRecycled()) {
                                            View view = generateImageFrameView(0,
                                                    BitmapUtil.getThumbnailInSameDir(path, 200), R.drawable.ic_card_like_bg_normal);
                                            // The String tag makes the click handler decode the
                                            // full frame from this path.
                                            view.setTag(path);
                                            publishProgress(view);
                                        }
                                    } catch (OutOfMemoryError e) {
                                        Log.e(TAG, "OutOfMemoryError when decode image " + file.getAbsolutePath(), e);
                                        // 发生OOM后, 后面很可能都会解码异常, 不再继续解码当前素材包
                                        break af;
                                    }
                                }
                            } else {
                                break af;
                            }
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        /**
         * Each folder must hold its own config with an "android" array like the assets config, and
         * every path becomes absolute, with isBuiltIn false. A JSON error skips the rest of that
         * folder only.
         */
        private void loadTextFramesFromLocalStorage(String... seriesDirPaths) {
            if (seriesDirPaths != null) {
                for (String seriesDirPath : seriesDirPaths) {
                    File seriesDir = new File(seriesDirPath);
                    if (seriesDir.exists() && seriesDir.isDirectory()) {

                        JSONObject jsonObject = FileUtil.readJsonFromLocal(seriesDir.getAbsolutePath() + "/" + TEXT_FRAME_CONFIG_FILE_NAME);
                        if (jsonObject != null) {
                            try {
                                JSONArray textFramesArray = jsonObject.getJSONArray("android");
                                if (textFramesArray != null) {
                                    Gson gson = new Gson();
                                    TextFrame textFrame;
                                    for (int i = 0; i < textFramesArray.length(); i++) {
                                        textFrame = gson.fromJson(
                                                textFramesArray.getString(i), TextFrame.class);
                                        if (textFrame != null && !TextUtils.isEmpty(textFrame.getThumbnailFileName())) {
                                            textFrame.setBuiltIn(false);
                                            // 设置缩略图地址，如果是外部相框，则是绝对路径
                                            textFrame.setThumbnailPath(seriesDir.getAbsolutePath() + "/" + textFrame.getThumbnailFileName());
                                            // 设置相框素材的地址，如果是外部相框，则是绝对路径
                                            textFrame.setImagePath(seriesDir.getAbsolutePath() + "/" + textFrame.getImageFileName());

                                            // A thumbnail that fails to decode yields null, and
                                            // generateTextFrameView then shows a blank button.
                                            Bitmap thumbnail = BitmapFactory.decodeFile(seriesDir.getAbsolutePath() + "/" + textFrame.getThumbnailFileName());
                                            ImageButton btn = generateTextFrameView(0, thumbnail);
                                            if (btn != null) {
                                                btn.setTag(textFrame);
                                                publishProgress(btn);
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "ERROR when parse json "
                                                + seriesDir.getAbsolutePath() + "/"
                                                + TEXT_FRAME_CONFIG_FILE_NAME, e
                                );
                            }
                        }
                    } else {
                        return;
                    }
                }
            }
        }
    }

    private class RequestUpdateTimeTask extends AsyncTask<Void, Void, String> {

        /**
         * Keys in the server's "result" object: TYPE1 holds the photo-frame time, TYPE2 the
         * sticker time and TYPE3 the text-frame time.
         */
        private final String TYPE_PHOTO_FRAMES = "TYPE1";
        private final String TYPE_STICKERS = "TYPE2";
        private final String TYPE_TEXT_FRAMES = "TYPE3";

        private Activity activity;
        private Material.Type type;

        public RequestUpdateTimeTask(Activity activity, Material.Type type) {
            this.activity = activity;
            this.type = type;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * The pt value is "0" for a null type and otherwise the enum ordinal plus one, so ordinal
         * 0 is sent as "1". The raw response text is returned to onPostExecute, which parses it.
         */
        @Override
        protected String doInBackground(Void[] params) {
            Map<String, String> param = new HashMap<>();

            if (type == null) {
                param.put("pt", "0");
            } else {
                param.put("pt", type.ordinal() + 1 + "");
            }

            CookieHttpUtils httpUtils = new CookieHttpUtils();

            String result = httpUtils.doGet("https://service.example/v1/property/lastestUpdate",
                    param, "utf-8", activity);

            Log.d(TAG, "request API------> https://service.example/v1/property/lastestUpdate");
            Log.d(TAG, "result from Server------> " + result);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Each failure is logged and leaves the badges and update-time fields as they were: an
            // empty response, a code other than the expected constant, or malformed JSON.
            if (TextUtils.isEmpty(result)) {
                Log.e(TAG, "connection ERROR!!!!");
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getString throws JSONException when "code" is missing, and that exception is
                    // caught below.
                    if (!"J000000".equals(jsonObject.getString("code"))) {
                        Log.e(TAG, "response code ERROR!!!!");
                    } else {
                        JSONObject resultObject = jsonObject.getJSONObject("result");
                        if (resultObject != null) {
                            // Each kind follows the same pattern: store the server time, read the
                            // last time the user saw, and badge its entry points when the server
                            // time is later. A ParseException skips the badge for that kind only.
                            PhotosEditdActivity.this.mTextFramesUpdateTime = resultObject.getString(TYPE_TEXT_FRAMES);
                            String lastUpdatedTime = PreferencesUtils.getLastLatestUpdateTime(activity, Material.Type.TEXT_FRAME);
                            try {
                                if (CommonUtils.isFirstDateLater(PhotosEditdActivity.this.mTextFramesUpdateTime, lastUpdatedTime)) {
                                    if (btSelectText != null) {
                                        btSelectText.setBackground(PhotosEditdActivity.this.getResources().getDrawable(R.drawable.photos_editd_new_04));
                                    }
                                    if (mMoreTextFrameBtn != null) {
                                        mMoreTextFrameBtn.setImageResource(R.drawable.ic_more_new);
                                    }
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }


                            // Stickers have no "more" button here, so only the sticker button gets
                            // the badge.
                            PhotosEditdActivity.this.mStickersUpdateTime = resultObject.getString(TYPE_STICKERS);
                            lastUpdatedTime = PreferencesUtils.getLastLatestUpdateTime(activity, Material.Type.STICKER);
                            try {
                                if (CommonUtils.isFirstDateLater(PhotosEditdActivity.this.mStickersUpdateTime, lastUpdatedTime)) {
                                    if (btSelectImage != null) {
                                        btSelectImage.setBackground(PhotosEditdActivity.this.getResources().getDrawable(R.drawable.photos_editd_new_03));
                                    }
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // A later photo-frame time badges only the "more" button of the frame
                            // strip.
                            PhotosEditdActivity.this.mImgframUpdateTime = resultObject.getString(TYPE_PHOTO_FRAMES);
                            lastUpdatedTime = PreferencesUtils.getLastLatestUpdateTime(activity, Material.Type.PHOTO_FRAME);
                            try {
                                if (CommonUtils.isFirstDateLater(PhotosEditdActivity.this.mImgframUpdateTime, lastUpdatedTime)) {
                                    if (mMoreImageFrameBtn != null) {
                                        mMoreImageFrameBtn.setImageResource(R.drawable.ic_more_new);
                                    }
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }


                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Json parse ERROR!!!!");
                }
            }
        }
    }
}
