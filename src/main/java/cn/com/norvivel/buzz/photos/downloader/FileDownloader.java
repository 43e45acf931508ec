/*
 * Downloads files for Material items over HTTP on a fixed-size thread pool and reports start,
 * progress, finish and errors to one listener. download checks for an active network and then
 * handles each item. Depending on whether Wi-Fi or mobile data is connected and on the two prompt
 * flags, it may ask the user through a dialog, and on confirmation it queues a DownloadRunnable.
 * The runnable fetches the URL, chooses a file name inside the item's save directory, streams the
 * body into that file and records the item through FileDownloaderDBManager. cancel sets the item's
 * cancel flag, which the read loop checks, and removes its record and file.
 */
package cn.com.norvivel.buzz.photos.downloader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文件下载器。支持多个文件同时下载。
 * 调用时，先创建一个FileDownloader类的对象，设置好相关参数，然后再调用 download() 方法进行下载。
 */
public class FileDownloader {

    private static final String TAG = "FileDownloader";
    /** 上下文参数 */
    private Context mContext;
    /** 线程池 */
    private ExecutorService mThreadPool;
    /** WIFI网络下进行提示 */
    private boolean mWifiTip = false;
    /** 移动网络下进行提示 */
    private boolean mMobileTip = true;
    /** 下载线程数 */
    private int mFixedThreadNum = 3;
    private OnDownloadListener mOnDownloadListener;
    private FileDownloaderDBManager mDbManager;

    /** 确定是否应继续下载的回调接口 */
    private interface onConfirmListener {
        /** 继续 */
        void onConfirm();

        /** 取消 */
        void onCancel();
    }

    /**
     * 
     * @param context
     *            上下文
     */
    public FileDownloader(Context context) {
    	this(context,3);
    }

    /**
     * 构造函数
     * 
     * @param context
     *            上下文
     * @param threadNum
     *            并发的线程数量
     */
    public FileDownloader(Context context, int threadNum) {
        this.mContext = context;
        mFixedThreadNum = threadNum;
        // Executors.newFixedThreadPool throws IllegalArgumentException when threadNum is zero or
        // less. Up to threadNum downloads run at once, and the rest wait in the queue.
        mThreadPool = Executors.newFixedThreadPool(threadNum, Executors.defaultThreadFactory());
        mDbManager = new FileDownloaderDBManager(context);
    }

    /**
     * The flag is read each time a confirmation is needed. It defaults to false, so Wi-Fi
     * downloads start without a dialog, while mobile data prompts by default.
     */
    public void setmWifiTip(boolean wifiTip) {
        this.mWifiTip = wifiTip;
    }

    public void setmMobileTip(boolean mobileTip) {
        this.mMobileTip = mobileTip;
    }

    /**
     * 设置下载事件的监听器。监听功能包括：开始下载、下载进度更新、下载完成、下载失败
     * 
     * @param onDownloadListener
     */
    public void setmOnDownloadListener(OnDownloadListener onDownloadListener) {
        this.mOnDownloadListener = onDownloadListener;
    }

    /**
     * @return 最大同时下载任务数
     */
    public int getMaxConcurrentDownloadCount() {
    	// This value is only reported here. The pool's size was fixed from the constructor
    	// argument.
    	return mFixedThreadNum;
    }
    
    /**
     * @return 下载记录存储管理类对象。
     */
    public FileDownloaderDBManager getmDbManager() {
        return mDbManager;
    }

    /**
     * 查询数据库中的下载记录结果，更新所有的相关项目。
     * 
     * @param entities
     *            要更新的下载项列表
     * @return 与数据库记录比较后更新的下载项列表；没有下载记录存储管理类对象时为 null
     */
    public List<Material> updateFromDatabase(List<Material> entities) {
        if (mDbManager != null) {
            return mDbManager.updateAllDownloadedRecords(entities);
        }
        return null;
    }

    /**
     * 将给定的下载项数据保存到数据库中。
     * 
     * @param entity
     *            要保存的下载项
     */
    public void saveToDatabase(Material entity) {
        if (mDbManager != null) {
            mDbManager.saveDownloadRecord(entity);
        }
    }

    /**
     * 为所有下载项建立下载实体
     * 
     * @param infos
     *            所有下载项
     */
    public void download(Material... infos) {
        // With no active network, only the first item receives the NETWORK_UNAVAILABLE error, and
        // it is raised on the caller's thread. An item with a missing save path or URL ends the
        // whole call, so the items after it are skipped while earlier ones stay queued.
        if (isNetworkOK()) {
            for (Material info : infos) {
                if (info == null || TextUtils.isEmpty(info.getSaveDirPath())
                        || TextUtils.isEmpty(info.getDownloadUrl())) {
                    return;
                }
                // Clears a flag left by an earlier cancel; otherwise the read loop would stop
                // before writing anything.
                info.setCanceled(false);
                downloadNewFile(info);
            }
        } else {
            onError(infos[0], OnDownloadListener.NETWORK_UNAVAILABLE, "无可用网络");
        }
    }

    private void downloadNewFile(final Material info) {
        // The network prompt set by setmWifiTip/setmMobileTip is asked first.
        checkNetworkAndAskForConfirm(info.getFileSize(), new onConfirmListener() {
            @Override
            public void onConfirm() {
                // A start and end of 0 send no Range header and mean a fresh download that
                // replaces any existing file with the same name. Declining the dialog queues
                // nothing and reports nothing.
                executeTask(new DownloadRunnable(info, 0, 0));
            }

            @Override
            public void onCancel() {
            }
        });
    }
    
    private void executeTask(Runnable task){
        // Once close has shut the pool down, execute throws RejectedExecutionException.
        this.mThreadPool.execute(task);
    }

    /**
     * 取消指定的下载项的下载
     * 
     * @param info
     *            要取消下载的下载项。
     */
    public void cancel(Material info) {
        if (info != null) {
            // The flag is set before the record is deleted, and the worker's finally block saves
            // the record only while the flag is clear.
            info.cancel();
            mDbManager.deleteDownloadedRecord(info);
            if (!TextUtils.isEmpty(info.getFilePath())) {
                File file = new File(info.getFilePath());
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    private boolean isNetworkOK() {
        ConnectivityManager man = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline here.
        NetworkInfo info = man.getActiveNetworkInfo(); // 获取网络服务
        // 判断沒有网络
        if (null != info && info.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    private void showNoNetworkDialog() {
        new AlertDialog.Builder(mContext).setTitle("提示").setMessage("当前网络不可用，请检查你的网络设置")
                .setNegativeButton("确定", null).create()
                .show();
    }

    private void checkNetworkAndAskForConfirm(final long fileSizeInBytes, final onConfirmListener confirmListener) {
        String fileSizeStr = "文件大小未知,";
        if (fileSizeInBytes > 0) {
            // For example, 1536 bytes gives 文件大小为1.50KB, while a size of 0 or less keeps the
            // unknown-size text.
            fileSizeStr = "文件大小为" + getFileSizeString(fileSizeInBytes) + ",";
        }
        if (mContext != null) {
            ConnectivityManager man = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = man.getNetworkInfo(ConnectivityManager.TYPE_WIFI); // 获取WIFI网络状态
            // Wi-Fi is checked first, so when both networks are connected the Wi-Fi flag decides.
            // When mContext is null nothing runs and neither callback fires.
            if (wifiInfo.isConnected()) {// WIFI网络下提示
                if (mWifiTip) {
                    // The confirm label sits on the negative button and the cancel label on the
                    // positive one. Dismissing the dialog with back or an outside touch also
                    // counts as cancel.
                    new AlertDialog.Builder(mContext)
                            .setTitle("提示")
                            .setMessage("当前为WIFI网络," + fileSizeStr + "确定要下载？")
                            .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    confirmListener.onConfirm();
                                }
                            })
                            .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    confirmListener.onCancel();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    confirmListener.onCancel();
                                }
                            }).create().show();
                } else {
                    confirmListener.onConfirm();
                }
            } else {
                // 获取MOBILE网络状态
                NetworkInfo mobileInfo = man.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (mobileInfo.isConnected()) {// 移动网络下提示
                    if (mMobileTip) {
                        new AlertDialog.Builder(mContext)
                                .setTitle("提示")
                                .setMessage("当前为移动网络" + fileSizeStr + "确定要下载？")
                                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        confirmListener.onConfirm();
                                    }
                                })
                                .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        confirmListener.onCancel();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        confirmListener.onCancel();
                                    }
                                }).create().show();
                    } else {
                        confirmListener.onConfirm();
                    }
                } else {
                    // When neither Wi-Fi nor mobile data is connected, the notice is shown and a
                    // cancel is reported.
                    showNoNetworkDialog();
                    confirmListener.onCancel();
                }
            }
        }
    }

    private String getFileSizeString(long fileSize) {
        if (fileSize < 0) {
            fileSize = 0;
        }
        String ret = "";
        // Steps up by 1024 per unit and stops at GB. For example, 1023 gives 1023B, 5242880 gives
        // 5.00MB (5120 KB divided by 1024), and 2048 GB prints as 2048.00GB.
        if (fileSize < 1024) {
            ret = fileSize + "B";
        } else {
            DecimalFormat df = new DecimalFormat("0.00");
            double size = fileSize / 1024.0;
            if (size < 1024) {
                ret = df.format(size) + "KB";
            } else {
                size = size / 1024;
                if (size < 1024) {
                    ret = df.format(size) + "MB";
                } else {
                    size = size / 1024;
                    ret = df.format(size) + "GB";
                }
            }
        }
        return ret;
    }

    /**
     * One download job per Material, run on a pool thread. The two positions give an optional byte
     * range.
     */
    private class DownloadRunnable implements Runnable {
        private Material material;
        private long startPos;
        private long endPos;

        public DownloadRunnable(Material info, long startPos, long endPos) {
            material = info;
            // Negative positions are clamped to 0. The Range header is sent only when endPos
            // exceeds startPos; for example, 100 and 199 give bytes=100-199, and under HTTP both
            // ends are inclusive.
            this.startPos = (startPos >= 0) ? startPos : 0;
            this.endPos = (endPos >= 0) ? endPos : 0;
        }

        @Override
        public void run() {
            if (mOnDownloadListener != null) {
                // Start is reported before any validation, so an error callback can follow a start
                // event.
                mOnDownloadListener.onDownloadStart(material);
            }
            RandomAccessFile saveFile = null;
            InputStream is = null;
            try {
                if (TextUtils.isEmpty(material.getSaveDirPath()) || TextUtils.isEmpty(material.getDownloadUrl())) {
                    onError(material, OnDownloadListener.PARAMS_ERROR, "url and save dir path required!");
                    return;
                }
                File dir = new File(material.getSaveDirPath());
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                URL url = new URL(material.getDownloadUrl());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setRequestProperty("Connection", "Keep-Alive");
                // 设置范围，格式为Range：bytes=x-y
                if (startPos >= 0 && endPos > startPos) {
                    conn.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
                }
                conn.connect();
                Log.d(TAG, "Response from download server:\n" + "Response Code = " + conn.getResponseCode()
                        + "\nResponse Message = "
                        + conn.getResponseMessage());
                // Only 200 and 206 continue. Any other code reports SERVER_RESPONSE_ERROR with the
                // server's message.
                if (HttpURLConnection.HTTP_OK != conn.getResponseCode() && HttpURLConnection.HTTP_PARTIAL != conn.getResponseCode()) {
                    Log.e(TAG, "Server response ERROR!");
                    onError(material, OnDownloadListener.SERVER_RESPONSE_ERROR, conn.getResponseMessage());
                    return;
                }
                String fileName = getFileName(conn);
                if (TextUtils.isEmpty(fileName)) {
                    Log.e(TAG, "Unkown file name!");
                    onError(material, OnDownloadListener.UNKNOWN_ERROR, "Unkown file name!");
                    return;
                }
                File saveFileObj = new File(dir.getAbsolutePath() + "/" + fileName);
                // The canonical-path check rejects a name that resolves outside dir, such as ../x.
                if (!isInsideDir(dir, saveFileObj)) {
                    Log.e(TAG, "Invalid file name!");
                    onError(material, OnDownloadListener.UNKNOWN_ERROR, "Invalid file name!");
                    return;
                }
                // RandomAccessFile does not truncate, so on a fresh download an older, longer file
                // would keep its trailing bytes. A resumed download keeps the file and writes from
                // startPos.
                if (saveFileObj.exists() && startPos <= 0) {
                    saveFileObj.delete();
                }
                material.setFileName(fileName);
                // Mode rwd writes every update to the file's content synchronously to storage.
                saveFile = new RandomAccessFile(saveFileObj, "rwd");

                // getContentLength is -1 when the length is unknown or exceeds the int range, and
                // for a 206 reply it is the length of the returned range. Returning early here
                // still runs finally, which closes the file and saves the record.
                long fileSize = conn.getContentLength();
                if (fileSize <= 0) {
                    // show error msg: unkown file size
                    Log.e(TAG, "Unkown file size!");
                    onError(material, OnDownloadListener.UNKNOWN_ERROR, "Unkown file size!");
                    return;
                }
                material.setFileSize(fileSize);
                saveFile.seek(startPos);
                byte[] buffer = new byte[1024];
                int offset = 0;
                is = conn.getInputStream();
                if (is != null) {
                    // Cancel is noticed only before the next read, so up to one more 1024-byte
                    // chunk may still be written. Progress fires once per chunk on the worker
                    // thread.
                    while (!material.isCanceled() && (offset = is.read(buffer)) != -1) {
                        saveFile.write(buffer, 0, offset);
                        material.appendDownloadedSize(offset);
                        if (mOnDownloadListener != null) {
                            mOnDownloadListener.onDownloadProgress(material);
                        }
                    }
                } else {
                    Log.e(TAG, "cannot open the inputstream of the connection!");
                    onError(material, OnDownloadListener.UNKNOWN_ERROR, "Download failed!");
                }
            } catch (Exception e) {
                // Any exception, including a malformed URL or a failing canonical-path lookup, is
                // reported as SERVER_CONNECTION_ERROR.
                Log.e(TAG, "Server connection ERROR!", e);
                onError(material, OnDownloadListener.SERVER_CONNECTION_ERROR, "Server connection ERROR!");
            } finally {
                try {
                    // Runs whenever the file was opened, even after an error or cancel. The record
                    // is saved unless cancel removed it. Finish is reported only once the downloaded
                    // size reaches a known file size.
                    if (saveFile != null) {
                        saveFile.close();
                        if (mDbManager != null && !material.isCanceled()) {
                            mDbManager.saveDownloadRecord(material);
                        }
                        if (mOnDownloadListener != null && material.getFileSize() > 0 && material.getDownloadedSize() >= material.getFileSize()) {
                            mOnDownloadListener.onDownloadFinish(material);
                        }
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "IOException when close saved file or inputstream!", e);
                }
            }

        }

        private boolean isInsideDir(File dir, File file) throws IOException {
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                // The trailing separator keeps a sibling such as /a/dir2/f from matching /a/dir.
                dirPath = dirPath + File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        }

        private String getFileName(HttpURLConnection conn) {
            String fileName = "";
            if (!TextUtils.isEmpty(material.getFileName())) {
                fileName = material.getFileName();
            } else {
                fileName = material.getDownloadUrl().substring(material.getDownloadUrl().lastIndexOf("/") + 1);
                if (TextUtils.isEmpty(fileName)) {
                    for (int i = 0;; i++) {
                        // getHeaderField(i) returns null past the last header, which ends the
                        // scan.
                        String headerValue = conn.getHeaderField(i);
                        if (headerValue == null) {
                            fileName = UUID.randomUUID() + ".tmp";
                            break;
                        }
                        // 状态行的键为 null
                        if ("content-disposition".equalsIgnoreCase(conn.getHeaderFieldKey(i))) {
                            // The header is lowercased first, and everything after filename= is
                            // taken, so filename=Pic.JPG yields pic.jpg.
                            Matcher m = Pattern.compile(".*filename=(.*)").matcher(headerValue.toLowerCase());
                            if (m.find()) {
                                fileName = m.group(1);
                                break;
                            }
                        }
                    }
                }
            }
            return fileName;
        }

    }

    /**
     * 关闭下载器
     */
    public void close() {
        if (mThreadPool != null) {
            // shutdownNow drops queued tasks and interrupts running workers, and the pool cannot
            // take new work afterwards.
            mThreadPool.shutdownNow();
        }
    }

    /**
     * Synchronized on this downloader, so error callbacks from several workers run one at a time.
     * Start, progress and finish run unlocked on worker threads, while NETWORK_UNAVAILABLE is
     * raised on download's caller thread.
     */
    private synchronized void onError(Material info, int errorType, String errorInfo) {
        if (mOnDownloadListener != null) {
            mOnDownloadListener.onDownloadError(info, errorType, errorInfo);
        }
    }

    /**
     * 下载事件的回调接口
     */
    public interface OnDownloadListener {
        /** 参数错误 */
        public static final int PARAMS_ERROR = 0;

        /** 无网络 */
        public static final int NETWORK_UNAVAILABLE = 22;

        /** 与服务器连接错误 */
        public static final int SERVER_CONNECTION_ERROR = 2;

        /** 服务器响应错误 */
        public static final int SERVER_RESPONSE_ERROR = 4;

        /** 其它原因导致的错误 */
        public static final int UNKNOWN_ERROR = 8;

        /** 下载开始时的事件 */
        void onDownloadStart(Material material);

        /** 下载进度更新事件 */
        void onDownloadProgress(Material material);

        /** 下载完成事件 */
        void onDownloadFinish(Material material);

        /** 下载错误事件 */
        void onDownloadError(Material material, int errorCode, String errorInfo);
    }

}
