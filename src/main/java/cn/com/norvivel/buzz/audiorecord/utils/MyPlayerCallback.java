package cn.com.norvivel.buzz.audiorecord.utils;

/**
 * 播放回调
 */
public interface MyPlayerCallback {

    // 准备回调,开始播放
    void onPrepared();

    // 播放完毕.
    void onCompletion();

}
