/*
 * Holds one event item whose seventeen fields are all set once in the constructor and have no
 * setters. Every field is a String, dates and flags included, so any parsing is left to the
 * reader. Only the id, title, image path, url, update time and content have getters.
 */
package cn.com.norvivel.buzz.entity;

public class Event {
    private String id;
    private String eventType;
    private String title;
    private String imagePath;
    private String url;
    private String publishDateFrom;
    private String publishFlg;
    private String userType;
    private String publishType;
    private String pushFlg;
    private String pushType;
    private String pushInfo;
    private String createId;
    private String updateId;
    private String createdAt;
    private String updatedAt;
    private String content;

    /**
     * All seventeen parameters are Strings, so the compiler cannot catch two swapped arguments;
     * callers must pass them in exactly this order.
     */
    public Event(String id, String eventType, String title, String imagePath, String url, String publishDateFrom, String publishFlg, String userType, String publishType, String pushFlg, String pushType, String pushInfo, String createId, String updateId, String createdAt, String updatedAt, String content) {
        this.id = id;
        this.eventType = eventType;
        this.title = title;
        this.imagePath = imagePath;
        this.url = url;
        this.publishDateFrom = publishDateFrom;
        this.publishFlg = publishFlg;
        this.userType = userType;
        this.publishType = publishType;
        this.pushFlg = pushFlg;
        this.pushType = pushType;
        this.pushInfo = pushInfo;
        this.createId = createId;
        this.updateId = updateId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getUrl() {
        return url;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getContent() {
        return content;
    }
}
