/*
 * Describes one video: a MediaStore id, a file path, width, height and length.
 */
package cn.com.norvivel.buzz.entity;

public class VideoInfo implements Cloneable {
    private int videoId = -1; // >= 0 is a MediaStore video id
    private String path;
    private int width;
    private int height;
    private long length;

    public int getVideoId() {
        return videoId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * length has a setter but no getter.
     */
    public void setLength(long length) {
        this.length = length;
    }

    @Override
    public VideoInfo clone() throws CloneNotSupportedException {
        return (VideoInfo) super.clone();
    }
}
