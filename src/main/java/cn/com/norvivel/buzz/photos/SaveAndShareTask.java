/*
 * An AsyncTask that saves a bitmap and its thumbnail as files, registers them with the media
 * scanner and the photos database, then offers to open the share screen. A progress indicator is
 * shown before the work when the context is an Activity. The background step writes the two paths
 * and a time string into fields. The UI-thread completion step reads those fields, dismisses the
 * progress indicator, and shows a dialog only if all three are non-empty. The bitmap passed to
 * execute is recycled, so callers must not use it afterwards.
 */
package cn.com.norvivel.buzz.photos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.db.database.PhotosDB;
import cn.com.norvivel.buzz.entity.PhotosDBEntity;
import cn.com.norvivel.buzz.photos.activity.PhotosShareActivity;
import cn.com.norvivel.buzz.photos.utils.PhotoUtil;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.buzz.utils.ProgressHelper;

/**
 * 将图片保存到本地，并跳转到图片分享界面。
 *
 */
public class SaveAndShareTask extends AsyncTask<Bitmap, Void, Void> {

  private Context context;
  private int thumbnailWidth;
  private int thumbnailHeight;
  private final int DEFAULT_THUMBNAIL_WIDTH = 200;
  private final int DEFAULT_THUMBNAIL_HEIGHT = 226;
  private String photoPath;
  private String thumbnailPath;
  private String currentTime;

  /**
   * SaveAndShareTask构造方法
   *
   * @param context          界面上下文
   * @param thumbnailWidth  缩略图的宽
   * @param thumbnailHeight 缩略图的高
   */
  public SaveAndShareTask(Context context, int thumbnailWidth, int thumbnailHeight) {
    this.thumbnailWidth = DEFAULT_THUMBNAIL_WIDTH;
    this.thumbnailHeight = DEFAULT_THUMBNAIL_HEIGHT;

    // The context is needed later for strings, the scan broadcast, the database and the dialog, so
    // a null one is rejected here.
    if (null == context) {
      throw new NullPointerException("params context must be not null");
    } else {
      this.context = context;
    }
    // A zero or negative size falls back to its default; for example, (0, 300) gives a 200x300
    // thumbnail.
    this.thumbnailWidth = (thumbnailWidth <= 0) ? DEFAULT_THUMBNAIL_WIDTH : thumbnailWidth;
    this.thumbnailHeight = (thumbnailHeight <= 0) ? DEFAULT_THUMBNAIL_HEIGHT : thumbnailHeight;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    // ProgressHelper takes an Activity, so a plain Context gets no indicator; onPostExecute
    // applies the same check before cancelling.
    if (null != context && context instanceof Activity) {
      ProgressHelper.getInstance().show((Activity) context, "");
    }
  }

  @Override
  protected Void doInBackground(Bitmap... params) {
    // Only the first bitmap is used. A null or recycled one skips everything and leaves the fields
    // null, so no dialog appears.
    if (null != params[0] && !params[0].isRecycled()) {
      // The thumbnail must be made before the source is recycled; it is scaled and center-cropped
      // to exactly thumbnailWidth x thumbnailHeight.
      Bitmap thumbnaiBitmap = ThumbnailUtils.extractThumbnail(params[0], thumbnailWidth, thumbnailHeight);
      // 保存原图和缩略图
      photoPath = PhotoUtil.saveToLocal(params[0]);
      thumbnailPath = PhotoUtil.saveToLocal(thumbnaiBitmap);
      // 回收位图
      recycleBitmap(params[0]);
      recycleBitmap(thumbnaiBitmap);
      // 文件添加到图库
      fileScan(photoPath);
      // 将图片信息保存到数据库
      currentTime = CommonUtils.getPhotosNameTime();
      // The same time string becomes the database record's name and is passed on to the share
      // screen.
      savePhotoToDatabase(photoPath, thumbnailPath, currentTime);
    }

    return null;
  }

  @Override
  protected void onPostExecute(Void aVoid) {
    super.onPostExecute(aVoid);

    if (null != context && context instanceof Activity) {
      ProgressHelper.getInstance().cancel((Activity) context);
    }

    // 提示已保存，确认后跳转到分享页面
    if (!TextUtils.isEmpty(photoPath) && !TextUtils.isEmpty(thumbnailPath) && !TextUtils.isEmpty(currentTime)) {
      // setCancelable(false) means the dialog can only be left through the OK button, which starts
      // the share screen.
      AlertDialog.Builder dialog = new AlertDialog.Builder(context).setMessage(context.getString(R.string.photo_has_saved_to_DCIM))
          .setPositiveButton(R.string.ensure, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              intentToPhotosShareActivity(photoPath, thumbnailPath, currentTime);
            }
          }).setCancelable(false);
      dialog.create();
      dialog.show();
    }
  }

  /**
   * 位图回收
   */
  private void recycleBitmap(Bitmap bitmap) {
    // Skipping already-recycled bitmaps makes repeated calls harmless.
    if (null != bitmap && !bitmap.isRecycled()) {
      bitmap.recycle();
    }
  }

  /**
   * 通知媒体库扫描文件
   *
   * @param filePath 扫描的文件的路径
   */
  private void fileScan(String filePath) {
    Uri data = Uri.parse("file://" + filePath);
    if (null != context) {
      context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
    }
  }

  /**
   * 保存图片信息到数据库
   *
   * @param photoPath     图片地址
   * @param thumbnailPath 缩略图地址
   * @param currentTime   现在的时间
   */
  private void savePhotoToDatabase(String photoPath, String thumbnailPath, String currentTime) {
    PhotosDBEntity mDbEntity = new PhotosDBEntity();
    // The new row starts with an upload status of 0 and an empty tag.
    mDbEntity.setUserId(PreferencesUtils.getUserID(context.getApplicationContext()));// 用户ID
    mDbEntity.setName(currentTime);// 名称
    mDbEntity.setTitle(context.getString(R.string.photo_share_default_description));// 描述，作者留言
    mDbEntity.setUploaddate(System.currentTimeMillis());// 照片的时间，修改时间
    mDbEntity.setPhoto(photoPath);// 上传图片的原图地址
    mDbEntity.setPhotoThumbnail(thumbnailPath);// 上传缩略图地址
    mDbEntity.setIsUploadSuccess(0);// 上传状态，默认为0，为0表示未上传，为1表示上传成功，-1表示上传失败(Int类型)
    mDbEntity.setTag("");// 标签
    PhotosDB.getInstance(context.getApplicationContext()).insertPhotosInfo(mDbEntity);// 保存到数据库
  }

  /**
   * 跳转到Photos分享界面
   */
  private void intentToPhotosShareActivity(String photoPath, String thumbnailPath, String currentTime) {
    // Only the two paths are checked here; currentTime is already known to be non-empty from the
    // check in onPostExecute.
    if (!TextUtils.isEmpty(photoPath) && !TextUtils.isEmpty(thumbnailPath)) {
      Intent mIntent = new Intent(context, PhotosShareActivity.class);
      // These string keys are what the share screen receives; renaming one here changes what it
      // gets.
      mIntent.putExtra("mark", "PhotosEditdActivity");// 标识
      mIntent.putExtra("path", photoPath);// 图片原地址
      mIntent.putExtra("currentTime", currentTime);// 当前的时间
      mIntent.putExtra("thumbnaiPath", thumbnailPath);// 缩略图地址
      mIntent.putExtra("photoTag", "");// 标签关键字，默认无
      mIntent.putExtra("photoTagDate", CommonUtils.getCurrentTime("yyyy/MM/dd"));
      context.startActivity(mIntent);
    }
  }
}
