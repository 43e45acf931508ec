/*
 * Shows a photo collage built from a template and a set of photo paths received through the
 * launching Intent, and lets the user save or share the rendered result. A strip of template
 * thumbnails is filled from templates bundled in assets on the UI thread, and from downloaded
 * template folders on a background task. Both sources go through the same view factory, which tags
 * each thumbnail with its template. Tapping a thumbnail returns that template and the current
 * photo paths to the caller and finishes. Tapping the trailing "more" thumbnail opens the download
 * screen, whose result feeds new folders back into the loader. A separate request fetches the
 * server's latest template update time to decide whether the "more" icon shows a new badge.
 */
package cn.com.norvivel.buzz.photos.collage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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
import cn.com.norvivel.buzz.https.CookieHttpUtils;
import cn.com.norvivel.buzz.photos.SaveAndShareTask;
import cn.com.norvivel.buzz.photos.activity.DownloadActivity;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoCollageActivity extends Activity implements View.OnClickListener, CommonConst {
    private final String TAG = "PhotoCollageActivity";

    private final String BUILT_IN_TEMPLATES_DIR = "collage_templates";
    private final String PARAMS_JSON_FILE_NAME = "jigsawpuzzle_config.json";

    private final int REQUEST_CODE_TO_PHOTOS_SELECT = 2;
    private final int REQUEST_CODE_TO_DOWNLOAD_TEMPLATE = 4;

    private RelativeLayout mBackLayout;
    private CollageViewGroup mCollageViewGroup;
    private LinearLayout mTemplatesLayout;
    private TextView mNoTemplateTipTv;
    private TextView mTemplatesCountTv;
    private RelativeLayout mSaveShareLayout;
    private TextView mSaveShareTv;
    private SaveAndShareTask mSaveAndShareTask;

    private LoadTemplatesTask mLoadTemplatesTask;

    /**
     * Always sized to the current template's image count when set in onCreate, so unfilled slots
     * hold null.
     */
    private String[] mPhotoPaths;
    /**
     * Volatile because the background loader and the thumbnail factory read it while the UI thread
     * replaces it in collage().
     */
    private volatile CollageTemplate mCurTemplate;

    /**
     * Next id handed to a generated template; it only grows, so ids follow the order in which
     * thumbnails are built.
     */
    private int mTemplateId;

    /**
     * The trailing thumbnail that opens the download screen; appendTemplateItemViews keeps it as
     * the last child of the strip.
     */
    private ImageView mMoreTemplatesView;

    /**
     * Filled only after a successful update-time response; stays null if the request fails.
     */
    private String collageframUpdateTime; //拼图更新时间
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_collage_activity);

        AppManager.getAppManager().addActivity(this);

        if (getIntent() != null) {
            // The template the caller has already chosen; every later step here sizes the photo
            // array from it.
            mCurTemplate = getIntent().getParcelableExtra("output_template");

            String[] inputPaths = getIntent().getStringArrayExtra("output_selected_photo_paths");
            if (inputPaths != null && inputPaths.length > 0) {
                // copyOf pads or trims to the template's slot count; for example, three paths with
                // a four-image template give four entries, the last one null, and five paths give
                // only the first four.
                mPhotoPaths = Arrays.copyOf(inputPaths, mCurTemplate.getImageCount());
            }
            else {
                mPhotoPaths = new String[mCurTemplate.getImageCount()];
            }
        }

        // Views must be injected before the delayed collage and initTemplates, since both touch
        // the injected fields.
        initViews();

        // The first collage runs on the UI thread 200 ms later, after onCreate returns and the
        // resized layout params are set.
        mCollageViewGroup.postDelayed(new Runnable() {
            @Override
            public void run() {
                collage(mCurTemplate, mPhotoPaths);
            }
        }, 200);

        initTemplates();
        // Passing a null type makes the request send the "pt" value "0".
        new RequestUpdateTimeTask(PhotoCollageActivity.this,null).execute();
    }

    @Override
    protected void onResume() {
        // Hides the navigation bar in immersive mode each time the screen comes back to the
        // foreground; onStop undoes it.
        if (mCollageViewGroup != null) {
            mCollageViewGroup.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mCollageViewGroup != null) {
            mCollageViewGroup.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    private void initViews() {
        // Fills the view fields from the layout; every other method relies on these fields being
        // set.
        ViewInjector.injectViews(PhotoCollageActivity.this);

        resizeCollageImageLayout(PHOTO_FRAME_RATIO);
        mBackLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mBackLayout:
                onBackPressed();
                break;

            // This branch is only reachable once collage() has installed the click listener on the
            // save/share layout.
            case R.id.mSaveShareLayout:
                //用于分享的图片
                if (mCollageViewGroup.getChildCount() <= 0) {
                    CommonUtils.showToastMessage(this, getString(R.string.please_choose_a_template));
                }
                else {
                    startSaveAndShareTask();
                }
                break;
        }
    }

    private void startSaveAndShareTask() {
        cancelTask(mSaveAndShareTask);

        // A running save/share task is cancelled first, so only the latest snapshot is processed;
        // half the view's size is passed to the task.
        mSaveAndShareTask = new SaveAndShareTask(PhotoCollageActivity.this, mCollageViewGroup.getWidth()/2, mCollageViewGroup.getHeight()/2);
        // May be null if the collage view has not been laid out yet.
        Bitmap mBitmap = generateBitmapFromView(mCollageViewGroup);
        mSaveAndShareTask.execute(mBitmap);
    }

    private void cancelTask(AsyncTask task) {
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
    }

    /**
     * Draws the view into a new RGB_565 bitmap, which has no alpha and uses 2 bytes per pixel, so
     * a 1080 x 1440 view takes about 3 MB. It returns null for a null view or one with zero width
     * or height.
     */
    private Bitmap generateBitmapFromView(View view) {
        Bitmap mBitmap = null;
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            mBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
            Canvas mCanvas = new Canvas(mBitmap);
            view.draw(mCanvas);
        }
        return mBitmap;
    }

    /**
     * Sends the template and current paths under "input_" keys; the picker's answer comes back
     * under "output_" keys in onActivityResult.
     */
    private void intentToSelectPhotos(CollageTemplate template, String... photoPaths) {
        if (template != null) {
            Intent intent = new Intent(PhotoCollageActivity.this, PhotosSelectActivity.class);
            intent.putExtra("input_template", template);
            intent.putExtra("input_selected_photo_paths", photoPaths);
            startActivityForResult(intent, REQUEST_CODE_TO_PHOTOS_SELECT);
        }
    }

    /**
     * Hands the chosen template and the unchanged photo paths back to the launching screen and
     * closes this one; a null template does nothing.
     */
    private void finishForResult(CollageTemplate template, String... photoPaths) {
        if (template != null) {
            Intent data = new Intent();
            data.putExtra("input_template", template);
            data.putExtra("input_selected_photo_paths", photoPaths);

            setResult(RESULT_OK, data);

            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_TO_PHOTOS_SELECT:
                if (resultCode == RESULT_OK && data != null) {
                    // A picker result only re-renders when it brings a template and at least one
                    // path; otherwise the current collage stays.
                    CollageTemplate template = data.getParcelableExtra("output_template");
                    String[] selectedPaths = data.getStringArrayExtra("output_selected_photo_paths");

                    if (template != null && selectedPaths != null && selectedPaths.length > 0) {
                        collage(template, selectedPaths);
                    }
                }
                break;

            case REQUEST_CODE_TO_DOWNLOAD_TEMPLATE:
                if (resultCode == RESULT_OK && data != null) {
                    Serializable object = data.getSerializableExtra("extra_output_type");
                    // Identity comparison works here because a deserialized enum constant is the
                    // same singleton instance.
                    if (object != null && object == Material.Type.COLLAGE_TEMPLATE) {
                        String[] paths = data.getStringArrayExtra("extra_output_downloaded_paths");
                        if (paths != null && paths.length > 0) {
                            // Loads only the newly downloaded folders; any load still running is
                            // cancelled by startLoadTemplatesTask.
                            startLoadTemplatesTask(null, paths);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Sets the collage view to the full screen width and a height of width times ratio. For
     * example, a 1080 px screen and a ratio of 1.25 give 1350 px. A ratio of zero or less leaves
     * the layout unchanged.
     */
    private void resizeCollageImageLayout(float ratio) {

        if (ratio > 0) {
            ViewGroup.LayoutParams params = mCollageViewGroup.getLayoutParams();
            params.width = getResources().getDisplayMetrics().widthPixels;
            params.height = (int) (params.width * ratio);
            mCollageViewGroup.setLayoutParams(params);
        }
    }

    private void initTemplates() {
        // Resets the strip and its counter, so thumbnails are not duplicated if this runs again.
        mTemplatesLayout.removeAllViews();
        mTemplatesCountTv.setText("0");
        Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_more);
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mMoreTemplatesView = generateTemplateItemView(mBitmap);
        }

        // The "more" button is added first and every later thumbnail is inserted before it, so it
        // stays at the end.
        if (mMoreTemplatesView != null) {
            mTemplatesLayout.addView(mMoreTemplatesView);
        }
        //加载内置模板
        initBuitInTemplates();

        //加载本地模板
        loadLocalTemplates(getExternalFilesDir(null) + "/download_materials/" + BUILT_IN_TEMPLATES_DIR + "/");
    }

    /**
     * Reads the bundled config array from assets on the UI thread and appends one thumbnail per
     * entry. A malformed entry is logged and skipped, and the rest still load. The directory path
     * stored is relative to assets, which marks these templates as built in.
     */
    private void initBuitInTemplates() {
        Gson gson = new Gson();
        JSONArray jsonArray = FileUtil.readJsonArrayFromAssets(PhotoCollageActivity.this, BUILT_IN_TEMPLATES_DIR + "/" + PARAMS_JSON_FILE_NAME);
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    CollageTemplate template = gson.fromJson(jsonArray.getString(i), CollageTemplate.class);
                    template.setBuiltIn(true);
                    template.setDirPath(BUILT_IN_TEMPLATES_DIR);
                    appendTemplateItemViews(generateTemplateItemView(template));
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException", e);
                }
            }
        }
    }

    /**
     * Treats every entry of the download folder as a series folder and hands all of them to the
     * background loader. Plain files are dropped later by the task's directory check, and an empty
     * or missing folder starts no task.
     */
    private void loadLocalTemplates(String saveFileDirPath) {
        if (!TextUtils.isEmpty(saveFileDirPath)) {
            File file = new File(saveFileDirPath);
            if (file.exists() && file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null && files.length > 0) {
                    String[] paths = new String[files.length];
                    for (int i = 0; i < paths.length; i++) {
                        paths[i] = files[i].getAbsolutePath();
                    }
                    startLoadTemplatesTask(null, paths);
                }
            }
        }
    }

    /**
     * Only one loader runs at a time. Cancelling the old one stops its remaining thumbnails from
     * being appended, because onProgressUpdate checks isCancelled, and skips its onPostExecute.
     */
    private void startLoadTemplatesTask(OnLoadListener onLoadListener, String... seriesDirPaths) {
        if (mLoadTemplatesTask != null) {
            mLoadTemplatesTask.cancel(true);
        }
        mLoadTemplatesTask = new LoadTemplatesTask(onLoadListener);
        mLoadTemplatesTask.execute(seriesDirPaths);
    }

    /**
     * Parses each series folder's config off the UI thread and publishes each built thumbnail one
     * at a time, so the strip fills gradually. It refreshes the selection highlight when done.
     */
    private class LoadTemplatesTask extends AsyncTask<String, View, Void> {

        private OnLoadListener onLoadListener;

        public LoadTemplatesTask(OnLoadListener onLoadListener) {
            this.onLoadListener = onLoadListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... seriesDirPaths) {
            loadTemplatesFromLocalStorage(seriesDirPaths);
            return null;
        }

        private void loadTemplatesFromLocalStorage(String... seriesDirPaths) {
            try {
                if (seriesDirPaths != null) {
                    for (String seriesDirPath : seriesDirPaths) {
                        File seriesDir = new File(seriesDirPath);
                        if (!seriesDir.exists() || !seriesDir.isDirectory()) {
                            // A series path that is not a directory is skipped; later paths in the
                            // same call are still read.
                            continue;
                        }

                        // The config file name is the same one used for the bundled templates,
                        // placed at the root of each series folder.
                        Gson gson = new Gson();
                        JSONArray jsonArray = FileUtil.readJsonArrayFromLocal(seriesDir.getAbsolutePath() + "/" + PARAMS_JSON_FILE_NAME);
                        if (jsonArray == null) {
                            // A series without a readable config is skipped the same way.
                            continue;
                        }

                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                CollageTemplate template = gson.fromJson(jsonArray.getString(i), CollageTemplate.class);
                                template.setBuiltIn(false);
                                // 本地文件路径
                                template.setDirPath(seriesDir.getAbsolutePath());

                                // publishProgress moves the view to the UI thread, where
                                // appendTemplateItemViews attaches it.
                                publishProgress(generateTemplateItemView(template));
                            } catch (JSONException e) {
                                Log.e(TAG, "JSONException", e);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "ERROR in load templates task", e);
            }
        }

        @Override
        protected void onProgressUpdate(View... views) {
            super.onProgressUpdate(views);
            if (views != null && !isCancelled())
                appendTemplateItemViews(views);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Thumbnails arrive with their tags set only after creation, so the highlight for the
            // current template is applied here once loading ends.
            refreshTemplatesLayout(mCurTemplate);
            if (null != onLoadListener)
                onLoadListener.onLoadFinish();
        }
    }

    /**
     * Gives the template the next sequential id, builds a thumbnail from its decoded cover, and
     * stores the template as the view's tag. Click handling and refreshTemplatesLayout both read
     * that tag. It returns null for a null template.
     */
    private View generateTemplateItemView(CollageTemplate template) {
        View view = null;

        if (template != null) {
            template.setId(mTemplateId);
            mTemplateId++;

            view = generateTemplateItemView(template.decodeCover(this));
            if (view != null) {
                view.setTag(template);
            }
        }

        return view;
    }

    /**
     * Inserts each non-null view just before the last child, the "more" button, and adds one to
     * the displayed count. For example, a count text of "3" becomes "4". Empty or unparsable text
     * restarts the count at "1". The "more" button itself is never counted because it is added
     * directly.
     */
    private void appendTemplateItemViews(View... views) {
        if (views != null) {
            for (View view : views) {
                if (view != null) {
                    if (mTemplatesLayout.getChildCount() > 0) {
                        mTemplatesLayout.addView(view, mTemplatesLayout.getChildCount() - 1);
                    }
                    else {
                        mTemplatesLayout.addView(view);
                    }

                    if (TextUtils.isEmpty(mTemplatesCountTv.getText())) {
                        mTemplatesCountTv.setText("1");
                    }
                    else {
                        try {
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
     * Builds a square, padded thumbnail with a rounded-corner copy of the bitmap; a null or
     * recycled bitmap leaves the image empty.
     */
    private ImageView generateTemplateItemView(Bitmap bitmap) {
        ImageView imageView = new ImageView(PhotoCollageActivity.this);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        int padding = getResources().getDimensionPixelSize(R.dimen.microfilm_complete_template_padding);
        int corner = getResources().getDimensionPixelSize(R.dimen.microfilm_complete_template_corner);
        imageView.setPadding(padding, padding, padding, padding);

        if (bitmap != null && !bitmap.isRecycled()) {
            imageView.setImageBitmap(PhotoUtil.toRoundCorner(bitmap, corner));
        } else {
            imageView.setImageBitmap(null);
        }

        // The tag is still unset at this point; refreshTemplatesLayout applies the final highlight
        // once tags exist.
        if (mCurTemplate != null && mCurTemplate.equals(imageView.getTag())) {
            imageView.setBackgroundResource(R.drawable.microfilm_templates_selected_bg);
        } else {
            imageView.setBackgroundResource(0);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing the fetched update time marks it as seen, so the new badge is replaced
                // by the plain icon before the download screen opens.
                if(v!=null&&v==mMoreTemplatesView){
                        if(collageframUpdateTime!=null){
                            PreferencesUtils.saveLatestUpdateTime(PhotoCollageActivity.this, Material.Type.COLLAGE_TEMPLATE,collageframUpdateTime);
                        }
                    mMoreTemplatesView.setImageResource(R.drawable.ic_more);
                        Intent intent = new Intent(PhotoCollageActivity.this, DownloadActivity.class);
                        intent.putExtra("extra_input_type", Material.Type.COLLAGE_TEMPLATE);
                        startActivityForResult(intent, REQUEST_CODE_TO_DOWNLOAD_TEMPLATE);

                }else if (v != null && v.getTag() != null) {
                    Object object = v.getTag();
                    if (object != null && object instanceof CollageTemplate) {
                        selectTemplate((CollageTemplate) object);
                    }
                }
            }
        });

        int width = getResources().getDimensionPixelSize(R.dimen.microfilm_complete_templates_size);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
        int margin = getResources().getDimensionPixelSize(R.dimen.microfilm_complete_templates_margin);
        params.setMargins(margin, margin, margin, margin);

        imageView.setLayoutParams(params);

        return imageView;
    }

    /**
     * Choosing a template does not re-render here; it returns the choice and the current paths to
     * the caller.
     */
    private void selectTemplate(CollageTemplate template) {
        if (template != null) {
            finishForResult(template, mPhotoPaths);
        }
    }

    /**
     * True when both are null or the current template equals the given one.
     */
    private boolean isTemplateNotChange(CollageTemplate template) {
        return (mCurTemplate == null && template == null)
                || (mCurTemplate != null && mCurTemplate.equals(template));
    }

    /**
     * Makes the template current. It loads the photos into the collage view, hides the empty-state
     * tip, highlights the matching thumbnail and turns on the save/share button. The current
     * template and paths are stored last, so the highlight is computed from the argument.
     */
    private void collage(CollageTemplate template, String[] photoPaths) {
        mCollageViewGroup.setTemplate(template);
        mCollageViewGroup.loadImageBitmaps(photoPaths);
        mNoTemplateTipTv.setVisibility(View.GONE);

        refreshTemplatesLayout(template);

        mSaveShareTv.setTextColor(getResources().getColor(R.color.common_title_name_color));
        mSaveShareLayout.setOnClickListener(PhotoCollageActivity.this);

        mCurTemplate = template;
        mPhotoPaths = photoPaths;
    }

    /**
     * Fills the "[]" placeholder in the message with the template's image count; confirming opens
     * the photo picker with the current paths.
     */
    private void showNeedMorePhotosDialog(final CollageTemplate template) {
        String tips = getString(R.string.more_photos_needed);
        tips = tips.replace("[]", template.getImageCount() + "");

        AlertDialog dialog = new AlertDialog.Builder(PhotoCollageActivity.this)
                .setMessage(tips)
                .setPositiveButton(R.string.ensure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        intentToSelectPhotos(template, mPhotoPaths);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.show();
    }

    /**
     * Offers to render with the current photos anyway or to pick again, with the template's image
     * count filled into the message.
     */
    private void showNeedLessPhotosDialog(final CollageTemplate template) {
        String tips = getString(R.string.less_photos_nedded);
        tips = tips.replace("[]", template.getImageCount() + "");

        AlertDialog dialog = new AlertDialog.Builder(PhotoCollageActivity.this)
                .setMessage(tips)
                .setPositiveButton(R.string.continue_to_generate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        collage(template, mPhotoPaths);
                    }
                })
                .setNegativeButton(R.string.back_to_choose_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        intentToSelectPhotos(template, mPhotoPaths);
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Every child is cast to ImageView, which holds because the strip is only filled by the two
     * thumbnail factories. The "more" button has no tag, so it never gets the highlight.
     */
    private void refreshTemplatesLayout(CollageTemplate template) {
        for (int i = 0; i < mTemplatesLayout.getChildCount(); i++) {
            ImageView imageView = (ImageView) mTemplatesLayout.getChildAt(i);

            if (template != null && template.equals(imageView.getTag())) {
                imageView.setBackgroundResource(R.drawable.microfilm_templates_selected_bg);
            } else {
                imageView.setBackgroundResource(0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Both tracked tasks are cancelled before the activity is unregistered.
        cancelTask(mLoadTemplatesTask);
        cancelTask(mSaveAndShareTask);
        AppManager.getAppManager().finishActivity(PhotoCollageActivity.this);
        super.onDestroy();
    }

    public interface OnLoadListener {
        void onLoadFinish();
    }
    /**
     * Asks the server for the latest material update time and, when the collage template time is
     * later than the one stored, swaps the "more" icon to its new badge. Type null sends "pt" as
     * "0"; otherwise it sends the enum ordinal plus one, so the first constant sends "1".
     */
    private class RequestUpdateTimeTask extends AsyncTask<Void, Void,String> {
        private Activity activity;
        private Material.Type type;

        public RequestUpdateTimeTask(Activity activity, Material.Type type){
            this.activity = activity;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            Map<String, String> param = new HashMap<>();
            if (type == null)
                param.put("pt", "0");
            else
                param.put("pt", (type.ordinal() +1)+"");
            CookieHttpUtils httpUtils = new CookieHttpUtils();
            // Runs on the background thread; an empty or null result is handled in onPostExecute
            // as a connection failure.
            String result = httpUtils.doGet("https://api.collage.example/v1/property/lastestUpdate", param, "utf-8", activity);
            Log.d(TAG, "request API------> https://api.collage.example/v1/property/lastestUpdate");
            Log.d(TAG, "result from Server------> "+result);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(TextUtils.isEmpty(result)){
                Log.e(TAG, "connection ERROR!!!!");

            }else{
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Only a response whose "code" equals the fixed success value is read; any
                    // other code is logged and ignored.
                    if (!"J000000".equals(jsonObject.getString("code"))){
                        Log.e(TAG, "response code ERROR!!!!");
                    }else{
                        JSONObject resultJson = jsonObject.getJSONObject("result");
                        if(resultJson!=null) {
                            // The collage template time is read from the "TYPE4" field and kept
                            // for the "more" click, which saves it as seen.
                            collageframUpdateTime = resultJson.getString("TYPE4");
                            String lastUpdatedTime = PreferencesUtils.getLastLatestUpdateTime(activity, Material.Type.COLLAGE_TEMPLATE);
                            try {
                                // A date that cannot be parsed leaves the icon as it is.
                                if(CommonUtils.isFirstDateLater(collageframUpdateTime,lastUpdatedTime)){
                                    if(mMoreTemplatesView!=null){
                                        mMoreTemplatesView.setImageResource(R.drawable.ic_more_new);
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
