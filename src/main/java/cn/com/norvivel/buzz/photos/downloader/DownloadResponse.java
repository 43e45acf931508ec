/*
 * Declares the payload type of this HttpResponse: a DownloadResult that holds a count, a
 * latest-update timestamp string and a list of Material entries.
 */
package cn.com.norvivel.buzz.photos.downloader;

import cn.com.norvivel.buzz.https.HttpResponse;

import java.util.Arrays;
import java.util.List;

public class DownloadResponse extends HttpResponse<DownloadResponse.DownloadResult> {
    
    public static final class DownloadResult {
        private int amount;
        private String lastestUpdateDatetime;
        private List<Material> properties;
        
        public int getMaterialsCount() {
            // Returns the stored amount field, which is kept apart from properties and is not
            // checked against the list's size.
            return amount;
        }
        
        public String getLatestUpdateDatetime() {
            return lastestUpdateDatetime;
        }
        
        public List<Material> getProperties() {
            return properties;
        }

        @Override
        public String toString() {
            // The fields are joined with no separator between them, and the list is printed
            // through an array copy.
            return "DownloadResult{" +
                    "amount=" + amount +
                    "lastestUpdateDatetime=" + lastestUpdateDatetime +
                    "properties=" + Arrays.toString(properties.toArray(new Material[properties.size()])) +
                    "}";
        }
    }
}
