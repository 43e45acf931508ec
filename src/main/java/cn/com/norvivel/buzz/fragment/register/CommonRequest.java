/*
 * Static request helpers put form fields into a map and post it with a new CookieHttpUtils. They
 * return the raw response text for the caller to parse, as LoginFragment does on a background
 * thread. Login adds the device and push fields from initParam; the password change builds its own
 * map and, of those, sends only deviceType.
 */
package cn.com.norvivel.buzz.fragment.register;

import android.app.Activity;

import cn.com.norvivel.buzz.baidu.push.PushUtils;
import cn.com.norvivel.buzz.https.CookieHttpUtils;
import cn.com.norvivel.buzz.utils.APIValue;

import java.util.HashMap;
import java.util.Map;

public class CommonRequest implements APIValue {

    /**
     * 登录接口
     */
    public static String requestLogin(Activity mActivity, String mNickname, String mPassword) {
        Map<String, String> param = initParam(mActivity);
        param.put("mobile", mNickname);
        param.put("password", mPassword);
        // autoLogin is sent as "1" on each login request.
        param.put("autoLogin", "1");
        CookieHttpUtils mCookieHttpUtils = new CookieHttpUtils();
        return mCookieHttpUtils.doPost("https://api.club.example/v1/member/login", param, "utf-8", mActivity);
    }

    /**
     * 修改密码
     */

    public static String requestResetPassword(Activity mActivity, String stPhone, String oldPass, String stPassword, String stSurePassword) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("oldPassword", oldPass);
        param.put("mobile", stPhone);
        param.put("newPassword", stPassword);
        param.put("confirmPassword", stSurePassword);
        param.put("deviceType", "1");
        CookieHttpUtils mCookieHttpUtils = new CookieHttpUtils();
        return mCookieHttpUtils.doPost("https://api.club.example/v1/member/password/change", param, "utf-8", mActivity);
    }

    /**
     * 初始化参数
     */
    private static Map<String, String> initParam(Activity mActivity) {
        Map<String, String> params = new HashMap<String, String>();
        // deviceType "1" goes with every login, together with the push channel and user ids that
        // PushUtils reads for the activity.
        params.put("deviceType", "1");
        params.put("pushChannelId", PushUtils.getPushChannelId(mActivity));
        params.put("pushUserId", PushUtils.getPushUserId(mActivity));
        return params;
    }
}
