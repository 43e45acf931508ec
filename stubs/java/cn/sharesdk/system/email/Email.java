/*
 * Stand-in for MobTech ShareSDK's Email platform: its name and share parameters (see cn.sharesdk.framework.Platform).
 */
package cn.sharesdk.system.email;

import cn.sharesdk.framework.Platform;

public class Email {
    public static final String NAME = "Email";

    public static class ShareParams extends Platform.ShareParams {
    }
}
