/*
 * Stand-in server (see StandInServer), accounts area: log in by email and password or by phone id,
 * register, the email check, one user's record, the password change and the update check.
 */
package photoserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class Accounts {
    private Accounts() {
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    /** POST email&password&phoneId logs in and binds the phone id; GET ?imsi= gives the user last bound to it. */
    public static String LoginServlet(Request r) {
        if (r.isPost()) {
            String[] f = r.fields();
            if (f.length < 2) {
                return "{}";
            }
            Map<String, String> user = Users.table().first(u -> u.get("email").equals(f[0].trim()) && u.get("password").equals(f[1]));
            if (user == null) {
                return "{}";
            }
            user.put("lastLoginDate", now());
            bindPhone(f.length > 2 ? f[2] : "null", user);
            return "{" + Users.record(user) + "}";
        }
        Map<String, String> phone = Store.table("phones").first(p -> p.get("imsi").equals(r.get("imsi")));
        if (phone == null) {
            return "";
        }
        Map<String, String> user = Users.get(Integer.parseInt(phone.get("userId")));
        user.put("lastLoginDate", now());
        return "{" + Users.record(user) + "}";
    }

    private static void bindPhone(String imsi, Map<String, String> user) {
        if (imsi.trim().isEmpty() || imsi.trim().equals("null")) {
            return; // no phone id: nothing to bind
        }
        Store.Table phones = Store.table("phones");
        phones.delete(p -> p.get("imsi").equals(imsi));
        phones.insert("imsi", imsi, "userId", user.get("id"));
    }

    /** GET ?email= answers "exists" for a taken email; POST password&nickName&sex&email&phoneId registers. */
    public static String UserServlet(Request r) {
        if (!r.isPost()) {
            String email = r.get("email");
            return email != null && byEmail(email.trim()) != null ? "{exists}" : "{}";
        }
        String[] f = r.fields();
        if (f.length < 4 || f[3].trim().isEmpty() || byEmail(f[3].trim()) != null) {
            return "{}";
        }
        int id = Users.table().insert("password", f[0], "petName", f[1], "sex", f[2].trim(), "email", f[3].trim(),
            "registerDate", now(), "lastLoginDate", now());
        bindPhone(f.length > 4 ? f[4] : "null", Users.get(id));
        return "{" + id + "}";
    }

    static Map<String, String> byEmail(String email) {
        List<Map<String, String>> found = Users.table().where("email", email);
        return found.isEmpty() ? null : found.get(0);
    }

    /** GET ?userId= alone: that user's record, or nothing. */
    public static String UserQueryServlet(Request r) {
        if (r.isPost() || r.params.size() != 1 || !r.has("userId")) {
            return null;
        }
        Map<String, String> user = Users.get(r.getInt("userId", 0));
        return user == null ? "" : "{" + Users.record(user) + "}";
    }

    /** handler=modifyLoginPwd: the old password is checked only when one is sent. */
    public static String CommonServlet(Request r) {
        if (!"modifyLoginPwd".equals(r.get("handler"))) {
            return null;
        }
        Map<String, String> user = Users.get(r.getInt("loginId", 0));
        String newPwd = r.get("loginPwd");
        if (user == null || newPwd == null || newPwd.isEmpty()) {
            return "fail";
        }
        String old = r.get("oLoginPwd");
        if (old != null && !old.isEmpty() && !old.equals(user.get("password"))) {
            return "failmatch";
        }
        user.put("password", newPwd);
        return "success";
    }

    /** ?version_id=: the newest stored version (table "versions": version, apkUrl, notes) when it is newer. */
    public static String UpdateVersionServlet(Request r) {
        if (r.isPost()) {
            return null; // storing a version: EventSearch
        }
        String current = r.get("version_id");
        Map<String, String> newest = null;
        for (Map<String, String> v : Store.table("versions").where(x -> true)) {
            if (newest == null || compare(v.get("version"), newest.get("version")) > 0) {
                newest = v;
            }
        }
        if (newest == null || current == null || compare(newest.get("version"), current) <= 0) {
            return "";
        }
        return "{" + newest.get("version") + "&" + newest.get("apkUrl") + "&" + newest.get("version") + "&" + newest.get("notes") + "}";
    }

    /** Compares dotted version names part by part as numbers. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
