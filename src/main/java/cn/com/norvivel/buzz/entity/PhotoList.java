/*
 * Wraps a PhotoInfo list in one Serializable object, which VideoGridFragment reads back from its
 * Bundle argument "list".
 */
package cn.com.norvivel.buzz.entity;

import java.io.Serializable;
import java.util.List;

public class PhotoList implements Serializable {
    private List<PhotoInfo> list;

    public List<PhotoInfo> getList() {
        return list;
    }

    public void setList(List<PhotoInfo> list) {
        this.list = list;
    }
}
