/*
 * Lists the background music choices, each pairing a display name with four raw audio resources: a
 * 45 s and a 37 s cut with asides (multi-track) and the same two lengths without asides
 * (single-track). Template points to one of these constants as its default music, and every
 * constant here allows voice recording.
 */
package cn.com.norvivel.buzz.entity;

import cn.com.norvivel.buzz.R;

/**
 * 音乐枚举
 */

public enum  Music {
    GROW("grow", R.raw.template01_music_45s, R.raw.template01_music_37s, R.raw.template01_music_bg_45s, R.raw.template01_music_bg_37s, true),
    BIRTHDAY("birthday", R.raw.template02_music_45s, R.raw.template02_music_37s, R.raw.template02_music_bg_45s, R.raw.template02_music_bg_37s, true),
    /**
     * HAPPY, FASHION and CHILDHOOD pass their bg files in both the with-asides and the
     * without-asides slots, so either getter yields the same audio for these three.
     */
    HAPPY("happy", R.raw.template03_music_bg_45s, R.raw.template03_music_bg_37s, R.raw.template03_music_bg_45s, R.raw.template03_music_bg_37s, true),
    FASHION("fashion", R.raw.template04_music_bg_45s, R.raw.template04_music_bg_37s, R.raw.template04_music_bg_45s, R.raw.template04_music_bg_37s, true),
    CHILDHOOD("childhood", R.raw.template05_music_bg_45s, R.raw.template05_music_bg_37s, R.raw.template05_music_bg_45s, R.raw.template05_music_bg_37s, true);


    private String showName; //显示名称
    private int rawId45sWithAsides;//多音轨  45s
    private int rawId37sWithAsides;//多音轨 37s
    private int rawId45sWithoutAsides;//单音轨  45s
    private int rawId37sWithoutAsides;//单音轨 37s

    /**
     * Read through canRecordVoice(); true for every constant listed.
     */
    private boolean canRecordVoice;//是否可以录音

    Music(String showName, int rawId45sWithAsides, int rawId37sWithAsides, int rawId45sWithoutAsides, int rawId37sWithoutAsides, boolean canRecordVoice) {
        this.showName = showName;
        this.rawId45sWithAsides = rawId45sWithAsides;
        this.rawId37sWithAsides = rawId37sWithAsides;
        this.rawId45sWithoutAsides = rawId45sWithoutAsides;
        this.rawId37sWithoutAsides = rawId37sWithoutAsides;
        this.canRecordVoice = canRecordVoice;
    }

    public String getShowName() {
        return showName;
    }

    public int getRawId45sWithAsides() {
        return rawId45sWithAsides;
    }

    public int getRawId37sWithAsides() {
        return rawId37sWithAsides;
    }

    public int getRawId45sWithoutAsides() {
        return rawId45sWithoutAsides;
    }

    public int getRawId37sWithoutAsides() {
        return rawId37sWithoutAsides;
    }
    public boolean canRecordVoice() {
        return canRecordVoice;
    }
}
