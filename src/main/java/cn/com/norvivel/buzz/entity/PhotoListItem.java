/*
 * One photo row of the user's My Page photo list, which MyPhotoFragment pages in from
 * PhotosDB.getAllPhotoInfo and hands whole to PhotoBigFragment with the tapped position. The
 * eight-argument constructor fills the fields that come from a database row and derives updateDate
 * and isSDCard from them. id and the other dates are left for setters. The class is Serializable
 * like the other photo holders, so it only holds Strings and primitives.
 */
package cn.com.norvivel.buzz.entity;

import java.io.Serializable;

public class PhotoListItem implements Serializable {
    private int id;
    private String userId;
    private String name;
    private String title;
    private String photo;
    private String photoThumbnail;
    /**
     * Creation time of the upload; uploadDate has a setter but no getter, so readers get this
     * value through updateDate, which the constructor starts equal to it.
     */
    private long uploadDate;
    private long updateDate;
    private long createdAt;
    private long updatedAt;
    private long photoTagDate;
    /**
     * 1 marks a photo that has been uploaded; the constructor reads no other value as special.
     */
    private int isUpload;
    /**
     * A "0"/"1" text flag, not a boolean. The constructor sets it from isUpload: isUpload 1 gives
     * "0", and 0 or any other number gives "1". setIsSDCard can later break that link.
     */
    private String isSDCard;
    private String photoTag;

    /**
     * Leaves every number at 0 and every String null; callers fill the fields through the setters.
     */
    public PhotoListItem() {
    }

    /**
     * The first argument is the row's name column; uploadDate also fills updateDate, and isSDCard
     * is "0" only for an uploaded photo, as PhotosDB.buildPhotoListItem does.
     */
    public PhotoListItem(String name, String userId, String title, long uploadDate, String photo,
                         String photoThumbnail, int isUpload, String photoTag) {
        this.name = name;
        this.userId = userId;
        this.title = title;
        this.uploadDate = uploadDate;
        this.updateDate = uploadDate;
        this.photo = photo;
        this.photoThumbnail = photoThumbnail;
        this.isUpload = isUpload;
        this.isSDCard = isUpload == 1 ? "0" : "1";
        this.photoTag = photoTag;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getPhotoThumbnail() {
        return photoThumbnail;
    }

    public void setPhotoThumbnail(String photoThumbnail) {
        this.photoThumbnail = photoThumbnail;
    }

    public void setUploadDate(long uploadDate) {
        this.uploadDate = uploadDate;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setPhotoTagDate(long photoTagDate) {
        this.photoTagDate = photoTagDate;
    }

    public int getIsUpload() {
        return isUpload;
    }

    public void setIsUpload(int isUpload) {
        this.isUpload = isUpload;
    }

    public String getIsSDCard() {
        return isSDCard;
    }

    public void setIsSDCard(String isSDCard) {
        this.isSDCard = isSDCard;
    }

    public String getPhotoTag() {
        return photoTag;
    }

    public void setPhotoTag(String photoTag) {
        this.photoTag = photoTag;
    }

    @Override
    public String toString() {
        // Lists only id, userId, name, title, photo, updateDate, isUpload and the tag. The
        // thumbnail, the other dates and isSDCard are left out.
        return "PhotoListItem{id=" + id + ", userId=" + userId + ", name=" + name + ", title=" + title
                + ", photo=" + photo + ", updateDate=" + updateDate + ", isUpload=" + isUpload + ", tag=" + photoTag + "}";
    }
}
