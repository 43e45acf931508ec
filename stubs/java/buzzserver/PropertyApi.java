/*
 * Stand-in server (see BuzzServer): the photo area's endpoints. Materials of the four types (1 photo frame,
 * 2 sticker, 3 text frame, 4 collage template) that the app lists, page by page, and downloads as zip packages
 * that this server builds from placeholder files; their latest update times; the photo labels; the upload of a
 * photo and the change of its title.
 */
package buzzserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Builds 48 materials at registration, twelve of each type, and routes a generated thumbnail and
 * zip for each one. The listing, label and photo routes then read and change in-memory lists that
 * their lambdas share, so uploads and title changes last only as long as the process.
 */
public class PropertyApi {

    /** A material as the app's Material reads it. */
    public static class Material {
        public int id, propertyType, isNew;
        public String name, description, thumbnail, createdAt, updatedAt, publishDateFrom, downloadPath;
    }

    /** An uploaded photo. */
    static class Photo {
        int id;
        String owner, title, tag, tagDate, shareToPc, photo, thumbnail;
    }

    static final String[] TYPE_NAMES = {"相框", "贴纸", "文字模板", "拼图模板"};
    static final String[] TYPE_FILES = {"photo_frame", "sticker", "text_frame", "collage_template"};
    static final int PER_TYPE = 12;
    private static final long DAY = 24 * 3600 * 1000L;

    static void register(final BuzzServer s) {
        final List<Material> materials = new CopyOnWriteArrayList<Material>();
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Truncated to whole seconds, with dates a whole number of days apart: n = 3 is two days
        // before now. The format pads every field, so the strings compare in date order.
        long now = System.currentTimeMillis() / 1000 * 1000;
        for (int type = 1; type <= 4; type++) {
            for (int n = 1; n <= PER_TYPE; n++) {
                final int packageType = type, packageNo = n;
                Material m = new Material();
                m.id = type * 100 + n;
                m.propertyType = type;
                m.name = TYPE_NAMES[type - 1] + n;
                m.description = TYPE_NAMES[type - 1] + "素材包" + n;
                // the newest first; the two newest of each type are new
                m.createdAt = m.updatedAt = m.publishDateFrom = format.format(new Date(now - (n - 1) * DAY));
                m.isNew = n <= 2 ? 1 : 0;
                String base = "/materials/" + TYPE_FILES[type - 1] + "_" + n;
                m.thumbnail = s.baseUrl() + base + "_thumb.png";
                m.downloadPath = s.baseUrl() + base + ".zip";
                s.route(base + "_thumb.png", r -> new BuzzServer.Blob(png(hue(packageType * 31 + packageNo), 200, 200, 0), "image/png"));
                s.route(base + ".zip", r -> new BuzzServer.Blob(zip(packageFiles(packageType, packageNo)), "application/zip"));
                materials.add(m);
            }
        }

        s.route("/v1/property/lastestUpdate", r -> {
            // An empty pt counts as 0 and gives the newest time of each type present. Times are
            // fixed at registration, so the answer never changes while the server runs.
            int pt = r.param("pt").isEmpty() ? 0 : Integer.parseInt(r.param("pt"));
            Map<String, Object> times = new LinkedHashMap<String, Object>();
            for (Material m : materials) {
                String key = "TYPE" + m.propertyType;
                if ((pt == 0 || pt == m.propertyType)
                        && (!times.containsKey(key) || m.updatedAt.compareTo((String) times.get(key)) > 0)) {
                    times.put(key, m.updatedAt);
                }
            }
            return BuzzServer.ok(times);
        });

        s.route("/v1/property/list", r -> {
            if (r.member == null) {
                return BuzzServer.notLoggedIn();
            }
            int pt = Integer.parseInt(r.param("pt"));
            int page = Math.max(1, Integer.parseInt(r.param("page")));
            int limit = Integer.parseInt(r.param("limit"));
            List<Material> ofType = new ArrayList<Material>();
            String latest = null;
            for (Material m : materials) {
                if (m.propertyType == pt) {
                    ofType.add(m);
                    latest = latest == null || m.updatedAt.compareTo(latest) > 0 ? m.updatedAt : latest;
                }
            }
            // A page past the end gives an empty list rather than an error: with 12 materials,
            // limit 12 and page 2, from is min(12, 12) = 12 and subList(12, 12) is empty.
            int from = Math.min(ofType.size(), (page - 1) * limit);
            return BuzzServer.ok(BuzzServer.map("amount", ofType.size(), "lastestUpdateDatetime", latest,
                    "properties", ofType.subList(from, Math.min(ofType.size(), from + limit))));
        });

        final List<Photo> photos = new CopyOnWriteArrayList<Photo>();
        final String[] seedLabels = {"成长", "生日", "旅行", "家人", "节日"};

        s.route("/v1/label/list", r -> {
            LinkedHashSet<String> names = new LinkedHashSet<String>();
            for (String label : seedLabels) {
                names.add(label);
            }
            for (Photo p : photos) {
                if (!p.tag.isEmpty()) {
                    names.add(p.tag);
                }
            }
            List<String> all = new ArrayList<String>(names);
            // Ids are 1-based positions in the merged list: seed labels first, then photo tags in
            // upload order, with repeats dropped by the set.
            int page = Math.max(1, Integer.parseInt(r.param("page")));
            int limit = Integer.parseInt(r.param("limit"));
            List<Map<String, Object>> labels = new ArrayList<Map<String, Object>>();
            for (int i = (page - 1) * limit; i < Math.min(all.size(), page * limit); i++) {
                labels.add(BuzzServer.map("id", i + 1, "name", all.get(i)));
            }
            return BuzzServer.ok(BuzzServer.map("amount", all.size(), "labels", labels));
        });

        // the app's HttpUploadFile: multipart fields name, title, tag, tagDate, shareToPc and files photo, thumbnail
        s.route("/v1/photo/upload", r -> {
            if (r.member == null) {
                return BuzzServer.notLoggedIn();
            }
            if (!r.files.containsKey("photo") || !r.files.containsKey("thumbnail")) {
                return BuzzServer.answer("J000001", "缺少照片。");
            }
            Photo p = new Photo();
            // The id is the list size plus one at upload time.
            p.id = photos.size() + 1;
            p.owner = r.member.userId;
            p.title = r.param("title");
            p.tag = r.param("tag");
            p.tagDate = r.param("tagDate");
            p.shareToPc = r.param("shareToPc");
            p.photo = s.put("/photos/" + p.id + ".png", r.files.get("photo"), "image/png");
            p.thumbnail = s.put("/photos/" + p.id + "_thumb.png", r.files.get("thumbnail"), "image/png");
            photos.add(p);
            r.member.log.add("photo upload " + p.id);
            return BuzzServer.ok(BuzzServer.map("id", String.valueOf(p.id), "title", p.title, "photo", p.photo,
                    "thumbnail", p.thumbnail));
        });

        s.route("/v1/photo/title/update", r -> {
            if (r.member == null) {
                return BuzzServer.notLoggedIn();
            }
            for (Photo p : photos) {
                // The id is compared as a decimal string, and only against the caller's own
                // photos, so another member's photo gets the same not-found answer.
                if (String.valueOf(p.id).equals(r.param("id")) && p.owner.equals(r.member.userId)) {
                    p.title = r.param("title");
                    p.shareToPc = r.param("shareToPc");
                    return BuzzServer.ok(null);
                }
            }
            return BuzzServer.answer("J000001", "照片不存在。");
        });
    }

    /** The files of package n of a type: plain placeholders the app's editor and collage screens read. */
    static Map<String, byte[]> packageFiles(int type, int n) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        switch (type) {
            case 1: // photo frames: flat PNGs, a coloured border around a clear middle
                for (int i = 1; i <= 2; i++) {
                    files.put("frame_" + n + "_" + i + ".png", png(hue(n * 7 + i), 440, 498, 24));
                }
                break;
            case 2: // stickers: flat images, drawn for 5x density
                for (int i = 1; i <= 3; i++) {
                    files.put("sticker_" + n + "_" + i + ".png", png(hue(n * 11 + i), 240, 240, 0));
                }
                break;
            case 3: // text frames: text_config.json and its images
                files.put("text_config.json", ("{\"android\":[{\"image\":\"frame.png\",\"thumbnail\":\"thumb.png\","
                        + "\"config\":{\"color\":\"#333333\",\"font\":\"FZY3K.TTF\",\"fontSize\":90,\"left\":40,\"top\":40,"
                        + "\"right\":40,\"bottom\":40,\"textDefault\":\"文字" + n + "\"}}]}").getBytes(StandardCharsets.UTF_8));
                files.put("frame.png", png(hue(n * 13), 500, 250, 12));
                files.put("thumb.png", png(hue(n * 13), 80, 40, 3));
                break;
            default:
                files.putAll(collageTemplateFiles(n));
                break;
        }
        return files;
    }

    /**
     * The files of collage template package n (type 4), in the form that the collage screens
     * read from a downloaded package folder.
     */
    static Map<String, byte[]> collageTemplateFiles(int n) throws IOException {
        // two templates: 2 to 4 upright strips, and two slots cut on a slant; points in the frame's pixels
        int w = 400, h = 452, k = 2 + n % 3, strip = (w - 24 - (k - 1) * 12) / k;
        List<int[][]> strips = new ArrayList<int[][]>();
        for (int i = 0; i < k; i++) {
            int x = 12 + i * (strip + 12);
            strips.add(new int[][]{{x, 12}, {x + strip, 12}, {x + strip, h - 12}, {x, h - 12}});
        }
        List<int[][]> slant = new ArrayList<int[][]>();
        slant.add(new int[][]{{12, 12}, {w - 12, 12}, {w - 12, 150}, {12, 300}});
        slant.add(new int[][]{{12, 318}, {w - 12, 168}, {w - 12, h - 12}, {12, h - 12}});
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        List<Map<String, Object>> config = new ArrayList<Map<String, Object>>();
        int t = 0;
        for (List<int[][]> slots : java.util.Arrays.asList(strips, slant)) {
            String frame = "collage_" + n + "_" + (++t) + ".png";
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(hue(n * 17 + t));
            g.fillRect(0, 0, w, h);
            g.setComposite(java.awt.AlphaComposite.Clear);
            List<Map<String, Object>> params = new ArrayList<Map<String, Object>>();
            for (int[][] slot : slots) {
                java.awt.Polygon hole = new java.awt.Polygon();
                List<String> points = new ArrayList<String>();
                for (int[] p : slot) {
                    hole.addPoint(p[0], p[1]);
                    points.add("{" + p[0] + "," + p[1] + "}");
                }
                g.fillPolygon(hole);
                params.add(BuzzServer.map("rotation", 0, "pointArray", points, "type", "POLYGON"));
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            files.put(frame, out.toByteArray());
            config.add(BuzzServer.map("thumnailName", frame, "coverImage", frame, "imageCount", slots.size(),
                    "ImagePhotosArr", params));
        }
        files.put("jigsawpuzzle_config.json", new com.google.gson.Gson().toJson(config).getBytes(StandardCharsets.UTF_8));
        return files;
    }

    static Color hue(int i) {
        return Color.getHSBColor((i % 20) / 20f, 0.7f, 0.9f);
    }

    /** A PNG of one colour; with a border width, only a border of that width, clear inside. */
    static byte[] png(Color color, int w, int h, int border) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        if (border > 0) {
            g.setComposite(java.awt.AlphaComposite.Clear);
            g.fillRect(border, border, w - 2 * border, h - 2 * border);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            zip.putNextEntry(new ZipEntry(f.getKey()));
            zip.write(f.getValue());
            zip.closeEntry();
        }
        zip.close();
        return out.toByteArray();
    }
}
