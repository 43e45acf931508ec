/*
 * An album as a name plus its list of PhotoInfo entries; VideoFolderAdapter shows the name, the
 * list's size and a thumbnail of the first entry.
 */
package cn.com.norvivel.buzz.entity;

import java.util.List;

public class AlbumInfo {
    private int image_id;
    private String name_album;
    private List<PhotoInfo> list;

    public void setImage_id(int image_id) {
        this.image_id = image_id;
    }

    public String getName_album() {
        return name_album;
    }

    public void setName_album(String name_album) {
        this.name_album = name_album;
    }

    public List<PhotoInfo> getList() {
        return list;
    }

    public void setList(List<PhotoInfo> list) {
        this.list = list;
    }
}
