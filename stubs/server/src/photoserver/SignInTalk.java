/*
 * Part of the stand-in server (see StandInServer): what is said and shown at a check-in. Comments made at a
 * place, replies and replies to replies, check-in photos with their comments and replies, friends' latest
 * moods and photo shares. Check-in records are the SignIns area's "signIns"; their comments are
 * "signInComments" (registerId, userId, content, date, replyCount), which SignInServlet adds to when a
 * check-in carries a mood. Tables of this area:
 *   signInPhotos          registerId, fileName, date (SignIns counts them)
 *   signInCommentReplies  commentId, userId, content, date, replyCount
 *   signInReplyReplies    replyId (a signInCommentReplies id), userId, content, date
 *   signInPhotoComments   photoId, userId, content, date, replyCount
 *   signInPhotoReplies    replyId (a signInPhotoComments id), userId, content, date
 *   signInPhotoShares     photoId, fromId, toId
 */
package photoserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class SignInTalk {
    private SignInTalk() {
    }

    /** Comments (10 a page) or photos made at a place: "discourse|photo & lat & lng & location & actId [& page]". */
    public static String SignInTotalServlet(Request r) {
        String[] f = r.fields();
        boolean discourse = "discourse".equals(f[0]);
        int end = discourse ? f.length - 2 : f.length - 1; // actId's place; a comment page ends with the page
        if (!r.isPost() || f.length < 5 || !(discourse || "photo".equals(f[0]))) {
            return null;
        }
        String location = String.join("&", Arrays.copyOfRange(f, 3, end));
        List<Map<String, String>> registers = Store.table("signIns").where(s -> samePlace(s, f[1], f[2], location, f[end]));
        TreeMap<Integer, String> recs = new TreeMap<>(Collections.reverseOrder()); // newest first
        for (Map<String, String> s : registers) {
            Map<String, String> u = user(s.get("userId"));
            if (discourse) {
                for (Map<String, String> c : comments().where("registerId", s.get("id"))) {
                    recs.put(number(c.get("id")), c.get("id") + "&" + c.get("content") + "&" + c.get("date") + "&" + s.get("userId") + "&"
                        + text(u, "petName") + "&" + text(u, "photoUrl") + "&" + c.get("replyCount"));
                }
            } else {
                for (Map<String, String> p : photos().where("registerId", s.get("id"))) {
                    recs.put(number(p.get("id")), s.get("userId") + "&" + text(u, "petName") + "&" + text(u, "photoUrl") + "&" + p.get("id") + "&"
                        + p.get("fileName") + "&" + s.get("location") + "&" + p.get("date") + "&"
                        + photoComments().where("photoId", p.get("id")).size() + "&" + s.get("id"));
                }
            }
        }
        List<String> list = new ArrayList<>(recs.values());
        return "{" + (discourse ? page(list, f[f.length - 1], 10) : String.join(";", list)) + "}";
    }

    /** A comment on one's own check-in record: "registerId & comment". */
    public static String RegisterCommentServlet(Request r) {
        String[] f = r.fields();
        Map<String, String> s = Store.table("signIns").get(number(f[0]));
        if (s == null || f.length < 2) {
            return "fail";
        }
        comments().insert("registerId", s.get("id"), "userId", s.get("userId"), "content", f[1], "date", now(), "replyCount", "0");
        return "success";
    }

    /** GET: a record's comments, 10 a page. POST: a reply to a reply, "replyId & comment & userId". */
    public static String SignInDiscourseServlet(Request r) {
        if (r.isPost()) {
            String[] f = r.fields();
            Map<String, String> reply = replies().get(number(f[0]));
            String comment = String.join("&", Arrays.copyOfRange(f, 1, Math.max(1, f.length - 1)));
            return reply == null ? "fail" : answer(replyReplies(), reply, "replyId", comment, f[f.length - 1]);
        }
        List<String> recs = new ArrayList<>();
        for (Map<String, String> c : comments().where("registerId", r.get("registerId"))) {
            recs.add(c.get("id") + "&" + c.get("content") + "&" + c.get("date") + "&" + c.get("replyCount"));
        }
        Collections.reverse(recs);
        return "{" + page(recs, r.get("pageIndex"), 10) + "}";
    }

    /** GET: a record's photos. POST: an upload, "signIn_images/<registerId>/<file>|" then the JPEG bytes. */
    public static String SignInPhotoServlet(Request r) {
        if (!r.isPost()) {
            List<String> recs = new ArrayList<>();
            for (Map<String, String> p : photos().where("registerId", r.get("registerId"))) {
                recs.add(p.get("id") + "&" + p.get("fileName") + "&" + p.get("date"));
            }
            return "{" + String.join(";", recs) + "}";
        }
        byte[] b = r.bodyBytes;
        int bar = 0;
        while (bar < b.length && b[bar] != '|') {
            bar++;
        }
        String[] path = new String(b, 0, bar, java.nio.charset.StandardCharsets.UTF_8).split("/");
        if (bar == b.length || path.length < 3 || Store.table("signIns").get(number(path[1])) == null) {
            return "上传失败";
        }
        byte[] jpeg = Arrays.copyOfRange(b, bar + 1, b.length);
        String dir = "uploadImages/signIn_images/" + path[1] + "/";
        Files.put(dir + path[2], jpeg);
        Files.put(dir + "thumbnail/" + path[2], jpeg);
        Files.put("uploadImages/signIn_images//" + path[1] + "/" + path[2], jpeg);
        String date = now();
        return "{" + photos().insert("registerId", path[1], "fileName", path[2], "date", date) + "&" + date + "}";
    }

    /** GET: a photo's comments, 5 a page. POST: "[handlerParam&]photoId & userId & comment & date". */
    public static String SignInPhotoCommentServlet(Request r) {
        if (!r.isPost()) {
            List<String> recs = new ArrayList<>();
            for (Map<String, String> c : photoComments().where("photoId", r.get("photoId"))) {
                Map<String, String> u = user(c.get("userId"));
                recs.add(text(u, "petName") + "&" + text(u, "photoUrl") + "&" + c.get("content") + "&" + c.get("date") + "&"
                    + c.get("id") + "&" + c.get("replyCount") + "&" + c.get("userId"));
            }
            Collections.reverse(recs);
            return "{" + page(recs, r.get("pageIndex"), 5) + "}";
        }
        String[] f = r.fields();
        int n = f.length;
        if (n < 4 || photos().get(number(f[n - 4])) == null) {
            return "fail";
        }
        String photoId = f[n - 4];
        String userId = f[n - 3];
        if (photoComments().first(c -> c.get("photoId").equals(photoId) && c.get("userId").equals(userId)
                && c.get("content").equals(f[n - 2])) != null) {
            return "exists";
        }
        return "success&" + photoComments().insert("photoId", photoId, "userId", userId, "content", f[n - 2], "date", f[n - 1],
            "replyCount", "0");
    }

    /** GET: a photo comment's replies, 5 a page. POST: "replyId & comment & date & userId". */
    public static String SignInPhotoReplyServlet(Request r) {
        if (!r.isPost()) {
            return "{" + page(replyRecords(photoReplies().where("replyId", r.get("photo_comment_id"))), r.get("pageIndex"), 5) + "}";
        }
        String[] f = r.fields();
        Map<String, String> comment = photoComments().get(number(f[0]));
        if (comment == null || f.length < 4) {
            return "fail";
        }
        String text = String.join("&", Arrays.copyOfRange(f, 1, f.length - 2));
        return answer(photoReplies(), comment, "replyId", text, f[f.length - 1]);
    }

    /** Replies to a reply, 5 a page. */
    public static String SignInUserReplyServlet(Request r) {
        return "{" + page(replyRecords(replyReplies().where("replyId", r.get("replyId"))), r.get("pageIndex"), 5) + "}";
    }

    /** GET ?register_comment_id: a comment's replies, 5 a page; GET ?userId: friends' latest moods. POST a reply. */
    public static String FriendSignInServlet(Request r) {
        List<String> recs = new ArrayList<>();
        if (r.isPost()) {
            String[] f = r.fields();
            Map<String, String> comment = comments().get(f.length < 3 ? 0 : number(f[1]));
            if (comment == null) {
                return "fail";
            }
            return answer(replies(), comment, "commentId", f[2], f[0]);
        }
        if (r.has("userId")) {
            for (Map<String, String> friend : Store.table("friends").where("userId", r.get("userId"))) {
                Map<String, String> latest = null;
                for (Map<String, String> s : Store.table("signIns").where("userId", friend.get("friendId"))) {
                    for (Map<String, String> c : comments().where("registerId", s.get("id"))) {
                        latest = latest == null || Integer.parseInt(c.get("id")) > Integer.parseInt(latest.get("id")) ? c : latest;
                    }
                }
                if (latest != null) {
                    Map<String, String> u = user(friend.get("friendId"));
                    recs.add(latest.get("id") + "&" + text(u, "petName") + "&" + text(u, "photoUrl") + "&" + latest.get("content")
                        + "&" + latest.get("date") + "&" + latest.get("replyCount") + "&" + friend.get("friendId"));
                }
            }
            return "{" + String.join(";", recs) + "}";
        }
        for (Map<String, String> c : replies().where("commentId", r.get("register_comment_id"))) {
            Map<String, String> u = user(c.get("userId"));
            recs.add(c.get("id") + "&" + text(u, "petName") + "&" + text(u, "photoUrl") + "&" + c.get("content") + "&"
                + c.get("date") + "&" + c.get("replyCount") + "&" + c.get("userId"));
        }
        Collections.reverse(recs);
        return "{" + page(recs, r.get("pageIndex"), 5) + "}";
    }

    /** "registerPhotoReviewTotal & photoId": the photo's comment count. */
    public static String CommonServlet(Request r) {
        String[] f = r.fields();
        if (!"registerPhotoReviewTotal".equals(f[0]) || f.length < 2) {
            return null;
        }
        return "{" + photoComments().where("photoId", f[1].trim()).size() + "}";
    }

    /** A check-in photo shared with friends: "photoId & userId & ids" (activity photos are the Photos area's). */
    public static String ActPhotoShareServlet(Request r) {
        String[] f = r.fields();
        if (!r.isPost() || f.length < 3 || photos().get(number(f[0])) == null) {
            return null;
        }
        for (String to : f[2].split(",")) {
            if (!to.trim().isEmpty()) {
                Store.table("signInPhotoShares").insert("photoId", f[0].trim(), "fromId", f[1], "toId", to.trim());
            }
        }
        return "{success}";
    }

    /** Stores a reply under its parent, counting it there: "{success&<id>}", or "{exists}" for the same text from the same user. */
    private static String answer(Store.Table table, Map<String, String> parent, String key, String text, String userId) {
        String id = parent.get("id");
        if (table.first(c -> c.get(key).equals(id) && c.get("userId").equals(userId.trim()) && c.get("content").equals(text)) != null) {
            return "{exists}";
        }
        int reply = table.insert(key, id, "userId", userId.trim(), "content", text, "date", now(), "replyCount", "0");
        synchronized (parent) {
            parent.put("replyCount", String.valueOf(number(parent.get("replyCount")) + 1));
        }
        return "{success&" + reply + "}";
    }

    private static List<String> replyRecords(List<Map<String, String>> rows) {
        List<String> recs = new ArrayList<>();
        for (Map<String, String> c : rows) {
            Map<String, String> u = user(c.get("userId"));
            recs.add(text(u, "petName") + "&" + text(u, "photoUrl") + "&" + c.get("content") + "&" + c.get("date") + "&"
                + c.get("userId"));
        }
        Collections.reverse(recs);
        return recs;
    }

    /** The records of page pageIndex (empty or missing = 0), joined by ';'. */
    private static String page(List<String> recs, String pageIndex, int size) {
        int from = Math.max(0, number(pageIndex)) * size;
        return from >= recs.size() ? "" : String.join(";", recs.subList(from, Math.min(recs.size(), from + size)));
    }

    /** The same place: the location text and, within about 100 m, lat and lng; an event's actId when given. */
    private static boolean samePlace(Map<String, String> s, String lat, String lng, String location, String actId) {
        try {
            return location.equals(s.get("location")) && Math.abs(Double.parseDouble(lat) - Double.parseDouble(s.get("lat"))) < 0.001
                && Math.abs(Double.parseDouble(lng) - Double.parseDouble(s.get("lng"))) < 0.001
                && (number(actId) == 0 || actId.trim().equals(s.get("actId")));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Map<String, String> user(String id) {
        return Users.get(number(id));
    }

    private static String text(Map<String, String> u, String field) {
        String v = u == null ? null : u.get(field);
        return v == null || v.isEmpty() ? "null" : v;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    private static Store.Table comments() {
        return Store.table("signInComments");
    }

    private static Store.Table replies() {
        return Store.table("signInCommentReplies");
    }

    private static Store.Table replyReplies() {
        return Store.table("signInReplyReplies");
    }

    private static Store.Table photos() {
        return Store.table("signInPhotos");
    }

    private static Store.Table photoComments() {
        return Store.table("signInPhotoComments");
    }

    private static Store.Table photoReplies() {
        return Store.table("signInPhotoReplies");
    }
}
