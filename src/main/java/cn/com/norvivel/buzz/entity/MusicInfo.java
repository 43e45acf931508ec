/*
 * Holds the path of one music file; clone makes a shallow copy through Object.clone, so the copy
 * shares the same path String.
 */
package cn.com.norvivel.buzz.entity;

public class MusicInfo implements Cloneable {
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public MusicInfo clone() throws CloneNotSupportedException {
        return (MusicInfo) super.clone();
    }
}
