/*
 * Data object for a micro-film: its ids and owner, title and description, the uris of the video,
 * cover and thumbnail, a review status, and four timestamps held as longs. It is Serializable, so
 * it can be put into Intent extras or object streams, and Cloneable for copies.
 */
package cn.com.norvivel.buzz.entity;

import java.io.Serializable;

public class MicroFilm implements Serializable, Cloneable {
    private int videoId;
    private String userId;
    private String title;
    private String description;
    private String videoUri;
    private String coverUri;
    private String thumbnailUri;
    private String reviewStatus;
    /**
     * The four timestamps are plain long numbers; this class sets no unit for them.
     */
    private long createTime;
    private long updateTime;
    private long uploadTime;
    private long coverUpdateTime;

    public int getVideoId() {
        return videoId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVideoUri() {
        return videoUri;
    }

    public void setVideoUri(String videoUri) {
        this.videoUri = videoUri;
    }

    public String getCoverUri() {
        return coverUri;
    }

    public void setCoverUri(String coverUri) {
        this.coverUri = coverUri;
    }

    public String getThumbnailUri() {
        return thumbnailUri;
    }

    public void setThumbnailUri(String thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }

    public String getReviewStatus() {
        return reviewStatus;
    }

    public void setReviewStatus(String reviewStatus) {
        this.reviewStatus = reviewStatus;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    public long getCoverUpdateTime() {
        return coverUpdateTime;
    }

    public void setCoverUpdateTime(long coverUpdateTime) {
        this.coverUpdateTime = coverUpdateTime;
    }

    @Override
    public MicroFilm clone() throws CloneNotSupportedException {
        // A field-by-field copy through Object.clone; every field is a primitive or a String, so
        // setters called on the copy leave the original unchanged.
        return (MicroFilm) super.clone();
    }

    @Override
    public String toString() {
        // Prints the ids, title, the three uris and the create, update and upload times;
        // description, review status and cover update time are not included.
        return "MicroFilm{videoId=" + videoId + ", userId=" + userId + ", title=" + title + ", videoUri=" + videoUri
                + ", coverUri=" + coverUri + ", thumbnailUri=" + thumbnailUri + ", createTime=" + createTime
                + ", updateTime=" + updateTime + ", uploadTime=" + uploadTime + "}";
    }
}
