/*
 * Stand-in server (see BuzzServer): the home screen's news banner and the activities list, over the
 * events this server holds. Each event's picture is a one-colour PNG that this server makes and serves.
 */
package buzzserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class HomeApi {

    /** An activity (event) as the app reads it; top ones are also news in the home banner. */
    public static class Event {
        public int id, eventType = 1, publishFlg = 1, userType, publishType = 1, pushFlg, pushType, createId = 1;
        public String title, imagePath, url = "", pushInfo = "", content;
        public long publishDateFrom, createdAt, updatedAt;
        transient boolean top;
    }

    private static final long DAY = 24 * 3600 * 1000L;

    static void register(final BuzzServer s) {
        // newest first: the lists below keep this order
        final List<Event> events = new CopyOnWriteArrayList<Event>();
        String[][] seed = {
                {"夏日亲子摄影大赛", "<p>上传您和宝宝的合影，赢取<b>精美相册</b>。</p>", "", "0xF4A261"},
                {"成长微电影征集", "<p>用成长微电影记录宝宝的一年。</p>", "movie", "0x2A9D8F"},
                {"拼图模板上新", "<p>十款新拼图模板，限时免费下载。</p>", "", "0xE76F51"},
                {"会员专享优惠券", "<p style=\"color:#264653\">会员凭券购买绘本享<b>八折</b>（省20%）。</p>", "", "0x264653"},
                {"周末手工课", "<p>报名参加周末亲子手工课。</p>", "", "0xE9C46A"},
                {"宝宝笑脸墙", "<p>晒出宝宝的笑脸，登上笑脸墙。</p>", "", "0x8AB17D"},
                {"节日相框", "<p>节日相框已上线。</p>", "", "0xB56576"},
                {"新用户礼包", "<p>新注册用户可领取礼包一份。</p>", "", "0x6D597A"}};
        long now = System.currentTimeMillis();
        for (int i = 0; i < seed.length; i++) {
            Event e = new Event();
            e.id = i + 1;
            e.title = seed[i][0];
            e.content = seed[i][1];
            // an event with a page of its own opens it in the browser; this server serves the page
            e.url = seed[i][2].isEmpty() ? "" : s.put("/event/" + e.id + ".html",
                    ("<html><body><h1>" + e.title + "</h1>" + e.content + "</body></html>").getBytes(StandardCharsets.UTF_8),
                    "text/html; charset=utf-8");
            e.imagePath = s.put("/images/event/" + e.id + ".png", png(Color.decode(seed[i][3]), 520, 288), "image/png");
            e.publishDateFrom = e.createdAt = e.updatedAt = now - i * DAY;
            e.top = i < 3;
            events.add(e);
        }

        s.route("/v2/top/news", r -> {
            List<Map<String, Object>> news = new ArrayList<Map<String, Object>>();
            for (Event e : events) {
                if (e.top) {
                    news.add(BuzzServer.map("id", e.id, "eventType", e.eventType, "title", e.title,
                            "imagePath", e.imagePath, "url", e.url, "content", e.content));
                }
            }
            return BuzzServer.ok(BuzzServer.map("count", news.size(), "events", news));
        });

        // page is 1-based; limit events a page
        s.route("/v1/event/list", r -> {
            int page = Math.max(1, Integer.parseInt(r.param("page")));
            int limit = Math.max(1, Integer.parseInt(r.param("limit")));
            int from = Math.min(events.size(), (page - 1) * limit);
            List<Event> slice = new ArrayList<Event>(events.subList(from, Math.min(events.size(), from + limit)));
            return BuzzServer.ok(BuzzServer.map("count", events.size(), "events", slice));
        });
    }

    /** A one-colour PNG of w x h. */
    static byte[] png(Color color, int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
