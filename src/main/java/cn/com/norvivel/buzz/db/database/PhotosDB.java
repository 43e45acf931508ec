/*
 * Stores and reads photo upload records in the SQLite table buzz_table, keyed by user_id and
 * matched on name or photo path. Each public method opens a database through dbHelper, runs one
 * query or a batch of writes, and closes the database before returning, so no connection is held
 * between calls. Rows come in either from a PhotosDBEntity through buildContentValues or from a
 * PhotoListItem through buildItemContentValues, and reads turn cursor rows back into PhotoListItem
 * objects, mostly through buildPhotoListItem. The is_upload_success column carries the state: 1
 * marks an uploaded photo, and the not-uploaded queries take 0 or, in some methods, any value at
 * or below 0.
 */
package cn.com.norvivel.buzz.db.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.com.norvivel.buzz.entity.PhotoListItem;
import cn.com.norvivel.buzz.entity.PhotosDBEntity;

import java.util.ArrayList;
import java.util.List;

public class PhotosDB {
    private static final String TAG = "PhotosDB";
    private DBSqlHeper dbHelper;
    /**
     * Shared instance made by getInstance; the Context given on the first call is the one the
     * helper is built with, and contexts passed on later calls are ignored.
     */
    private static PhotosDB mInstance;

    public PhotosDB(Context context) {
        dbHelper = new DBSqlHeper(context);
    }

    /**
     * Builds the instance once, checking mInstance both before and inside a lock on the class, and
     * returns the same object on every later call.
     */
    public static PhotosDB getInstance(Context context) {
        if (mInstance == null) {
            synchronized (PhotosDB.class) {
                if (mInstance == null) {
                    mInstance = new PhotosDB(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * 向PhotoDB中添加图片上传记录
     */
    public void insertPhotosInfo(PhotosDBEntity photosDB) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = buildContentValues(photosDB);
        if (db.isOpen()) {
            // The row gets whatever is_upload_success the entity carries and no photo_id;
            // UpdatePhotosInfo is what sets photo_id later, matching on name.
            db.insert("buzz_table", null, values);
            db.close();
        }
    }

    /**
     * 更新记录的图片信息并标记为上传成功
     *
     * @param name 根据name字段找到PhotoDB中相应的数据记录
     */
    public void UpdatePhotosInfo(String photo_id, String title, String photo, String photo_thumbnail, String name) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Every row whose name matches is changed and flagged as uploaded with is_upload_success =
        // 1; if no name matches, nothing changes.
        String sql = "UPDATE buzz_table SET photo_id = ?, title = ? , photo = ? , photo_thumbnail = ? , is_upload_success = 1 WHERE name = ?";
        // photo_id is parsed to an int, so a non-numeric string such as "12a" throws
        // NumberFormatException before the statement runs.
        Object[] bindArgs = new Object[]{Integer.parseInt(photo_id), title, photo, photo_thumbnail, name};
        if (db.isOpen()) {
            db.execSQL(sql, bindArgs);
            db.close();
        }
    }

    /**
     * 查询PhotoDB中图片上传的记录
     *
     * @param state 1:成功上传,0:上传失败/未上传成功
     */

   public List<PhotoListItem> selectPhotosInfo(int state, String userId, String searchContent) {
        // Returns an empty list, not null, when the database is not open.
        List<PhotoListItem> showlist = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (db.isOpen()) {
            // state is written into the SQL text as a number, while the user id and the search
            // pattern are bound as arguments.
            String sql = "select * from buzz_table where is_upload_success = " + state + " and user_id=?";
            String[] selectionArgs = new String[]{String.valueOf(userId)};
            if (searchContent != null) {
                // A non-null searchContent adds a substring match on tag: "cat" becomes the
                // pattern "%cat%", matching "blackcat" and "cats"; a % or _ in the search text
                // acts as a LIKE wildcard.
                sql += " and tag like ?";
                selectionArgs = new String[]{String.valueOf(userId), "%" + searchContent + "%"};
            }
            Cursor mCursor = db.rawQuery(sql, selectionArgs);
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    String userId2 = mCursor.getString(mCursor.getColumnIndex("user_id"));
                    // The name column, not photo_id, is what goes into the item's first
                    // constructor argument.
                    String id = mCursor.getString(mCursor.getColumnIndex("name"));
                    String title = mCursor.getString(mCursor.getColumnIndex("title"));
                    long upload_date = mCursor.getLong(mCursor.getColumnIndex("upload_date"));
                    String photo = mCursor.getString(mCursor.getColumnIndex("photo"));
                    String photo_thumbnail = mCursor.getString(mCursor.getColumnIndex("photo_thumbnail"));
                    int is_upload = mCursor.getInt(mCursor.getColumnIndex("is_upload_success"));
                    String tag = mCursor.getString(mCursor.getColumnIndex("tag"));
                    showlist.add(new PhotoListItem(id, userId2, title, upload_date, photo, photo_thumbnail, is_upload, tag));
                }
                mCursor.close();
            }
            db.close();
        }
        return showlist;
    }

    /**
     * @param photo 根据图片路径删除PhotosDB中图片上传的相关信息
     */
    public void deletePhotoInfo(String photo, String userId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Both the path and the user must match, so the same photo path stored for another user is
        // left in place.
        String sql = "delete from buzz_table where photo=? and user_id=?";
        Log.d("sql", sql);
        if (db.isOpen()) {
            db.execSQL(sql, new Object[]{photo, userId});
            db.close();
        }
    }

    /**
     * 获取未上传的照片的标签
     *
     * @return List<String>
     */
    public List<String> getLocalPhotoTags() {
        List<String> tagList = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            // Unlike the paged not-uploaded query, this takes only rows equal to 0 and has no user
            // filter, so tags from every user are collected, duplicates and null tags included.
            String sql = "select * from buzz_table where is_upload_success = 0";
            Cursor mCursor = db.rawQuery(sql, null);
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    String tag = mCursor.getString(mCursor.getColumnIndex("tag"));
                    tagList.add(tag);
                }
                mCursor.close();
            }
            db.close();
        }
        return tagList;
    }

    /**
     * 分页查询用户的全部照片
     *
     * @param pagenum  分页标号
     * @param pagesize 每页个数
     */
    public List<PhotoListItem> getAllPhotoInfo(String userId, int pagenum, int pagesize, String searchContent) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Stays null if the database is not open, so callers get null rather than an empty list in
        // that case.
        List<PhotoListItem> list = null;
        if (db.isOpen()) {
            list = new ArrayList<>();
            String[] selectionArgs = new String[]{userId};
            String selection = "user_id=?";
            if(searchContent != null){
                selectionArgs = new String[]{userId, "%" + searchContent + "%"};
                selection = "user_id=? and tag like ?";
            }
            // Newest first by upload_date, so the cut below keeps the most recent rows.
            Cursor cursor = db.query("buzz_table", null, selection, selectionArgs, null, null, "upload_date DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Paging is cumulative: every row before position pagenum*pagesize is kept, so
                    // pagenum 2 with pagesize 10 returns rows 0 to 19, not 10 to 19, and pagenum 0
                    // returns nothing.
                    if (cursor.getPosition()<pagenum*pagesize){
                        PhotoListItem photoListItem = buildPhotoListItem(cursor);
                        list.add(photoListItem);
                    }else {
                        break;
                    }
                }
                cursor.close();
            }
            db.close();
            Log.d(TAG, "getAllPhotoInfo(" + pagenum + "," + pagesize + "): " + list.toString());
        }
        return list;
    }

    /**
     * 分页查询状态位小于等于0的照片
     *
     * @param pagenum  分页标号
     * @param pagesize 每页个数
     */
    public List<PhotoListItem> getNotUploadedPhotoInfo(String userId, int pagenum, int pagesize, String searchContent) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<PhotoListItem> list = null;
        if (db.isOpen()) {
            list = new ArrayList<>();
            String[] selectionArgs = new String[]{userId, "0"};
            // The <= 0 test counts both never-uploaded rows and rows with a negative state as not
            // uploaded.
            String selection = "user_id=? and is_upload_success <=?";
            if(searchContent != null){
                selectionArgs = new String[]{userId, "0", "%" + searchContent + "%"};
                selection = selection + " and tag like ?";
            }
            Cursor cursor = db.query("buzz_table", null, selection, selectionArgs, null, null, "upload_date DESC");
            if (cursor != null) {
                // Same cumulative limit as getAllPhotoInfo: with pagenum 3 and pagesize 5 the loop
                // adds rows 0 to 14 and stops when the cursor reaches position 15.
                while (cursor.moveToNext() &&
                        cursor.getPosition() < pagenum * pagesize) {
                    PhotoListItem photoListItem = buildPhotoListItem(cursor);
                    list.add(photoListItem);
                }
                cursor.close();
            }
            db.close();

            Log.d(TAG, "getNotUploadedPhotoInfo(" + pagenum + "," + pagesize + "): " + list.toString());
        }
        return list;
    }

    /**
     * 通过用户id获取photodb表的记录条数
     */
    public int getCount(String userId) {
        int count = 0;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db.isOpen()) {
            // Only the id column is fetched, because the count comes from the cursor's row count
            // rather than from the data.
            Cursor cursor = db.query("buzz_table", new String[]{"id"}, "user_id=?", new String[]{userId}, null, null, null);
            count = cursor.getCount();
            cursor.close();
            db.close();
        }
        Log.d(TAG, "getCount(): "+ count);
        return count;
    }

    /**
     * 通过用户id获取未上传的记录条数
     */
    public int getCountNotUpload(String userId) {
        int count = 0;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db.isOpen()) {
            // Uses the same <= 0 test as getNotUploadedPhotoInfo, so for one user and no search
            // text this count equals the rows that method can page through.
            Cursor cursor = db.query("buzz_table", null, "user_id=? and is_upload_success<=?", new String[]{userId, "0"}, null, null, null);
            count = cursor.getCount();
            cursor.close();

            db.close();
        }

        Log.d(TAG, "getCountNotUpload(): " + count);
        return count;
    }

    /**
     * Updates every row with the same photo path, whatever its user, and inserts a new row only
     * when none matched; the values carry no tag, so an update leaves existing tags as they were.
     */
    public void insertOrUpdatePhotoInfo(PhotoListItem photoListItem) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            ContentValues values = buildItemContentValues(photoListItem);
            int count = db.update("buzz_table", values, "photo=?", new String[]{photoListItem.getPhoto()});
            if (count <= 0) {
                db.insert("buzz_table", null, values);
                Log.d(TAG, "insertOrUpdatePhotoInfo(): insert " + photoListItem.toString());
            } else {
                Log.d(TAG, "insertOrUpdatePhotoInfo(): update " + photoListItem.toString());
            }
            db.close();
        }
    }

    /**
     * Maps a PhotoListItem to columns: the item's update date goes into upload_date and its id
     * into photo_id, while tag is left out.
     */
    public ContentValues buildItemContentValues(PhotoListItem photoListItem) {
        ContentValues values = new ContentValues();
        values.put("photo_id", photoListItem.getId());
        values.put("user_id", photoListItem.getUserId());
        values.put("name", photoListItem.getName());
        values.put("title", photoListItem.getTitle());
        values.put("upload_date", photoListItem.getUpdateDate());
        values.put("photo", photoListItem.getPhoto());
        values.put("photo_thumbnail", photoListItem.getPhotoThumbnail());
        values.put("is_upload_success", photoListItem.getIsUpload());
        return values;
    }

    /**
     * Maps an entity for a new record; unlike buildItemContentValues it writes tag but has no
     * photo_id.
     */
    public ContentValues buildContentValues(PhotosDBEntity photosDB) {
        ContentValues values = new ContentValues();
        values.put("user_id", photosDB.getUserId());
        values.put("name", photosDB.getName());
        values.put("title", photosDB.getTitle());
        values.put("upload_date", photosDB.getUploaddate());
        values.put("photo", photosDB.getPhoto());
        values.put("photo_thumbnail", photosDB.getPhotoThumbnail());
        values.put("is_upload_success", photosDB.getIsUploadSuccess());
        values.put("tag", photosDB.getTag());
        return values;
    }

    public PhotoListItem buildPhotoListItem(Cursor cursor) {
        PhotoListItem photoListItem = new PhotoListItem();
        photoListItem.setId(cursor.getInt(cursor.getColumnIndex("photo_id")));
        photoListItem.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        photoListItem.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
        photoListItem.setPhotoThumbnail(cursor.getString(cursor.getColumnIndex("photo_thumbnail")));
        // One upload_date value feeds all five date fields of the item.
        long uploaddate = cursor.getLong(cursor.getColumnIndex("upload_date"));
        photoListItem.setUploadDate(uploaddate);
        photoListItem.setUpdateDate(uploaddate);
        photoListItem.setCreatedAt(uploaddate);
        photoListItem.setUpdatedAt(uploaddate);
        photoListItem.setPhotoTagDate(uploaddate);
        photoListItem.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
        int isUploadSuccess = cursor.getInt(cursor.getColumnIndex("is_upload_success"));
        photoListItem.setIsUpload(isUploadSuccess);
        // isSDCard is the inverse flag as a string: a stored 1 gives "0", while 0, a negative
        // value or any other number gives "1".
        isUploadSuccess = 1 == isUploadSuccess ? 0 : 1;
        photoListItem.setIsSDCard(isUploadSuccess + "");
        photoListItem.setName(cursor.getString(cursor.getColumnIndex("name")));
        photoListItem.setPhotoTag(cursor.getString(cursor.getColumnIndex("tag")));
        return photoListItem;
    }

    /**
     * Batch form of insertOrUpdatePhotoInfo that matches on both photo path and user_id, running
     * every item on one open database that is closed after the loop; an empty argument list opens
     * and closes it without writing.
     */
    public void updatePhotoListDatabase(PhotoListItem... photoListItems) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            ContentValues values;
            int count;
            for (PhotoListItem photoListItem : photoListItems) {
                values = buildItemContentValues(photoListItem);
                count = db.update("buzz_table", values, "photo=? and user_id=?", new String[]{photoListItem.getPhoto(), photoListItem.getUserId()});
                if (count <= 0) {
                    db.insert("buzz_table", null, values);
                    Log.d(TAG, "updatePhotoListDatabase(): insert " + photoListItem.toString());
                } else {
                    Log.d(TAG, "updatePhotoListDatabase(): update " + photoListItem.toString());
                }
            }
            db.close();
        }
    }
}
