/*
 * Stand-in server (see StandInServer), part Photos: albums and their photos, activity photos, photo reviews
 * and photo shares, and the uploaded bytes served back under uploadImages/ (Files).
 * Tables: albums (userId, name, secret "1"/"0", cover file or absent), photos (dirId, file, date),
 * actPhotos (actId, file, date), photoReviews and actPhotoReviews (photoId, userId, comment, time),
 * photoShares (photoId, fromId, toId).
 */
package photoserver;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class Photos {
    private Photos() {
    }

    /** Album list (GET) and album photo upload (POST). */
    public static String PhotoAlbumServlet(Request r) {
        if (r.isPost()) {
            return upload(r, "photos", "dirId");
        }
        boolean all = "all".equals(r.get("visible"));
        StringBuilder out = new StringBuilder();
        for (Map<String, String> a : albums().where("userId", r.getInt("userId", 0))) {
            if (all || "0".equals(a.get("secret"))) {
                out.append(out.length() == 0 ? "" : ";").append(a.getOrDefault("cover", "null")).append('&')
                    .append(a.get("name")).append('&').append(photos().where("dirId", a.get("id")).size())
                    .append('&').append(a.get("id"));
            }
        }
        return "{" + out + "}";
    }

    /** Activity album list (GET) and activity photo upload (POST). */
    public static String ActionPhotoAlbumServlet(Request r) {
        if (r.isPost()) {
            return upload(r, "actPhotos", "actId");
        }
        StringBuilder out = new StringBuilder();
        for (Map<String, String> p : Store.table("actPhotos").where("actId", r.getInt("actionId", 0))) {
            out.append(out.length() == 0 ? "" : ";").append(p.get("id")).append('&').append(p.get("file"))
                .append('&').append(p.get("date"));
        }
        return "{" + out + "}";
    }

    /** Album operations (POST, first field) and an album photo's review page (GET). */
    public static String LoadImageServlet(Request r) {
        if (!r.isPost()) {
            return reviewPage(Store.table("photoReviews"), r);
        }
        String[] f = r.fields();
        switch (f[0]) {
            case "createPhotoAblum": {
                String middle = r.body.substring(f[0].length() + 1, r.body.lastIndexOf('&'));
                int slash = middle.indexOf('/');
                String name = middle.substring(slash + 1);
                if (slash < 0 || name.isEmpty() || name.length() > 20) {
                    return "{0}";
                }
                return "{" + albums().insert("userId", middle.substring(0, slash), "name", name,
                    "secret", "1".equals(f[f.length - 1]) ? "1" : "0") + "}";
            }
            case "getPhotoNames": {
                Map<String, String> album = album(f[2], f[1]);
                StringBuilder out = new StringBuilder();
                for (Map<String, String> p : album == null ? List.<Map<String, String>>of() : photos().where("dirId", f[2])) {
                    out.append(out.length() == 0 ? "" : ";").append(p.get("id")).append('&').append(p.get("file"));
                }
                return "{" + out + "}";
            }
            case "updateFirstFile": {
                Map<String, String> album = album(f[3], f[2]);
                if (album == null || photo(f[3], f[1]) == null) {
                    return "{fail}";
                }
                album.put("cover", f[1]);
                return "{success}";
            }
            case "imageExists": {
                for (String dir : Arrays.asList(f[1] + "/" + f[3], "actionList_images/" + f[3], "signIn_images/" + f[3])) {
                    if (Files.get("uploadImages/" + dir + "/" + f[2]) != null) {
                        return "{exists}";
                    }
                }
                return "{no}";
            }
            case "photoReview":
                return review(Store.table("photoReviews"), Arrays.copyOfRange(f, 1, f.length));
            default:
                return null;
        }
    }

    /** Review totals of an album photo and of an activity photo; other CommonServlet calls are not ours. */
    public static String CommonServlet(Request r) {
        String[] f = r.fields();
        String table = !r.isPost() || f.length != 2 ? null
            : f[0].equals("userPhotoReviewTotal") ? "photoReviews" : f[0].equals("actPhotoReviewTotal") ? "actPhotoReviews" : null;
        return table == null ? null : "{" + Store.table(table).where("photoId", f[1].trim()).size() + "}";
    }

    /** An activity photo's review page (GET) and a new review (POST photoId&userId&comment&time). */
    public static String ActionPhotoCommentServlet(Request r) {
        Store.Table reviews = Store.table("actPhotoReviews");
        return r.isPost() ? review(reviews, r.fields()) : reviewPage(reviews, r);
    }

    /** The login user's friends (GET) and an activity photo shared with some of them (POST photoId&userId&ids). */
    public static String ActPhotoShareServlet(Request r) {
        if (!r.isPost()) {
            StringBuilder out = new StringBuilder();
            for (Map<String, String> f : Store.table("friends").where("userId", r.getInt("userId", 0))) {
                Map<String, String> u = Users.get(Integer.parseInt(f.get("friendId")));
                if (u != null) {
                    out.append(out.length() == 0 ? "" : ";").append(u.get("id")).append('&').append(text(u, "petName"))
                        .append('&').append(text(u, "remark")).append('&').append(text(u, "photoUrl"));
                }
            }
            return "{" + out + "}";
        }
        String[] f = r.fields();
        if (f.length < 3 || Store.table("actPhotos").get(Integer.parseInt(f[0].trim())) == null) {
            return null; // not an activity photo: a check-in photo share (SignInTalk)
        }
        for (String to : f[2].split(",")) {
            if (!to.trim().isEmpty()) {
                Store.table("photoShares").insert("photoId", f[0].trim(), "fromId", f[1], "toId", to.trim());
            }
        }
        return "{success}";
    }

    /** Body "<path text>|<jpeg>": the path names the store (uploadImages/<path>) and its album or activity. */
    private static String upload(Request r, String table, String key) {
        byte[] b = r.bodyBytes;
        int bar = 0;
        while (bar < b.length && b[bar] != '|') {
            bar++;
        }
        String[] path = new String(b, 0, bar, StandardCharsets.UTF_8).split("/");
        if (bar >= b.length || path.length != 3 || path[2].isEmpty()) {
            return "{上传失败}";
        }
        if ("photos".equals(table) && album(path[1], path[0]) == null) {
            return "{相册不存在}";
        }
        byte[] image = Arrays.copyOfRange(b, bar + 1, b.length);
        String dir = "uploadImages/" + path[0] + "/" + path[1] + "/";
        Files.put(dir + path[2], image);
        Files.put(dir + "thumbnail/" + path[2], image);
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        Store.Table photos = Store.table(table);
        photos.delete(p -> p.get(key).equals(path[1]) && p.get("file").equals(path[2]));
        int id = photos.insert(key, path[1], "file", path[2], "date", date);
        if ("photos".equals(table)) {
            albums().get(Integer.parseInt(path[1])).putIfAbsent("cover", path[2]);
        }
        return "{" + id + "&" + date + "}";
    }

    /** fields: photoId, userId, comment, time. */
    private static String review(Store.Table reviews, String[] f) {
        if (f.length < 4 || f[2].trim().isEmpty()) {
            return "{fail}";
        }
        if (reviews.first(v -> v.get("photoId").equals(f[0]) && v.get("userId").equals(f[1]) && v.get("comment").equals(f[2])) != null) {
            return "{exists}";
        }
        reviews.insert("photoId", f[0], "userId", f[1], "comment", f[2], "time", f[3]);
        return "{success}";
    }

    /** petName&photoUrl&comment&time&userId, newest first, 5 a page. */
    private static String reviewPage(Store.Table reviews, Request r) {
        List<Map<String, String>> all = reviews.where("photoId", r.getInt("photoId", 0));
        StringBuilder out = new StringBuilder();
        int page = r.getInt("pageIndex", 0);
        for (int i = all.size() - 1 - page * 5, n = 0; i >= 0 && n < 5; i--, n++) {
            Map<String, String> v = all.get(i);
            Map<String, String> u = Users.get(Integer.parseInt(v.get("userId")));
            out.append(out.length() == 0 ? "" : ";").append(u == null ? "null" : text(u, "petName")).append('&')
                .append(u == null ? "null" : text(u, "photoUrl")).append('&').append(v.get("comment")).append('&')
                .append(v.get("time")).append('&').append(v.get("userId"));
        }
        return "{" + out + "}";
    }

    private static String text(Map<String, String> user, String field) {
        String value = user.get(field);
        return value == null || value.isEmpty() ? "null" : value;
    }

    private static Store.Table albums() {
        return Store.table("albums");
    }

    private static Store.Table photos() {
        return Store.table("photos");
    }

    /** The album dirId if that owner has it, else null. */
    private static Map<String, String> album(String dirId, String ownerId) {
        Map<String, String> a = albums().first(x -> x.get("id").equals(dirId.trim()));
        return a != null && a.get("userId").equals(ownerId.trim()) ? a : null;
    }

    private static Map<String, String> photo(String dirId, String file) {
        return photos().first(p -> p.get("dirId").equals(dirId.trim()) && p.get("file").equals(file));
    }
}
