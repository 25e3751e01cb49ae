/*
 * Stand-in server (see StandInServer), part of the stand-in for the app's HTTP server: friends' and followed users'
 * activities (MyFriendActServlet), nearby activities (CommonServlet handler=neiActivity), activity search
 * (ActivitySearchServlet), invitations (InvisFriendAttActServlet, CreateActivityServlet handler=invisited), activity
 * comments (ActionCommentServlet) and the update package a stored version points at (UpdateVersionServlet POST).
 * Reads activities as the events area stores them (creatorId, isOpen, lati, longi, typeId, state "1" = cancelled) and
 * actClasses (a type's parentId is its class); writes invites (actId, userId, fromId) and versions (version, apkUrl,
 * notes). Own table: actComments (actId, userId, comment, time).
 */
package photoserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class EventSearch {
    private static final int PAGE = 10;
    private static final int COMMENT_PAGE = 5;

    private EventSearch() {
    }

    /** Friends / followed users who created activities, and the activities one of them created. */
    public static String MyFriendActServlet(Request r) {
        int userId = r.getInt("userId", 0);
        int friendId = r.getInt("friendId", 0);
        switch (String.valueOf(r.get("handler"))) {
            case "loadFriends":
                return creators(Store.table("friends").where("userId", userId), "friendId", EventSearch::live, r);
            case "loadFocus":
                return creators(Store.table("follows").where("userId", userId), "focusId", EventSearch::open, r);
            case "loadActList":
                return records(Store.table("activities").where(a -> live(a) && created(a, friendId)), r);
            case "loadFocusActList":
                return records(Store.table("activities").where(a -> open(a) && created(a, friendId)), r);
            default:
                return null;
        }
    }

    /** Open activities whose place lies inside the box. */
    public static String CommonServlet(Request r) {
        if (!"neiActivity".equals(r.get("handler"))) {
            return null;
        }
        double minLat = num(r.get("minLati")), maxLat = num(r.get("maxLati"));
        double minLon = num(r.get("minLongi")), maxLon = num(r.get("maxLongi"));
        return records(Store.table("activities").where(a -> {
            double lat = num(a.get("lati")), lon = num(a.get("longi"));
            return open(a) && lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon;
        }), r);
    }

    /** The body page&from&to&keyword&province&city&county&classId&typeId; an empty or "0" filter matches all. */
    public static String ActivitySearchServlet(Request r) {
        String[] f = r.fields();
        if (f.length < 9) {
            return "";
        }
        Date from = time(f[1]), to = time(f[2]);
        List<Map<String, String>> found = Store.table("activities").where(a -> open(a)
                && (from == null || !at(a, "end").before(from)) && (to == null || !at(a, "start").after(to))
                && (f[3].isEmpty() || text(a, "title").contains(f[3]) || text(a, "introduce").contains(f[3]))
                && same(f[4], a.get("province")) && same(f[5], a.get("city")) && same(f[6], a.get("district"))
                && (any(f[7]) || f[7].equals(classOf(a))) && (any(f[8]) || f[8].equals(a.get("typeId"))));
        found.sort(Comparator.comparing(a -> at(a, "start")));
        return "{" + page(found, (int) num(f[0]), PAGE, EventSearch::record) + "}";
    }

    /** The user's friends who are neither the creator nor already invited to or applied for the activity. */
    public static String InvisFriendAttActServlet(Request r) {
        String actId = r.get("actId");
        Map<String, String> act = Store.table("activities").get(r.getInt("actId", 0));
        StringBuilder out = new StringBuilder();
        for (Map<String, String> friend : Store.table("friends").where("userId", r.getInt("userId", 0))) {
            String id = friend.get("friendId");
            Map<String, String> user = Users.get(Integer.parseInt(id));
            if (user == null || act == null || id.equals(act.get("creatorId")) || joined(actId, id)) {
                continue;
            }
            out.append(out.length() == 0 ? "" : ";").append(id).append('&').append(text(user, "petName")).append('&')
                    .append(text(user, "remark")).append('&').append(text(user, "photoUrl"));
        }
        return out.length() == 0 ? "" : "{" + out + "}";
    }

    /** Stores an invitation for each listed friend not yet invited or applied. */
    public static String CreateActivityServlet(Request r) {
        if (!"invisited".equals(r.get("handler"))) {
            return null;
        }
        String actId = r.get("actId");
        if (Store.table("activities").get(r.getInt("actId", 0)) == null) {
            return "fail";
        }
        for (String friend : String.valueOf(r.get("friends")).split(",")) {
            if (!friend.trim().isEmpty() && !joined(actId, friend.trim())) {
                Store.table("invites").insert("actId", actId, "userId", friend.trim(), "fromId", r.get("userId"));
            }
        }
        return "success";
    }

    /** An activity's comments, newest first, 5 a page; POST actId&userId&comment&time stores one. */
    public static String ActionCommentServlet(Request r) {
        Store.Table comments = Store.table("actComments");
        if (r.isPost()) {
            String[] f = r.fields();
            if (f.length < 4 || Store.table("activities").get((int) num(f[0])) == null || f[2].trim().isEmpty()) {
                return "fail";
            }
            if (comments.first(c -> c.get("actId").equals(f[0]) && c.get("userId").equals(f[1])
                    && c.get("comment").equals(f[2])) != null) {
                return "exists";
            }
            comments.insert("actId", f[0], "userId", f[1], "comment", f[2], "time", f[3]);
            return "success";
        }
        List<Map<String, String>> list = comments.where("actId", r.get("actionId"));
        java.util.Collections.reverse(list);
        return "{" + page(list, r.getInt("pageIndex", 0), COMMENT_PAGE, c -> {
            Map<String, String> user = Users.get((int) num(c.get("userId")));
            return (user == null ? "游客" : text(user, "petName")) + "&" + (user == null ? "null" : text(user, "photoUrl"))
                    + "&" + c.get("comment").replace(';', ',') + "&" + c.get("time") + "&" + c.get("userId");
        }) + "}";
    }

    /** POST ?version=&notes=&file=name with the package's bytes stores them and the version pointing at them; without file it withdraws the version. */
    public static String UpdateVersionServlet(Request r) {
        if (!r.isPost() || r.get("version") == null) {
            return null;
        }
        if (r.get("file") == null) {
            Store.table("versions").delete(v -> r.get("version").equals(v.get("version")));
            return "success";
        }
        String path = "apk/" + r.get("file");
        Files.put(path, r.bodyBytes);
        Store.table("versions").insert("version", r.get("version"), "notes", String.valueOf(r.get("notes")),
                "apkUrl", "http://photoserver.example:" + StandInServer.PORT + StandInServer.ROOT + path);
        return "success";
    }

    // --- the activity record the lists share (actId&title&introduce&address&feeType&date label&classId&start&end&photoUrl)

    private static String record(Map<String, String> a) {
        Date start = at(a, "start"), end = at(a, "end");
        SimpleDateFormat label = new SimpleDateFormat("MM月dd日 HH时mm分"), full = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return a.get("id") + "&" + text(a, "title") + "&" + text(a, "introduce") + "&"
                + text(Map.of("a", blank(a.get("city")) + blank(a.get("district")) + blank(a.get("street"))), "a") + "&"
                + (a.get("feeTypeId") == null ? "2" : a.get("feeTypeId")) + "&" + label.format(start) + "~" + label.format(end)
                + "&" + (classOf(a) == null ? "0" : classOf(a)) + "&" + full.format(start) + "&" + full.format(end) + "&"
                + text(Users.get((int) num(a.get("creatorId"))), "photoUrl");
    }

    private static String records(List<Map<String, String>> list, Request r) {
        list.sort(Comparator.comparing((Map<String, String> a) -> num(a.get("id"))).reversed());
        String page = page(list, r.getInt("pageIndex", 0), PAGE, EventSearch::record);
        return page.isEmpty() ? "" : "{" + page + "}";
    }

    /** userId&petName&remark&photoUrl&count for each linked user with activities that pass. */
    private static String creators(List<Map<String, String>> links, String field, Predicate<Map<String, String>> shown, Request r) {
        List<String> rows = new ArrayList<>();
        for (Map<String, String> link : links) {
            int id = (int) num(link.get(field));
            Map<String, String> user = Users.get(id);
            long count = Store.table("activities").where(a -> shown.test(a) && created(a, id)).size();
            if (user != null && count > 0) {
                rows.add(id + "&" + text(user, "petName") + "&" + text(user, "remark") + "&" + text(user, "photoUrl") + "&" + count);
            }
        }
        String page = page(rows, r.getInt("pageIndex", 0), PAGE, s -> s);
        return page.isEmpty() ? "" : "{" + page + "}";
    }

    private static <T> String page(List<T> list, int index, int size, java.util.function.Function<T, String> format) {
        StringBuilder out = new StringBuilder();
        for (int i = Math.max(index, 0) * size; i < list.size() && i < (Math.max(index, 0) + 1) * size; i++) {
            out.append(out.length() == 0 ? "" : ";").append(format.apply(list.get(i)));
        }
        return out.toString();
    }

    // --- rules

    private static boolean live(Map<String, String> a) {
        return !"1".equals(a.get("state"));
    }

    private static boolean open(Map<String, String> a) {
        return live(a) && !"0".equals(a.get("isOpen"));
    }

    private static boolean created(Map<String, String> a, int userId) {
        return String.valueOf(userId).equals(a.get("creatorId"));
    }

    /** Whether the user is already invited to, or applied for, the activity. */
    private static boolean joined(String actId, String userId) {
        Predicate<Map<String, String>> mine = x -> actId.equals(x.get("actId")) && userId.equals(x.get("userId"));
        return Store.table("invites").first(mine) != null || Store.table("applies").first(mine) != null;
    }

    /** The class of the activity's type (table actClasses: a type's parentId is its class). */
    private static String classOf(Map<String, String> a) {
        Map<String, String> type = Store.table("actClasses").get((int) num(a.get("typeId")));
        return type == null ? null : type.get("parentId");
    }

    private static boolean any(String id) {
        return id.isEmpty() || "0".equals(id);
    }

    private static boolean same(String wanted, String value) {
        return wanted.isEmpty() || wanted.equals(value);
    }

    private static String text(Map<String, String> row, String field) {
        String value = row == null ? null : row.get(field);
        return value == null || value.isEmpty() ? "null" : value.replace('&', ' ').replace(';', ',').replace('}', ')');
    }

    private static String blank(String value) {
        return value == null ? "" : value;
    }

    private static double num(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static Date at(Map<String, String> a, String field) {
        Date date = time(a.get(field));
        return date == null ? new Date(0) : date;
    }

    /** Reads "yyyy-M-d H:mm" (padded or not); null when unreadable. */
    private static Date time(String value) {
        try {
            return value == null ? null : new SimpleDateFormat("yyyy-M-d H:mm").parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
