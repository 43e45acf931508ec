package cn.com.norvivel.buzz.photos.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The uris of the gallery's images by their MediaStore id, filled while the gallery is read.
 */
public class ThumbnailsUtil {

    private static final Map<Integer, String> hash = new HashMap<Integer, String>();

    public static String MapgetHashValue(int id, String defaultValue) {
        String value = hash.get(id);
        return value == null ? defaultValue : value;
    }

    public static void put(int id, String uri) {
        hash.put(id, uri);
    }

    public static void clear() {
        hash.clear();
    }
}
