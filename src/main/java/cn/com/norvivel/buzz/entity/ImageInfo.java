/*
 * One photo slot of a template: the chosen image path and its caption text, with isEmpty telling
 * whether a photo has been chosen.
 */
package cn.com.norvivel.buzz.entity;

public class ImageInfo implements Cloneable {
    private int id;
    private String path;
    private String text;

    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** No photo chosen for this slot yet. */
    public boolean isEmpty() {
        return path == null || path.length() == 0;
    }

    @Override
    public ImageInfo clone() throws CloneNotSupportedException {
        // Object.clone copies fields one by one; the fields here are an int and Strings, so
        // changing the copy's fields leaves the original as it was.
        return (ImageInfo) super.clone();
    }
}
