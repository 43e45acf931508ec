/*
 * Describes a text frame asset: image and thumbnail file names, the paths of those files, whether
 * it is built in, and a Config holding the text box bounds, color, font, font size and default
 * text. File names and paths are kept in separate fields, each read by its own getter.
 */
package cn.com.norvivel.buzz.entity;

import android.graphics.Color;

public class TextFrame {
    private String image;
    private String thumbnail;
    private Config config;
    private String thumbnailPath;
    private String imagePath;
    /*是否为内置的文本框*/
    private boolean builtIn;

    public Config getConfig() {
        return config;
    }

    /**
     * Returns the bare name held in image; the location of the file is kept in imagePath, which is
     * set separately.
     */
    public String getImageFileName() {
        return image;
    }

    public String getThumbnailFileName() {
        return thumbnail;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public boolean isBuiltIn() {
        return builtIn;
    }

    public void setBuiltIn(boolean builtIn) {
        this.builtIn = builtIn;
    }

    /**
     * 配置内部类
     */
    public static class Config {
        private float bottom;
        private String color;
        private String font;
        private float left;
        private float right;
        private float fontSize;
        private String textDefault;
        private float top;

        public float getBottom() {
            return bottom;
        }

        /**
         * The stored string is parsed on every call by Color.parseColor, so "#FF0000" gives
         * 0xFFFF0000 and a string it cannot parse throws IllegalArgumentException.
         */
        public int getColor() {
            return Color.parseColor(color);
        }

        public String getFont() {
            return font;
        }

        public float getLeft() {
            return left;
        }

        public float getRight() {
            return right;
        }

        public float getFontSize() {
            return fontSize;
        }

        public String getTextDefault() {
            return textDefault;
        }

        public float getTop() {
            return top;
        }
    }
}
