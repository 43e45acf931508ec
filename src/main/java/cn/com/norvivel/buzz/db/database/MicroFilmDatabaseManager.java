/*
 * Singleton data access over DBSqlHeper for microfilm records and recorded music paths, mostly
 * filtered by user id. Each public method gets the writable database, runs its query or change,
 * closes the database and logs the outcome. A microfilm whose video_id is 0 or below is treated as
 * not uploaded, and one above 0 as uploaded. This split drives the not-uploaded queries and
 * counts, the bulk delete of uploaded films and the cleanup of records whose video file is gone.
 * buildContentValues and buildMicroFilm convert between MicroFilm objects and rows, so reads and
 * writes share one column mapping.
 */
package cn.com.norvivel.buzz.db.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import cn.com.norvivel.buzz.cinema.utils.FileUtil;
import cn.com.norvivel.buzz.db.database.DBSqlHeper.MicroFilmColumns;
import cn.com.norvivel.buzz.db.database.DBSqlHeper.RecordMusicColumns;
import cn.com.norvivel.buzz.entity.MicroFilm;
import cn.com.norvivel.buzz.utils.CommonConst;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MicroFilmDatabaseManager implements CommonConst {
	private static final String TAG = "MicroFilmDatabaseManager";

	/**
	 * Created lazily by getInstance and kept for the life of the process, together with the helper
	 * built from the first context passed.
	 */
	private static MicroFilmDatabaseManager INSTANCE;

	/**
	 * Shared by every method. Each method gets a database from it and closes that database before
	 * returning.
	 */
	private DBSqlHeper dbHelper;

	/**
	 * default constructor
	 */
	private MicroFilmDatabaseManager(Context context) {
		dbHelper = new DBSqlHeper(context);
	}

	/**
	 * get singleton instance
	 */
	public static MicroFilmDatabaseManager getInstance(Context context) {
		// The null check is repeated inside the lock so two threads arriving together construct
		// only one instance. Later calls return that instance and ignore their context argument.
		if (INSTANCE == null) {
			synchronized (PhotosDB.class) {
				if (INSTANCE == null) {
					INSTANCE = new MicroFilmDatabaseManager(context);
				}
			}
		}

		return INSTANCE;
	}

	/**
	 * 取得从位置0到page * max位置的微电影数据列表
	 *
	 * @param page
	 *            页数，从1开始
	 * @param max
	 *            每页的数量
	 */
	public List<MicroFilm> getMicrofilmInfos(String userId, int page, int max) {
		Cursor mCursor;
		// Stays null when the database is not open, so callers must handle a null list.
		List<MicroFilm> result = null;
		MicroFilm microFilm;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			result = new ArrayList<>();

			mCursor = db.query("buzz_microfilms", null,
					MicroFilmColumns.USER_ID + "=?", new String[] { userId },
					null, null, MicroFilmColumns.UPDATE_TIME + " DESC");
			if (mCursor != null) {
				// moveToNext runs first, then the position is checked, so rows 0 to page*max-1 are
				// read, newest update_time first. Example: page 2, max 10 returns up to 20 films,
				// pages 1 and 2 together, not only the second page.
				while (mCursor.moveToNext()
						&& mCursor.getPosition() < page * max) {
					microFilm = buildMicroFilm(mCursor);
					result.add(microFilm);
				}

				mCursor.close();
			}
			db.close();
			Log.d(TAG, "getMicrofilmInfos(" + page + "," + max + "): "
					+ Arrays.toString(result.toArray()));
		}
		return result;
	}

	/**
	 * 取得从位置0到page * max位置的未上传微电影列表
	 *
	 * @param page
	 *            页数，从1开始
	 * @param max
	 *            每页的数量
	 */
	public List<MicroFilm> getNotUploadedMicrofilmInfos(String userId, int page, int max) {
		Cursor mCursor;
		List<MicroFilm> result = null;
		MicroFilm microFilm;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			result = new ArrayList<>();

			// The bound "0" is compared against the integer-affinity video_id column, so SQLite
			// compares it as a number and the query selects films not yet uploaded.
			mCursor = db.query("buzz_microfilms", null,
					MicroFilmColumns.USER_ID + "=? and " + MicroFilmColumns.VIDEO_ID + "<=?",
					new String[] { userId, "0" }, null, null, MicroFilmColumns.UPDATE_TIME + " DESC");
			if (mCursor != null) {
				while (mCursor.moveToNext()
						&& mCursor.getPosition() < page * max) {
					microFilm = buildMicroFilm(mCursor);
					result.add(microFilm);
				}

				mCursor.close();
			}
			db.close();
			Log.d(TAG, "getMicrofilmInfos(" + page + "," + max + "): "
					+ Arrays.toString(result.toArray()));
		}
		return result;
	}

	/**
	 * 取得数据库中微电影数据的数量
	 */
	public int getCount(String userId) {
		int result = 0;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			// Only the id column is fetched because only the row count is used.
			Cursor cursor = db.query("buzz_microfilms", new String[] { MicroFilmColumns.ID },
					MicroFilmColumns.USER_ID + "=?", new String[] { userId }, null, null,
					null);
			result = cursor.getCount();
			cursor.close();
			db.close();
		}

		Log.d(TAG, "getCount(): " + result);
		return result;
	}

	/**
	 * 取得数据库中未上传微电影数据的数量
	 */
	public int getCountOfMicrofilmsNotUpload(String userId) {
		int result = 0;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			Cursor cursor = db.query("buzz_microfilms", null,
					MicroFilmColumns.USER_ID + "=? and " + MicroFilmColumns.VIDEO_ID + "<=?",
					new String[] { userId, "0" }, null, null, null);
			result = cursor.getCount();
			cursor.close();
			db.close();
		}

		Log.d(TAG, "getCountOfMicrofilmsNotUpload(): " + result);
		return result;
	}

	/**
	 * 保存微电影数据
	 */
	public void saveMicrofilm(MicroFilm microFilm) {
		ContentValues values;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			values = buildContentValues(microFilm);
			// The match is on video_uri alone, across all users. A null URI is concatenated into
			// the text "null". update returns the number of rows changed, so 0 means no row had
			// this URI and the film is inserted instead.
			long result = db.update("buzz_microfilms", values,
					MicroFilmColumns.VIDEO_URI + "=?",
					new String[] { "" + microFilm.getVideoUri() });
			if (result <= 0) {
				db.insert("buzz_microfilms", null, values);
				Log.d(TAG, "saveMicrofilm(): insert " + microFilm.toString());
			} else {
				Log.d(TAG, "saveMicrofilm(): update " + microFilm.toString());
			}
			db.close();
		}
	}

	/**
	 * 删除一条微电影数据
	 */
	public void deleteMicrofilmInfo(MicroFilm microFilm) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String strSQL = "delete from buzz_microfilms where " + MicroFilmColumns.USER_ID + "=? and " +
				MicroFilmColumns.VIDEO_URI + "=?";
		Object[] bindArgs = new Object[] { microFilm.getUserId(), microFilm.getVideoUri() };
		// The log runs before the isOpen check, so the statement is logged even when it is not
		// executed.
		Log.d(TAG, "deleteMicrofilmInfo(): " + strSQL + " " + Arrays.toString(bindArgs));
		if (db.isOpen()) {
			db.execSQL(strSQL, bindArgs);
			db.close();
		}
	}

	/**
	 * 删除所有已上传的微电影数据
	 */
	public void deleteMicrofilmInfosUploaded() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			// No user filter: uploaded films (video_id above 0) are removed for every user.
			db.delete("buzz_microfilms", MicroFilmColumns.VIDEO_ID + ">?",
					new String[] { "0" });
			Log.d(TAG, "deleteMicrofilmInfosUploaded()");
			db.close();
		}
	}

	/**
	 * 更新微电影数据库
	 */
	public void updateMicrofilmDatabse(MicroFilm... mMicroFilms) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			// For a null or empty array nothing is written, but the database is still closed.
			if (mMicroFilms != null && mMicroFilms.length != 0) {
				for (MicroFilm microFilm : mMicroFilms) {
					ContentValues values = buildContentValues(microFilm);
					// Upsert keyed on user id and video id. When no row matches, the values are
					// inserted as a new row.
					long result = db.update("buzz_microfilms", values,
							MicroFilmColumns.USER_ID + "=? and " + MicroFilmColumns.VIDEO_ID + "=?",
							new String[] { microFilm.getUserId(), "" + microFilm.getVideoId() });
					if (result <= 0) {
						db.insert("buzz_microfilms", null, values);
						Log.d(TAG, "updateMicrofilmDatabse(): insert " + microFilm.toString());
					} else {
						Log.d(TAG, "updateMicrofilmDatabse(): update " + microFilm.toString());
					}
				}
			}
			db.close();
		}
	}

	/**
	 * 删除本地不存在的记录
	 */
	public void deleteInvalidMicrofilmInfos() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			String[] columns = new String[] {
					MicroFilmColumns.ID,
					MicroFilmColumns.VIDEO_URI,
					MicroFilmColumns.COVER_URI,
					MicroFilmColumns.THUMBNAIL_URI};
			// Only not-uploaded rows are checked, because uploaded films are not expected to have
			// a local file.
			Cursor cursor = db.query("buzz_microfilms", columns,
					MicroFilmColumns.VIDEO_ID + "<=?", new String[] { "0" },
					null, null, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					int id = getInt(cursor, MicroFilmColumns.ID);
					String videoUri = getString(cursor, MicroFilmColumns.VIDEO_URI);
					String coverUri = getString(cursor, MicroFilmColumns.COVER_URI);
					String thumbnailUri = getString(cursor, MicroFilmColumns.THUMBNAIL_URI);

					if (!TextUtils.isEmpty(videoUri)) {
						File videoFile = new File(videoUri.substring(videoUri.indexOf("//") + 2));
						if (videoFile.exists()) {
							// The row is kept only when its video file exists. An empty URI or a
							// missing file falls through to the delete.
							continue;
						}
					}

					// The row is deleted by its id, then its cover and thumbnail files are deleted
					// as well.
					db.delete("buzz_microfilms", MicroFilmColumns.ID + "=?",
							new String[] { "" + id });
					FileUtil.deleteFileByUri(coverUri, thumbnailUri);
					Log.i(TAG, "deleteInvalidMicrofilmInfos(): delete record " + videoUri);
				}
				cursor.close();
			}
			db.close();
		}
	}

	/**
	 * update microfilm info
	 */
	public void updateMicrofilmInfo(MicroFilm microFilm) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			ContentValues values = buildContentValues(microFilm);
			// create_time together with user id identifies the row. No insert happens when nothing
			// matches, so an unsaved film is silently left out.
			db.update("buzz_microfilms", values,
					MicroFilmColumns.USER_ID + "=? and " + MicroFilmColumns.CREATE_TIME + "=?",
					new String[] { microFilm.getUserId(), "" + microFilm.getCreateTime() });

			db.close();
			Log.d(TAG, "updateMicrofilmInfo() " + microFilm.toString());
		}
	}

	/**
	 * save record music info
	 *
	 * @param musicPath
	 *            path of the music file
	 */
	public void saveRecordMusic(String userId, String musicPath) {
		ContentValues values = new ContentValues();
		values.put(RecordMusicColumns.USER_ID, userId);
		values.put(RecordMusicColumns.MUSIC_PATH, musicPath);

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			// No duplicate check is made, so the same path can be stored more than once for a
			// user.
			db.insert("buzz_record_musics", null, values);
			db.close();
			Log.d(TAG, "saveRecordMusic(): userId=" + userId + ",musicPath=" + musicPath);
		}
	}

	/**
	 * get record music infos
	 */
	public List<String> getRecordMusicInfos(String userId) {
		List<String> lstMusicPath = new ArrayList<>();

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			Cursor mCursor = db.query("buzz_record_musics", null,
					RecordMusicColumns.USER_ID + "=?", new String[] { userId}, null,
					null, null);
			if (mCursor != null) {
				// Each path is added and then removed again if its file no longer exists. Missing
				// files are left out of the result, but their rows stay in the table.
				mCursor.moveToFirst();
				while (!mCursor.isAfterLast()) {
					String path = mCursor.getString(mCursor
							.getColumnIndex(RecordMusicColumns.MUSIC_PATH));
					lstMusicPath.add(path);
					File file = new File(path);
					if (!file.exists()) {
						lstMusicPath.remove(path);
					}
					mCursor.moveToNext();
				}
				mCursor.close();
			}
			db.close();
		}
		Log.d(TAG, "getRecordMusicInfos(userId=" + userId + ") "
				+ Arrays.toString(lstMusicPath.toArray()));
		Log.d(TAG, "list.size=" + lstMusicPath.size());
		return lstMusicPath;
	}

	/**
	 * 删除一条配乐数据
	 */
	public void deleteRecordMusicInfo(String userId, String musicPath) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			// Deletes every row with this user and path, duplicates included.
			db.delete("buzz_record_musics",
					RecordMusicColumns.USER_ID + "=? and "
							+ RecordMusicColumns.MUSIC_PATH + " = ?",
					new String[] { userId, musicPath });
			db.close();
			Log.d(TAG, "deleteRecordMusicInfo() userId=" + userId
					+ ",path=" + musicPath);
		}
	}

	/**
	 * Returns null when the cursor is null or the column is not in its projection. getInt below
	 * returns -1 in the same cases.
	 */
	private String getString(Cursor cursor, String columnName) {
		String result = null;
		if (cursor != null) {
			int index = cursor.getColumnIndex(columnName);
			if (index != -1) {
				result = cursor.getString(index);
			}
		}
		return result;
	}

	private int getInt(Cursor cursor, String columnName) {
		int result = -1;
		if (cursor != null) {
			int index = cursor.getColumnIndex(columnName);
			if (index != -1) {
				result = cursor.getInt(index);
			}
		}
		return result;
	}

	/**
	 * 构造ContentValues对象用于插入或更新数据库
	 */
	private ContentValues buildContentValues(MicroFilm microFilm) {
		ContentValues values = new ContentValues();
		values.put(MicroFilmColumns.COVER_UPDATE_TIME,
				microFilm.getCoverUpdateTime());
		values.put(MicroFilmColumns.COVER_URI, microFilm.getCoverUri());
		values.put(MicroFilmColumns.CREATE_TIME, microFilm.getCreateTime());
		values.put(MicroFilmColumns.DESCRIPTION, microFilm.getDescription());
		values.put(MicroFilmColumns.REVIEW_STATUS,
				microFilm.getReviewStatus());
		values.put(MicroFilmColumns.THUMBNAIL_URI,
				microFilm.getThumbnailUri());
		values.put(MicroFilmColumns.TITLE, microFilm.getTitle());
		values.put(MicroFilmColumns.UPDATE_TIME, microFilm.getUpdateTime());
		values.put(MicroFilmColumns.UPLOAD_TIME, microFilm.getUploadTime());
		values.put(MicroFilmColumns.USER_ID, microFilm.getUserId());
		values.put(MicroFilmColumns.VIDEO_ID, microFilm.getVideoId());
		values.put(MicroFilmColumns.VIDEO_URI, microFilm.getVideoUri());

		return values;
	}

	/**
	 * 构造MicroFilm对象
	 */
	private MicroFilm buildMicroFilm(Cursor mCursor) {
		MicroFilm microFilm = new MicroFilm();

		microFilm.setCoverUpdateTime(mCursor.getLong(mCursor
				.getColumnIndex(MicroFilmColumns.COVER_UPDATE_TIME)));
		microFilm.setCoverUri(mCursor.getString(mCursor
				.getColumnIndex(MicroFilmColumns.COVER_URI)));
		microFilm.setCreateTime(mCursor.getLong(mCursor
				.getColumnIndex(MicroFilmColumns.CREATE_TIME)));
		microFilm.setDescription(mCursor.getString(mCursor
				.getColumnIndex(MicroFilmColumns.DESCRIPTION)));
		microFilm.setReviewStatus(mCursor.getString(mCursor
				.getColumnIndex(MicroFilmColumns.REVIEW_STATUS)));
		microFilm.setThumbnailUri(mCursor.getString(mCursor
				.getColumnIndex(MicroFilmColumns.THUMBNAIL_URI)));
		microFilm.setTitle(mCursor.getString(mCursor
				.getColumnIndex(MicroFilmColumns.TITLE)));
		microFilm.setUpdateTime(mCursor.getLong(mCursor
				.getColumnIndex(MicroFilmColumns.UPDATE_TIME)));
		microFilm.setUploadTime(mCursor.getLong(mCursor
				.getColumnIndex(MicroFilmColumns.UPLOAD_TIME)));
		microFilm.setUserId(mCursor.getString(mCursor
				.getColumnIndex(MicroFilmColumns.USER_ID)));
		microFilm.setVideoId(mCursor.getInt(mCursor
				.getColumnIndex(MicroFilmColumns.VIDEO_ID)));
		microFilm.setVideoUri(mCursor.getString(mCursor
				.getColumnIndex(MicroFilmColumns.VIDEO_URI)));

		return microFilm;
	}
}
