/*
 * Holds one collage template as chosen on the collage selection screen: the folder of its files,
 * whether it ships inside the app assets, the names of its background and preview images, how many
 * photos it takes, and, for each photo, a shape, rotation and outline points held in ImageParams.
 * Image loading and size queries join the folder and a file name into a path. They read that path
 * from the assets when the template is built in and a Context is given, and from the file system
 * otherwise. The template and each ImageParams are Parcelables, and the template writes its
 * ImageParams list inside its own parcel. Two templates are equal when their ids match.
 */
package cn.com.norvivel.buzz.photos.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import cn.com.norvivel.buzz.photos.utils.BitmapUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 拼贴选择界面用到的模板类
 *
 */
public class CollageTemplate implements Parcelable {
    /**
     * Rebuilds templates through the private Parcel constructor, so the read order there must
     * match writeToParcel.
     */
    public static final Parcelable.Creator<CollageTemplate> CREATOR = new Parcelable.Creator<CollageTemplate>() {
        @Override
        public CollageTemplate createFromParcel(Parcel parcel) {
            return new CollageTemplate(parcel);
        }

        @Override
        public CollageTemplate[] newArray(int size) {
            return new CollageTemplate[size];
        }
    };
    /**
     * The only field used by equals and hashCode, so templates with the same id count as one in
     * sets and maps whatever their other values.
     */
    private int id;
    private String dirPath;//模板文件所在的文件夹
    private boolean isBuiltIn;//是否是内置模板
    private String thumnailName;//预览图的文件名
    private String coverImage;//图片拼贴时使用的背景图/封面图文件名
    private int imageCount;//拼贴的图片数量
    //每张拼贴图片的参数（形状、顶点、旋转角度）
    private List<ImageParams> ImagePhotosArr;

    private CollageTemplate() {

    }

    public int getId() {
        return id;
    }

    protected void setId(int id) {
        this.id = id;
    }

    public String getDirPath() {
        return dirPath;
    }

    protected void setDirPath(String path) {
        dirPath = path;
    }

    public String getCoverImageName() {
        return thumnailName;
    }

    protected void setCoverImageName(String value) {
        thumnailName = value;
    }

    /**
     * Returns the background image name used by decodeImage, getSizeOfTheTemplate and, for
     * templates that are not built in, decodeCover.
     */
    public String getImageName() {
        return coverImage;
    }

    public int getImageCount() {
        return imageCount;
    }

    protected void setImageCount(int count) {
        imageCount = count;
    }

    public List<ImageParams> getImageParams() {
        return ImagePhotosArr;
    }

    protected void setImageParams(List<ImageParams> imageParams) {
        ImagePhotosArr = imageParams;
    }

    public boolean isBuiltIn() {
        return isBuiltIn;
    }

    protected void setBuiltIn(boolean builtIn) {
        isBuiltIn = builtIn;
    }

    //加载背景图（内置模板从assets目录，否则从文件）
    public Bitmap decodeImage(Context context) {
        return decode(context, getImageName());
    }

    /**
     * Built-in templates decode their preview file from the assets. Others ignore the preview name
     * and ask BitmapUtil for a thumbnail of the background file, passing 200.
     */
    public Bitmap decodeCover(Context context) {
        if (isBuiltIn()) {
            return decode(context, getCoverImageName());
        } else {
            return BitmapUtil.getThumbnailInSameDir(getDirPath() + "/" + getImageName(), 200);
        }
    }

    /**
     * Reads only the size of the background image through BitmapUtil and returns null when opening
     * the asset or file throws IOException. A null context sends even a built-in template down the
     * file system path.
     */
    public Point getSizeOfTheTemplate(Context context) {
        Point result = null;
        try {
            if (isBuiltIn() && context != null) {
                result = BitmapUtil.getSizeOfTheImage(context.getAssets().open(getDirPath() + "/" + getImageName()));
            } else {
                result = BitmapUtil.getSizeOfTheImage(new FileInputStream(getDirPath() + "/" + getImageName()));
            }
        } catch (IOException ex) {
            Log.e("CollageTemplate", "IOException", ex);
        }
        return result;
    }

    /**
     * Shared by decodeImage and decodeCover. It returns null for a null or empty name, on
     * IOException from the assets, or when decoding yields nothing. For example, dirPath "t1" and
     * name "bg.png" give the path "t1/bg.png".
     */
    private Bitmap decode(Context context, String filename) {
        Bitmap result = null;
        if (!TextUtils.isEmpty(filename)) {
            try {
                if (isBuiltIn() && context != null) {
                    result = BitmapFactory.decodeStream(context.getAssets().open(getDirPath() + "/" + filename));
                } else {
                    result = BitmapFactory.decodeFile(getDirPath() + "/" + filename);
                }
            } catch (IOException ex) {
                Log.e("CollageTemplate", "IOException", ex);
            }
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in the order writeToParcel writes them: background name, preview name, count,
     * ImageParams list, built-in flag as 1 or 0, folder, id. Moving a field in one method without
     * the other shifts every later read.
     */
    private CollageTemplate(Parcel parcel) {
        coverImage = parcel.readString();
        thumnailName = parcel.readString();
        imageCount = parcel.readInt();
        // readTypedList fills an existing list, so the list is created first.
        ImagePhotosArr = new ArrayList<ImageParams>();
        parcel.readTypedList(ImagePhotosArr, ImageParams.CREATOR);
        isBuiltIn = (parcel.readInt() == 1);
        dirPath = parcel.readString();
        id = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(coverImage);
        parcel.writeString(thumnailName);
        parcel.writeInt(imageCount);
        parcel.writeTypedList(ImagePhotosArr);
        parcel.writeInt(isBuiltIn ? 1 : 0);
        parcel.writeString(dirPath);
        parcel.writeInt(id);
    }

    /**
     * Hashes only id to stay consistent with equals; for id 5 the result is 31*17+5 = 532.
     */
    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 17;
        result = PRIME * result + id;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj instanceof CollageTemplate) {
            CollageTemplate other = (CollageTemplate) obj;
            if (id != other.id) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Placement of one photo inside the template: its rotation, shape type and outline vertices.
     * Vertices are stored as "{x,y}" strings in pointArray, which is what gets parceled, and are
     * parsed on demand into the cached points array.
     */
    public static class ImageParams implements Parcelable {
        public static final Creator<ImageParams> CREATOR = new Creator<ImageParams>() {
            @Override
            public ImageParams createFromParcel(Parcel parcel) {
                return new ImageParams(parcel);
            }

            @Override
            public ImageParams[] newArray(int size) {
                return new ImageParams[size];
            }
        };
        private float rotation;
        private String[] pointArray;
        private Point[] points;
        /**
         * Shape type kept when none is set.
         */
        private Shape.Type type = Shape.Type.POLYGON;

        public ImageParams() {
        }

        /**
         * Mirrors writeToParcel: rotation, then the array length, which sizes the array before
         * readStringArray fills it, then the type. points is not parceled and is rebuilt later by
         * getPoints.
         */
        public ImageParams(Parcel parcel) {
            rotation = parcel.readFloat();
            pointArray = new String[parcel.readInt()];
            parcel.readStringArray(pointArray);
            type = (Shape.Type) parcel.readSerializable();
        }

        /**
         * Re-parses every string on each call and overwrites the cached array, which is allocated
         * only on first use. Each coordinate is parsed as a float and cast to int, truncating
         * toward zero, so "{12.7,-3.9}" gives x = 12 and y = -3. When pointArray is null or empty,
         * it returns whatever points already holds, possibly null.
         */
        public Point[] getPoints() {
            if (pointArray != null && pointArray.length > 0) {
                if (points == null) {
                    points = new Point[pointArray.length];
                }
                for (int i = 0; i < pointArray.length; i++) {
                    int x = (int) Float.parseFloat(pointArray[i].substring(pointArray[i].indexOf("{") + 1, pointArray[i].indexOf(",")));
                    int y = (int) Float.parseFloat(pointArray[i].substring(pointArray[i].indexOf(",") + 1, pointArray[i].indexOf("}")));
                    points[i] = new Point(x, y);
                }
            }
            return points;
        }

        /**
         * Keeps both forms in step by writing each point back as "{x,y}". A null or empty array
         * replaces points but leaves pointArray as it was, and the string array is allocated only
         * when absent.
         */
        protected void setPoints(Point[] value) {
            points = value;
            if (points != null && points.length > 0) {
                if (pointArray == null) {
                    pointArray = new String[points.length];
                }
                for (int i = 0; i < points.length; i++) {
                    Point point = points[i];
                    pointArray[i] = "{" + point.x + "," + point.y + "}";
                }
            }
        }

        public float getRotation() {
            return rotation;
        }

        protected void setRotation(float rot) {
            rotation = rot;

        }

        public Shape.Type getType() {
            return type;
        }

        protected void setType(Shape.Type value) {
            type = value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeFloat(rotation);
            // The length goes first so the Parcel constructor can size its array, which means
            // pointArray must be set before parceling.
            parcel.writeInt(pointArray.length);
            parcel.writeStringArray(pointArray);
            parcel.writeSerializable(type);
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (this == o) {
                return true;
            }
            if (o instanceof ImageParams) {
                ImageParams other = (ImageParams) o;
                if (rotation != other.rotation) {
                    return false;
                }
                if (!Arrays.equals(pointArray, other.pointArray)) return false;
                // Also compares the parsed points, which are filled only after getPoints or
                // setPoints has run.
                if (!Arrays.equals(points, other.points)) return false;
                if (type != other.type) return false;
                return true;
            } else {
                return false;
            }
        }

        /**
         * Combines the same four fields that equals compares, so equal objects hash alike.
         */
        @Override
        public int hashCode() {
            final int PRIME = 31;
            int result = 17;
            result = PRIME * result + Float.floatToIntBits(rotation);
            result = PRIME * result + Arrays.hashCode(pointArray);
            result = PRIME * result + Arrays.hashCode(points);
            result = PRIME * result + type.hashCode();
            return result;
        }
    }

}
