/*
 * Stand-in server (see StandInServer), check-in area: custom places (InsertNewAddress), check-ins
 * (SignInServlet), a place's summary and a user's history (SignInRecordServlet) and the users who
 * checked in at a place (PersonsQueryServlet userType 1-3).
 *
 * Tables of this area:
 *   customPlaces    name, addr, type, lng, lat, phone (lat/lng as the client sent them)
 *   signIns         one record a user, place and activity: userId, location, lat, lng, actionId (0 = none), count, date, seq
 *   signInComments  registerId (a signIns id), userId, content, date, replyCount (a check-in's mood)
 *   signInPhotos    registerId, fileName, date (stored by the photo uploads, counted here)
 */
package photoserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SignIns {
    /** Records this close (metres) with the same location text are one place. */
    private static final double SAME_PLACE = 50;
    private static final int PAGE = 10;
    private static int seq;

    private SignIns() {
    }

    /** A custom place: insert (name&addr&type&lng&lat&phone) or search (type&key&radius&lat&lng). */
    public static synchronized String InsertNewAddress(Request r) {
        String[] f = r.fields();
        if (f.length < 5) {
            return "fail";
        }
        int n = f.length;
        if (isInt(f[0]) && isInt(f[n - 3]) && isNumber(f[n - 2]) && isNumber(f[n - 1])) {
            return searchPlaces(Integer.parseInt(f[0]), join(f, 1, n - 3), Integer.parseInt(f[n - 3]),
                    Double.parseDouble(f[n - 2]), Double.parseDouble(f[n - 1]));
        }
        // user text may hold '&': the type, longitude and latitude are the numeric triple
        for (int i = n - 4; i >= 1; i--) {
            if (isInt(f[i]) && isNumber(f[i + 1]) && isNumber(f[i + 2])) {
                String name = f[0].trim();
                String addr = join(f, 1, i);
                String phone = join(f, i + 3, n);
                double lat = Double.parseDouble(f[i + 2]), lng = Double.parseDouble(f[i + 1]);
                Store.Table places = Store.table("customPlaces");
                if (places.first(p -> p.get("name").equals(name)
                        && metres(lat, lng, num(p.get("lat")), num(p.get("lng"))) < SAME_PLACE) != null) {
                    return "exists";
                }
                places.insert("name", name, "addr", "addr".equals(addr) ? "" : addr, "type", f[i], "lng", f[i + 1],
                        "lat", f[i + 2], "phone", "phoneNum".equals(phone) ? "" : phone);
                return "success";
            }
        }
        return "fail";
    }

    private static String searchPlaces(int type, String key, int radius, double lat, double lng) {
        List<Map<String, String>> found = Store.table("customPlaces").where(p -> (type < 0 || String.valueOf(type).equals(p.get("type")))
                && ("search".equals(key) || p.get("name").contains(key) || p.get("addr").contains(key))
                && metres(lat, lng, num(p.get("lat")), num(p.get("lng"))) <= radius);
        found.sort((a, b) -> Double.compare(metres(lat, lng, num(a.get("lat")), num(a.get("lng"))),
                metres(lat, lng, num(b.get("lat")), num(b.get("lng")))));
        List<String> records = new ArrayList<>();
        for (Map<String, String> p : found) {
            records.add(p.get("name") + "&addr" + p.get("addr") + "&" + p.get("type") + "&" + p.get("lng") + "&" + p.get("lat")
                    + "&phone" + p.get("phone"));
        }
        return braces(records, "");
    }

    /** A check-in: userId&location&date&lat&lng&comment&actId; a mood is stored as a comment. */
    public static synchronized String SignInServlet(Request r) {
        String[] f = r.fields();
        int n = f.length;
        if (n < 7 || !isInt(f[0]) || !isNumber(f[n - 4]) || !isNumber(f[n - 3])) {
            return "fail";
        }
        int userId = Integer.parseInt(f[0].trim());
        String location = join(f, 1, n - 5), date = f[n - 5], actId = actId(f[n - 1]);
        double lat = num(f[n - 4]), lng = num(f[n - 3]);
        Map<String, String> record = own(userId, location, lat, lng, actId);
        if (record == null) {
            int id = Store.table("signIns").insert("userId", String.valueOf(userId), "location", location, "lat", f[n - 4],
                    "lng", f[n - 3], "actionId", actId, "count", "0");
            record = Store.table("signIns").get(id);
        }
        record.put("count", String.valueOf(Integer.parseInt(record.get("count")) + 1));
        record.put("date", date);
        record.put("seq", String.valueOf(++seq));
        if (!f[n - 2].trim().isEmpty()) {
            Store.table("signInComments").insert("registerId", record.get("id"), "userId", String.valueOf(userId),
                    "content", f[n - 2].trim(), "date", date, "replyCount", "0");
        }
        return "success";
    }

    /**
     * POST lng&lat&location&userId&actId: the place's summary for that user. GET ?id=&pageIndex=&actionId=:
     * a user's records, newest first.
     */
    public static synchronized String SignInRecordServlet(Request r) {
        if (!r.isPost()) {
            return history(r.getInt("id", 0), r.getInt("pageIndex", 0), actId(r.get("actionId")));
        }
        String[] f = r.fields();
        int n = f.length;
        if (n < 5 || !isNumber(f[0]) || !isNumber(f[1]) || !isInt(f[n - 2])) {
            return "{}";
        }
        int userId = Integer.parseInt(f[n - 2].trim());
        double lng = num(f[0]), lat = num(f[1]);
        String location = join(f, 2, n - 2);
        List<Map<String, String>> here = Store.table("signIns").where(s -> s.get("location").equals(location)
                && metres(lat, lng, num(s.get("lat")), num(s.get("lng"))) < SAME_PLACE);
        here.sort((a, b) -> Integer.parseInt(b.get("seq")) - Integer.parseInt(a.get("seq")));
        Set<String> visitors = new LinkedHashSet<>();
        List<String> friends = new ArrayList<>(), focus = new ArrayList<>(), others = new ArrayList<>();
        int photos = 0, comments = 0;
        for (Map<String, String> s : here) {
            String other = s.get("userId");
            if (visitors.add(other) && !other.equals(String.valueOf(userId))) {
                (related("friends", "friendId", userId, other) ? friends
                        : related("follows", "focusId", userId, other) ? focus : others).add(other);
            }
            photos += Store.table("signInPhotos").where("registerId", s.get("id")).size();
            comments += Store.table("signInComments").where("registerId", s.get("id")).size();
        }
        Map<String, String> mine = own(userId, location, lat, lng, actId(f[n - 1]));
        return "{" + (mine == null ? "0" : mine.get("count")) + "&" + friends.size() + "&" + ids(friends) + "&" + focus.size()
                + "&" + ids(focus) + "&" + others.size() + "&" + ids(others) + "&" + visitors.size() + "&" + photos + "&"
                + comments + "&" + (mine == null ? "0" : mine.get("id")) + "}";
    }

    private static String history(int userId, int page, String actId) {
        List<Map<String, String>> mine = Store.table("signIns").where(s -> s.get("userId").equals(String.valueOf(userId))
                && ("0".equals(actId) || actId.equals(s.get("actionId"))));
        mine.sort((a, b) -> Integer.parseInt(b.get("seq")) - Integer.parseInt(a.get("seq")));
        List<String> records = new ArrayList<>();
        for (Map<String, String> s : mine.subList(Math.min(mine.size(), page * PAGE), Math.min(mine.size(), page * PAGE + PAGE))) {
            List<Map<String, String>> photos = Store.table("signInPhotos").where("registerId", s.get("id"));
            records.add(s.get("location") + "&" + s.get("date") + "&" + s.get("count") + "&" + s.get("id") + "&"
                    + Store.table("signInComments").where("registerId", s.get("id")).size() + "&" + photos.size() + "&"
                    + (photos.isEmpty() ? "null" : photos.get(0).get("fileName")));
        }
        return braces(records, "");
    }

    /** The users of ?ids= who checked in at a place, for the friends (1), follows (2) or others (3) list. */
    public static synchronized String PersonsQueryServlet(Request r) {
        int type = r.getInt("userType", 0);
        if (type < 1 || type > 3 || r.get("ids") == null) {
            return null;
        }
        List<String> records = new ArrayList<>();
        for (String id : r.get("ids").split(",")) {
            Map<String, String> user = isInt(id) ? Users.get(Integer.parseInt(id.trim())) : null;
            if (user != null) {
                records.add(user.get("id") + "&" + text(user.get("petName")) + "&" + text(user.get("photoUrl")) + "&"
                        + (isInt(String.valueOf(user.get("age"))) ? user.get("age") : "0"));
            }
        }
        return braces(records, ";");
    }

    private static Map<String, String> own(int userId, String location, double lat, double lng, String actId) {
        return Store.table("signIns").first(s -> s.get("userId").equals(String.valueOf(userId)) && s.get("actionId").equals(actId)
                && s.get("location").equals(location) && metres(lat, lng, num(s.get("lat")), num(s.get("lng"))) < SAME_PLACE);
    }

    private static boolean related(String table, String field, int userId, String other) {
        return Store.table(table).first(x -> String.valueOf(userId).equals(x.get("userId")) && other.equals(x.get(field))) != null;
    }

    /** Records joined by ';' in braces, as many as fit the client's 10 KB read. */
    private static String braces(List<String> records, String end) {
        StringBuilder out = new StringBuilder("{");
        for (String rec : records) {
            String next = (out.length() > 1 ? ";" : "") + rec;
            if ((out + next + end + "}").getBytes(StandardCharsets.UTF_8).length > 9000) {
                break;
            }
            out.append(next);
        }
        return out.append(out.length() > 1 ? end : "").append("}").toString();
    }

    private static String ids(List<String> ids) {
        return ids.isEmpty() ? " " : String.join(",", ids);
    }

    /** An activity id; none (missing, "null", 0) is "0". */
    private static String actId(String value) {
        return isInt(value) ? String.valueOf(Integer.parseInt(value.trim())) : "0";
    }

    private static String join(String[] f, int from, int to) {
        return String.join("&", Arrays.copyOfRange(f, from, Math.max(from, to))).trim();
    }

    private static String text(String value) {
        return value == null || value.isEmpty() ? "null" : value;
    }

    private static boolean isInt(String s) {
        return s != null && s.trim().matches("-?\\d+");
    }

    private static boolean isNumber(String s) {
        return s != null && s.trim().matches("-?\\d+(\\.\\d+)?(E-?\\d+)?");
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
