/*
 * Lets the user pick a collage template from a horizontal strip, choose photos for it in a picker
 * screen, render them into a collage view, and save and share the result. onCreate sizes the
 * collage canvas and fills the strip. Built-in templates from assets are added at once, downloaded
 * ones come from a background task, and a "more" tile is always kept last. Picking a template
 * opens PhotosSelectActivity, and its result drives collage(), which fills the canvas, highlights
 * the tile and enables saving. The "more" tile opens DownloadActivity, whose downloaded folders go
 * through the same loading task. A server request runs alongside and swaps the "more" icon when
 * newer templates exist.
 */
package cn.com.norvivel.buzz.photos.collage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.norvivel.buzz.AppManager;
import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.cinema.utils.FileUtil;
import cn.com.norvivel.buzz.db.database.PhotosDB;
import cn.com.norvivel.buzz.entity.PhotosDBEntity;
import cn.com.norvivel.buzz.https.CookieHttpUtils;
import cn.com.norvivel.buzz.photos.activity.DownloadActivity;
import cn.com.norvivel.buzz.photos.activity.PhotosShareActivity;
import cn.com.norvivel.buzz.photos.downloader.Material;
import cn.com.norvivel.buzz.photos.utils.PhotoUtil;
import cn.com.norvivel.buzz.utils.CommonConst;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.buzz.utils.ViewInjector;

import com.google.gson.Gson;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**<pre>
 * 功    能：照片 拼图模板 选择
 * 类    名：CollageTemplateSelectActivity
 */
public class CollageTemplateSelectActivity extends Activity implements View.OnClickListener, CommonConst {

    /**
     * Log tag shared by this activity and both inner tasks.
     */
    private final String TAG = "CollageTemplateSelectActivity";

    //内置模板位置
    private final String BUILT_IN_TEMPLATES_DIR = "collage_templates";
    //读取模板配置的json文件
    private final String PARAMS_JSON_FILE_NAME = "jigsawpuzzle_config.json";

    //模板id，从0开始
    private int mTemplateId;
    //主布局控件
    private RelativeLayout mBackLayout;
    /**
     * Collage canvas; its width is the screen width and its height is that width times
     * PHOTO_FRAME_RATIO. Having no children means no template has been applied, which blocks
     * saving.
     */
    private CollageViewGroup mCollageViewGroup;
    /**
     * Hint shown until the first collage is made; collage() hides it.
     */
    private TextView mNoTemplateTipTv;
    /**
     * Strip of template tiles; appendTemplateItemViews inserts new tiles before the last child so
     * the "more" tile stays at the end.
     */
    private LinearLayout mTemplatesLayout;
    /**
     * Count of template tiles shown; initTemplates resets it to "0", and the "more" tile is not
     * counted because it is added directly.
     */
    private TextView mTemplatesCountTv;
    //获取到的图片列表
    private String[] mPhotoPaths;
    //当前拼图模板
    private volatile CollageTemplate mCurTemplate;
    //加载本地模板任务
    private LoadTemplatesTask mLoadTemplatesTask;
    //右上角保存分享控件
    private RelativeLayout mSaveShareLayout;
    /**
     * Its text colour changes in collage() once there is something to save.
     */
    private TextView mSaveShareTv;
    /**
     * The "more" tile; the click listener finds it by identity, since its tag is null.
     */
    private ImageView mMoreTemplatesView;

    /**
     * Latest template update time from the server; it is saved to preferences when the "more" tile
     * is tapped, which marks it as seen.
     */
    private String collageframUpdateTime;

    /**To PhotosSelectActivity*/
    private final int REQUEST_CODE_TO_PHOTOS_SELECT = 2;
    /**To DownloadActivity*/
    private final int REQUEST_CODE_TO_DOWNLOAD_TEMPLATE = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_collage_activity);
        AppManager.getAppManager().addActivity(this);
        // The view fields used by initTemplates are assigned only through the injection in
        // initViews, so this order must be kept.
        initViews();
        initTemplates();
        // Passing a null type makes the task send "0" as the pt parameter.
        new RequestUpdateTimeTask(CollageTemplateSelectActivity.this,null).execute();
    }

    @Override
    protected void onResume() {
        // Hides the navigation bar in immersive mode while the screen is in front; onStop shows it
        // again.
        if(mCollageViewGroup != null){
            mCollageViewGroup.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mCollageViewGroup != null){
            mCollageViewGroup.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    private void initViews(){
        ViewInjector.injectViews(this);
        // PHOTO_FRAME_RATIO comes from the implemented CommonConst. With a 1080 px wide screen, a
        // ratio of 0.75 would give an 810 px tall canvas.
        resizeCollageImageLayout(PHOTO_FRAME_RATIO);
        // In this class the save/share area gets its click listener only in collage(), so taps on
        // it do nothing before a collage exists.
        mSaveShareLayout.setVisibility(View.INVISIBLE);

        mBackLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.mBackLayout:
                onBackPressed();
                break;
            case R.id.mSaveShareLayout:
                // No children means no template was applied yet, so there is nothing to render.
                if(mCollageViewGroup.getChildCount() <= 0){
                    CommonUtils.showToastMessage(this,getString(R.string.please_choose_a_template));
                }else {
                    // The result is null when the view has not been laid out, and in that case
                    // nothing is saved.
                    Bitmap outputBitmap = generateBitmapFromView(mCollageViewGroup);
                    if (outputBitmap != null && !outputBitmap.isRecycled()){
                        final String photoPath = PhotoUtil.saveToLocal(outputBitmap);
                        // The thumbnail is half the size on each side; for example, a 1080x810
                        // collage gives a 540x405 thumbnail.
                        Bitmap thumbnaiBitmap = ThumbnailUtils.extractThumbnail(outputBitmap, outputBitmap.getWidth() / 2, outputBitmap.getHeight() / 2);
                        final String thumbnailPath = PhotoUtil.saveToLocal(thumbnaiBitmap);
                        // Both bitmaps are recycled here once written, so only the paths are
                        // captured by the dialog below.
                        recycleBitmap(thumbnaiBitmap);
                        recycleBitmap(outputBitmap);
                        // Asks the media scanner to index the new file so it appears in the
                        // gallery.
                        fileScan(photoPath);
                        final String currentTime = CommonUtils.getPhotosNameTime();
                        // The same timestamp string is used as the record name and passed to the
                        // share screen.
                        savePhotoToDatabase(photoPath, thumbnailPath, currentTime);
                        AlertDialog.Builder mDialog = new AlertDialog.Builder(this)
                                .setMessage(getString(R.string.photo_has_saved_to_DCIM))
                                .setPositiveButton(R.string.ensure, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        intentToPhotosShareActivity(photoPath, thumbnailPath, currentTime);
                                    }
                                }).setCancelable(false);
                        mDialog.create();
                        mDialog.show();
                    }
                }
                break;
        }
    }

    private Bitmap generateBitmapFromView(View v){
        Bitmap outputBitmap = null;
        if(v != null && v.getWidth() > 0 && v.getHeight() > 0){
            // RGB_565 has no alpha channel and uses two bytes per pixel, so transparent parts of
            // the view come out black.
            outputBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(outputBitmap);
            v.draw(canvas);
        }
        return outputBitmap;
    }

    private void savePhotoToDatabase(String photoPath, String thumbnailPath, String currentTime) {
        // Stores the saved collage for the current user as not yet uploaded (flag 0) with an empty
        // tag.
        PhotosDBEntity mDbEntity = new PhotosDBEntity();
        mDbEntity.setUserId(PreferencesUtils.getUserID(getApplication()));
        mDbEntity.setName(currentTime);
        mDbEntity.setTitle(getString(R.string.photo_share_default_description));
        mDbEntity.setUploaddate(System.currentTimeMillis());
        mDbEntity.setPhoto(photoPath);
        mDbEntity.setPhotoThumbnail(thumbnailPath);
        mDbEntity.setIsUploadSuccess(0);
        mDbEntity.setTag("");
        PhotosDB.getInstance(getApplicationContext()).insertPhotosInfo(mDbEntity);
    }
    private void fileScan(String filePath) {
        // The path is turned into a file URI by plain string concatenation.
        Uri data = Uri.parse("file://" + filePath);
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
    }
    private void intentToPhotosShareActivity(String photoPath, String thumbnailPath, String currentTime) {
        // Nothing opens if either saved path is null or empty. The extra keys below must match
        // what PhotosShareActivity reads.
        if (!TextUtils.isEmpty(photoPath) && !TextUtils.isEmpty(thumbnailPath)){
            Intent mIntent = new Intent(this, PhotosShareActivity.class);
            mIntent.putExtra("mark", "PhotosEditdActivity");
            mIntent.putExtra("path", photoPath);
            mIntent.putExtra("currentTime", currentTime);
            mIntent.putExtra("thumbnaiPath", thumbnailPath);
            mIntent.putExtra("photoTag", "");
            mIntent.putExtra("photoTagDate", CommonUtils.getCurrentTime("yyyy/MM/dd"));
            startActivity(mIntent);
        }
    }

    //to PhotosSelectActivity
    private void intentToSelectPhotos(CollageTemplate template, String... photoPaths){
        // The current photo paths are passed along so the picker can start from them; they are
        // null before the first collage.
        if(template != null){
            Intent intent = new Intent(this,PhotosSelectActivity.class);
            intent.putExtra("input_template",template);
            intent.putExtra("input_selected_photo_paths",photoPaths);
            startActivityForResult(intent, REQUEST_CODE_TO_PHOTOS_SELECT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the two request codes: photos picked for a template, and template series
        // downloaded.
        switch (requestCode){
            case REQUEST_CODE_TO_PHOTOS_SELECT:
                if(resultCode == RESULT_OK && data != null){
                    CollageTemplate template = data.getParcelableExtra("output_template");
                    String[] photoPaths = data.getStringArrayExtra("output_selected_photo_paths");
                    // Builds a collage only when the picker returned both a template and at least
                    // one path.
                    if(template != null && photoPaths != null && photoPaths.length > 0){
                        collage(template,photoPaths);
                    }
                }
                break;
            case REQUEST_CODE_TO_DOWNLOAD_TEMPLATE:
                if(resultCode == RESULT_OK && data != null){
                    Serializable mType = data.getSerializableExtra("extra_output_type");
                    // Enum constants are compared by identity; results for other material types
                    // are ignored.
                    if(mType != null && mType == Material.Type.COLLAGE_TEMPLATE){
                        String[] downloadedPaths = data.getStringArrayExtra("extra_output_downloaded_paths");
                        if(downloadedPaths != null && downloadedPaths.length > 0){
                            // Each path is a downloaded series folder and is loaded the same way
                            // as local folders. Starting a load cancels any load still running.
                            startLoadTemplatesTask(downloadedPaths);
                        }
                    }
                }
                break;
        }
    }

    private void resizeCollageImageLayout(float aspectRatio){
        // A ratio of zero or less leaves the layout as it is.
        if(aspectRatio > 0.0){
            ViewGroup.LayoutParams lp = mCollageViewGroup.getLayoutParams();
            lp.width = getResources().getDisplayMetrics().widthPixels;
            // The cast truncates the height; for example, 1080 * 0.333 gives 359.
            lp.height = (int)(lp.width * aspectRatio);
            mCollageViewGroup.setLayoutParams(lp);
        }
    }

    private void initTemplates(){
        // Clears old tiles and resets the counter before rebuilding the strip.
        mTemplatesLayout.removeAllViews();
        mTemplatesCountTv.setText("0");
        //more templates view
        Bitmap mMoreTemplatesIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_more);
        if(mMoreTemplatesIcon != null && !mMoreTemplatesIcon.isRecycled()){
            // The "more" tile is built by the same helper so it has the same size, padding and
            // rounded corners as template tiles.
            mMoreTemplatesView = generateTemplateItemView(mMoreTemplatesIcon);
        }
        if(mMoreTemplatesView != null){
            mTemplatesLayout.addView(mMoreTemplatesView);
        }

        //load built-in and local templates
        initBuitInTemplates();
        // Each entry in this app-specific folder is expected to be one downloaded template series
        // folder.
        loadLocalTemplates(getExternalFilesDir(null)+"/download_materials/collage_templates"+"/");
    }

    //load internal templates
    private void initBuitInTemplates(){
        // Runs on the main thread before the local-loading task starts, so built-in tiles come
        // before downloaded ones in the strip.
        Gson gson = new Gson();
        // Each element of the assets config array is one template serialised as JSON text.
        JSONArray itemsArrary = FileUtil.readJsonArrayFromAssets(this,BUILT_IN_TEMPLATES_DIR+"/"+ PARAMS_JSON_FILE_NAME);
        if(itemsArrary != null){
            for(int i=0;i<itemsArrary.length();i++){
                try{
                    CollageTemplate template = gson.fromJson(itemsArrary.getString(i), CollageTemplate.class);
                    // Marked as built-in, with the assets folder as its base folder, unlike
                    // downloaded templates, which get an absolute folder path.
                    template.setBuiltIn(true);
                    template.setDirPath(BUILT_IN_TEMPLATES_DIR);
                    appendTemplateItemViews(generateTemplateItemView(template));
                }catch (JSONException e){
                    Log.e(TAG,"JSONException",e);
                }
            }
        }
    }

    //load local templates
    private void loadLocalTemplates(String saveFileDirPath){
        // Does nothing for an empty path, a missing folder, or an empty listing; listFiles returns
        // null when the folder cannot be read.
        if(!TextUtils.isEmpty(saveFileDirPath)){
            File mDir = new File(saveFileDirPath);
            if(mDir.exists() && mDir.isDirectory()){
                File[] files = mDir.listFiles();
                if(files != null && files.length > 0) {
                    // Every entry is passed on, including plain files; the task skips anything
                    // that is not a folder.
                    String[] seriesDirPaths = new String[files.length];
                    for(int i=0;i<seriesDirPaths.length;i++) {
                        seriesDirPaths[i] = files[i].getAbsolutePath();
                    }
                    startLoadTemplatesTask(seriesDirPaths);
                }
            }
        }
    }

    private void startLoadTemplatesTask(String... seriesDirPaths){
        // Only one load task runs at a time. Tiles a cancelled task still publishes are dropped by
        // the isCancelled check in onProgressUpdate.
        if(mLoadTemplatesTask != null) {
            mLoadTemplatesTask.cancel(true);
        }
        mLoadTemplatesTask = new LoadTemplatesTask();
        mLoadTemplatesTask.execute(seriesDirPaths);
    }

    /**
     * Takes series folder paths as input and publishes one ready-made tile per template as
     * progress.
     */
    private class LoadTemplatesTask extends AsyncTask<String, View, Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... seriesDirPaths) {
            // Parses templates in the background; the tiles it produces are attached on the main
            // thread through onProgressUpdate.
            loadTemplatesFromLocalStorage(seriesDirPaths);
            return null;
        }

        private void loadTemplatesFromLocalStorage(String... seriesDirPaths){
            try {
                if (seriesDirPaths != null) {
                    for (String seriesDirPath : seriesDirPaths) {
                        File mDir = new File(seriesDirPath);
                        // Missing paths and plain files are skipped without stopping the loop.
                        if (!mDir.exists() || !mDir.isDirectory()) {
                            continue;
                        }
                        Gson gson = new Gson();
                        // Every series folder is expected to hold a config file with the same name
                        // as the built-in one.
                        JSONArray itemsArrary = FileUtil.readJsonArrayFromLocal(mDir.getAbsolutePath() + "/" + PARAMS_JSON_FILE_NAME);
                        if (itemsArrary == null) {
                            continue;
                        }
                        for (int i = 0; i < itemsArrary.length(); i++) {
                            try {
                                CollageTemplate template = gson.fromJson(itemsArrary.getString(i), CollageTemplate.class);
                                template.setBuiltIn(false);
                                // The absolute folder path becomes the template's base folder.
                                template.setDirPath(mDir.getAbsolutePath());
                                publishProgress(generateTemplateItemView(template));
                            } catch (JSONException e) {
                                Log.e(TAG, "JSONException", e);
                            }
                        }
                    }
                }
            }catch (Exception e){
                // Any other failure ends loading for all remaining folders and is only logged.
                Log.e(TAG,"ERROR in load templates task",e);
            }
        }

        @Override
        protected void onProgressUpdate(View... views) {
            super.onProgressUpdate(views);
            // Once the task is cancelled, published tiles are no longer added to the strip.
            if(views != null && !isCancelled()) {
                appendTemplateItemViews(views);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Gives each template the next sequential id, starting at 0 in the order templates are built,
     * then builds its tile. The template is stored as the tile's tag so clicks and highlighting
     * can find it.
     */
    private View generateTemplateItemView(CollageTemplate collageTemplate){
        View view = null;
        if(collageTemplate != null) {
            collageTemplate.setId(mTemplateId);
            mTemplateId++;
            // A null cover still gives a tile, but with an empty image.
            view = generateTemplateItemView(collageTemplate.decodeCover(this));
            if(view != null) {
                view.setTag(collageTemplate);
            }
        }
        return view;
    }

    private void appendTemplateItemViews(View... views){
        if(views != null){
            for(View view : views){
                if(view != null) {
                    // Inserting at childCount - 1 puts the tile just before the current last
                    // child. For example, with the "more" tile alone at index 0, the first
                    // template goes in at 0 and "more" moves to 1.
                    if (mTemplatesLayout.getChildCount() > 0) {
                        mTemplatesLayout.addView(view, mTemplatesLayout.getChildCount() - 1);  //keep the "more" view last
                    } else {
                        mTemplatesLayout.addView(view);
                    }
                    if (TextUtils.isEmpty(mTemplatesCountTv.getText())) {
                        mTemplatesCountTv.setText("1");
                    } else {
                        try {
                            // Text "3" becomes "4". Empty or non-numeric text restarts the count
                            // at "1".
                            mTemplatesCountTv.setText((Integer.parseInt(String.valueOf(mTemplatesCountTv.getText())) + 1) + "");
                        } catch (NumberFormatException e) {
                            mTemplatesCountTv.setText("1");
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a square tile with padding and rounded corners from dimension resources. The same
     * builder is used for template tiles and for the "more" tile.
     */
    private ImageView generateTemplateItemView(Bitmap bitmap){
        ImageView templateItemView = new ImageView(this);
        templateItemView.setScaleType(ImageView.ScaleType.FIT_XY);
        int paddingForTemplateItemIV = getResources().getDimensionPixelSize(R.dimen.microfilm_complete_template_padding);
        int radius = getResources().getDimensionPixelSize(R.dimen.microfilm_complete_template_corner);
        templateItemView.setPadding(paddingForTemplateItemIV,paddingForTemplateItemIV,paddingForTemplateItemIV,paddingForTemplateItemIV);
        if (bitmap != null && !bitmap.isRecycled()) {
            templateItemView.setImageBitmap(PhotoUtil.toRoundCorner(bitmap,radius));
        } else {
            templateItemView.setImageBitmap(null);
        }
        // Shows the selected background when the tile's tag equals the current template, and no
        // background otherwise.
        if(mCurTemplate != null && mCurTemplate.equals(templateItemView.getTag())){
            templateItemView.setBackgroundResource(R.drawable.microfilm_templates_selected_bg);
        }else{
            templateItemView.setBackgroundResource(0);
        }
        templateItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v != null && v == mMoreTemplatesView){
                    // Saving the server time marks it as seen, so the "new" icon is not shown
                    // again until the server reports a later time.
                    if (collageframUpdateTime != null){
                        PreferencesUtils.saveLatestUpdateTime(CollageTemplateSelectActivity.this, Material.Type.COLLAGE_TEMPLATE,collageframUpdateTime);
                    }
                    mMoreTemplatesView.setImageResource(R.drawable.ic_more);
                    Intent intent = new Intent(CollageTemplateSelectActivity.this, DownloadActivity.class);
                    intent.putExtra("extra_input_type", Material.Type.COLLAGE_TEMPLATE);
                    startActivityForResult(intent, REQUEST_CODE_TO_DOWNLOAD_TEMPLATE);
                }else if(v != null && v.getTag() != null && ! v.getTag().equals(mCurTemplate)){
                    Object object = v.getTag();
                    if(object != null && object instanceof  CollageTemplate){
                        selectTemplate((CollageTemplate)object);
                    }
                }
            }
        });

        // Width and height use the same dimension, so tiles are square.
        int templateItemViewWidth = getResources().getDimensionPixelSize(R.dimen.microfilm_complete_templates_size);
        LinearLayout.LayoutParams templateItemViewLp = new LinearLayout.LayoutParams(templateItemViewWidth,templateItemViewWidth);
        int templateItemViewMargin = getResources().getDimensionPixelSize(R.dimen.microfilm_complete_templates_margin);
        templateItemViewLp.setMargins(templateItemViewMargin,templateItemViewMargin,templateItemViewMargin,templateItemViewMargin);
        templateItemView.setLayoutParams(templateItemViewLp);
        return templateItemView;
    }

    private void selectTemplate(CollageTemplate template){
        // Reopens the picker with the current photos only when a different template was chosen.
        if(!isTemplateNotChange(template)){ //选择需要更换的模板
            if(template != null){
                intentToSelectPhotos(template,mPhotoPaths);
            }
        }
    }

    private boolean isTemplateNotChange(CollageTemplate template){
        // Counts as unchanged when both are null or when CollageTemplate.equals matches.
        return (mCurTemplate == null && template == null) ||
                (mCurTemplate != null && mCurTemplate.equals(template));
    }

    //collage
    private void collage(CollageTemplate template,String[] selectedPhotoPaths){
        // The canvas gets the template before the images are loaded into it.
        mCollageViewGroup.setTemplate(template);
        mCollageViewGroup.loadImageBitmaps(selectedPhotoPaths);
        mNoTemplateTipTv.setVisibility(View.GONE);
        // Highlights using the argument, because mCurTemplate is only updated below.
        refreshTemplatesLayout(template);
        mSaveShareTv.setTextColor(getResources().getColor(R.color.common_title_name_color));
        // From here on, taps on the save area reach the save branch of onClick.
        mSaveShareLayout.setOnClickListener(this);
        mCurTemplate = template;
        // Kept so the next template change opens the picker with these photos.
        mPhotoPaths  = selectedPhotoPaths;
    }

    private void showNeedMorePhotosDialog(final CollageTemplate template){
        // Replaces the "[]" placeholder in the message with the template's image count, so a count
        // of 4 gives "4". Confirming reopens the picker.
        String alertString = getString(R.string.more_photos_needed).replace("[]",""+ template.getImageCount());
        final AlertDialog mDialog=new AlertDialog.Builder(this)
                .setMessage(alertString)
                .setPositiveButton(R.string.ensure,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        intentToSelectPhotos(template, mPhotoPaths);
                    }
                })
                .setNegativeButton(R.string.cancel,null)
                .create();
        mDialog.show();
    }

    private void showNeedLessPhotosDialog(final CollageTemplate template){
        // Uses the same "[]" placeholder. Continuing builds the collage with the current photos,
        // and going back reopens the picker.
        String alertString = getString(R.string.less_photos_nedded).replace("[]",""+ template.getImageCount());
        final AlertDialog mDialog=new AlertDialog.Builder(this)
                .setMessage(alertString)
                .setPositiveButton(R.string.continue_to_generate,new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        collage(template,mPhotoPaths);
                    }
                })
                .setNegativeButton(R.string.back_to_choose_again,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        intentToSelectPhotos(template, mPhotoPaths);
                    }
                })
                .create();
        mDialog.show();
    }

    private void refreshTemplatesLayout(CollageTemplate template){
        // Every child is cast to ImageView, which holds because every tile comes from
        // generateTemplateItemView(Bitmap). The "more" tile has a null tag, so it is never
        // highlighted.
        for(int i=0;i<mTemplatesLayout.getChildCount();i++){
            ImageView mImageView = (ImageView) mTemplatesLayout.getChildAt(i);
            if(template != null && template.equals(mImageView.getTag())){
                mImageView.setBackgroundResource(R.drawable.microfilm_templates_selected_bg);
            }else{
                mImageView.setBackgroundResource(0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the task so it no longer appends tiles to this activity's views after destroy.
        if(mLoadTemplatesTask != null && !mLoadTemplatesTask.isCancelled()){
            mLoadTemplatesTask.cancel(true);
        }
        // Removes this activity from the app-wide activity stack kept by AppManager.
        AppManager.getAppManager().finishActivity(this);
        super.onDestroy();
    }

    private void recycleBitmap(Bitmap bitmap){
        // Guards against a null bitmap or recycling the same bitmap twice.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Asks the server for the latest template update time and marks the "more" view when newer templates exist.
     * */
    private class RequestUpdateTimeTask extends AsyncTask<Void, Void, String> {
        /**
         * Used for the HTTP call and for reading preferences after the response.
         */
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
        @Override
        protected String doInBackground(Void[] params) {
            Map<String, String> param = new HashMap<>();
            // pt is the type's ordinal plus one, so ordinal 0 sends "1"; no type sends "0".
            if(type == null){
                param.put("pt", "0");
            }else{
                param.put("pt", type.ordinal() + 1 + "");
            }
            CookieHttpUtils httpUtils = new CookieHttpUtils();
            // Returns the response body as text; an empty result is treated as a failed connection
            // in onPostExecute.
            String result = httpUtils.doGet("https://api.example/v1/property/lastestUpdate", param, "utf-8", activity);
            Log.d(TAG, "request API------> https://api.example/v1/property/lastestUpdate");
            Log.d(TAG, "result from Server------> " + result);
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(TextUtils.isEmpty(result)) {
                Log.e(TAG, "connection ERROR!!!!");
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Only a response with the success code goes on to read the result object.
                    if (!"J000000".equals(jsonObject.getString("code"))) {
                        Log.e(TAG, "response code ERROR!!!!");
                    } else {
                        JSONObject jsonObjectParams = jsonObject.getJSONObject("result");
                        if(jsonObjectParams != null){
                            // Stores the server's update time for templates, then compares it with
                            // the time last saved as seen.
                            collageframUpdateTime =jsonObjectParams.getString("TYPE4");
                            String lastestUpdateTime = PreferencesUtils.getLastLatestUpdateTime(activity, Material.Type.COLLAGE_TEMPLATE);
                            try {
                                // The icon switches to "new" only when the server time is later. A
                                // ParseException leaves the icon unchanged.
                                if (CommonUtils.isFirstDateLater(collageframUpdateTime,lastestUpdateTime) && mMoreTemplatesView != null){
                                    mMoreTemplatesView.setImageResource(R.drawable.ic_more_new);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }catch (JSONException e) {
                    // Malformed JSON or a missing key is only logged, and the "more" icon stays as
                    // it is.
                    Log.e(TAG, "Json parse ERROR!!!!");
                }
            }
        }
    }
}
