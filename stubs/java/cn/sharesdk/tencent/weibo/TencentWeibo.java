/*
 * Stand-in for MobTech ShareSDK's TencentWeibo platform: its name and share parameters (see cn.sharesdk.framework.Platform).
 */
package cn.sharesdk.tencent.weibo;

import cn.sharesdk.framework.Platform;

public class TencentWeibo {
    public static final String NAME = "TencentWeibo";

    public static class ShareParams extends Platform.ShareParams {
    }
}
