/*
 * Shows a paged list of downloadable materials of one Material.Type, downloads the ones the user
 * picks, and hands the unzipped paths back to the caller. onCreate reads the type, builds a
 * FileDownloader with this activity as its listener, and asks for page 1 through RequestDataTask,
 * which fetches JSON over HTTP, merges the items into mMaterials and sets the list footer state.
 * DownloadListAdapter draws each row as a download button, a progress bar or a finished label,
 * based on the material's file and downloaded sizes. Downloader callbacks re-bind single visible
 * rows, and a finished download is unzipped and its path collected in mDownloadedMaterialPaths.
 * onBackPressed returns that list.
 */
package cn.com.norvivel.buzz.photos.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.norvivel.buzz.AppManager;
import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.activity.LoginActivity;
import cn.com.norvivel.buzz.cinema.utils.FileUtil;
import cn.com.norvivel.buzz.fragment.myspace.AutoLoadListView;
import cn.com.norvivel.buzz.fragment.myspace.LoadingFooter;
import cn.com.norvivel.buzz.https.CookieHttpUtils;
import cn.com.norvivel.buzz.photos.downloader.DownloadResponse;
import cn.com.norvivel.buzz.photos.downloader.FileDownloader;
import cn.com.norvivel.buzz.photos.downloader.Material;
import cn.com.norvivel.buzz.photos.utils.BitmapUtil;
import cn.com.norvivel.buzz.photos.utils.UniversalImageLoadTool;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.ProgressHelper;
import cn.com.norvivel.buzz.utils.ViewInjector;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadActivity extends Activity implements View.OnClickListener, FileDownloader.OnDownloadListener, AutoLoadListView.OnLoadNextListener {
    /**
     * Key of the Serializable Material.Type this screen needs; without it onCreate finishes at
     * once.
     */
    public static final String EXTRA_INPUT_TYPE = "extra_input_type";
    /**
     * Result key for the type, always put into the result intent by onBackPressed.
     */
    public static final String EXTRA_OUTPUT_TYPE = "extra_output_type";
    /**
     * Result key for a String array of unzipped material paths, added only when at least one
     * download finished.
     */
    public static final String EXTRA_OUTPUT_DOWNLOADED_PATHS = "extra_output_downloaded_paths";
    private static final String TAG = "DownloadActivity";
    /**
     * Page size sent as the "limit" parameter and used by onLoadNext to work out the next page
     * number.
     */
    private static final int LIMIT = 10;
    /**
     * onActivityResult reloads page 1 only for this request code together with RESULT_OK.
     */
    private final int REQUEST_CODE_TO_LOGIN_PAGE = 2;
    private Material.Type mType;
    private TextView mCancelTv;
    private AutoLoadListView mAutoLoadListView;
    private DownloadListAdapter mListAdapter;
    private List<Material> mMaterials;
    /**
     * Total the server reports, clamped to zero or more and compared with mMaterials.size() to
     * decide when the footer shows TheEnd.
     */
    private int mMaterialsCount;
    private FileDownloader mFileDownloader;
    /**
     * Stays null until the first finished download, then gains one unzipped path per finished
     * material.
     */
    private volatile ArrayList<String> mDownloadedMaterialPaths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_activity);
        mMaterials = new ArrayList<Material>();
        // A missing intent or type finishes before any view or downloader is set up, so
        // mFileDownloader stays null and cancelAllDownloadTask skips its work.
        if (getIntent() != null) {
            mType = (Material.Type) getIntent().getSerializableExtra(EXTRA_INPUT_TYPE);
            if (mType == null) {
                finish();
            } else {
                // Made before initViews and the first request because the row click handler and
                // RequestDataTask.onPostExecute both read mFileDownloader.
                mFileDownloader = new FileDownloader(this);
                mFileDownloader.setmOnDownloadListener(this);
                AppManager.getAppManager().addActivity(this);
                initViews();
                requestAndInflateData(mType, 1, true);
            }
        } else {
            finish();
        }
    }

    private void initViews() {
        // mCancelTv and mAutoLoadListView get no value anywhere else in this class, so the lines
        // after this call depend on it having filled them.
        ViewInjector.injectViews(this);
        if (mType != null) {
            TextView title_text = (TextView) findViewById(R.id.mTitleTv);
            // The title joins the type's text with the download string.
            title_text.setText(mType.getText() + getString(R.string.download));
        }
        mCancelTv.setOnClickListener(this);
        mListAdapter = new DownloadListAdapter();
        mAutoLoadListView.setAdapter(mListAdapter);
        mAutoLoadListView.setOnLoadNextListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful return from LoginActivity reloads page 1 with the loading dialog, which
        // replaces the list contents.
        if (requestCode == REQUEST_CODE_TO_LOGIN_PAGE && resultCode == RESULT_OK) {
            //重新刷新界面
            requestAndInflateData(mType, 1, true);
        }
    }

    @Override
    public void onBackPressed() {
        // Dismisses any loading dialog still showing before the screen goes away.
        ProgressHelper.getInstance().cancel(this);
        Intent data = new Intent();
        data.putExtra(EXTRA_OUTPUT_TYPE, mType);
        if (mDownloadedMaterialPaths != null && mDownloadedMaterialPaths.size() > 0) {
            data.putExtra(EXTRA_OUTPUT_DOWNLOADED_PATHS, mDownloadedMaterialPaths.toArray(new String[mDownloadedMaterialPaths.size()]));
        }
        // The result code is RESULT_OK even when nothing was downloaded; callers tell the two
        // cases apart by whether the paths extra is present.
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        ProgressHelper.getInstance().cancel(this);
        // Stops unfinished downloads before the activity leaves, while mMaterials still holds
        // them.
        cancelAllDownloadTask();
        AppManager.getAppManager().finishActivity(this);
        UniversalImageLoadTool.clear();
        super.onDestroy();
    }

    private void cancelAllDownloadTask() {
        if (mFileDownloader != null) {
            for (Material material : mMaterials) {
                // Only materials with a known size that are not yet complete are cancelled; rows
                // never started (size 0) and finished ones are skipped.
                if (material.getFileSize() > 0 && material.getDownloadedSize() < material.getFileSize()) {
                    mFileDownloader.cancel(material);
                }
            }
            mFileDownloader.close();
        }
    }

    /**
     * 下载前设置目标存放的目录
     *
     * @param material
     */
    private void setDownloadDirPath(Material material) {
        // Each listed type gets its own folder under the app's external files directory; a type
        // not listed here leaves the save path as it was.
        if (material != null && material.getType() != null) {
            switch (material.getType()) {
                case TEXT_FRAME:
                    material.setSaveDirPath(getExternalFilesDir(null) + "/download_materials/text_frames/");
                    break;
                case PHOTO_FRAME:
                    material.setSaveDirPath(getExternalFilesDir(null) + "/download_materials/photo_frames/");
                    break;
                case COLLAGE_TEMPLATE:
                    material.setSaveDirPath(getExternalFilesDir(null) + "/download_materials/collage_templates/");
                    break;
                case STICKER:
                    material.setSaveDirPath(getExternalFilesDir(null) + "/download_materials/stickers/");
                    break;
            }
        }
    }

    private void requestAndInflateData(final Material.Type type, final int page, final boolean showLoading) {
        // A null type does nothing, which also leaves the footer in whatever state onLoadNext set.
        if (type != null) {
            // Nothing is requested while offline. The user gets a dialog instead, and the footer
            // goes back to Idle so a later scroll can ask again.
            if (!CommonUtils.isNetworkAvailable(DownloadActivity.this)) {
                mAutoLoadListView.setState(LoadingFooter.State.Idle);
                CommonUtils.showDialogMessage(DownloadActivity.this, getString(R.string.network_error));
            } else {
                // A new task is started on every call, with no check for one already in flight.
                new RequestDataTask(this, type, page, showLoading).execute();
            }
        }
    }

    @Override
    public void onDownloadStart(Material material) {

    }

    @Override
    public void onDownloadProgress(final Material material) {
        // Row views may only be touched on the UI thread, so the refresh is posted through
        // runOnUiThread whatever thread reports the progress.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateSingleRowView(material);
            }
        });
    }

    /**
     * Walks only the visible positions and, for the one whose item equals the material, hands its
     * existing child back to getView as convertView, so that row is re-bound in place. Rows off
     * screen are skipped; they pick up the current sizes the next time they scroll into view.
     */
    public void updateSingleRowView(Material material) {
        if (mAutoLoadListView != null) {
            int start = mAutoLoadListView.getFirstVisiblePosition();
            for (int i = start; i <= mAutoLoadListView.getLastVisiblePosition(); i++) {
                if (material != null && material.equals(mAutoLoadListView.getItemAtPosition(i))) {
                    // Child indexes count from the first visible row, so position i maps to child
                    // i - start.
                    View view = mAutoLoadListView.getChildAt(i - start);
                    mAutoLoadListView.getAdapter().getView(i, view, mAutoLoadListView);
                }
            }
        }
    }

    @Override
    public void onDownloadFinish(Material material) {
        // Nothing is recorded unless the downloaded file is really there.
        if (!TextUtils.isEmpty(material.getFilePath()) && new File(material.getFilePath()).exists()) {
            // Statistics label, e.g. type text, "_", name, "_", the year and month, "_v" and the
            // app version name.
            String label = mType.getText() + "_" + material.getName() + "_" + CommonUtils.getCurrentTime("yyyyMM") + "_v" + CommonUtils.getVersionName(DownloadActivity.this);
            StatService.onEvent(DownloadActivity.this, "DownLoad", label);
            Log.d("baidu_stat", "StatService.onEvent: eventId = DownLoad,label = " + label);
            String path = material.getFilePath();
            // Must run before deleteFile below, since the zip is the source of the unpacked folder
            // whose path is stored.
            FileUtil.unZipFile(null, path);// 解压zip
            if (mDownloadedMaterialPaths == null) {
                mDownloadedMaterialPaths = new ArrayList<String>();
            }
            // The unzipped path, not the zip path, is what the caller receives, because the zip is
            // deleted right after.
            mDownloadedMaterialPaths.add(material.getUnZipedPath());
            FileUtil.deleteFile(path);
        }
    }

    @Override
    public void onDownloadError(final Material material, final int errorCode, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The row is refreshed first, so it shows the material's current state whatever
                // error code follows.
                updateSingleRowView(material);
                // Error codes: PARAMS_ERROR only logs; SERVER_CONNECTION_ERROR always shows the
                // network error; NETWORK_UNAVAILABLE shows it only if the network is really down;
                // SERVER_RESPONSE_ERROR and UNKNOWN_ERROR show the message given. Any other code
                // only refreshes the row.
                switch (errorCode) {
                    case PARAMS_ERROR:
                        Log.e(TAG, message);
                        break;
                    case SERVER_CONNECTION_ERROR:    // 处理网络失败情况
                        CommonUtils.showDialogMessage(DownloadActivity.this, getString(R.string.setting_loginout_internet_error));
                        break;
                    case NETWORK_UNAVAILABLE:  // 处理网络失败情况
                        if (!CommonUtils.isNetworkAvailable(DownloadActivity.this)) {
                            CommonUtils.showDialogMessage(DownloadActivity.this, getString(R.string.network_error));
                        }
                        break;
                    case SERVER_RESPONSE_ERROR:
                        CommonUtils.showDialogMessage(DownloadActivity.this, message);
                        break;
                    case UNKNOWN_ERROR:
                        CommonUtils.showDialogMessage(DownloadActivity.this, message);
                        break;
                }
            }
        });
    }

    @Override
    public void onLoadNext() {
        // Shows the loading footer at once; onPostExecute, or the offline branch of
        // requestAndInflateData, puts it back to Idle or TheEnd.
        mAutoLoadListView.setState(LoadingFooter.State.Loading);
        if (mMaterials != null && mMaterials.size() > 0) {
            // Next page is one past the last page partly or fully loaded, e.g. 10 items give
            // 9/10+2 = 2, 15 give 14/10+2 = 3 and 20 give 19/10+2 = 3.
            requestAndInflateData(mType, (mMaterials.size() - 1) / LIMIT + 2, false);
        } else {
            // An empty list starts from page 1 again, without the loading dialog.
            requestAndInflateData(mType, 1, false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mCancelTv:
                // The cancel text behaves like Back, so the result with downloaded paths is still
                // set.
                onBackPressed();
                break;
        }
    }

    /**
     * Fetches one page of materials off the UI thread and merges it into the list on the UI thread
     * in onPostExecute.
     */
    private class RequestDataTask extends AsyncTask<Void, Void, String> {
        private Activity activity;
        private Material.Type type;
        private int page;
        /**
         * Decides both showing the dialog in onPreExecute and dismissing it in onPostExecute, so
         * the two always match.
         */
        private boolean showLoading = true;// 显示加载进度条

        public RequestDataTask(Activity activity, Material.Type type, int page, boolean showLoading) {
            this.activity = activity;
            this.type = type;
            this.page = page;
            this.showLoading = showLoading;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showLoading) {
                ProgressHelper.getInstance().show(this.activity, null);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            Map<String, String> param = new HashMap<String, String>();
            // The clamped value is written back into the field, so the page <= 1 check in
            // onPostExecute sees it too, e.g. page 0 is sent as 1 and also clears the list.
            page = (page >= 1) ? page : 1;// 页码小于1时处理为1
            param.put("page", "" + page);
            // The type is sent as its enum ordinal plus one, e.g. the first constant sends 1, so
            // reordering Material.Type constants changes what is requested.
            param.put("pt", "" + (type.ordinal() + 1));
            param.put("limit", "" + LIMIT);
            CookieHttpUtils httpUtils = new CookieHttpUtils();
            String result = httpUtils.doGet("https://api.example/v1/property/list", param, "utf-8", activity);
            Log.d(TAG, "request API------> " + "https://api.example/v1/property/list");
            Log.d(TAG, "result from Server------> " + result);
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (showLoading) {
                ProgressHelper.getInstance().cancel(this.activity);
            }

            // Idle is set first so every error path below leaves the footer ready for another
            // scroll; only a good response may change it to TheEnd.
            mAutoLoadListView.setState(LoadingFooter.State.Idle);
            // An empty or null body is shown as a connection error.
            if (TextUtils.isEmpty(s)) {
                CommonUtils.showDialogMessage(DownloadActivity.this, getString(R.string.setting_loginout_internet_error));
            } else {
                DownloadResponse downloadResponse = null;
                try {
                    downloadResponse = new Gson().fromJson(s, DownloadResponse.class);
                } catch (JsonSyntaxException e) {
                    // A body that is not JSON, such as an error page, counts as no result.
                }
                if (downloadResponse == null) {
                    Log.e(TAG, "Json parse ERROR!!!!");
                } else {
                    // Any code other than J000000 counts as failure and its message is toasted;
                    // the login-required message also opens LoginActivity, whose success reloads
                    // page 1 through onActivityResult.
                    if (!"J000000".equals(downloadResponse.getCode())) {
                        Log.e(TAG, "response code ERROR!!!!");
                        CommonUtils.showToastMessage(DownloadActivity.this, downloadResponse.getMessage());
                        if ("必须登录。".equals(downloadResponse.getMessage())) {
                            Intent intent = new Intent(DownloadActivity.this, LoginActivity.class);
                            startActivityForResult(intent, REQUEST_CODE_TO_LOGIN_PAGE);
                        }
                    } else {
                        DownloadResponse.DownloadResult downloadResult = downloadResponse.getResult();
                        // A page with no items changes nothing in the list, so an empty page 1
                        // keeps whatever was shown before.
                        if (downloadResult.getProperties() != null && downloadResult.getProperties().size() > 0) {
                            if (mMaterials == null) {
                                mMaterials = new ArrayList<Material>();
                            }
                            // Page 1 replaces the list and later pages append to it.
                            if (page <= 1) {
                                mMaterials.clear();
                            }
                            if (mFileDownloader != null) {
                                // Runs before addAll and notifyDataSetChanged, so the first draw
                                // of the new rows already sees any changes this call makes to
                                // them.
                                mFileDownloader.updateFromDatabase(downloadResult.getProperties());
                            }
                            mMaterials.addAll(downloadResult.getProperties());
                            mListAdapter.notifyDataSetChanged();
                        }
                        mMaterialsCount = downloadResult.getMaterialsCount();
                        mMaterialsCount = (mMaterialsCount < 0) ? 0 : mMaterialsCount;
                        // E.g. a total of 25 with 20 loaded keeps the footer Idle, while 30 loaded
                        // or a total of 0 shows TheEnd.
                        if (mMaterialsCount <= 0 || (mMaterials != null && mMaterials.size() >= mMaterialsCount)) {
                            mAutoLoadListView.setState(LoadingFooter.State.TheEnd);
                        } else {
                            mAutoLoadListView.setState(LoadingFooter.State.Idle);
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds mMaterials to list rows; item ids are plain positions.
     */
    private class DownloadListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMaterials == null ? 0 : mMaterials.size();
        }

        @Override
        public Material getItem(int position) {
            return mMaterials.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // 优化列表
            ViewHolder holder = null;
            if (convertView == null) {
                // The holder is stored under a keyed tag, which leaves the button's own plain tag
                // free for the click-time check below.
                convertView = getLayoutInflater().inflate(R.layout.download_list_item, null);
                holder = new ViewHolder();
                holder.newIconIv = (ImageView) convertView.findViewById(R.id.mNewIconIv);
                holder.imageView = (ImageView) convertView.findViewById(R.id.mImageView);
                holder.nameTv = (TextView) convertView.findViewById(R.id.mNameTv);
                holder.descriptionTv = (TextView) convertView.findViewById(R.id.mDescriptionTv);
                holder.downloadBtn = (Button) convertView.findViewById(R.id.mDownloadBtn);
                holder.newPointIv = (ImageView) convertView.findViewById(R.id.mNewPointIv);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.mProgressBar);
                // 映射ViewHolder类的变量, 方便重用
                convertView.setTag(R.id.download_listitem_tag_key, holder);
            } else {
                // 得到ViewHolder的实例
                holder = (ViewHolder) convertView.getTag(R.id.download_listitem_tag_key);
            }
            // Out-of-range positions return the view unbound instead of failing.
            if (mMaterials != null && position >= 0 && position < mMaterials.size()) {
                final Material material = mMaterials.get(position);
                if (material != null) {
                    UniversalImageLoadTool.getImageLoader().displayImage(material.getThumbnail(), holder.imageView, UniversalImageLoadTool.optionsWithCache);
                    holder.nameTv.setText(material.getName());
                    holder.descriptionTv.setText(material.getDescription());
                    refreshNewStatus(material, holder);
                    // Three row states: known size and partly downloaded shows progress, e.g. 300
                    // of 1200 bytes gives 0.25; known size and fully downloaded shows finished; no
                    // known size shows the download button.
                    if (material.getFileSize() > 0 && material.getDownloadedSize() < material.getFileSize()) {
                        updateProgress(holder, (float) material.getDownloadedSize() / (float) material.getFileSize());
                    } else if (material.getFileSize() > 0 && material.getDownloadedSize() >= material.getFileSize()) {
                        setDownloadFinished(holder, true);
                    } else {
                        setDownloadFinished(holder, false);
                        // The click listener is set only in the not-downloaded state; the other
                        // two states hide or disable the button.
                        holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 按钮控件重复性控制
                                long curTime = System.currentTimeMillis();
                                // Ignores a second click within 500 ms of the last one, using the
                                // button's tag to hold the last click time.
                                if (v.getTag() != null && (curTime - (Long) v.getTag()) < 500) return;
                                v.setTag(curTime);
                                if (mFileDownloader != null) {
                                    // The material is looked up again by position at click time
                                    // rather than using the one captured when the row was bound.
                                    Material material = mMaterials.get(position);
                                    if (material != null) {
                                        // Marking it read before saving means the stored record
                                        // and the next bind both hide the unread dot.
                                        material.setIsRead(true);
                                        saveToDatabase(material);
                                        // 设置下载存放路径
                                        if (TextUtils.isEmpty(material.getSaveDirPath())) {
                                            setDownloadDirPath(material);
                                        }
                                        // 刷新列表
                                        updateSingleRowView(material);
                                        mFileDownloader.download(material);
                                    }
                                }
                            }
                        });
                    }
                }
            }
            return convertView;
        }

        /**
         * Fetches the thumbnail at 200x200 and then stores the material through the downloader,
         * with the PNG bytes when the image loads and without them on failure or cancel.
         */
        private void saveToDatabase(final Material material) {
            UniversalImageLoadTool.getImageLoader().loadImage(material.getThumbnail(), new ImageSize(200, 200), new ImageLoadingListener() {
                // Guards save() so this listener writes the material to the database at most once.
                private volatile boolean saved = false;

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    save(material);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, final Bitmap bitmap) {
                    // The bitmap is compressed on a separate thread so the encoding does not run
                    // on the thread that delivered onLoadingComplete.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            // PNG is lossless, so the quality value of 80 has no effect on the
                            // bytes.
                            byte[] bytes = BitmapUtil.getBytes(bitmap, Bitmap.CompressFormat.PNG, 80);
                            // Null or empty bytes leave the thumbnail data unset, and the material
                            // is still saved.
                            if (bytes != null && bytes.length > 0) {
                                material.setThumbnailData(bytes);
                            }
                            save(material);
                        }
                    }.start();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    save(material);
                }

                private void save(Material material) {
                    if (mFileDownloader != null && !saved) {
                        mFileDownloader.saveToDatabase(material);
                        saved = true;
                    }
                }
            });
        }

        /**
         * 根据参数设置下载完成化的样式
         *
         * @param holder         视图对象
         * @param downloadFinish true表示下载完成状态样式，false表示未下载状态样式
         */
        private void setDownloadFinished(ViewHolder holder, boolean downloadFinish) {
            // Finished rows get grey text, a hidden unread dot and a disabled button; unfinished
            // rows get the frame colour and an enabled button. Both show the button instead of the
            // progress bar.
            if (holder != null) {
                if (downloadFinish) {
                    holder.downloadBtn.setText(R.string.had_finished_download);
                    holder.downloadBtn.setTextColor(Color.parseColor("#dddddd"));
                    holder.newPointIv.setVisibility(View.INVISIBLE);
                } else {
                    holder.downloadBtn.setText(R.string.download);
                    holder.downloadBtn.setTextColor(getResources().getColor(R.color.download_btn_frame_color));
                }
                toggleDownloadBtnStatus(holder, false);
                holder.downloadBtn.setClickable(!downloadFinish);
                holder.downloadBtn.setEnabled((downloadFinish ? false : true));
            }
        }

        /**
         * 刷新New标志和视图色点显示状态
         *
         * @param material 素材实体类对象
         * @param holder   视图对象
         */
        private void refreshNewStatus(Material material, ViewHolder holder) {
            // The New icon shows for every new material, and the dot only while it is new and
            // still unread.
            if (material != null && isNew(material)) {
                holder.newIconIv.setVisibility(View.VISIBLE);
                if (material.isRead()) {
                    holder.newPointIv.setVisibility(View.INVISIBLE);
                } else {
                    holder.newPointIv.setVisibility(View.VISIBLE);
                }
            } else {
                holder.newIconIv.setVisibility(View.INVISIBLE);
                holder.newPointIv.setVisibility(View.INVISIBLE);
            }
        }

        private boolean isNew(Material material) {
            return material.isNew();
        }

        /**
         * 更新视图显示的进度
         *
         * @param percent 进度百分比
         */
        public void updateProgress(ViewHolder holder, float percent) {
            // Clamps the fraction to 0..1, e.g. 0.25 on a bar with max 100 sets progress 25;
            // reaching 1 switches the row to finished.
            percent = percent < 0 ? 0 : percent;
            percent = percent > 1 ? 1 : percent;
            if (holder != null && holder.progressBar != null) {
                toggleDownloadBtnStatus(holder, true);
                holder.progressBar.setProgress((int) (holder.progressBar.getMax() * percent));
                if (percent >= 1) {
                    setDownloadFinished(holder, true);
                }
            }
        }

        /**
         * 切换进度条和下载按钮显示状态
         *
         * @param showProgressBar true表示显示进度条，否则显示下载按钮
         */
        public void toggleDownloadBtnStatus(ViewHolder holder, boolean showProgressBar) {
            if (holder != null) {
                if (showProgressBar) {
                    // Only the target view's visibility is checked, so the two views are swapped
                    // only when the wanted one is not already showing.
                    if (holder.progressBar.getVisibility() != View.VISIBLE) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.downloadBtn.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (holder.downloadBtn.getVisibility() != View.VISIBLE) {
                        holder.progressBar.setVisibility(View.INVISIBLE);
                        holder.downloadBtn.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        /**
         * Caches the row's child views so getView does not repeat findViewById for recycled rows.
         */
        class ViewHolder {
            private ImageView newIconIv;
            private ImageView imageView;
            private TextView nameTv;
            private TextView descriptionTv;
            private Button downloadBtn;
            private ImageView newPointIv;
            private ProgressBar progressBar;

        }
    }
}
