/*
 * Stand-in server (see StandInServer), profiles area: a page's totals, profile and mood edits, friend
 * requests, follow/unfollow, the hobby and mood reference lists, the message board and free dates.
 * Own tables: freeDates (userId, start, end as yyyy-M-d H:mm).
 */
package photoserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class Profiles {
    /** Hobby classes: id, name. */
    static final String[][] FAV_TYPES = {{"1", "运动"}, {"2", "音乐"}, {"3", "阅读"}};
    /** Hobbies: id, class id, name. */
    static final String[][] FAVS = {{"1", "1", "篮球"}, {"2", "1", "游泳"}, {"3", "1", "跑步"}, {"4", "2", "流行"},
        {"5", "2", "摇滚"}, {"6", "2", "古典"}, {"7", "3", "小说"}, {"8", "3", "历史"}, {"9", "3", "诗歌"}};
    static final String[][] MOODS = {{"1", "开心"}, {"2", "平静"}, {"3", "郁闷"}, {"4", "想找人聊天"}};
    /** Profile edits: the client's column name, then the record field it sets. */
    private static final String[][] COLUMNS = {{"pet_name", "petName"}, {"sex", "sex"}, {"remark", "remark"},
        {"QQ", "qq"}, {"MSN", "msn"}, {"Phone_num", "phoneNum"}, {"Blog", "blog"}, {"kaixin", "kaixin"},
        {"renren", "renren"}, {"mobile_num", "mobileNum"}, {"star", "star"}, {"blood_Type", "bloodType"},
        {"birthday", "birthDay"}, {"province2", "birthProvince"}, {"city2", "birthCity"},
        {"district2", "birthDistrict"}, {"province", "currProvince"}, {"city", "currCity"},
        {"district", "currDistrict"}, {"Revenue", "income"}, {"house", "houseType"}, {"car", "carType"},
        {"fitness", "fitnessType"}, {"Occupation", "occupation"}, {"height", "height"}, {"weight", "weight"}};
    private static final int WORDS_PAGE = 10;
    private static final int FREE_DATES_PAGE = 20;
    private static final String[] WEEK = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    private Profiles() {
    }

    /** POST queryUserTotalInfo&loginId&viewId: friend flag, follow flag, free dates, created, attended, sign-ins, albums the viewer can open. */
    public static String UserQueryServlet(Request r) {
        String[] f = r.fields();
        if (!r.isPost() || f.length < 3 || !"queryUserTotalInfo".equals(f[0])) {
            return null;
        }
        String login = f[1].trim(), view = f[2].trim();
        if (Users.get(num(view)) == null) {
            return "";
        }
        return "{" + (isFriend(login, view) ? 1 : 0) + "&" + (follows(login, view) ? 1 : 0)
            + "&" + Store.table("freeDates").where("userId", view).size()
            + "&" + Store.table("activities").where("creatorId", view).size()
            + "&" + Store.table("applies").where("userId", view).size()
            + "&" + Store.table("signIns").where("userId", view).size()
            + "&" + Store.table("albums").where(a -> view.equals(a.get("userId"))
                && (login.equals(view) || "0".equals(a.get("secret")))).size() + "}";
    }

    /** POST base|contact|other&uid&sql or fav&uid&sex&sql; GET ?userId&sexId&moodId sets the mood. */
    public static String ModifyUserInfoServlet(Request r) {
        if (!r.isPost()) {
            Map<String, String> user = Users.get(r.getInt("userId", 0));
            String mood = find(MOODS, r.get("moodId"), 1);
            if (user == null || mood == null) {
                return "{false}";
            }
            user.put("statusDes", mood);
            return "{true}";
        }
        String[] f = r.body.split("&", r.body.startsWith("fav&") ? 4 : 3);
        Map<String, String> user = f.length < 3 ? null : Users.get(num(f[1]));
        if (user == null) {
            return "false";
        }
        for (String[] set : assignments(f[f.length - 1])) {
            String field = find(COLUMNS, set[0], 1);
            if (field != null) {
                user.put(field, set[1]);
            } else if (set[0].matches("favorite[123]")) {
                String n = set[0].substring(8);
                String[] fav = row(FAVS, set[1]);
                user.put("fav" + n + "Id", fav == null ? "0" : fav[0]);
                user.put("fav" + n + "TypeId", fav == null ? "0" : fav[1]);
                user.put("favDes" + n, fav == null ? "" : fav[2]);
            }
        }
        user.put("age", String.valueOf(age(user.get("birthDay"))));
        return "true";
    }

    /** The " col=value , col='text' " list the client builds; quoted text may hold " , " or "&". */
    static List<String[]> assignments(String sql) {
        List<String[]> out = new ArrayList<>();
        int i = 0;
        while (i < sql.length()) {
            int eq = sql.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            String col = sql.substring(i, eq).replace(",", " ").trim();
            int end;
            String value;
            if (eq + 1 < sql.length() && sql.charAt(eq + 1) == '\'') {
                end = sql.indexOf('\'', eq + 2);
                end = end < 0 ? sql.length() : end;
                value = sql.substring(eq + 2, end);
                end++;
            } else {
                end = sql.indexOf(" ,", eq);
                end = end < 0 ? sql.length() : end;
                value = sql.substring(eq + 1, end).trim();
            }
            out.add(new String[] {col, value});
            i = Math.min(end, sql.length());
        }
        return out;
    }

    /** Whole years since a yyyy-M-d birthday; 0 when there is none. */
    static int age(String birthday) {
        try {
            Calendar born = Calendar.getInstance();
            born.setTime(new SimpleDateFormat("yyyy-M-d").parse(birthday));
            Calendar now = Calendar.getInstance();
            int years = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
            return now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR) ? years - 1 : years;
        } catch (ParseException | RuntimeException e) {
            return 0;
        }
    }

    /** POST loginId&viewId: a friend request, stored as an unread "friend" message for the other user. */
    public static String FriendServlet(Request r) {
        String[] f = r.fields();
        if (!r.isPost() || f.length != 2) {
            return null;
        }
        String from = f[0].trim(), to = f[1].trim();
        if (isFriend(from, to)) {
            return "{existsFriend}";
        }
        Store.Table messages = Store.table("messages");
        if (messages.first(m -> "friend".equals(m.get("type")) && from.equals(m.get("fromId"))
            && to.equals(m.get("toId")) && "0".equals(m.get("state"))) != null) {
            return "{existsMsg}";
        }
        if (from.equals(to) || Users.get(num(from)) == null || Users.get(num(to)) == null) {
            return "{failMsg}";
        }
        messages.insert("fromId", from, "toId", to, "content", Users.get(num(from)).get("petName") + "请求加你为好友",
            "date", Accounts.now(), "type", "friend", "state", "0");
        return "{successMsg}";
    }

    /** POST loginId&viewId&add|cancel. */
    public static String MyFocusServlet(Request r) {
        String[] f = r.fields();
        if (!r.isPost() || f.length != 3 || !f[2].matches("add|cancel")) {
            return null;
        }
        String user = f[0].trim(), focus = f[1].trim();
        if ("cancel".equals(f[2])) {
            Store.table("follows").delete(x -> user.equals(x.get("userId")) && focus.equals(x.get("focusId")));
            return "{success}";
        }
        if (follows(user, focus)) {
            return "{exists}";
        }
        if (user.equals(focus) || Users.get(num(user)) == null || Users.get(num(focus)) == null) {
            return "{fail}";
        }
        Store.table("follows").insert("userId", user, "focusId", focus);
        return "{success}";
    }

    /** GET ?favtypeId=0: the hobby classes; ?favtypeId=N: that class's hobbies. */
    public static String UserFavoriteServlet(Request r) {
        if (r.isPost() || !r.has("favtypeId")) {
            return null;
        }
        String type = r.get("favtypeId").trim();
        StringBuilder out = new StringBuilder();
        if ("0".equals(type)) {
            for (String[] t : FAV_TYPES) {
                out.append(out.length() == 0 ? "" : ";").append(t[0]).append('&').append(t[1]);
            }
        } else {
            for (String[] fav : FAVS) {
                if (fav[1].equals(type)) {
                    out.append(out.length() == 0 ? "" : ";").append(fav[0]).append('&').append(fav[2]);
                }
            }
        }
        return "{" + out + "}";
    }

    /** GET ?queryParam=mood: the moods. */
    public static String BaseQueryServlet(Request r) {
        if (r.isPost() || !"mood".equals(r.get("queryParam"))) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (String[] m : MOODS) {
            out.append(out.length() == 0 ? "" : ";").append(m[0]).append('&').append(m[1]);
        }
        return "{" + out + "}";
    }

    /** POST loginId&ownerId&text&type: a message on the owner's board (the text may hold '&'). */
    public static String MessageServlet(Request r) {
        String[] f = r.fields();
        if (!r.isPost() || f.length < 4) {
            return null;
        }
        String text = r.body.substring(f[0].length() + f[1].length() + 2, r.body.lastIndexOf('&'));
        if (Users.get(num(f[0])) == null || Users.get(num(f[1])) == null || text.trim().isEmpty()) {
            return "{false}";
        }
        Store.table("messages").insert("fromId", f[0].trim(), "toId", f[1].trim(), "content", text,
            "date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "type", "word", "state", "0");
        return "{true}";
    }

    /** GET ?userId&pageIndex: the board, newest first, 10 a page: msgId&userId&petName&photoUrl&text&date. */
    public static String LeaveWordServlet(Request r) {
        List<Map<String, String>> words = words(r.get("userId"));
        StringBuilder out = new StringBuilder();
        int page = Math.max(0, r.getInt("pageIndex", 0));
        for (int i = words.size() - 1 - page * WORDS_PAGE, n = 0; i >= 0 && n < WORDS_PAGE; i--, n++) {
            Map<String, String> w = words.get(i);
            Map<String, String> from = Users.get(num(w.get("fromId")));
            out.append(n == 0 ? "" : ";").append(w.get("id")).append('&').append(w.get("fromId")).append('&')
                .append(clean(from.get("petName"))).append('&').append(text(from.get("photoUrl"))).append('&')
                .append(clean(w.get("content"))).append('&').append(w.get("date"));
        }
        return "{" + out + "}";
    }

    /** GET ?handler=leaveWordCount&userId: the number of messages on the board. */
    public static String CommonServlet(Request r) {
        if (!"leaveWordCount".equals(r.get("handler"))) {
            return null;
        }
        return "{" + words(r.get("userId")).size() + "}";
    }

    /** GET ?userId&handler=select&pageIndex: the user's free dates, latest start first; POST loginId&start&end adds one. */
    public static String FreeDateServlet(Request r) {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-M-d H:mm");
        in.setLenient(false);
        Store.Table table = Store.table("freeDates");
        if (!r.isPost()) {
            if (!"select".equals(r.get("handler"))) {
                return null;
            }
            List<Map<String, String>> rows = table.where("userId", String.valueOf(r.getInt("userId", 0)));
            rows.sort(Comparator.comparing((Map<String, String> x) -> date(in, x.get("start"))).reversed());
            int page = Math.max(0, r.getInt("pageIndex", 0));
            StringBuilder out = new StringBuilder();
            for (int i = page * FREE_DATES_PAGE; i < rows.size() && i < (page + 1) * FREE_DATES_PAGE; i++) {
                out.append(out.length() == 0 ? "" : ";").append(freeDate(in, rows.get(i)));
            }
            return "{" + out + "}";
        }
        String[] f = r.fields();
        if (f.length != 3 || Users.get(num(f[0])) == null) {
            return "fail";
        }
        Date start = date(in, f[1].trim()), end = date(in, f[2].trim());
        if (start.getTime() == 0 || !end.after(start)) {
            return "fail";
        }
        if (table.first(x -> x.get("userId").equals(f[0].trim()) && date(in, x.get("start")).before(end)
            && date(in, x.get("end")).after(start)) != null) {
            return "exists";
        }
        table.insert("userId", f[0].trim(), "start", f[1].trim(), "end", f[2].trim());
        return "success";
    }

    /** startDate&startDayOfWeek&timeZone&endDayOfWeek&endDateTime&sameday, as CreateFreeDate shows a new one. */
    private static String freeDate(SimpleDateFormat in, Map<String, String> row) {
        Date start = date(in, row.get("start")), end = date(in, row.get("end"));
        String startDay = new SimpleDateFormat("yyyy/M/d").format(start), endDay = new SimpleDateFormat("yyyy/M/d").format(end);
        boolean sameDay = startDay.equals(endDay);
        String zone = sameDay ? time(start) + " - " + time(end) : endDay;
        return startDay + "&" + WEEK[day(start)] + "&" + zone + "&" + WEEK[day(end)]
            + "&" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(end) + "&" + (sameDay ? 1 : 0);
    }

    /** H:mm, midnight as the client's "00:00". */
    private static String time(Date d) {
        String t = new SimpleDateFormat("H:mm").format(d);
        return "0:00".equals(t) ? "00:00" : t;
    }

    private static int day(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.DAY_OF_WEEK) - 1;
    }

    private static Date date(SimpleDateFormat format, String text) {
        try {
            return format.parse(text);
        } catch (ParseException | RuntimeException e) {
            return new Date(0);
        }
    }

    private static List<Map<String, String>> words(String userId) {
        return Store.table("messages").where(m -> "word".equals(m.get("type")) && String.valueOf(userId).trim().equals(m.get("toId")));
    }

    static boolean isFriend(String a, String b) {
        return Store.table("friends").first(x -> a.equals(x.get("userId")) && b.equals(x.get("friendId"))) != null;
    }

    static boolean follows(String a, String b) {
        return Store.table("follows").first(x -> a.equals(x.get("userId")) && b.equals(x.get("focusId"))) != null;
    }

    /** The column of the first row whose first column equals key, or null. */
    static String find(String[][] rows, String key, int column) {
        String[] row = row(rows, key);
        return row == null ? null : row[column];
    }

    private static String[] row(String[][] rows, String key) {
        for (String[] row : rows) {
            if (row[0].equals(key == null ? null : key.trim())) {
                return row;
            }
        }
        return null;
    }

    /** Free text inside a reply: the separators become spaces. */
    private static String clean(String text) {
        return text(text).replaceAll("[&;{}]", " ");
    }

    private static String text(String value) {
        return value == null || value.isEmpty() ? "null" : value;
    }

    private static int num(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
