/*
 * Stand-in server (see BuzzServer): the micro-film endpoints. An upload keeps the film and its cover as files
 * the server serves, and gives the film an id; the title (the film's description) can be changed by its owner.
 */
package buzzserver;

import buzzserver.BuzzServer.Member;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CinemaApi {

    /** An uploaded film. */
    public static class Movie {
        public int id;
        public Member owner;
        public String title, videoUrl, coverUrl;
    }

    public static final Map<Integer, Movie> movies = new ConcurrentHashMap<Integer, Movie>();
    private static final AtomicInteger ids = new AtomicInteger();

    static void register(final BuzzServer s) {
        s.route("/v1/movie/upload", r -> {
            if (r.member == null) {
                return BuzzServer.notLoggedIn();
            }
            byte[] video = r.files.get("video");
            byte[] cover = r.files.get("cover");
            if (video == null || video.length == 0 || cover == null || cover.length == 0) {
                return BuzzServer.answer("J000001", "文件不能为空。");
            }
            Movie m = new Movie();
            m.id = ids.incrementAndGet();
            m.owner = r.member;
            m.title = r.param("description");
            m.videoUrl = s.put("/files/movie/" + m.id + ".mp4", video, "video/mp4");
            m.coverUrl = s.put("/files/movie/" + m.id + ".jpg", cover, "image/jpeg");
            movies.put(m.id, m);
            return BuzzServer.ok(BuzzServer.map("id", m.id, "videoUrl", m.videoUrl, "coverUrl", m.coverUrl));
        });
        s.route("/v1/movie/title/update", r -> {
            if (r.member == null) {
                return BuzzServer.notLoggedIn();
            }
            Movie m;
            try {
                m = movies.get(Integer.parseInt(r.param("id")));
            } catch (NumberFormatException e) {
                m = null;
            }
            if (m == null || m.owner != r.member) {
                return BuzzServer.answer("J000001", "微电影不存在。");
            }
            m.title = r.param("title");
            return BuzzServer.ok(null);
        });
    }
}
