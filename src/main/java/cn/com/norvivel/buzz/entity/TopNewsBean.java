/*
 * A news item built once through its constructor, with no setters. Of its six values, only title,
 * imagePath and url can be read back; id, eventType and content are stored but have no getter.
 */
package cn.com.norvivel.buzz.entity;

public class TopNewsBean {
    private String id;
    private String eventType;
    private String title;
    private String imagePath;
    private String url;
    private String content;

    public TopNewsBean(String id, String eventType, String title, String imagePath, String url, String content) {
        this.id = id;
        this.eventType = eventType;
        this.title = title;
        this.imagePath = imagePath;
        this.url = url;
        this.content = content;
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
}
