/*
 * Key names for the app's SharedPreferences entries, inherited as constants by classes that
 * implement this interface; most share the 'preferences_key_' prefix held in
 * SHAREDPREFERENCES_KEY, while the member id key does not.
 */
package cn.com.norvivel.buzz.utils;

public interface PreferencesKeyName {
	
	/**
	 * key前缀
	 */
	public static final String SHAREDPREFERENCES_KEY = "preferences_key_";
	
	/**
	 * 用户信息
	 */
	public static final String PREFERENCES_USERID = "preferences_key_userId";
	/**
	 * The PREFERENCES_USERID key above and PREFERENCES_LOGINUSERID below differ only in the case
	 * of 'Id', so they name two separate entries.
	 */
	public static final String PREFERENCES_TOKEN = "preferences_key_token";
	public static final String PREFERENCES_NICKNAMEFIXED = "preferences_key_nickname_fixed";
	
	/**
	 * SP昵称
	 */
	public static final String PREFERENCES_NICK_NAME = "preferences_key_nick_name";
    public static final String PREFERENCES_NICK_NAME_EDITED_AREADY = "preferences_key_nick_name_edited_aready";
	/**
	 * sp登录id
	 */
	public static final String PREFERENCES_LOGINUSERID = "preferences_key_userid";
	
	/**
	 * 会员Id
	 */
	public static final String PREFERENCES_MEMBER_ID = "member_id";
	
	/**
	 * sp登录状态
	 */
	public static final String PREFERENCES_ISLOGIN = "preferences_key_hasLogin";
	
	/**
	 * 第一次启动
	 */
	public static final String PREFERENCES_FIRSTLAUNCHER = "preferences_key_firstLauncher";
	
	/**
	 * 省份和城市的设置
	 */
	public static final String PREFERENCES_INFORM_PROVINCE = "preferences_key_inform_province";
	public static final String PREFERENCES_INFORM_CITY = "preferences_key_inform_city";
	
	/**
	 * cityid
	 */
	public static final String PREFERENCES_CITY_ID = "preferences_key_city_id";
	/**
	 * 认证
	 */
	public static final String PREFERENCES_MEMBER_VERYFY ="preferences_key_member_veryfy";
	
	public static final String PREFERENCES_UUID ="preferences_key_uuid";
	
	/**
	 * Used as a prefix: PreferencesUtils appends '_' and a material type to form one key per type.
	 */
	public static final String PREFERENCES_UPDATE_TIME = "preferences_key_update_time";
}
