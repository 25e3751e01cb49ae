/*
 * Stand-in server (see StandInServer), events area: creating activities, the public and personal
 * lists, an activity's detail, applying and quitting, cancelling, applicants and sign-in users, the
 * activity classes and types, and marking an activity's messages read.
 * Own table: actClasses (name, parentId "0" for a class, else the class a type belongs to).
 * Shared: activities (the record's fields, creatorId, isOpen, state "1" = cancelled), applies
 * (actId, userId, status 1 applied / 2 declined / 3 ignored, fromId), invites, messages, and
 * signIns (actionId, userId, count: one record a user, place and activity), which the sign-in area writes.
 */
package photoserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Events {
    private static final int PAGE = 10;
    /** The reference list of classes and their types. */
    private static final String[][] CLASSES = {{"运动", "登山", "跑步", "羽毛球"}, {"聚会", "聚餐", "KTV"}, {"学习", "读书会", "讲座"}};

    static {
        Store.Table table = Store.table("actClasses");
        for (String[] group : CLASSES) {
            int classId = table.insert("name", group[0], "parentId", "0");
            for (int i = 1; i < group.length; i++) {
                table.insert("name", group[i], "parentId", String.valueOf(classId));
            }
        }
    }

    private Events() {
    }

    /** The classes (actTypeId=0) or the types of one class, as {id&name;...}. */
    public static String CreateNewActivityServlet(Request r) {
        StringBuilder out = new StringBuilder();
        for (Map<String, String> row : Store.table("actClasses").where("parentId", r.getInt("actTypeId", 0))) {
            out.append(out.length() == 0 ? "" : ";").append(row.get("id")).append('&').append(row.get("name"));
        }
        return "{" + out + "}";
    }

    public static String CreateActivityServlet(Request r) {
        if (r.isPost()) {
            return create(r.fields());
        }
        String handler = r.get("handler");
        int actId = r.getInt("actId", 0);
        int userId = r.getInt("userId", 0);
        int page = r.getInt("pageIndex", 0);
        if (handler == null) {
            return page(activities(a -> "1".equals(a.get("isOpen"))), page);
        }
        switch (handler) {
            case "personQuery":
                return page(activities(a -> a.get("creatorId").equals(String.valueOf(userId)) || applied(a, userId)), page);
            case "query":
                return detail(open(actId), userId);
            case "viewUserQuery": // a user's page: the activities the user applied to / created; open=false: public ones only
            case "viewUserCreateActsQuery":
                int viewed = r.getInt("viewUserId", 0);
                boolean all = "true".equals(r.get("open"));
                return page(activities(a -> (all || "1".equals(a.get("isOpen"))) && ("viewUserQuery".equals(handler)
                        ? applied(a, viewed) : a.get("creatorId").equals(String.valueOf(viewed)))), page);
            case "insert":
                return apply(open(actId), userId, r.getInt("app_status", 1), r.getInt("userIdFrom", 0));
            case "delete":
                return Store.table("applies").delete(p -> p.get("actId").equals(String.valueOf(actId))
                        && p.get("userId").equals(String.valueOf(userId)) && "1".equals(p.get("status"))) > 0 ? "success" : "fail";
            case "queryApplyUser":
                return users(Store.table("applies").where(p -> p.get("actId").equals(String.valueOf(actId))
                        && "1".equals(p.get("status"))), page, false);
            case "querySignInUser":
                return users(Store.table("signIns").where("actionId", actId), page, true);
            default:
                return null;
        }
    }

    /** The creator cancels the activity with a reason. */
    public static String DeleteActivityServlet(Request r) {
        String[] f = r.fields();
        Map<String, String> act = f.length < 3 ? null : open(parse(f[0]));
        if (act == null || !act.get("creatorId").equals(f[1].trim()) || f[2].trim().isEmpty()) {
            return "{fail}";
        }
        act.put("cancelReason", f[2].trim());
        act.put("state", "1");
        return "{success}";
    }

    /** Marks the user's messages about the activity read. */
    public static String LeaveMessageServlet(Request r) {
        if (!"updateActMsgState".equals(r.get("handle"))) {
            return null;
        }
        String actId = String.valueOf(r.getInt("actId", 0));
        String userId = String.valueOf(r.getInt("userId", 0));
        for (Map<String, String> m : Store.table("messages").where(m -> actId.equals(m.get("actId")) && userId.equals(m.get("toId")))) {
            m.put("state", "1");
        }
        return "{success}";
    }

    /** The body userId&start&end&province&city&district&title&introduce&longi&lati&street&mobile&lastApply&limit&isOpen&feeTypeId&typeId&feeIntroduce. */
    private static String create(String[] f) {
        if (f.length < 18 || parse(f[0]) <= 0 || f[6].trim().isEmpty()) {
            return "fail";
        }
        String start = date(f[1]);
        String end = date(f[2]);
        String last = date(f[12]);
        if (start == null || end == null || last == null || start.compareTo(end) >= 0) {
            return "fail";
        }
        if (busy(parse(f[0]), start, end, 0)) {
            return "busy";
        }
        int id = Store.table("activities").insert("creatorId", f[0].trim(), "start", start, "end", end, "province", f[3],
                "city", f[4], "district", f[5], "title", clean(f[6]), "introduce", clean(f[7]), "longi", f[8], "lati", f[9],
                "street", clean(f[10]), "contactMobile", clean(f[11]), "lastApply", last, "limitCount", String.valueOf(parse(f[13])),
                "isOpen", f[14].trim(), "feeTypeId", String.valueOf(parse(f[15])), "typeId", f[16].trim(), "feeIntroduce", clean(f[17]),
                "state", "0");
        return "success" + id + "&" + id;
    }

    private static String apply(Map<String, String> act, int userId, int status, int fromId) {
        if (act == null || userId <= 0) {
            return "fail";
        }
        String actId = act.get("id");
        if (status == 1 && !applied(act, userId)) {
            int limit = parse(act.get("limitCount"));
            if (limit > 0 && count(actId) >= limit) {
                return "exceed";
            }
            if (busy(userId, act.get("start"), act.get("end"), parse(actId))) {
                return "busy";
            }
        }
        Store.table("applies").delete(p -> p.get("actId").equals(actId) && p.get("userId").equals(String.valueOf(userId)));
        Store.table("applies").insert("actId", actId, "userId", String.valueOf(userId), "status", String.valueOf(status),
                "fromId", String.valueOf(fromId));
        return "success";
    }

    /** The detail fields that follow the list row's first five. */
    private static String detail(Map<String, String> act, int userId) {
        if (act == null) {
            return "";
        }
        String actId = act.get("id");
        Map<String, String> creator = Users.get(parse(act.get("creatorId")));
        Map<String, String> type = Store.table("actClasses").get(parse(act.get("typeId")));
        Map<String, String> cls = type == null ? null : Store.table("actClasses").get(parse(type.get("parentId")));
        Map<String, String> mine = Store.table("applies").first(p -> p.get("actId").equals(actId) && p.get("userId").equals(String.valueOf(userId)));
        boolean invited = Store.table("invites").first(i -> actId.equals(i.get("actId")) && String.valueOf(userId).equals(i.get("userId"))) != null;
        return "{" + String.join("&", act.get("creatorId"), text(creator, "petName"), act.get("start"), act.get("end"), "0", "0",
                act.get("contactMobile"), act.get("lastApply"), act.get("limitCount"), text(cls, "name"), text(type, "name"),
                String.valueOf(count(actId)), applied(act, userId) ? "1" : "0", invited ? "1" : "0",
                mine == null ? "0" : mine.get("status"), act.get("feeIntroduce"),
                String.valueOf(Store.table("signIns").where("actionId", actId).stream().map(s -> s.get("userId")).distinct().count())) + "}";
    }

    /** Applicants (userId&petName&remark&photoUrl) or sign-in users (userId&petName&photoUrl&remark&check-ins), 10 a page. */
    private static String users(List<Map<String, String>> rows, int page, boolean signIns) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Map<String, String> row : rows) {
            counts.merge(row.get("userId"), signIns ? parse(row.get("count")) : 1, Integer::sum);
        }
        List<String> records = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            Map<String, String> u = Users.get(parse(e.getKey()));
            records.add(signIns
                    ? String.join("&", e.getKey(), text(u, "petName"), text(u, "photoUrl"), text(u, "remark"), String.valueOf(e.getValue()))
                    : String.join("&", e.getKey(), text(u, "petName"), text(u, "remark"), text(u, "photoUrl")));
        }
        return "{" + String.join(";", records.subList(Math.min(page * PAGE, records.size()), Math.min(page * PAGE + PAGE, records.size()))) + "}";
    }

    /** One page of activity records, newest first: id&title&introduce&address&fee&date label&class&start&end&photoUrl. */
    private static String page(List<Map<String, String>> acts, int page) {
        acts.sort(Comparator.comparingInt((Map<String, String> a) -> parse(a.get("id"))).reversed());
        StringBuilder out = new StringBuilder();
        for (Map<String, String> a : acts.subList(Math.min(page * PAGE, acts.size()), Math.min(page * PAGE + PAGE, acts.size()))) {
            Map<String, String> type = Store.table("actClasses").get(parse(a.get("typeId")));
            String addr = (a.get("city") + a.get("district") + a.get("street")).trim();
            out.append(out.length() == 0 ? "" : ";").append(String.join("&", a.get("id"), a.get("title"), a.get("introduce"),
                    addr.isEmpty() ? "null" : addr, a.get("feeTypeId"), label(a.get("start")) + "~" + label(a.get("end")),
                    type == null ? "0" : type.get("parentId"), a.get("start"), a.get("end"), text(Users.get(parse(a.get("creatorId"))), "photoUrl")));
        }
        return "{" + out + "}";
    }

    private static List<Map<String, String>> activities(java.util.function.Predicate<Map<String, String>> test) {
        return Store.table("activities").where(a -> !"1".equals(a.get("state")) && test.test(a));
    }

    /** The activity, unless it is unknown or cancelled. */
    private static Map<String, String> open(int actId) {
        Map<String, String> act = Store.table("activities").get(actId);
        return act == null || "1".equals(act.get("state")) ? null : act;
    }

    private static boolean applied(Map<String, String> act, int userId) {
        return Store.table("applies").first(p -> p.get("actId").equals(act.get("id"))
                && p.get("userId").equals(String.valueOf(userId)) && "1".equals(p.get("status"))) != null;
    }

    private static int count(String actId) {
        return Store.table("applies").where(p -> p.get("actId").equals(actId) && "1".equals(p.get("status"))).size();
    }

    /** Whether another live activity the user created or applied to overlaps [start, end). */
    private static boolean busy(int userId, String start, String end, int except) {
        return !activities(a -> parse(a.get("id")) != except
                && (a.get("creatorId").equals(String.valueOf(userId)) || applied(a, userId))
                && a.get("start").compareTo(end) < 0 && start.compareTo(a.get("end")) < 0).isEmpty();
    }

    /** "2024-5-1 9:30" as "2024-05-01 09:30", or null. */
    private static String date(String text) {
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-M-d H:mm");
            in.setLenient(false);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(in.parse(text.trim()));
        } catch (ParseException e) {
            return null;
        }
    }

    private static String label(String date) {
        return date.substring(5, 7) + "月" + date.substring(8, 10) + "日 " + date.substring(11, 13) + "时" + date.substring(14) + "分";
    }

    /** A field fit for a record: no separators or braces, never empty. */
    private static String clean(String value) {
        String v = value.replaceAll("[;&{}]", "").trim();
        return v.isEmpty() ? "null" : v;
    }

    private static String text(Map<String, String> row, String field) {
        return row == null || row.get(field) == null ? "null" : clean(row.get(field));
    }

    private static int parse(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
