package com.pelvivo.view;

import com.pelvivo.Flow;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

/** Test data for the events tests, made through the server's own requests (accounts, friends, follows, activities). */
final class Acts {
    static final String PW = "pw1234";
    private static final AtomicInteger SEQ = new AtomicInteger();

    private Acts() {
    }

    /** A new member; its email is name@acts.example with a unique suffix, returned in email[0]. */
    static int member(String name, String[] email) {
        email[0] = "m" + System.nanoTime() % 100000000 + "x" + SEQ.incrementAndGet() + "@acts.example";
        return Flow.member(email[0], PW, name, true);
    }

    static int member(String name) {
        return member(name, new String[1]);
    }

    static void friends(int a, int b) {
        Flow.call("LeaveMessageServlet", "confirm&" + a + "&" + b + "&好友");
    }

    static void follow(int a, int b) {
        Flow.call("MyFocusServlet", a + "&" + b + "&add");
    }

    /** "yyyy-M-d H:mm" days from now at the given hour. */
    static String day(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return new SimpleDateFormat("yyyy-M-d H:mm").format(c.getTime());
    }

    /** The id of a type of the first class ("0": none). */
    static String type(int index) {
        String classes = Flow.call("CreateNewActivityServlet?actTypeId=0", null);
        String classId = classes.replaceAll("[{}]", "").split("&")[0];
        String types = Flow.call("CreateNewActivityServlet?actTypeId=" + classId, null).replaceAll("[{}]", "");
        return types.split(";")[index].split("&")[0];
    }

    /** Creates an activity through the create request; returns its id. place = province&city&district. */
    static int act(int creator, String title, int startDay, int endDay, String place, double lat, double lon, boolean open, String typeId) {
        String body = creator + "&" + day(startDay, 9) + "&" + day(endDay, 18) + "&" + place + "&" + title + "&介绍" + title
                + "&" + lon + "&" + lat + "&路1号&13800000000&" + day(startDay, 8) + "&0&" + (open ? 1 : 0) + "&0&" + typeId + "&null";
        String reply = Flow.call("CreateActivityServlet", body);
        return Integer.parseInt(reply.substring(reply.indexOf("success") + 7, reply.indexOf('&')));
    }

    static int act(int creator, String title, int startDay) {
        return act(creator, title, startDay, startDay, "广东省&深圳市&南山区", -1, -1, true, "0");
    }
}
