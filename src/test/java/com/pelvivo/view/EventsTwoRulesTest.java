package com.pelvivo.view;

import static org.junit.Assert.assertEquals;

import com.pelvivo.Flow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules events II rests on: search filters, the nearby box, paging, invitation states. */
@RunWith(RobolectricTestRunner.class)
public class EventsTwoRulesTest {

    /** Field 0 of each record of a reply. */
    private static List<String> ids(String reply) {
        List<String> ids = new ArrayList<>();
        for (String record : reply.replaceAll("[{}]", "").trim().split(";")) {
            if (!record.isEmpty()) {
                ids.add(record.split("&")[0]);
            }
        }
        return ids;
    }

    private static List<String> search(String from, String to, String key, String place, String classId, String typeId) {
        return ids(Flow.call("ActivitySearchServlet", "0&" + from + "&" + to + "&" + key + "&" + place + "&" + classId + "&" + typeId));
    }

    private static List<String> list(int... ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) {
            out.add(String.valueOf(id));
        }
        return out;
    }

    @Test
    public void searchFiltersByKeywordPlaceTypeAndDays() {
        String key = "筛" + System.nanoTime() % 100000;
        int c = Acts.member("筛选者");
        String t1 = Acts.type(0), t2 = Acts.type(1);
        int a1 = Acts.act(c, key + "山", 2, 2, "广东省&深圳市&南山区", -1, -1, true, t1);
        int a2 = Acts.act(c, key + "水", 3, 3, "广东省&深圳市&福田区", -1, -1, true, t2);
        Acts.act(c, key + "远", 40, 40, "广东省&深圳市&南山区", -1, -1, true, t1);
        Acts.act(c, key + "私", 4, 4, "广东省&深圳市&南山区", -1, -1, false, t1);
        String now = Acts.day(0, 0), month = Acts.day(30, 0);
        assertEquals(list(a1, a2), search(now, month, key, "&&", "0", "0"));
        assertEquals(list(a2), search(now, month, "介绍" + key + "水", "&&", "0", "0"));
        assertEquals(list(a1), search(now, month, key, "广东省&深圳市&南山区", "0", "0"));
        assertEquals(list(), search(now, month, key, "北京市&&", "0", "0"));
        assertEquals(list(a2), search(now, month, key, "&&", "", t2));
        assertEquals(list(a1, a2), search(now, month, key, "&&", classId(0), "0"));
        assertEquals(list(), search(now, month, key, "&&", classId(1), "0"));
        assertEquals(list(), search(now, Acts.day(1, 0), key, "&&", "0", "0"));
    }

    private static String classId(int index) {
        return Flow.call("CreateNewActivityServlet?actTypeId=0", null).replaceAll("[{}]", "").split(";")[index].split("&")[0];
    }

    @Test
    public void nearbyListsOpenActivitiesInsideTheBoxOnly() {
        int c = Acts.member("近者");
        int inside = Acts.act(c, "箱内", 1, 1, "&&", -29.9, -59.9, true, "0");
        Acts.act(c, "箱北", 2, 2, "&&", -29.4, -59.9, true, "0");
        Acts.act(c, "箱东", 3, 3, "&&", -29.9, -59.5, true, "0");
        Acts.act(c, "箱私", 4, 4, "&&", -29.8, -59.8, false, "0");
        String box = "CommonServlet?minLati=-30.0&minLongi=-60.0&maxLati=-29.513588&maxLongi=-59.549332&handler=neiActivity&pageIndex=";
        assertEquals(list(inside), ids(Flow.call(box, null)));
        assertEquals("", Flow.call("CommonServlet?minLati=-80.0&minLongi=-170.0&maxLati=-79.5&maxLongi=-169.5&handler=neiActivity&pageIndex=", null));
    }

    @Test
    public void listsPageByTenAndCommentsByFiveNewestFirst() {
        int me = Acts.member("翻页者"), friend = Acts.member("多产者");
        Acts.friends(me, friend);
        int last = 0;
        for (int d = 1; d <= 11; d++) {
            last = Acts.act(friend, "第" + d + "场", d);
        }
        assertEquals(friend + "&多产者&null&null&11", Flow.call("MyFriendActServlet?handler=loadFriends&userId=" + me + "&pageIndex=0", null)
                .replaceAll("[{}]", ""));
        String page = "MyFriendActServlet?handler=loadActList&userId=" + me + "&friendId=" + friend + "&pageIndex=";
        List<String> first = ids(Flow.call(page, null));
        assertEquals(10, first.size());
        assertEquals(String.valueOf(last), first.get(0));
        assertEquals(1, ids(Flow.call(page + "1", null)).size());
        assertEquals("", Flow.call(page + "2", null));

        for (int i = 1; i <= 6; i++) {
            assertEquals("success", Flow.call("ActionCommentServlet", last + "&" + me + "&评论" + i + "&2026-01-01 10:0" + i + ":00"));
        }
        assertEquals("exists", Flow.call("ActionCommentServlet", last + "&" + me + "&评论6&2026-01-01 11:00:00"));
        String comments = Flow.call("ActionCommentServlet?actionId=" + last + "&pageIndex=", null).replaceAll("[{}]", "");
        assertEquals(5, comments.split(";").length);
        assertEquals("翻页者&null&评论6&2026-01-01 10:06:00&" + me, comments.split(";")[0]);
        assertEquals("翻页者&null&评论1&2026-01-01 10:01:00&" + me,
                Flow.call("ActionCommentServlet?actionId=" + last + "&pageIndex=1", null).replaceAll("[{}]", ""));
    }

    @Test
    public void invitableFriendsLeaveTheListOnceInvitedOrApplied() {
        int me = Acts.member("邀请者"), b = Acts.member("好友B"), c = Acts.member("好友C");
        Acts.member("陌生人");
        Acts.friends(me, b);
        Acts.friends(me, c);
        int act = Acts.act(me, "邀约", 7);
        String invitable = "InvisFriendAttActServlet?actId=" + act + "&userId=" + me;
        assertEquals(list(b, c), ids(Flow.call(invitable, null)));
        assertEquals("success", Flow.call("CreateActivityServlet?actId=" + act + "&friends=" + b + "&handler=invisited&userId=" + me, null));
        assertEquals(list(c), ids(Flow.call(invitable, null)));
        Flow.call("CreateActivityServlet?actId=" + act + "&userId=" + c + "&handler=insert&app_status=1", null);
        assertEquals("", Flow.call(invitable, null));
        assertEquals("fail", Flow.call("CreateActivityServlet?actId=999999&friends=" + b + "&handler=invisited&userId=" + me, null));
    }
}
