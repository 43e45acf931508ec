/*
 * Keeps a per-user SQLite table of material download records and converts its rows to and from
 * Material objects. Each lookup, update and delete matches a row on the material id together with
 * the current user id, which is read from preferences on every call. saveDownloadRecord writes a
 * record; the two list queries build an OR clause over the requested types and delete rows whose
 * files are gone from disk while reading them; updateAllDownloadedRecords copies stored fields
 * into objects the caller already has. Every public method is synchronized on the manager, opens
 * the writable database itself and closes it at the end of its work.
 */
package cn.com.norvivel.buzz.photos.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cn.com.norvivel.buzz.cinema.utils.FileUtil;
import cn.com.norvivel.buzz.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件下载内容的本地数据库管理
 */
public class FileDownloaderDBManager {
	private static final String TAG = "FileDownloaderDBManager";

	private static final String DATABASE_NAME = "file_downloader_db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "download_records";

	/**
	 * Column names of the record table. _ID is the autoincrement row key, while ID holds the
	 * material id; the table declares no unique constraint on ID with USER_ID, so rows are told
	 * apart by that pair only through the queries below.
	 */
	public interface Columns {
		static final String _ID = "_id";
		static final String TYPE = "type";
		static final String ID = "id";
		static final String USER_ID = "user_id";
		static final String IMAGE_URI = "image_uri";
		static final String TITLE = "title";
		static final String DESCRIPTION = "description";
		static final String DOWNLOAD_URL = "download_url";
		static final String FILESIZE = "file_size";
		static final String DOWNLOADED_SIZE = "downloaded_size";
		static final String FILE_DIR_PATH = "file_dir_path";
		static final String FILE_NAME = "file_name";
		static final String THUMBNAIL_DATA = "thumbnail_data";//缩略图的二进制数据
	}

	private DBOpenHelper dbOpenHelper;
	private Context mContext;

	public FileDownloaderDBManager(Context context) {
		this.dbOpenHelper = new DBOpenHelper(context);
		// The application context is kept only to read the current user id from preferences.
		this.mContext = context.getApplicationContext();
	}

    /**
     * 保存下载记录到数据库，如果是新的记录就添加，否则覆盖已有的记录
     *
     * @param fileMaterial
     */
    public synchronized void saveDownloadRecord(Material fileMaterial) {
        SQLiteDatabase dbDatabase = dbOpenHelper.getWritableDatabase();

        if (dbDatabase == null || !dbDatabase.isOpen())
            return;

        if (fileMaterial != null) {

            ContentValues contentValues = buildValues(fileMaterial);
            if (contentValues != null) {

                // The write is an upsert: update returns the number of rows changed, and insert
                // runs only when that is zero. For example, the first save of material 7 for user
                // "u1" changes 0 rows and inserts; later saves overwrite that row, including
                // downloaded_size.
                int rowEffected = dbDatabase.update(TABLE_NAME,
                        contentValues,
                        Columns.ID + "=? and " + Columns.USER_ID + "=?",
                        new String[]{fileMaterial.getId() + "",
                                     PreferencesUtils.getUserID(mContext)});

                if (rowEffected <= 0) {
                    // Insert returns -1 instead of throwing when a not-null column such as
                    // download_url or file_dir_path is null.
                    dbDatabase.insert(TABLE_NAME, null, contentValues);
                }
            }

            dbDatabase.close();
        }
    }


	/**
	 * 获得所有的下载记录，内部会检查已经不存在的文件，从数据库中及时的删除
	 * @param types 要查询的的类型
	 * @return
	 */
	public synchronized List<Material> getAllRecords(Material.Type... types) {
		List<Material> fileMaterialList = null;

		if (types != null && types.length > 0) {

			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			if (db == null || !db.isOpen())
				return null;

            String userID = PreferencesUtils.getUserID(mContext);
            StringBuilder whereSelection = new StringBuilder();
            // The selection is built as "user_id=? and (type=? or ... or " and the trailing " or "
            // is then replaced by ")". With two types it becomes "user_id=? and (type=? or
            // type=?)", which has one placeholder per entry in whereArgs.
            whereSelection.append(Columns.USER_ID+"=? and (");
            for (Material.Type type : types) {
                whereSelection.append(Columns.TYPE+"=?").append(" or ");
            }
            whereSelection.replace(whereSelection.lastIndexOf(" or "), whereSelection.length(), ")");

            String[] whereArgs = new String[types.length+1];
            whereArgs[0] = userID+"";
            for (int i = 0; i < types.length; i++) {
                // Types are stored as ordinal+1, the same encoding as Material.setType, so
                // PHOTO_FRAME is passed as "1"; the integer affinity of the type column lets the
                // text argument match.
                whereArgs[i+1] = (types[i].ordinal()+1)+"";
            }

            // The query is DISTINCT and fetches all columns.
            Cursor cursor = db.query(true, TABLE_NAME,
                    null, whereSelection.toString(),
                    whereArgs, null, null, null, null);

			if (cursor != null) {
				fileMaterialList = new ArrayList<>();

				while (cursor.moveToNext()) {
					Material material = buildEntity(cursor);
					// A record is kept when either the raw downloaded file or its unzipped path
					// exists; otherwise its row is deleted while the cursor is still being read.
					if (FileUtil.isFileExistsReally(material.getFilePath()) || FileUtil.isFileExistsReally(material.getUnZipedPath())) {
						fileMaterialList.add(material);
					} else {//文件不存在时，数据库及时清理
                        db.delete(TABLE_NAME,
                                Columns.ID + "=? and " + Columns.USER_ID + "=?",
                                new String[]{material.getId() + "",
                                             PreferencesUtils.getUserID(mContext)});
                    }
				}

				cursor.close();
			}

			db.close();
		}

		// Returns null when no types are given, the database is not open or the cursor is null;
		// otherwise returns a list, which may be empty.
		return fileMaterialList;
	}
	
	
	/**
	 * 获得所有的已下载完毕的记录，内部会检查已经不存在的文件，从数据库中及时的删除,如果文件不存在，直接视作没有下载，需要手动触发下载动作
	 * @param types 要查询的的类型，如果type没有指定，返回空
	 * @return
	 */
	public synchronized List<Material> getAllDownloadedRecords(Material.Type... types) {
        List<Material> fileMaterialList = null;
        if (types != null && types.length > 0) {//非空判断
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            if (db == null || !db.isOpen())
                return fileMaterialList;

            // 查询条件的选择
            String userID = PreferencesUtils.getUserID(mContext);
            StringBuilder whereSelection = new StringBuilder();
            whereSelection.append(Columns.USER_ID + "=? and (");
            for (Material.Type type : types) {
                whereSelection.append(Columns.TYPE + "=?").append(" or ");
            }
            whereSelection.replace(whereSelection.lastIndexOf(" or "), whereSelection.length(), ")");
            // These conditions come after the closing parenthesis of the type clause, so they are
            // ANDed with it. A row counts as finished only when file_size > 0 and downloaded_size
            // >= file_size: 1024/1024 passes, 1000/1024 and 0/0 do not.
            whereSelection.append(" and " + Columns.FILESIZE + " > 0");
            whereSelection.append(" and " + Columns.DOWNLOADED_SIZE + " >= " + Columns.FILESIZE);

            // 要搜索的类型
            String[] whereArgs = new String[types.length + 1];
            whereArgs[0] = userID + "";
            for (int i = 0; i < types.length; i++) {
                whereArgs[i + 1] = (types[i].ordinal() + 1) + "";
            }

            // 通过数据库查询
            Cursor cursor = db.query( true, TABLE_NAME, null,
                    whereSelection.toString(), whereArgs, null, null, null, null);

			if (cursor != null) {
				fileMaterialList = new ArrayList<>();
				//附加更多数据，并且自动删除错误的数据
				while (cursor.moveToNext()) {
					Material material = buildEntity(cursor);
					// Only the unzipped path is checked here, so a finished archive that has not
					// been extracted has its row deleted and is treated as not downloaded.
					if (FileUtil.isFileExistsReally(material.getUnZipedPath())) {
						fileMaterialList.add(material);
					} else {//文件不存在时，数据库及时清理
                        db.delete(TABLE_NAME,
                                Columns.ID + "=? and " + Columns.USER_ID + "=?",
                                new String[]{material.getId() + "",
                                             PreferencesUtils.getUserID(mContext)});
                    }
				}

				cursor.close();
			}

			db.close();
		}

		return fileMaterialList;
	}

    /**
     * 根据给定的列表的ID和userID，附加更多数据
     * @param fileMaterials
     */
    public synchronized List<Material> updateAllDownloadedRecords(List<Material> fileMaterials) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

		if (db == null || !db.isOpen())
			return fileMaterials;

            // The list must not be null. Each element gets its own query, matched on its id and
            // the current user id.
            for (Material tmpMaterial : fileMaterials) {

                Cursor cursor = db.query(true,
                        TABLE_NAME,
                        null,
                        Columns.ID + "=? and " + Columns.USER_ID + "=?",
                        new String[]{tmpMaterial.getId() + "",
                                     PreferencesUtils.getUserID(mContext)},
                        null, null, null, null);

                // Elements with no matching row are left unchanged, and their isRead flag keeps
                // its current value.
                if (cursor != null && cursor.getCount() > 0) {//只有有效的数据才有可能被修改

                    if (cursor.getCount() != 1) {
                        Log.e(TAG, "multiple datas saved in the database");
                    }

                    // When several rows match, only the first one is used.
                    cursor.moveToNext();

                    String saveDirPath = cursor.getString(cursor
                            .getColumnIndex(Columns.FILE_DIR_PATH));
                    String fileName = cursor.getString(cursor
                            .getColumnIndex(Columns.FILE_NAME));

                    tmpMaterial.setSaveDirPath(saveDirPath);
                    tmpMaterial.setFileName(fileName);
                    tmpMaterial.setFileSize(cursor.getLong(cursor
                            .getColumnIndex(Columns.FILESIZE)));
                    tmpMaterial.setDownloadedSize(cursor.getLong(cursor
                            .getColumnIndex(Columns.DOWNLOADED_SIZE)));
                    tmpMaterial.setThumbnailData(cursor.getBlob(cursor
                            .getColumnIndex(Columns.THUMBNAIL_DATA)));
                    // isRead marks that stored data was found and copied into this object.
                    tmpMaterial.setIsRead(true);

                }

                if (cursor != null) {
                    cursor.close();
                }

            }

		db.close();

        // Returns the same list instance, with its elements changed in place.
        return fileMaterials;
	}


	/**
	 * 删除一条下载记录
	 */
	public synchronized void deleteDownloadedRecord(Material fileMaterial) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		if (db == null || !db.isOpen())
			return;

		// Removes every row with this material's id for the current user; the material must not be
		// null.
		db.delete(TABLE_NAME,
                Columns.ID + "=? and " + Columns.USER_ID + "=?",
                new String[]{fileMaterial.getId() + "",
                             PreferencesUtils.getUserID(mContext)});

		db.close();
	}
	
	
	/**
	 * Maps every column except _ID. The user id comes from preferences at save time, not from the
	 * material. Returns null only for a null material.
	 */
	private ContentValues buildValues(Material fileMaterial) {
		ContentValues contentValues = null;

        if (fileMaterial != null) {
            contentValues = new ContentValues();
            contentValues.put(Columns.TYPE, fileMaterial.getPropertyType());
            contentValues.put(Columns.ID, fileMaterial.getId());
            contentValues.put(Columns.USER_ID, PreferencesUtils.getUserID(mContext));
            contentValues.put(Columns.IMAGE_URI, fileMaterial.getThumbnail());
            contentValues.put(Columns.TITLE, fileMaterial.getName());
            contentValues.put(Columns.DESCRIPTION, fileMaterial.getDescription());
            contentValues.put(Columns.DOWNLOAD_URL, fileMaterial.getDownloadUrl());
            contentValues.put(Columns.FILE_DIR_PATH, fileMaterial.getSaveDirPath());
            contentValues.put(Columns.FILE_NAME, fileMaterial.getFileName());
            contentValues.put(Columns.DOWNLOADED_SIZE, fileMaterial.getDownloadedSize());
            contentValues.put(Columns.FILESIZE, fileMaterial.getFileSize());
            contentValues.put(Columns.THUMBNAIL_DATA, fileMaterial.getThumbnailData());
        }

        return contentValues;
    }

	/**
	 * Reads each column by name, then rebuilds a Material. The stored type int goes straight into
	 * propertyType. isRead is not set here.
	 */
	private Material buildEntity(Cursor cursor) {
		Material fileModel = null;

        if (cursor != null) {
            String downloadUrl = cursor.getString(cursor.getColumnIndex(Columns.DOWNLOAD_URL));
            String saveDirPath = cursor.getString(cursor.getColumnIndex(Columns.FILE_DIR_PATH));
            String saveFilename = cursor.getString(cursor.getColumnIndex(Columns.FILE_NAME));

            fileModel = new Material(downloadUrl, saveDirPath, saveFilename);
            fileModel.setPropertyType(cursor.getInt(cursor.getColumnIndex(Columns.TYPE)));
            fileModel.setId(cursor.getInt(cursor.getColumnIndex(Columns.ID)));
            fileModel.setThumbnail(cursor.getString(cursor.getColumnIndex(Columns.IMAGE_URI)));
            fileModel.setName(cursor.getString(cursor.getColumnIndex(Columns.TITLE)));
            fileModel.setDescription(cursor.getString(cursor.getColumnIndex(Columns.DESCRIPTION)));
            fileModel.setFileSize(cursor.getLong(cursor.getColumnIndex(Columns.FILESIZE)));
            fileModel.setDownloadedSize(cursor.getLong(cursor.getColumnIndex(Columns.DOWNLOADED_SIZE)));
            fileModel.setThumbnailData(cursor.getBlob(cursor.getColumnIndex(Columns.THUMBNAIL_DATA)));
        }

		return fileModel;
	}
	
	private class DBOpenHelper extends SQLiteOpenHelper {

		public DBOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		public DBOpenHelper(Context context, DatabaseErrorHandler errorHandler) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION, errorHandler);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// download_url, file_dir_path and file_size are declared not null, so a record without
			// a download URL or a save directory cannot be inserted.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
					+ "("
					+ Columns._ID + " integer primary key autoincrement,"
					+ Columns.TYPE+" integer,"
					+ Columns.ID+" integer,"
					+ Columns.USER_ID + " text,"
					+ Columns.IMAGE_URI + " varchar(200),"
					+ Columns.TITLE + " varchar(50),"
					+ Columns.DESCRIPTION + " varchar(200),"
					+ Columns.DOWNLOAD_URL + " varchar(200) not null,"
					+ Columns.FILE_DIR_PATH + " varchar(100) not null,"
					+ Columns.FILE_NAME + " varchar(50),"
					+ Columns.DOWNLOADED_SIZE + " integer,"
					+ Columns.FILESIZE + " integer not null,"
					+ Columns.THUMBNAIL_DATA + " blob)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Any version change drops the table and recreates it, so all stored records are lost.
			if (oldVersion != newVersion) {
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
				onCreate(db);
			}

		}

	}

}
