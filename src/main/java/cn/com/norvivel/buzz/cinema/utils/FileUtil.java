/*
 * Static helpers for working with files in app storage. They copy assets, raw resources or any
 * input stream to a path, delete files or whole folder trees, check whether files exist, parse
 * JSON objects and arrays from assets or local files, and unpack zip archives. Every copy goes
 * through readFileFromInputStream, and all JSON parsing goes through readJson or readJsonArray;
 * both JSON readers close the stream they are given. unZipFile uses createDir to prepare target
 * folders and closeStream for cleanup. Nothing is kept between calls except the log tag.
 */
package cn.com.norvivel.buzz.cinema.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.com.norvivel.buzz.cinema.activity.CinemaResources;
import cn.com.norvivel.buzz.utils.CommonConst;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileUtil implements CommonConst{
    private static final String TAG = "FileUtil";

    /**
     * 根据系统时间（年、月、日、时、分、秒）创建File文件（mp4） 名称
     */
    public static String createVideoFileNameWithDate() {
        // Fields are joined as plain decimals with no padding or separators, so a single-digit
        // month adds one character. The name only changes once per second, so two calls within the
        // same second return the same name.
        Calendar ca = Calendar.getInstance();
        int year = ca.get(Calendar.YEAR);    //获取年份
        // Calendar.MONTH counts from zero, hence the +1.
        int month = ca.get(Calendar.MONTH) + 1;  //获取月份
        int day = ca.get(Calendar.DATE);       //获取日
        int hour = ca.get(Calendar.HOUR_OF_DAY); //小时
        int minute = ca.get(Calendar.MINUTE);    //分
        int second = ca.get(Calendar.SECOND);     //秒
        return "" + year + month + day + hour + minute + second + ".mp4";
    }


    /**
     * 从路径为fromFilePath的文件中读写到toFilePath的文件
     * @param context
     * @param fromFilePath
     * @param toFilePath
     */
    public static void readFileOutOfAssets(Context context, String fromFilePath, String toFilePath) {
        InputStream inputStream = null;
        try {
            // An asset that cannot be opened is only logged; nothing is written and the caller
            // gets no signal.
            inputStream = context.getAssets().open(fromFilePath);
        } catch (IOException e) {
            Log.e(TAG, "failed to open assets file " + fromFilePath, e);
            return;
        }
        // The opened asset stream is handed over to readFileFromInputStream, which reads it to the
        // end and then closes it.
        readFileFromInputStream(inputStream, toFilePath);
    }

    /**
     * 从资源R.raw下ID为fromFileId的文件中读出数据，并写到路径为toFilePath的文件中
     * @param context
     * @param fromFileId
     * @param toFilePath
     */
    public static void readFileOutOfRaw(Context context, int fromFileId, String toFilePath) {
        // -1 acts as the no-resource marker; for it nothing is opened, read or written.
        if (fromFileId != -1) {
            InputStream inputStream = context.getResources().openRawResource(fromFileId); //得到资源中的Raw数据流
            readFileFromInputStream(inputStream, toFilePath);
        }
    }

    /**
     * 从一个输入流参数inputStream中读出数据，并写到路径为toFilePath的文件中
     * @param inputStream
     * @param toFilePath
     */
    public static void readFileFromInputStream(InputStream inputStream, String toFilePath) {
        OutputStream outputStream;
        // A null stream or an empty target path makes the method do nothing and leaves the stream
        // as it was.
        if (inputStream != null && !TextUtils.isEmpty(toFilePath)) {
            // Missing parent folders are created first because FileOutputStream does not create
            // them and would throw FileNotFoundException.
            if(!new File(toFilePath).getParentFile().exists()){
                new File(toFilePath).getParentFile().mkdirs();
            }
            try {
                outputStream = new BufferedOutputStream(new FileOutputStream(toFilePath));
            }catch (FileNotFoundException e) {
                Log.e(TAG, "file " + toFilePath + " not foundwhen readFileFromInputStream", e);
                // Returning here leaves inputStream open; only the paths past this point close it.
                return;
            }
            int bytesRead = 0; //读取的字节数
            byte[] buffer = new byte[1024];
            try {
                // read returns -1 only at the end of the stream, so the data is copied in chunks
                // of up to 1024 bytes; a 2500-byte source takes reads of 1024, 1024 and 452.
                while((bytesRead = inputStream.read(buffer)) >= 0){
                    outputStream.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                // After a failed read or write, the partial output is deleted, so it does not
                // pass for a whole copy later. The streams are still closed below.
                Log.e(TAG, "file read or write failedwhen readFileFromInputStream", e);
                new File(toFilePath).delete();
            }

            try {
                // Flushing writes the buffered tail to the file; if this or close fails, the file
                // is also deleted because its contents may be incomplete.
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "output stream flush or close failedwhen readFileFromInputStream", e);
                new File(toFilePath).delete();
            }

            try {
                inputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "input stream close failedwhen readFileFromInputStream", e);
            }
        }
    }

    /**
     * 为路径为filePath的文件授权
     *
     * @param filePath
     */
    public static void grantFilePermissionW_X_R(String filePath) {
        // Runs the chmod binary with mode 755, which gives the owner read, write and execute and
        // everyone else read and execute. The exit code of chmod is not checked, so a chmod that
        // fails gives no signal.
        String command = "/system/bin/chmod";
        try {
            String permission = "755";
            String[] args = {command, permission, filePath};
            ProcessBuilder builder = new ProcessBuilder(args);
            Process process = builder.start();
            try {
                // Blocks until chmod exits; an interrupt is only printed, and the process is still
                // destroyed.
                process.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除路径为path的文件
     *
     * @param path
     * @return
     */
    private static boolean deleteFile(String path) {
        // Empty or nonexistent paths give false; otherwise the result is whether the path itself
        // was deleted.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) { //文件路径不存在
            return false;
        }
        // Children are deleted first because File.delete removes a directory only when it is
        // empty. A child that fails is ignored here, but it leaves the parent non-empty, so the
        // final delete then returns false.
        if (file.isDirectory()) { //当路径为一个文件夹时，递归删除该文件夹下的所有文件
            File[] list = file.listFiles();
            if (list != null && list.length > 0) {
                for (int i = 0; i < list.length; i++) {
                    deleteFile(list[i].getAbsolutePath());
                }
            }
        }
        return new File(path).delete(); //自己销毁
    }

    /**
     * 删除多个路径为path的文件
     *
     * @param path
     * @return
     */
    public static boolean deleteFile(String... path) {
        // Each item is a single String, so the call resolves to the private single-path overload
        // rather than back into this varargs method. Only the last path's result is returned, and
        // passing no paths gives false.
        boolean result = false;
        for (String item : path) {
            result = deleteFile(item);
        }
        return result;
    }

    /**
     * 根据多个文件URI删除文件
     * @param path
     * @return
     */
    public static boolean deleteFileByUri(String... path) {
        // As in deleteFile, only the last path's result is returned.
        boolean result = false;
        for (String item : path) {
            result = deleteFileByUri(item);
        }
        return result;
    }

    private static boolean deleteFileByUri(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return deleteFile(path.substring(path.indexOf("//") + 2));
    }

    /**
     * 清除所有绘本资源
     * @param context
     */
    public static void clearCinemaResources(Context context){
        //1、清除资源信息
        CinemaResources.clear();
        //2、删除资源文件
        deleteFile(context.getExternalFilesDir(null) + "/cinemaRes/");
    }

    /**
     * 判断某路径的文件是否存在
     *
     * @param localUrl
     * @return
     */
    public static boolean isFileExists(String localUrl) {
        return !TextUtils.isEmpty(localUrl) && new File(localUrl).exists();
    }

    /**
     * 判断某路径的文件是否存在,切存在文件长度大于0
     *
     * @param localUrl
     * @return
     */
    public static boolean isFileExistsReally(String localUrl) {
        // Unlike isFileExists, a zero-length file counts as absent, so an empty leftover file does
        // not pass.
        return !TextUtils.isEmpty(localUrl) && new File(localUrl).exists() && new File(localUrl).length() > 0;
    }

    /**
     * 从assets中路径为jsonName的文件中读出JSONObject
     *
     * @param context
     * @param jsonName
     * @return
     */
    public static JSONObject readJsonFromAssets(Context context, String jsonName) {
        JSONObject json = null;
        InputStream inputStream;
        // The result is null for a null context, an empty name, an asset that cannot be opened, or
        // content that cannot be parsed.
        if (context != null && !TextUtils.isEmpty(jsonName)) {
            try {
                inputStream = context.getResources().getAssets().open(jsonName);
                json = readJson(inputStream);
            } catch (IOException e) {
                Log.e(TAG, "cannot open assets " + jsonName, e);
            }
        }
        return json;
    }

    public static JSONObject readJsonFromLocal(String path) {
        JSONObject json = null;
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            try {
                // If FileInputStream fails after the exists check, the catch below handles it,
                // since FileNotFoundException is an IOException.
                json = readJson(new FileInputStream(path));
            } catch (IOException e) {
                Log.e(TAG, "cannot open file " + path, e);
            }
        }
        return json;
    }

    public static JSONObject readJson(InputStream inputStream) {
        JSONObject json = null;
        if (inputStream != null) {
            // The whole stream is read into memory before parsing, so the text must be one
            // complete JSON object. InputStreamReader uses the platform default charset, which is
            // UTF-8 on Android.
            StringBuffer strBuffer = new StringBuffer();
            try {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                char[] tempchars = new char[1024];
                int len;
                while ((len = bufferedReader.read(tempchars)) != -1) {
                    strBuffer.append(tempchars, 0, len);
                }
                // The broad catch turns both read errors and JSONException from bad text into a
                // null result.
                json = new JSONObject(strBuffer.toString());
            } catch (Exception e) {
                Log.e(TAG, "read json ERROR", e);
            }
            // The stream is closed whether or not parsing succeeded.
            closeStream(inputStream);
        }
        return json;
    }

    public static JSONArray readJsonArrayFromAssets(Context context, String path) {
        JSONArray json = null;
        InputStream inputStream;
        if (context != null && !TextUtils.isEmpty(path)) {
            try {
                inputStream = context.getResources().getAssets().open(path);
                json = readJsonArray(inputStream);
            } catch (IOException e) {
                Log.e(TAG, "cannot open assets " + path, e);
            }
        }
        return json;
    }

    public static JSONArray readJsonArrayFromLocal(String path) {
        JSONArray json = null;
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            try {
                json = readJsonArray(new FileInputStream(path));
            } catch (IOException e) {
                Log.e(TAG, "cannot open file " + path, e);
            }
        }
        return json;
    }

    /**
     * Works the same way as readJson, but the top-level text must be a JSON array; a top-level
     * object yields null.
     */
    public static JSONArray readJsonArray(InputStream inputStream) {
        JSONArray json = null;
        if (inputStream != null) {
            StringBuffer strBuffer = new StringBuffer();
            try {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                char[] tempchars = new char[1024];
                int len;
                while ((len = bufferedReader.read(tempchars)) != -1) {
                    strBuffer.append(tempchars, 0, len);
                }
                json = new JSONArray(strBuffer.toString());
            } catch (Exception e) {
                Log.e(TAG, "read json ERROR", e);
            }
            closeStream(inputStream);
        }
        return json;
    }

    /**
     * @param dirPath:解压出文件的路径
     * @param zipFilePath:解压的zip文件的路径
     */
    public static void unZipFile(String dirPath, String zipFilePath) {
        Log.d(TAG, "unZipFile: dirPath = " + dirPath + ", zipFilePath = " + zipFilePath);
        // A missing archive ends the call before any folder is created.
        if (TextUtils.isEmpty(zipFilePath) || !new File(zipFilePath).exists()) {
            return;
        }

        String filePath = dirPath; //最终放置解压出来的文件的路径
        if (!TextUtils.isEmpty(filePath)) {
            if (!createDir(filePath)) {
                return;
            }
        }
        if (TextUtils.isEmpty(filePath)) {
            // With no target folder given, the archive path minus its last extension is used, so
            // /data/res.zip unpacks into /data/res.
            filePath = zipFilePath.substring(0, zipFilePath.lastIndexOf("."));
            if (new File(filePath).exists()) {
                new File(filePath).delete();
            }
            if (!createDir(filePath)) {
                return;
            }
        }

        //执行解压
        InputStream inputStream = null;
        ZipInputStream zipInputStream = null; //zipInputStream是输入流
        OutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(zipFilePath);
            zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
            // The canonical form resolves ".." and symbolic links. The trailing separator keeps a
            // sibling such as /data/res2 from matching the prefix /data/res.
            String destCanonicalPath = new File(filePath).getCanonicalPath() + File.separator;
            ZipEntry zipEntry;
            int len;
            byte[] buffer = new byte[1024];
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                //跳过指向解压目录之外的条目
                if (!new File(filePath + "/" + zipEntry.getName()).getCanonicalPath().startsWith(destCanonicalPath)) {
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    // A directory entry only creates its folder; createDir returning false for an
                    // existing folder is ignored here.
                    createDir(filePath + "/" + zipEntry.getName());
                } else {
                    String fileName = filePath + "/" + zipEntry.getName();
                    File file = new File(fileName);
                    if (!file.getParentFile().exists()) {
                        // Archives need not list directory entries, so a file's folders are made
                        // here.
                        file.getParentFile().mkdirs();
                    }
                    // An existing file at the same path is overwritten.
                    outputStream = new BufferedOutputStream(new FileOutputStream(file));
                    // On a ZipInputStream, read returns -1 at the end of the current entry, not of
                    // the whole archive, so each entry is copied on its own.
                    while ((len = zipInputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                    }
                    outputStream.flush();
                    // outputStream is reused across entries, so each output is closed here before
                    // the next one starts.
                    outputStream.close();
                    zipInputStream.closeEntry(); //会定位到下一个ZipEntry
                }
            }
        } catch (IOException e) {
            // An I/O error stops unpacking partway through; files already written stay on disk.
            Log.e(TAG, "IOException when unZipFile(" + dirPath + "," + zipFilePath + ")", e);
        } finally {
            //关闭stream
            closeStream(outputStream);
            // Closing the ZipInputStream also closes the BufferedInputStream and FileInputStream
            // it wraps.
            closeStream(zipInputStream);
        }
    }


    public static boolean createDir(String dirPath) {
        File file;
        boolean result = false;
        if (!TextUtils.isEmpty(dirPath)) {
            file = new File(dirPath);
            // Returns true only when mkdirs creates the folder in this call. An existing
            // directory, an empty path or a failed mkdirs all give false; a plain file at the path
            // makes mkdirs fail.
            if (!file.exists() || !file.isDirectory()) {
                result = file.mkdirs();
                if(!result) { //创建失败
                    Log.e(TAG, "file directory " + dirPath + " create FAILED!");
                }
            }
        }
        return result;
    }

    /**
     * Takes Object so one helper serves both stream kinds. A null or any other type is ignored,
     * and close failures are only logged.
     */
    private static void closeStream(Object stream) {
        try {
            if (stream != null && stream instanceof InputStream) {
                ((InputStream) stream).close();
            } else if (stream != null && stream instanceof OutputStream) {
                ((OutputStream) stream).close();
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException when close stream", e);
        }
    }

}
