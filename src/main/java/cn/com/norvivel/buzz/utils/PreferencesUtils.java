/*
 * Reads and writes the app's user, session and settings values in the default SharedPreferences,
 * using the key names from PreferencesKeyName plus a few literal keys for the access-token cookie.
 * Each setter opens an editor, puts one or more values and commits synchronously, and each getter
 * supplies its own default when the key is absent. User, login and member ids pass through
 * AESUtils, so the stored strings are ciphertext that the getters decrypt, while the remaining
 * values are stored as given.
 */
package cn.com.norvivel.buzz.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.com.norvivel.buzz.photos.downloader.Material;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Implements PreferencesKeyName only to inherit its constants; it holds no instance state and
 * every method is static.
 */
public class PreferencesUtils implements PreferencesKeyName {

	private static final String TAG = "PreferencesUtils";

	/**
	 * 保存信息（只保存加密后的userId）
	 * 
	 * @param context
	 * @param nickname
	 * @param userId
	 * @param mobil
	 */
	public static void saveUserInfo(Context context, String nickname, String userId, String mobil) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor mEditor = preferences.edit();

		String encrypt = null;

		// Only userId is stored; nickname and mobil are not written. If encryption throws, nothing
		// is put, so the commit below leaves the stored value unchanged.
		try {
			encrypt = AESUtils.encrypt(userId);

			Log.d(TAG, "userId encrypt:" + encrypt);

			mEditor.putString(PreferencesKeyName.PREFERENCES_USERID, encrypt);

		} catch (Exception e) {

			Log.e(TAG, "save userId encrypt error", e);
		}

		mEditor.commit();

	}

	/**
	 * 获取信息
	 * 
	 * @param context
	 * @return
	 */
	public static String[] getUserInfo(Context context) {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Reads PREFERENCES_USERID, which is separate from the PREFERENCES_LOGINUSERID entry used
		// by setUserID and getUserID.
		String userId = preferences.getString(PreferencesKeyName.PREFERENCES_USERID, null);

		// On a decrypt exception, userId keeps the string read from preferences, so the caller
		// gets that stored value.
		try {
			userId = AESUtils.decrypt(userId);

			Log.d(TAG, "userId decrypted");

		} catch (Exception e) {

			Log.e(TAG, "get userId decrypt error", e);
		}

		String[] infos = null;

		if (userId != null) {

			// Only index 1 carries data; indexes 0 and 2 are empty placeholders, and the result is
			// null when userId ends up null.
			infos = new String[] { "", userId, "" };

		}

		return infos;
	}

	/**
	 * 获取请求token用的cookie
	 * 
	 * @param context
	 *            上下文对象
	 * @return
	 */
	public static String getRequestCookie(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns null until setRequestCookie has stored a token.
		return preferences.getString(PreferencesKeyName.PREFERENCES_TOKEN, null);
	}

	/**
	 * 设置token
	 * 
	 * @param context
	 * @param token
	 */
	public static void setRequestCookie(Context context, String token) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putString(PreferencesKeyName.PREFERENCES_TOKEN, token).commit();
	}

	public static void setCookie(Context context, List<Cookie> lists) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor mEditor = preferences.edit();
		// Only a cookie named ACCESS_TOKEN is kept. If the list holds more than one, the last wins
		// because each match overwrites the same four keys, and a list without that name writes
		// nothing.
		for (Cookie cookie : lists) {
			String name = cookie.getName();
			String value = cookie.getValue();
			String domain = cookie.getDomain();
			String path = cookie.getPath();
			int version = cookie.getVersion();

			if (name.equals("ACCESS_TOKEN")) {
				// 保存一年
				mEditor.putString("oneyear_cookie_token_value", value);
				mEditor.putString("oneyear_cookie_token_domain", domain);
				mEditor.putString("oneyear_cookie_token_path", path);
				mEditor.putInt("oneyear_cookie_token_version", version);
				mEditor.commit();
			}
		}
	}

	public static List<BasicClientCookie> getCookie(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		List<BasicClientCookie> lists = new ArrayList<BasicClientCookie>();
		// Always returns exactly one cookie named ACCESS_TOKEN, even when nothing was saved; in
		// that case its value, domain and path are null and its version is 0.
		BasicClientCookie basicClientCookie = new BasicClientCookie("ACCESS_TOKEN", preferences.getString("oneyear_cookie_token_value", null));
		basicClientCookie.setDomain(preferences.getString("oneyear_cookie_token_domain", null));
		basicClientCookie.setPath(preferences.getString("oneyear_cookie_token_path", null));
		basicClientCookie.setVersion(preferences.getInt("oneyear_cookie_token_version", 0));
		lists.add(basicClientCookie);
		
		return lists;
	}

	public static void setPhone(Context context, String mPhone) {
	}

	public static String getPhone(Context context) {
		return null;
	}

	/**
	 * 保存nickName
	 * 
	 * @param nickName
	 * @param context
	 */
	public static void saveNickName(Context context, String nickName) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putString(PreferencesKeyName.PREFERENCES_NICK_NAME, nickName).commit();
	}

	/**
	 * 获取NickName
	 * 
	 * @param context
	 * @return
	 */
	public static String getNickName(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(PreferencesKeyName.PREFERENCES_NICK_NAME, null);
	}

    public static void setNickNameEditedAready(Context context, boolean areadyEdited) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(PreferencesKeyName.PREFERENCES_NICK_NAME_EDITED_AREADY, areadyEdited).commit();
    }

    /**
     * Defaults to false when the flag was never set.
     */
    public static boolean istNickNameEditedAready(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean areadyEdited = preferences.getBoolean(PreferencesKeyName.PREFERENCES_NICK_NAME_EDITED_AREADY, false);
        return areadyEdited;
    }

	/**
	 * 保存用户唯一ID
	 * 
	 * @param userID
	 * @param context
	 */
	public static void setUserID(Context context, String userID) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// If encryption throws, the commit is skipped and any earlier stored id remains.
		try {

			String value = userID;

			// A null id skips encryption and is put as null, which removes the key from the
			// preferences.
			if (userID != null) {

				value = AESUtils.encrypt(userID);

				Log.d(TAG, "userId encrypt:" + value);
			}

			preferences.edit().putString(PreferencesKeyName.PREFERENCES_LOGINUSERID, value).commit();

		} catch (Exception e) {

			Log.e(TAG, "encrypt userId error in setUserID()", e);
		}
	}

	/**
	 * 获取用户唯一ID
	 * 
	 * @param context
	 * @return
	 */
	public static String getUserID(Context context) {

		String value = null;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		value = preferences.getString(PreferencesKeyName.PREFERENCES_LOGINUSERID, null);

		// Decrypts only when a value exists; on a decrypt exception the stored string is returned
		// as read.
		if (value != null) {

			try {

				value = AESUtils.decrypt(value);

				Log.d(TAG, "userId decrypted");

			} catch (Exception e) {

				Log.e(TAG, "decrypt userId error in setUserID()", e);
			}

		}

		return value;
	}

	/**
	 * 会员Id
	 * 
	 * @param id
	 * @param context
	 */
	public static void saveMemberId(Context context, String id) {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		try {

			// Follows the same pattern as setUserID under the unprefixed 'member_id' key: null
			// removes the key, and an encryption exception leaves the old value in place.
			String value = (id != null) ? AESUtils.encrypt(id) : id;

			preferences.edit().putString(PreferencesKeyName.PREFERENCES_MEMBER_ID, value).commit();

		} catch (Exception e) {

			Log.e(TAG, "encrypt memberId error in saveMemberId()", e);
		}

	}

	/**
	 * 获取会员Id
	 * 
	 * @param context
	 * @return string
	 */
	public static String getMemberId(Context context) {

		String value = null;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		value = preferences.getString(PreferencesKeyName.PREFERENCES_MEMBER_ID, null);

		// Returns null when absent; a decrypt failure returns the stored string unchanged.
		if (value != null) {

			try {

				value = AESUtils.decrypt(value);

			} catch (Exception e) {

				Log.e(TAG, "decrypt memberId error in getMemberId()", e);
			}
		}

		return value;

	}

	/**
	 * 保存登录状态
	 * 
	 * @param islogin
	 * @param context
	 */
	public static void saveBooleanToSP(Context context, boolean islogin) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putBoolean(PreferencesKeyName.PREFERENCES_ISLOGIN, islogin).commit();
	}

	/**
	 * 获取登录状态
	 * 
	 * @param context
	 * @return
	 */
	public static boolean getBooleanFromSP(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to false, so a fresh install reports logged out until saveBooleanToSP stores
		// true.
		return preferences.getBoolean(PreferencesKeyName.PREFERENCES_ISLOGIN, false);
	}

	/**
	 * 保存是否第一次启动
	 * 
	 * @param isfirst
	 * @param context
	 */
	public static void setFirstLauncher(Context context, boolean isfirst) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putBoolean(PreferencesKeyName.PREFERENCES_FIRSTLAUNCHER, isfirst).commit();
	}

	/**
	 * 获取是否是第一次
	 * 
	 * @param context
	 * @return
	 */
	public static boolean getFirstLauncher(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true, so a fresh install reports a first launch until
		// setFirstLauncher(context, false) is committed.
		return preferences.getBoolean(PreferencesKeyName.PREFERENCES_FIRSTLAUNCHER, true);
	}

	/**
	 * @param context
	 * @param provIndex
	 * @param cityIndex
	 */
	public static void setInform(Context context, int provIndex, int cityIndex) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor mEditor = preferences.edit();

		mEditor.putInt(PreferencesKeyName.PREFERENCES_INFORM_PROVINCE, provIndex);

		mEditor.putInt(PreferencesKeyName.PREFERENCES_INFORM_CITY, cityIndex);
		// Both indices are committed together in a single write.
		mEditor.commit();
	}

	/**
	 * @param context
	 * @return
	 */
	public static int[] getInform(Context context) {
		// Index 0 holds the province index and index 1 the city index; each is 0 when never set.
		int[] position = { 0, 0 };
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		position[0] = preferences.getInt(PreferencesKeyName.PREFERENCES_INFORM_PROVINCE, 0);
		position[1] = preferences.getInt(PreferencesKeyName.PREFERENCES_INFORM_CITY, 0);
		return position;
	}

	/**
	 * @param context
	 * @return
	 */
	public static int getCityId(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns -1 when no city id has been stored.
		return preferences.getInt(PreferencesKeyName.PREFERENCES_CITY_ID, -1);
	}

	/**
	 * @param context
	 * @param cityId
	 */
	public static void setCityId(Context context, int cityId) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putInt(PreferencesKeyName.PREFERENCES_CITY_ID, cityId).commit();
	}

	/**
	 * 获取认证
	 * 
	 * @return
	 */
	public static int getMemberVeryfy(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns -1 when no value has been stored.
		return preferences.getInt(PreferencesKeyName.PREFERENCES_MEMBER_VERYFY, -1);
	}

	/**
	 * 设置认证
	 * 
	 * @param usertype
	 * @param context
	 * 
	 */
	public static void setMemberVeryfy(Context context, int usertype) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putInt(PreferencesKeyName.PREFERENCES_MEMBER_VERYFY, usertype).commit();
	}

	/**
	 * 保存最新更新时间
	 * 
	 * @param subType
	 * @param lastestUpdateTime
	 */
	public static void saveLatestUpdateTime(Context context, Material.Type subType, String lastestUpdateTime) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The key joins the update-time prefix, '_' and subType's toString(): a subType printing X
		// gives 'preferences_key_update_time_X', and a null subType gives the suffix '_null'.
		// Changing what a type prints therefore loses track of times saved earlier.
		preferences.edit().putString(PreferencesKeyName.PREFERENCES_UPDATE_TIME + "_" + subType, lastestUpdateTime).commit();
	}

	public static String getLastLatestUpdateTime(Context context, Material.Type subType) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Builds the same key as saveLatestUpdateTime and returns null when no time was saved for
		// that type.
		return preferences.getString(PreferencesKeyName.PREFERENCES_UPDATE_TIME + "_" + subType, null);
	}
}
