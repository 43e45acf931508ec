/*
 * Stand-in for MobTech ShareSDK's ShortMessage platform: its name and share parameters (see cn.sharesdk.framework.Platform).
 */
package cn.sharesdk.system.text;

import cn.sharesdk.framework.Platform;

public class ShortMessage {
    public static final String NAME = "ShortMessage";

    public static class ShareParams extends Platform.ShareParams {
    }
}
