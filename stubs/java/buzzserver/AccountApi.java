/*
 * Stand-in server (see BuzzServer): the account and settings endpoints. Registration texts a default
 * password (the SMS code), which this server prints and adds to the member's log instead of sending it.
 */
package buzzserver;

import buzzserver.BuzzServer.Member;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AccountApi {

    static void register(final BuzzServer s) {
        final Set<Member> pending = ConcurrentHashMap.newKeySet();
        final Map<String, Member> registrations = new ConcurrentHashMap<String, Member>();
        final Random random = new Random();

        s.route("/v1/member/login", r -> {
            Member m = s.members.get(r.param("mobile"));
            if (m == null || pending.contains(m) || !m.password.equals(r.param("password"))) {
                return BuzzServer.answer("J000001", "手机号或密码错误。");
            }
            s.login(r, m);
            return BuzzServer.ok(BuzzServer.map("userType", m.userType, "hasFixed", m.hasFixed, "userId", m.userId,
                    "nickname", m.nickname, "cityId", m.cityId, "ucode", m.ucode));
        });
        s.route("/v1/user/login/status", r -> r.member == null ? BuzzServer.notLoggedIn() : BuzzServer.ok(null));
        s.route("/user/logout", r -> {
            if (r.member != null) {
                s.logout(r);
            }
            return BuzzServer.ok(null);
        });

        // registration: the phone number gets a default password by SMS; activating with it opens the account
        s.route("/v1/club/regist", r -> {
            String mobile = r.param("mobile");
            if (!mobile.matches("1\\d{10}")) {
                return BuzzServer.answer("J000003", "手机号格式不正确。");
            }
            Member m = s.members.get(mobile);
            if (m != null && !pending.contains(m)) {
                return BuzzServer.answer("J000004", "该手机号已注册。");
            }
            if (m == null) {
                m = s.addMember(mobile, null);
                pending.add(m);
            }
            m.password = String.format("%06d", random.nextInt(1000000));
            String registerId = "R" + m.userId;
            registrations.put(registerId, m);
            sms(m);
            return BuzzServer.ok(BuzzServer.map("register_id", registerId));
        });
        s.route("/v1/club/defaultPassword/resend", r -> {
            Member m = registrations.get(r.param("registerId"));
            if (m == null || !pending.contains(m)) {
                return BuzzServer.answer("J000005", "注册信息不存在。");
            }
            sms(m);
            return BuzzServer.ok(null);
        });
        s.route("/v1/club/activate", r -> {
            Member m = s.members.get(r.param("mobile"));
            if (m == null || !pending.contains(m) || !m.password.equals(r.param("detaultPassword"))) {
                return BuzzServer.answer("J000006", "验证码错误。");
            }
            pending.remove(m);
            return BuzzServer.ok(BuzzServer.map("qiaohu_nickname", m.nickname));
        });

        // the web page that LoginFragment's find-password link opens: an SMS code, then a new password
        final Map<Member, String> resetCodes = new ConcurrentHashMap<Member, String>();
        s.route("/Login/GoFindPassword", r -> {
            Member m = s.members.get(r.param("mobile"));
            String note = "";
            if (m == null || pending.contains(m)) {
                note = r.params.containsKey("mobile") ? "该手机号未注册。" : "";
            } else if (!r.params.containsKey("code")) {
                resetCodes.put(m, String.format("%06d", random.nextInt(1000000)));
                sms(m, resetCodes.get(m));
                return page("<p>验证码已发送到 " + m.mobile + "</p><form method=\"post\"><input type=\"hidden\" name=\"mobile\" value=\""
                        + m.mobile + "\">验证码 <input name=\"code\"><br>新密码 <input name=\"password\" type=\"password\"><br>"
                        + "<input type=\"submit\" value=\"重置密码\"></form>");
            } else if (r.param("code").equals(resetCodes.get(m)) && r.param("password").matches("(?=.*\\d)(?=.*[a-zA-Z]).{6,20}")) {
                resetCodes.remove(m);
                m.password = r.param("password");
                return page("<p>密码已重置，请返回应用登录。</p>");
            } else {
                note = "验证码错误，或新密码不是6-20位的数字和字母。";
            }
            return page("<p>" + note + "</p><form method=\"post\">手机号 <input name=\"mobile\"><br>"
                    + "<input type=\"submit\" value=\"获取验证码\"></form>");
        });

        // the logged-in member's own settings
        s.route("/v1/member/nickname/change", r -> {
            if (r.member == null) {
                return BuzzServer.notLoggedIn();
            }
            String nickname = r.param("nickname").trim();
            if (r.member.hasFixed == 1) {
                return BuzzServer.answer("J000007", "昵称只能修改一次。");
            }
            if (nickname.length() < 5 || nickname.length() > 25) {
                return BuzzServer.answer("J000008", "昵称须为5-25个字符。");
            }
            r.member.nickname = nickname;
            r.member.hasFixed = 1;
            return BuzzServer.ok(null);
        });
        s.route("/v1/member/password/change", r -> {
            if (r.member == null) {
                return BuzzServer.notLoggedIn();
            }
            if (!r.member.password.equals(r.param("oldPassword"))) {
                return BuzzServer.answer("J000009", "旧密码错误。");
            }
            String password = r.param("newPassword");
            if (!password.equals(r.param("confirmPassword")) || !password.matches("(?=.*\\d)(?=.*[a-zA-Z]).{6,20}")) {
                return BuzzServer.answer("J000010", "新密码须为6-20位，并包含数字和字母。");
            }
            r.member.password = password;
            return BuzzServer.ok(null);
        });
        s.route("/v1/member/validate", r -> {
            if (r.member == null) {
                return BuzzServer.notLoggedIn();
            }
            if (!r.member.ucode.equals(r.param("ucode")) || !r.member.mobile.equals(r.param("mobile"))) {
                return BuzzServer.answer("J000011", "会员编号与手机号不符。");
            }
            r.member.userType = 2;
            return BuzzServer.answer(BuzzServer.OK, "会员认证成功。");
        });
        s.route("/v1/user/city/set", r -> {
            if (r.member == null) {
                return BuzzServer.notLoggedIn();
            }
            r.member.cityId = Integer.parseInt(r.param("cityId"));
            return BuzzServer.ok(null);
        });
        s.route("/v1/feedback", r -> {
            String entry = "feedback: " + r.param("content") + " / " + r.param("contactInfo");
            System.out.println("[buzzserver] " + entry);
            if (r.member != null) {
                r.member.log.add(entry);
            }
            return BuzzServer.answer(BuzzServer.OK, "感谢您的反馈！");
        });
        s.put("/resources/protocal.html", ("<html><head><meta charset=\"utf-8\"><title>用户协议</title></head><body>"
                + "<h3>用户协议</h3><p>注册或使用本应用，即表示您同意本协议。</p></body></html>").getBytes(StandardCharsets.UTF_8),
                "text/html; charset=utf-8");
        release(s, 0, null);
    }

    /**
     * Makes versionCode (label versionLabel) the newest version: /v1/version/check offers it to older apps,
     * with the URL of an APK this server serves.
     */
    public static void release(BuzzServer s, final int versionCode, String versionLabel) {
        final Map<String, Object> update = BuzzServer.map("versionLabel", versionLabel, "updateUrl",
                versionCode == 0 ? null : s.put("/download/buzz-" + versionCode + ".apk",
                        ("Buzz " + versionLabel + " APK").getBytes(StandardCharsets.UTF_8),
                        "application/vnd.android.package-archive"));
        s.route("/v1/version/check", r -> {
            if (versionCode <= Integer.parseInt(r.param("versionNum"))) {
                return BuzzServer.answer("J000012", "已是最新版本。");
            }
            Map<String, Object> answer = BuzzServer.answer("J000013", "发现新版本。");
            answer.put("result", update);
            return answer;
        });
    }

    private static BuzzServer.Blob page(String body) {
        return new BuzzServer.Blob(("<html><head><meta charset=\"utf-8\"><title>找回密码</title></head><body><h3>找回密码</h3>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    private static void sms(Member m) {
        sms(m, m.password);
    }

    private static void sms(Member m, String code) {
        String text = "SMS to " + m.mobile + ": 您的验证码是 " + code;
        System.out.println("[buzzserver] " + text);
        m.log.add(text);
    }
}
