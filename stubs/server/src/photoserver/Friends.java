/*
 * Stand-in server (see StandInServer), part "Friends": friend groups and friends, follow lists, friend requests
 * (read, confirm, the new-message poll) and the people searches. Own tables: positions (userId, lat, lon, date),
 * the places the nearby search was sent from.
 */
package photoserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class Friends {
    static final String NO_GROUP = "未分组";
    private static final int PAGE = 10;
    private static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private Friends() {
    }

    /** Friend list (queryFriendUser&uid) and follow lists (queryFocusUser / queryFoucsMeUser &uid&page). */
    public static String UserQueryServlet(Request r) {
        String[] f = r.fields();
        if (!r.isPost() || f.length < 2) {
            return null;
        }
        int uid = num(f[1]);
        switch (f[0]) {
            case "queryFriendUser": {
                List<Map<String, String>> rows = Store.table("friends").where("userId", uid);
                rows.sort(Comparator.comparingInt(row -> num(row.get("groupId"))));
                List<String> out = new ArrayList<>();
                for (Map<String, String> row : rows) {
                    Map<String, String> u = Users.get(num(row.get("friendId")));
                    if (u != null) {
                        out.add(groupName(row.get("groupId")) + "&" + u.get("id") + "&" + text(u.get("petName")) + "&"
                            + text(u.get("remark")) + "&" + text(u.get("photoUrl")));
                    }
                }
                return wrap(out);
            }
            case "queryFocusUser":
            case "queryFoucsMeUser": {
                boolean mine = f[0].equals("queryFocusUser");
                List<String> out = new ArrayList<>();
                for (Map<String, String> row : Store.table("follows").where(mine ? "userId" : "focusId", uid)) {
                    Map<String, String> u = Users.get(num(row.get(mine ? "focusId" : "userId")));
                    if (u != null) {
                        out.add(u.get("id") + "&" + text(u.get("petName")) + "&" + text(u.get("remark")) + "&"
                            + text(u.get("photoUrl")));
                    }
                }
                return wrap(page(out, f.length > 2 ? f[2] : ""));
            }
            default:
                return null;
        }
    }

    /** Groups by name per owner; "未分组" is the friends with no group. */
    public static String FriendGroupServlet(Request r) {
        String[] f = r.fields();
        if (f.length < 3) {
            return "{fail}";
        }
        int uid = num(f[1]);
        Store.Table groups = Store.table("friendGroups");
        Store.Table friends = Store.table("friends");
        switch (f[0]) {
            case "createFriendGroup": {
                String name = f[2].trim();
                if (name.isEmpty() || name.length() > 10) {
                    return "{fail}";
                }
                if (groupId(uid, name) != null) {
                    return "{exists}";
                }
                groups.insert("userId", String.valueOf(uid), "name", name);
                return "{success}";
            }
            case "modifyFriendGroup": {
                String name = f.length > 3 ? f[3].trim() : "";
                String old = groupId(uid, f[2]);
                if (name.isEmpty() || name.length() > 10 || old == null) {
                    return "{fail}";
                }
                if (groupId(uid, name) != null) {
                    return "{exists}";
                }
                if (old.equals("0")) {
                    String id = String.valueOf(groups.insert("userId", String.valueOf(uid), "name", name));
                    friends.where(row -> row.get("userId").equals(String.valueOf(uid)) && "0".equals(row.get("groupId")))
                        .forEach(row -> row.put("groupId", id));
                } else {
                    groups.get(num(old)).put("name", name);
                }
                return "{success}";
            }
            case "deleteFriendGroup": {
                String id = groupId(uid, f[2]);
                if (id == null) {
                    return "{fail}";
                }
                for (Map<String, String> row : friends.where(mine(uid, id))) {
                    unfriend(uid, num(row.get("friendId")));
                }
                groups.delete(row -> row.get("id").equals(id));
                return "{success}";
            }
            case "moveFriendGroup": {
                String from = groupId(uid, f[2]);
                String to = f.length > 3 ? groupId(uid, f[3]) : null;
                Map<String, String> row = from == null || to == null || f.length < 5 ? null
                    : friends.first(mine(uid, from).and(x -> x.get("friendId").equals(f[4].trim())));
                if (row == null) {
                    return "{fail}";
                }
                row.put("groupId", to);
                return "{success}";
            }
            case "deleteFriend":
                return f.length > 3 && unfriend(uid, num(f[3])) ? "{success}" : "{fail}";
            default:
                return null;
        }
    }

    /** Friend requests: updateState (read), confirm (become friends) and unread (the new-message poll). */
    public static String LeaveMessageServlet(Request r) {
        Store.Table messages = Store.table("messages");
        if (r.isPost()) {
            String[] f = r.fields();
            if (!f[0].equals("confirm") || f.length < 4) {
                return null;
            }
            int me = num(f[1]);
            int from = num(f[2]);
            if (Users.get(me) == null || Users.get(from) == null) {
                return "{fail}";
            }
            messages.where(m -> "friend".equals(m.get("type")) && m.get("fromId").equals(String.valueOf(from))
                && m.get("toId").equals(String.valueOf(me))).forEach(m -> m.put("state", "1"));
            if (Store.table("friends").first(mine(me, null).and(x -> x.get("friendId").equals(String.valueOf(from)))) != null) {
                return "{exist}";
            }
            String group = groupId(me, f[3]);
            if (group == null) {
                group = String.valueOf(Store.table("friendGroups").insert("userId", String.valueOf(me), "name", f[3].trim()));
            }
            Store.table("friends").insert("userId", String.valueOf(me), "friendId", String.valueOf(from), "groupId", group);
            Store.table("friends").insert("userId", String.valueOf(from), "friendId", String.valueOf(me), "groupId", "0");
            return "{true}";
        }
        String handle = r.get("handle");
        if ("updateState".equals(handle)) {
            Map<String, String> m = messages.get(r.getInt("msgId", 0));
            if (m == null) {
                return "{fail}";
            }
            m.put("state", "1");
            return "{true}";
        }
        if ("unread".equals(handle)) {
            // first record: the user's group names; then msgId&fromId&petName&photoUrl&date&content
            String uid = String.valueOf(r.getInt("userId", 0));
            List<String> out = new ArrayList<>();
            StringBuilder names = new StringBuilder(NO_GROUP);
            Store.table("friendGroups").where("userId", uid).forEach(g -> names.append('&').append(text(g.get("name"))));
            out.add(names.toString());
            for (Map<String, String> m : messages.where(m -> "friend".equals(m.get("type")) && uid.equals(m.get("toId"))
                && !"1".equals(m.get("state")))) {
                Map<String, String> u = Users.get(num(m.get("fromId")));
                if (u != null) {
                    String content = m.get("content") == null || m.get("content").isBlank() ? "请求加你为好友" : m.get("content");
                    out.add(m.get("id") + "&" + u.get("id") + "&" + text(u.get("petName")) + "&" + text(u.get("photoUrl"))
                        + "&" + text(m.get("date")) + "&" + text(content));
                }
            }
            return wrap(out);
        }
        return null;
    }

    /** Email search: {userId}, {} when no user has it. */
    public static String PrecisionQueryServlet(Request r) {
        String email = r.get("email") == null ? "" : r.get("email").trim();
        Map<String, String> u = Users.table().first(x -> email.equalsIgnoreCase(x.get("email")));
        return u == null ? "{}" : "{" + u.get("id") + "}";
    }

    /** Keyword search: likeSearch&kw&page, in nickname or signature. */
    public static String CommonServlet(Request r) {
        String[] f = r.fields();
        if (!r.isPost() || !f[0].equals("likeSearch") || f.length < 2) {
            return null;
        }
        String kw = f[1].trim();
        return results(u -> contains(u.get("petName"), kw) || contains(u.get("remark"), kw), f.length > 2 ? f[2] : "", "");
    }

    /** Base search: loginId&sex&ageMin&ageMax&moodId&province&city&county&page (sex -1, age 0&0, mood 0, ' ' = any). */
    public static String BaseQueryServlet(Request r) {
        String[] f = r.fields();
        if (!r.isPost() || f.length < 8) {
            return null;
        }
        String me = f[0].trim();
        return results(u -> !u.get("id").equals(me) && sex(u, f[1]) && age(u, f[2], f[3])
            && (num(f[4]) <= 0 || mood(f[4]).equals(u.get("statusDes")))
            && place(u.get("currProvince"), f[5]) && place(u.get("currCity"), f[6]) && place(u.get("currDistrict"), f[7]),
            f.length > 8 ? f[8] : "", "");
    }

    /** Same city or fellow townsman: loginId&ageMin&ageMax&sex&star&blood&ownSex&currP&currC&currD&birthP&birthC&birthD&page. */
    public static String CityQueryServlet(Request r) {
        String[] f = r.fields();
        if (f.length < 13) {
            return "{}";
        }
        String me = f[0].trim();
        return results(u -> !u.get("id").equals(me) && age(u, f[1], f[2]) && sex(u, f[3]) && any(u.get("star"), f[4])
            && any(u.get("bloodType"), f[5]) && (same(u.get("currProvince"), f[7]) && same(u.get("currCity"), f[8])
            || same(u.get("birthProvince"), f[10]) && same(u.get("birthCity"), f[11])),
            f.length > 13 ? f[13] : "", ";");
    }

    /**
     * Nearby: begin&end&metres&lat&lon&loginId&favIds&userType&page. The searcher's place is kept; the answer is the
     * users whose kept place lies within the distance and the time span (userType 1 friends, 2 followed, 3 others).
     */
    public static String PersonsQueryServlet(Request r) {
        String[] f = r.fields();
        if (!r.isPost() || f.length < 8) {
            return null;
        }
        double lat = dbl(f[3]);
        double lon = dbl(f[4]);
        String me = f[5].trim();
        Store.Table positions = Store.table("positions");
        if (f.length < 9 || f[8].trim().isEmpty()) {
            positions.delete(p -> p.get("userId").equals(me));
            positions.insert("userId", me, "lat", f[3].trim(), "lon", f[4].trim(), "date", LocalDateTime.now().format(MINUTES));
        }
        String begin = f[0].trim();
        String end = f[1].trim();
        double metres = dbl(f[2]);
        int type = num(f[7]);
        Predicate<Map<String, String>> near = u -> positions.first(p -> p.get("userId").equals(u.get("id"))
            && p.get("date").compareTo(begin) >= 0 && p.get("date").compareTo(end) <= 0
            && metres(lat, lon, dbl(p.get("lat")), dbl(p.get("lon"))) <= metres) != null;
        Predicate<Map<String, String>> friend = u -> Store.table("friends").first(mine(num(me), null)
            .and(x -> x.get("friendId").equals(u.get("id")))) != null;
        Predicate<Map<String, String>> followed = u -> Store.table("follows").first(x -> me.equals(x.get("userId"))
            && u.get("id").equals(x.get("focusId"))) != null;
        return results(u -> !u.get("id").equals(me) && near.test(u) && (type == 0 || type == 1 && friend.test(u)
            || type == 2 && followed.test(u) || type == 3 && !friend.test(u) && !followed.test(u)), f.length > 8 ? f[8] : "", "");
    }

    /**
     * Hobby match: sex&birthP&birthC&birthD&birthday&fav1&fav2&fav3&star&blood. The opposite sex from the same hometown
     * sharing a hobby: id&petName&photoUrl&birthday&age&starMatch&bloodMatch&star&blood&fav1&fav2&fav3;
     */
    public static String UserFavoriteServlet(Request r) {
        String[] f = r.fields();
        if (!r.isPost() || f.length < 10) {
            return null;
        }
        List<String> favs = List.of(f[5].trim(), f[6].trim(), f[7].trim());
        int star = num(f[8]);
        int blood = num(f[9]);
        StringBuilder out = new StringBuilder();
        for (Map<String, String> u : Users.table().where(u -> !f[0].trim().equals(u.get("sex"))
            && same(u.get("birthProvince"), f[1]) && same(u.get("birthCity"), f[2]))) {
            boolean shared = false;
            for (String k : new String[] {"fav1Id", "fav2Id", "fav3Id"}) {
                shared |= num(u.get(k)) > 0 && favs.contains(u.get(k));
            }
            if (shared) {
                int hisStar = num(u.get("star"));
                int hisBlood = num(u.get("bloodType"));
                out.append(u.get("id")).append('&').append(text(u.get("petName"))).append('&').append(text(u.get("photoUrl")))
                    .append('&').append(text(u.get("birthDay"))).append('&').append(age(u)).append('&')
                    .append(starMatch(star, hisStar)).append('&')
                    .append(blood == hisBlood ? "血型相同，性情相近" : "血型不同，性情互补").append('&').append(hisStar)
                    .append('&').append(hisBlood).append('&').append(num(u.get("fav1Id"))).append('&')
                    .append(num(u.get("fav2Id"))).append('&').append(num(u.get("fav3Id"))).append(';');
            }
        }
        return "{" + out + "}";
    }

    /** Signs share an element (fire, earth, air, water by id mod 4) or a friendly one (fire-air, earth-water). */
    static String starMatch(int a, int b) {
        if (a <= 0 || b <= 0) {
            return "星座不详";
        }
        int x = (a - 1) % 4;
        int y = (b - 1) % 4;
        return x == y ? "同一星象，非常相配" : (x + y == 2 || x + y == 4) ? "星象相合，比较相配" : "星象相异，需要磨合";
    }

    /** The QR list {id&petName&photoUrl&age;…}, 10 a page; end adds a ';' after each record. */
    private static String results(Predicate<Map<String, String>> test, String pageText, String end) {
        List<String> out = new ArrayList<>();
        for (Map<String, String> u : Users.table().where(test)) {
            out.add(u.get("id") + "&" + text(u.get("petName")) + "&" + text(u.get("photoUrl")) + "&" + age(u) + end);
        }
        return end.isEmpty() ? wrap(page(out, pageText)) : "{" + String.join("", page(out, pageText)) + "}";
    }

    private static boolean unfriend(int uid, int friendId) {
        return Store.table("friends").delete(row -> row.get("userId").equals(String.valueOf(uid))
            && row.get("friendId").equals(String.valueOf(friendId))
            || row.get("userId").equals(String.valueOf(friendId)) && row.get("friendId").equals(String.valueOf(uid))) > 0;
    }

    /** A user's friend rows, in one group when groupId is given. */
    private static Predicate<Map<String, String>> mine(int uid, String groupId) {
        return row -> row.get("userId").equals(String.valueOf(uid)) && (groupId == null || groupId.equals(row.get("groupId")));
    }

    /** The id of the user's group of that name, "0" for "未分组", null when none. */
    private static String groupId(int uid, String name) {
        String n = name == null ? "" : name.trim();
        if (n.equals(NO_GROUP)) {
            return "0";
        }
        Map<String, String> g = Store.table("friendGroups").first(x -> x.get("userId").equals(String.valueOf(uid)) && n.equals(x.get("name")));
        return g == null ? null : g.get("id");
    }

    private static String groupName(String id) {
        Map<String, String> g = num(id) > 0 ? Store.table("friendGroups").get(num(id)) : null;
        return g == null ? NO_GROUP : text(g.get("name"));
    }

    private static List<String> page(List<String> all, String pageText) {
        int from = Math.max(0, num(pageText)) * PAGE;
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + PAGE));
    }

    private static boolean sex(Map<String, String> u, String wanted) {
        return wanted.trim().equals("-1") || wanted.trim().equals(u.get("sex"));
    }

    private static boolean age(Map<String, String> u, String min, String max) {
        int a = age(u);
        return num(max) <= 0 || a >= num(min) && a <= num(max);
    }

    /** From the birthday (y-M-d) when known, else the stored age. */
    static int age(Map<String, String> u) {
        try {
            String[] d = u.get("birthDay").trim().split("[- ]");
            LocalDate born = LocalDate.of(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2]));
            return java.time.Period.between(born, LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return Math.max(0, num(u.get("age")));
        }
    }

    /** The mood's text: Profiles keeps a user's mood as the text of its list. */
    private static String mood(String id) {
        String text = Profiles.find(Profiles.MOODS, id, 1);
        return text == null ? "" : text;
    }

    private static boolean any(String value, String wanted) {
        return num(wanted) <= 0 || String.valueOf(num(wanted)).equals(value);
    }

    private static boolean place(String value, String wanted) {
        return wanted.trim().isEmpty() || wanted.trim().equals(value);
    }

    private static boolean same(String value, String wanted) {
        return value != null && !value.isBlank() && !value.equals("null") && value.equals(wanted.trim());
    }

    private static boolean contains(String value, String kw) {
        return value != null && !kw.isEmpty() && value.contains(kw);
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String wrap(List<String> records) {
        return "{" + String.join(";", records) + "}";
    }

    /** A field as the client can split it: "null" when empty, no separators inside. */
    static String text(String value) {
        return value == null || value.isEmpty() ? "null" : value.replaceAll("[&;{}]", " ");
    }

    private static int num(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static double dbl(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
