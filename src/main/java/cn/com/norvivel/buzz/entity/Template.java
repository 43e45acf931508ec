/*
 * Defines the five video templates, each giving a cover drawable, how many photos it takes,
 * whether it has video, its default Music, and an ending clip named both as a file name and as a
 * raw resource id. The getters return these values unchanged.
 */
package cn.com.norvivel.buzz.entity;

import cn.com.norvivel.buzz.R;

/**
 * 模版枚举
 */

public enum Template {
    TEMPLATE1(R.drawable.growth_01, 6, true, Music.GROW, "ending01.mp4", R.raw.ending01),
    TEMPLATE2(R.drawable.birthday_02, 5, true, Music.BIRTHDAY, "ending02.mp4", R.raw.ending02),
    TEMPLATE3(R.drawable.happy_03, 6, true, Music.HAPPY, "ending03.mp4", R.raw.ending03),
    TEMPLATE4(R.drawable.fashion_04, 8, true, Music.FASHION, "ending04.mp4", R.raw.ending04),
    TEMPLATE5(R.drawable.childlike_05, 5, true, Music.CHILDHOOD, "ending05.mp4", R.raw.ending05);

    private int coverId; //模版封面id
    /**
     * Number of photos a template takes: 6, 5, 6, 8 and 5 for TEMPLATE1 to TEMPLATE5.
     */
    private int photoNum; //照片数量
    private boolean hasVideo; //是否有视频
    /**
     * Names the same ending clip as endingVideoId, given as a file name such as "ending01.mp4".
     */
    private String endingVideoName; //片尾视频名
    private int endingVideoId;
    private Music defaultMusic; // 默认的音乐

    Template(int coverId, int photoNum,  boolean hasVideo, Music defaultMusic, String endingVideoName, int endingVideoId) {
        this.coverId = coverId;
        this.photoNum = photoNum;
        this.hasVideo = hasVideo;
        this.defaultMusic = defaultMusic;
        this.endingVideoName = endingVideoName;
        this.endingVideoId = endingVideoId;
    }

    public int getPhotoNum() {
        return photoNum;
    }

    public int getCoverId() {
        return coverId;
    }

    public Music getDefaultMusic() {
        return defaultMusic;
    }

    public String getEndingVideoName() {
        return endingVideoName;
    }
    public int getEndingVideoId() {
        return endingVideoId;
    }
    public boolean hasVideo() {
        return hasVideo;
    }


}
