/*
 * Defines the SQLite schema for three tables (photo records, microfilm records and recorded music
 * paths) and opens the database "buzz_db" at DB_VERSION from CommonConst. onCreate runs the three
 * CREATE TABLE IF NOT EXISTS statements. onUpgrade rebuilds only the photo table, and only when
 * upgrading from version 1. The nested column classes hold the column names used both in these
 * statements and by callers building queries, so the schema and the queries stay in step.
 */
package cn.com.norvivel.buzz.db.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.com.norvivel.buzz.utils.CommonConst;

public class DBSqlHeper extends SQLiteOpenHelper implements CommonConst {

	/**
	 * Photo table: upload_date is stored as decimal(15,0) and is_upload_success as a single
	 * character; the auto-increment id is the only key, so nothing stops duplicate photo_id rows.
	 */
	public static final String CREATE_PHOTO_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + "buzz_table"
			+ " (id integer primary key autoincrement," + PhotoColumns.PHOTO_ID
			+ " integer," + PhotoColumns.USER_ID + " text," + PhotoColumns.NAME
			+ " text," + PhotoColumns.TITLE + " text," + PhotoColumns.UPLOAD_DATE + " decimal(15,0)," + PhotoColumns.PHOTO
			+ " text," + PhotoColumns.PHOTO_THUMBNAIL + " text," + PhotoColumns.IS_UPLOAD_SUCCESS
			+ " char(1)," + PhotoColumns.TAG + " text" + ")";
	/**
	 * The cover, thumbnail and video URI columns are not null, so an insert that leaves any of
	 * them null is rejected.
	 */
	public static final String CREATE_MICROFILM_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ "buzz_microfilms" + "(id integer primary key autoincrement,"
			+ MicroFilmColumns.USER_ID + " text," + MicroFilmColumns.VIDEO_ID + " integer,"
			+ MicroFilmColumns.TITLE + " text," + MicroFilmColumns.COVER_URI + " text not null,"
			+ MicroFilmColumns.THUMBNAIL_URI + " text not null," + MicroFilmColumns.VIDEO_URI
			+ " text not null," + MicroFilmColumns.DESCRIPTION + " text,"
			+ MicroFilmColumns.REVIEW_STATUS + " char(1),"
			+ MicroFilmColumns.UPLOAD_TIME + " decimal(15,0)," + MicroFilmColumns.COVER_UPDATE_TIME + " decimal(15,0),"
			+ MicroFilmColumns.CREATE_TIME + " decimal(15,0)," + MicroFilmColumns.UPDATE_TIME + " decimal(15,0)"
			+ ")";
	/**
	 * SQLite does not enforce the varchar(100) length, so longer paths are still stored.
	 */
	public static final String CREATE_RECORD_MUSICS_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ "buzz_record_musics" + "("
			+ "id integer primary key autoincrement,"
			+ RecordMusicColumns.USER_ID + " text,"
			+ RecordMusicColumns.MUSIC_PATH + " varchar(100) not null" + ")";
	
	public DBSqlHeper(Context context) {
		// When DB_VERSION is higher than the version stored on the device, SQLiteOpenHelper calls
		// onUpgrade the next time the database is opened.
		super(context, "buzz_db", null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_PHOTO_TABLE_SQL);
		db.execSQL(CREATE_MICROFILM_TABLE_SQL);
		db.execSQL(CREATE_RECORD_MUSICS_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only an old version of 1 is handled: the photo table is dropped and recreated, and all
		// its rows are lost. For any other old version the schema is left as it is.
		switch (oldVersion) {
		case 1:
			db.execSQL("DROP TABLE IF EXISTS buzz_table");
			db.execSQL(CREATE_PHOTO_TABLE_SQL);
			break;
		default:
			break;
		}
	}

	public static final class MicroFilmColumns {
		public static final String ID = "id";
		public static final String USER_ID = "user_id";
		public static final String VIDEO_ID = "video_id";
		public static final String TITLE = "title";
		public static final String COVER_URI = "cover_uri";
		public static final String THUMBNAIL_URI = "thumbnail_uri";
		public static final String VIDEO_URI = "video_uri";
		public static final String DESCRIPTION = "description";
		public static final String REVIEW_STATUS = "review_status";
		public static final String UPLOAD_TIME = "upload_time";
		public static final String COVER_UPDATE_TIME = "cover_update_time";
		/**
		 * The stored column name is "creat_time". Queries must use this constant rather than
		 * retyping the name.
		 */
		public static final String CREATE_TIME = "creat_time";
		public static final String UPDATE_TIME = "update_time";
	}
	
	public static final class PhotoColumns {
		public static final String ID = "id";
		public static final String PHOTO_ID = "photo_id";
		public static final String USER_ID = "user_id";
		public static final String NAME = "name";
		public static final String TITLE = "title";
		public static final String UPLOAD_DATE = "upload_date";
		public static final String PHOTO = "photo";
		public static final String PHOTO_THUMBNAIL = "photo_thumbnail";
		public static final String IS_UPLOAD_SUCCESS = "is_upload_success";
		public static final String TAG = "tag";
	}
	
	public static final class RecordMusicColumns {
		public static final String ID = "id";
		public static final String USER_ID = "user_id";
		public static final String MUSIC_PATH = "music_path";
	}
}
