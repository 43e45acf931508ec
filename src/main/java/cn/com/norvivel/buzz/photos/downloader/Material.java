/*
 * Parcelable model of one downloadable material: its catalog fields, where it is saved locally,
 * and how far its download has progressed. The type is held as the int propertyType, equal to the
 * enum ordinal + 1, with 0 or less meaning no type; getType and setType convert between the two.
 * The full file path is the save directory joined with the file name, and the unzipped path is
 * that path with its last extension removed. Equality and hashing use only the id. The parcel is
 * written and read in the same field order; thumbnailData and isRead are not included in it.
 */
package cn.com.norvivel.buzz.photos.downloader;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 具体的素材对象(相框、贴纸、文字模板、拼图模板)
 */
public final class Material implements Parcelable {


    /**
     * The order of the constants matters, because ordinal+1 is persisted and used in queries;
     * reordering them or inserting a new one would change what stored records map to.
     */
    public enum Type {
        PHOTO_FRAME("相框"),
        STICKER("贴纸"),
        TEXT_FRAME("文字模板"),
        COLLAGE_TEMPLATE("拼图模板");

        private String text;
        Type(String text){ this.text = text; }
        public String getText() { return text; }
    }

    /**
     * Used only by CREATOR, which fills the fields directly from a parcel.
     */
    private Material() {}

	public Material(String downloadPath, String saveDirPath, String fileName) {
		this.downloadPath = downloadPath;
		this.saveDirPath = saveDirPath;
		this.fileName = fileName;
	}

	private String updatedAt;// 更新时间
	private String publishDateFrom;//  未知字段，忽略
	private String createdAt;// 创建时间
	private int isNew;// 是否最新作成的，=1表示是
    private int id;//素材ID
	private int propertyType;// 所属属性分类，内部使用，(PhotoFrame=1,Sticker=2, TextFrame=3, Collage=4)
	private String thumbnail;// 素材的缩略图地址
    private String name;// 素材的名称
    private String description;// 素材的描述信息

    private String downloadPath;// 当前素材下载下来以后的下载路径
	private boolean isRead = false; //是否已经从数据库中读取数据时有效，如果false表示没有对应的数据
	private byte[] thumbnailData;//通过网络下载得到的缩略图的二进制数据
	/**
	 * canceled starts as true. The volatile fields are written by download work and read from
	 * other threads.
	 */
	private volatile boolean canceled = true;//此素材的下载任务是否被取消，默认取消的

	private String saveDirPath;//素材下载缓存到内部下载目录的路径
	private volatile String fileName;//文件保存的名字，不包括路径
	private volatile long downloadedSize;//已经下载的数据大小，单位字节
	private volatile long fileSize;//服务器返回的文件大小，也就是总大小

	public boolean isRead() {
		return isRead;
	}
	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	public boolean isCanceled() {
		return canceled;
	}


	/**
   	 * 取消此素材的下载任务
     */
	void cancel() { setCanceled(true); }

	void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public Type getType() {
		// Example: propertyType 2 maps to values()[1], which is STICKER. A value above 4 throws
		// ArrayIndexOutOfBoundsException.
		return propertyType <= 0 ? null : Type.values()[propertyType-1];
	}

    void setType(Type type) {
        this.propertyType = type.ordinal()+1;
    }

    public int getId() {
        return id;
    }
    void setId(int id) {
        this.id = id;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    /**
     * @return 未知字段，忽略
     */
    public String getPublishDateFrom() {
        return publishDateFrom;
    }

    /**
     *
     * @return 获得素材的类型，(PhotoFrame=1,Sticker=2, TextFrame=3, Collage=4)
     */
    public int getPropertyType() {
        return propertyType;
    }
    void setPropertyType(int propertyType) {
        this.propertyType = propertyType;
    }

    /**
     * @return 素材是否最新
     */
    public boolean isNew() {
        return isNew == 1;
    }

    /**
     * 设置下载路径
     * @param downloadPath
     */
    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    /**
     *
     * @return 当前下载素材的当前下载路径
     */
    public String getDownloadPath() {
        return downloadPath;
    }

    /**
     * @return 获得素材的名称
     */
    public String getName() {
        return name;
    }
    void setName(String name) {
        this.name = name;
    }

    /**
     * @return 获得素材的描述信息
     */
    public String getDescription() {
        return description;
    }
    void setDescription(String description) {
        this.description = description;
    }

    public String getThumbnail() {
        return thumbnail;
    }
    void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public byte[] getThumbnailData() {
        return thumbnailData;
    }
    public void setThumbnailData(byte[] thumbnailData) {
        this.thumbnailData = thumbnailData;
    }

    /**
     * @return 获取当前素材文件大小
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * @return 返回素材文件的全路径
     */
    public String getFilePath() {
    	// This is plain string concatenation, so saveDirPath has to end with a separator. For
    	// example, "/data/m/" + "a.zip" gives "/data/m/a.zip".
    	return getSaveDirPath()+getFileName();
    }

    /**
     * @return 获取素材压缩包的解压缩路径
     */
    public String getUnZipedPath() {
    	// The path is cut at its last dot, which can fall in the directory part. For example,
    	// "/data/m/a.zip" becomes "/data/m/a", and a path with no dot gives null.
    	return TextUtils.isEmpty(getFilePath()) || !(getFilePath().contains(".")) ?
                null :getFilePath().substring(0, getFilePath().lastIndexOf("."));
    }

    void setFileSize(long size){
    	this.fileSize = size;
    }

    /**
     * @return 已经下载的文件的大小
     */
    public long getDownloadedSize() {
		return downloadedSize;
	}
    void setDownloadedSize(long downloadedSize) {
		this.downloadedSize = downloadedSize;
	}
    /**
     * Synchronized on this object so that concurrent appends do not interleave the
     * read-modify-write of +=. volatile alone only guarantees visibility.
     */
    synchronized void appendDownloadedSize(long count) {
		this.downloadedSize += count;
	}

    /**
     * @return 下载文件的路径，此网址是文件下载时使用的网址
     */
    public String getDownloadUrl() {
		return downloadPath;
	}

    /**
     * 设置文件的保存的名字，不附上路径
     * @param fileName 文件的名字
     */
    public void setFileName(String fileName) {
		this.fileName = fileName;
	}

    /**
     * @return 获取文件保存得文件名
     */
    public String getFileName() {
		return fileName;
	}

    /**
     * 设置文件保存的文件夹路径，不附上文件名字
     * @param saveDirPath 文件保存的路径
     */
    public void setSaveDirPath(String saveDirPath) {
		this.saveDirPath = saveDirPath;
	}

    /**
     * @return 获取文件保存得路径，
     */
    public String getSaveDirPath() {
		return saveDirPath;
	}

	@Override
	public String toString() {
		return "Material{" +
                "canceled=" + canceled +
                ", updatedAt='" + updatedAt + '\'' +
                ", id=" + id+
                ", thumbnail='" + thumbnail + '\'' +
                ", propertyType=" + propertyType +
                ", publishDateFrom='" + publishDateFrom + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", isNew=" + isNew +
                ", description='" + description + '\'' +
                ", name='" + name + '\'' +
                ", downloadPath='" + downloadPath + '\'' +
                ", saveDirPath='" + saveDirPath + '\'' +
				", fileName='" + fileName + '\'' +
				", downloadedSize=" + downloadedSize +
                ", fileSize="+fileSize+
        '}';
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof Material)) return false;

        Material material = (Material) o;

        // Only the id is compared, so two materials with the same id but different types or paths
        // are equal.
        return id == material.id;

    }

    @Override
    public int hashCode() {
        // Equals 527 + id, which keeps it consistent with equals.
        return 17 * 31 + id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 注意顺序，构造函数里面的赋值顺序不要错乱
     * @param dest
     * @param flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel field for field.
        dest.writeString(updatedAt);
        dest.writeString(publishDateFrom);
        dest.writeString(createdAt);
        dest.writeInt(isNew);
        dest.writeInt(propertyType);
        dest.writeInt(id);
        dest.writeString(thumbnail);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(downloadPath);
        dest.writeString(saveDirPath);
        dest.writeString(fileName);
        dest.writeLong(downloadedSize);
        dest.writeLong(fileSize);
        // The boolean is stored as 1 or 0, because it is read back with readInt() == 1.
        dest.writeInt(canceled?1:0);
    }

    public static final Creator CREATOR = new Creator<Material>() {
        @Override
        public Material createFromParcel(Parcel source) {
            Material material = new Material();
            material.updatedAt = source.readString();
            material.publishDateFrom = source.readString();
            material.createdAt = source.readString();
            material.isNew = source.readInt();
            material.propertyType = source.readInt();
            material.id = source.readInt();
            material.thumbnail = source.readString();
            material.name = source.readString();
            material.description = source.readString();
            material.downloadPath = source.readString();
            material.saveDirPath = source.readString();
            material.fileName = source.readString();
            material.downloadedSize = source.readLong();
            material.fileSize = source.readLong();
            material.canceled = source.readInt() == 1;
            return material;
        }

        @Override
        public Material[] newArray(int size) {
            // A negative size is clamped to an empty array.
            return new Material[size > 0 ? size : 0];
        }
    };
}
