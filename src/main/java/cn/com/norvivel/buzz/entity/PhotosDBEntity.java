/*
 * A plain holder for one photo record: owner id, name, title, upload time, photo and thumbnail
 * paths, upload result and tag. Its fields match the parameters of the eight-argument
 * PhotoListItem constructor one for one. Unlike PhotoListItem, it is neither Serializable nor
 * Cloneable.
 */
package cn.com.norvivel.buzz.entity;

public class PhotosDBEntity {
    private String userId;
    private String name;
    private String title;
    /**
     * A long time value; it maps to PhotoListItem's uploadDate, which also seeds updateDate.
     */
    private long uploaddate;
    private String photo;
    private String photoThumbnail;
    /**
     * Maps to PhotoListItem's isUpload, where 1 means uploaded and turns isSDCard to "0".
     */
    private int isUploadSuccess;
    private String tag;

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

    public long getUploaddate() {
        return uploaddate;
    }

    public void setUploaddate(long uploaddate) {
        this.uploaddate = uploaddate;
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

    public int getIsUploadSuccess() {
        return isUploadSuccess;
    }

    public void setIsUploadSuccess(int isUploadSuccess) {
        this.isUploadSuccess = isUploadSuccess;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
