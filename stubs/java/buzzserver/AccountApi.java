/*
 * Stand-in server (see BuzzServer): member login and the login status.
 */
package buzzserver;

import buzzserver.BuzzServer.Member;

class AccountApi {

    static void register(final BuzzServer s) {
        s.route("/v1/member/login", r -> {
            Member m = s.members.get(r.param("mobile"));
            if (m == null || !m.password.equals(r.param("password"))) {
                return BuzzServer.answer("J000001", "手机号或密码错误。");
            }
            s.login(r, m);
            return BuzzServer.ok(BuzzServer.map("userType", m.userType, "hasFixed", m.hasFixed, "userId", m.userId,
                    "nickname", m.nickname, "cityId", m.cityId, "ucode", m.ucode));
        });
        s.route("/v1/user/login/status", r -> r.member == null ? BuzzServer.notLoggedIn() : BuzzServer.ok(null));
    }
}
