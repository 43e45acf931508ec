/*
 * Base class for shapes that holds a type tag and lazily caches the bounding Rect and outline Path
 * that subclasses build through createBorderRect and createPath. Each getter builds its value on
 * first request and reuses it afterwards. setBorderRect(null) empties the rect cache so the next
 * getBorderRect rebuilds it, while the Path has no way to be reset.
 */
package cn.com.norvivel.buzz.photos.collage;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

/**
 * 形状类型。
 */
public abstract class Shape {

    /**
     * 
     * 形状的类型枚举。目前只有多边形和圆这两种
     */
    public enum Type {
        /**
         * 多边形
         */
        POLYGON,
        /**
         * 圆形
         */
        CIRCLE
    };

    private Type type;
    private Rect borderRect;
    private Path path;

    Shape(Type type) {
        this.type = type;
    }

    /**
     * @return 该形状的类型
     */
    public Type getType() {
        return type;
    }

    /**
     * @param rect
     *            图形的边框矩形
     */
    protected void setBorderRect(Rect rect) {
        borderRect = rect;
    }

    /**
     * @return 图形的边框矩形
     */
    public Rect getBorderRect() {
        // A null from createBorderRect leaves the cache empty, so the build is tried again on
        // every call.
        if (borderRect == null) {
            borderRect = createBorderRect();
        }
        return borderRect;
    }

    /**
     * @return 图形的Path数据
     */
    public Path getPath() {
        if (path == null) {
            path = createPath();
        }
        return path;
    }

    /**
     * 以0,0为锁定点, 将待放大缩小的形状水平放大或缩小scaleX倍数, 垂直放大或缩小scaleY倍数。
     * 
     * @param scaleX
     *            x方向的放大/缩小倍数
     * @param scaleY
     *            y方向的放大/缩小倍数
     * @return 放大/缩小后的形状
     */
    protected Shape scale(float scaleX, float scaleY) {
        // With the anchor at 0,0, every coordinate is simply multiplied by its factor.
        return scale(scaleX, scaleY, 0, 0);
    }

    protected abstract Shape scale(float scaleX, float scaleY, int anchorX, int anchorY);

    protected abstract Rect createBorderRect();

    protected abstract Path createPath();

    public abstract boolean containInBorder(PointF point);

    protected abstract Shape convertCoordinatesTo00();
}
