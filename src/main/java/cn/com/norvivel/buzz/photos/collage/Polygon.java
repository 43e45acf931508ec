/*
 * Models a closed polygon as an array of integer vertices and supplies the Shape hooks. It builds
 * an outline Path that joins the vertices in order and an axis-aligned bounding Rect, and it tests
 * a float point with the even-odd rule. The shift and scale operations work on a deep copy made by
 * clone and return that copy, so the receiver is left unchanged. Shape caches the Path and Rect
 * that these hooks build.
 */
package cn.com.norvivel.buzz.photos.collage;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

/**
 * 多边形类。
 */
public class Polygon extends Shape implements Cloneable {

    /**
     * 点数组
     */
    private Point[] mVertexs;

    /**
     * Used only by clone. The argument is ignored, the type is always POLYGON, and the vertices
     * stay null until clone fills them.
     */
    private Polygon(Type type) {
        super(Type.POLYGON);
    }

    /**
     * @param vertexs
     *            组成该多边形的点数据
     */
    public Polygon(Point[] vertexs) {
        super(Type.POLYGON);
        // The caller's array itself is stored, not a copy.
        mVertexs = vertexs;
        // Reading the bounding box here fills Shape's cache. Clearing it afterwards makes the next
        // getBorderRect rebuild it from mVertexs.
        Rect borderRect = getBorderRect();
        if (borderRect.left != 0 || borderRect.top != 0) {// 转成左上角坐标为0,0的形状的坐标
            convertCoordinatesTo00();
            setBorderRect(null);
        }
    }

    @Override
    public Path createPath() {
        Path path = null;
        if (mVertexs != null && mVertexs.length > 0) {
            path = new Path();
            // Returns null for a null or empty vertex array. Otherwise it moves to the first
            // vertex and draws straight lines through the rest, and close adds the edge back to
            // the first.
            path.moveTo(mVertexs[0].x, mVertexs[0].y);
            for (int i = 1; i < mVertexs.length; i++) {
                path.lineTo(mVertexs[i].x, mVertexs[i].y);
            }
            path.close();
        }
        return path;
    }

    @Override
    public Rect createBorderRect() {
        Rect borderRect = null;
        if (mVertexs != null && mVertexs.length > 0) {
            // Starts as a zero-size rect at the first vertex and widens for each vertex. For
            // example, (2,3), (5,1) and (4,6) give left 2, top 1, right 5, bottom 6. The result is
            // null when there are no vertices.
            borderRect = new Rect(mVertexs[0].x, mVertexs[0].y, mVertexs[0].x, mVertexs[0].y);
            for (int i = 1; i < mVertexs.length; i++) {
                if (mVertexs[i].x < borderRect.left) {
                    borderRect.left = mVertexs[i].x;
                }
                if (mVertexs[i].x > borderRect.right) {
                    borderRect.right = mVertexs[i].x;
                }
                if (mVertexs[i].y < borderRect.top) {
                    borderRect.top = mVertexs[i].y;
                }
                if (mVertexs[i].y > borderRect.bottom) {
                    borderRect.bottom = mVertexs[i].y;
                }
            }
        }
        return borderRect;
    }

    @Override
    public boolean containInBorder(PointF point) {
        boolean oddNodes = false;

        // Casts a ray to the left and flips the flag once per crossing. Because j trails i, each
        // edge (j,i) is visited once, including the one from last to first. An edge counts when
        // one end's y is below point.y and the other's is at or above it, which also keeps the
        // divisor from being zero, and when its crossing x lies left of point.x. For example, with
        // the square (0,0),(10,0),(10,10),(0,10) and the point (5,5), only the left edge crosses,
        // at x=0, so there is one flip and the point is inside. An empty array gives false.
        for (int i = 0, j = mVertexs.length - 1; i < mVertexs.length; j = i++) {
            if ((mVertexs[i].y < point.y && mVertexs[j].y >= point.y)
                    || (mVertexs[j].y < point.y && mVertexs[i].y >= point.y)) {
                if (mVertexs[i].x <= point.x || mVertexs[j].x <= point.x) {
                    if (mVertexs[i].x
                            + (point.y - mVertexs[i].y) / (mVertexs[j].y - mVertexs[i].y) * (mVertexs[j].x - mVertexs[i].x) < point.x) {
                        oddNodes = !oddNodes;
                    }
                }
            }
        }
        return oddNodes;
    }

    @Override
    protected Shape convertCoordinatesTo00() {
        Rect borderRect = getBorderRect();
        Polygon newPolygon = clone();
        if (borderRect.left != 0 || borderRect.top != 0) {// 转成左上角坐标为0,0
                                                          // 的形状的坐标
            for (Point p : newPolygon.mVertexs) {
                // Shifts each vertex of the copy by the bounding box's top-left corner. For
                // example, left 3 and top 4 move (5,6) to (2,2).
                p.x -= borderRect.left;
                p.y -= borderRect.top;
            }
        }
        return newPolygon;
    }

    @Override
    protected Shape scale(float scaleX, float scaleY, int anchorX, int anchorY) {
        Polygon newPolygon = clone();
        for (Point p : newPolygon.mVertexs) {
            p.x -= anchorX;
            p.y -= anchorY;
            // Compound assignment on an int truncates toward zero. With anchor (10,10), scaleX 1.5
            // and x 13, the offset 3 becomes 4.5, is stored as 4, and the final x is 14.
            p.x *= scaleX;
            p.y *= scaleY;
            p.x += anchorX;
            p.y += anchorY;
        }
        return newPolygon;
    }

    @Override
    protected Polygon clone() {
        // Copies each Point, so edits to the copy never reach this shape. The cached rect and path
        // are not carried over and are rebuilt on demand.
        Polygon copy = new Polygon(Type.POLYGON);
        if (mVertexs != null && mVertexs.length > 0) {
            copy.mVertexs = new Point[mVertexs.length];
            for (int i = 0; i < mVertexs.length; i++) {
                copy.mVertexs[i] = new Point(mVertexs[i].x, mVertexs[i].y);
            }
        }

        return copy;
    }
}
