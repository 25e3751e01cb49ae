/*
 * Each test sets up members and activities either directly on the server, through Flow.member, act
 * and Flow.call, or through the screens. It then logs in and drives the screens by calling their
 * handlers with null. The create flow spans several screens that share static state in
 * CommonHelper (hasActAddr, hasActDetail, action), which the test polls instead of reading the
 * screens. List helpers read adapter items as Maps by title. day writes dates both unpadded, as
 * the app does, and padded, as the server replies, so a test can compare either. Mails and tags
 * take System.nanoTime to make each run's names distinct.
 */
package com.pelvivo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.pelvivo.Flow;
import com.pelvivo.data.MyApp;
import com.pelvivo.tool.CommonHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** Events I: each job once, from the screen a member reaches. */
@RunWith(RobolectricTestRunner.class)
public class EventsJobsTest {

    /** Class, type, dates, place (current fix), details; the new activity shows in "my activities". */
    @Test
    public void createActivity() {
        String mail = mail("create");
        Flow.member(mail, "pw1", "Host", true);
        MyActivityManager mam = Flow.logIn(mail, "pw1");
        Location here = new Location("gps");
        here.setLatitude(22.5200);
        here.setLongitude(113.9320);
        ((MyApp) mam.getApplication()).getLocationManager().curr_location = here;
        mam.CreateNewActivity(null);
        CreateActivity ca = Flow.open(Flow.awaitStarted(mam));
        Spinner types = (Spinner) ca.findViewById(R.create_acitiviy.spActTypes);
        Flow.offMainThread(() -> {
            ((Spinner) ca.findViewById(R.create_acitiviy.spActClasses)).setSelection(1);
            Flow.await("types", () -> types.getCount() > 1);
            Flow.settle(); // the host fires a selection twice: both loads end before a type is picked
        });
        // The type is picked on the main thread only after the off-thread block has let both loads
        // end.
        types.setSelection(1);
        ((EditText) ca.findViewById(R.create_acitiviy.etActivityName)).setText("Hike " + mail.hashCode());

        ca.SetActDate(null);
        ActDateSelect ads = Flow.open(Flow.awaitStarted(ca));
        // Start and end are two days out and the last application date one day out, so the last
        // application date falls before the start.
        pickDate(ads, () -> ads.SelectStartDate(null), 2);
        pickDate(ads, () -> ads.SelectEndDate(null), 2);
        pickDate(ads, () -> ads.SelectLastAppDate(null), 1);
        ((Spinner) ads.findViewById(R.create_acitiviy.spStartTime)).setSelection(21); // 10:00
        ((Spinner) ads.findViewById(R.create_acitiviy.spEndTime)).setSelection(25); // 12:00
        ads.SaveActDate(null);
        assertTrue(ads.isFinishing());

        ca.LoadActAddr(null);
        CreateActAddress caa = Flow.open(Flow.awaitStarted(ca));
        // hasActAddr turns true once CommonHelper.action holds the address derived from the fix.
        Flow.await("address of the fix", () -> CommonHelper.hasActAddr);
        assertEquals("南山区", CommonHelper.action.getActDistrict());
        int[] spinners = {R.create_activity_id.spProvinces, R.create_activity_id.spCities, R.create_activity_id.spCounties};
        // selected joins the three spinners' items, so the fix must select 广东省, 深圳市 and 南山区.
        Flow.await("the fix's spinners", () -> "广东省深圳市南山区".equals(selected(caa, spinners)));
        caa.searchLocation(null);
        Spinner cities = caa.findViewById(R.create_activity_id.spCities);
        ((Spinner) caa.findViewById(R.create_activity_id.spProvinces)).setSelection(1); // 北京市
        // Selecting a province reloads the city spinner; its count must match 北京's entry in
        // FinalData.citys.
        Flow.await("北京's cities", () -> cities.getCount() == com.pelvivo.data.FinalData.citys[1].length);
        MapView map = caa.findViewById(R.create_activity_map_id.bmapsView);
        // GeoPoint takes microdegrees, so 22531000 and 114056000 are 22.531 and 114.056 degrees;
        // toPixels turns them into the screen point to tap.
        Point tap = map.getProjection().toPixels(new GeoPoint(22531000, 114056000), null); // 会展中心, 福田区
        // Only an ACTION_UP is dispatched, and it brings up the confirmation dialog awaited next.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, tap.x, tap.y, 0));
        Flow.await("the tap's dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("地图上点选"));
        // Confirming moves the spinners from the 北京 pick to the tapped district.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.await("the tap's spinners", () -> "广东省深圳市福田区".equals(selected(caa, spinners)));
        ((EditText) caa.findViewById(R.create_activity_id.etActivityLocation)).setText("深圳湾公园");
        caa.SearchInputLocation(null);
        // The typed name is searched, and its street is written into CommonHelper.action.
        Flow.await("the typed place", () -> "滨海大道1号".equals(CommonHelper.action.getActStreet()));
        caa.finish();

        ca.SetActDetail(null);
        ActDetail ad = Flow.open(Flow.awaitStarted(ca));
        ((EditText) ad.findViewById(R.create_acitiviy.etMobileNum)).setText("13800000000");
        ((EditText) ad.findViewById(R.create_acitiviy.etActivityDes)).setText("   ");
        ad.SaveActDetail(null);
        assertEquals("为了能让更多的好友关注你的活动，请输入活动详情描述", ShadowToast.getTextOfLatestToast());
        // A description of only spaces counts as empty: the toast appears and hasActDetail stays
        // false.
        assertFalse(CommonHelper.hasActDetail);
        ((EditText) ad.findViewById(R.create_acitiviy.etActivityDes)).setText("up the hill");
        ((EditText) ad.findViewById(R.create_acitiviy.etMobileNum)).setText("13800000000");
        ad.SaveActDetail(null);
        assertTrue(CommonHelper.hasActDetail);

        ca.CreateNewActivity(null);
        Flow.awaitToast("创建活动成功");
        Flow.await("create screen closed", ca::isFinishing);
        // onRestart is called directly so mam reloads its list with the new activity.
        mam.onRestart();
        Flow.await("new activity in my activities", () -> titles(mam).contains("Hike " + mail.hashCode()));
        // The server's first page is checked too, so the activity must be stored and not only
        // shown.
        assertTrue(Flow.call("CreateActivityServlet?pageIndex=0", null).contains("Hike " + mail.hashCode()));
    }

    /** Latest public activities, 10 a page with "more", state labels; private ones left out. */
    @Test
    public void latestPublicActivities() {
        int host = Flow.member(mail("pub"), "pw1", "Pub", false);
        // nanoTime mod 100000 gives up to five digits, keeping this test's titles apart from other
        // rows.
        String tag = "P" + System.nanoTime() % 100000;
        // Eleven public activities: one past, one running, nine starting 3 to 11 days out. With 10
        // to a page, past, which sorts last, lands on the second page.
        act(host, tag + "past", day(-2, "9:00"), day(-1, "9:00"), 0, 1);
        act(host, tag + "now", day(-1, "9:00"), day(1, "9:00"), 0, 1);
        for (int i = 0; i < 9; i++) {
            act(host, tag + "f" + i, day(3 + i, "9:00"), day(3 + i, "10:00"), 0, 1);
        }
        // hidden is private and starts later than every public one.
        act(host, tag + "hidden", day(20, "9:00"), day(20, "10:00"), 0, 0);
        String mail = mail("viewer");
        Flow.member(mail, "pw1", "Viewer", true);
        MyActivityManager mam = Flow.logIn(mail, "pw1");
        Flow.await("first page", () -> titles(mam).size() == 10);
        // f8 starts latest of the public ones (11 days out) and comes first.
        assertEquals(tag + "f8", titles(mam).get(0));
        assertFalse(titles(mam).contains(tag + "hidden"));
        assertEquals("未开始", row(mam, tag + "f8").get("actState"));
        ListView lv = mam.findViewById(R.act_manager_id.lvActivities);
        assertEquals(1, lv.getFooterViewsCount());
        // The footer is the last position, so getView there builds it, and its btnMore loads the
        // next page.
        lv.getAdapter().getView(lv.getCount() - 1, null, lv).findViewById(R.foot_view_id.btnMore).performClick();
        Flow.await("second page", () -> titles(mam).contains(tag + "past"));
        assertEquals("进行中", row(mam, tag + "now").get("actState"));
        assertEquals("已举行", row(mam, tag + "past").get("actState"));
    }

    /** My activities hold the ones I created and the ones I applied to. */
    @Test
    public void myActivities() {
        int other = Flow.member(mail("other"), "pw1", "Other", true);
        String mail = mail("mine");
        int me = Flow.member(mail, "pw1", "Me", true);
        int joined = act(other, "joined" + me, day(5, "9:00"), day(5, "11:00"), 0, 1);
        // made is private (isOpen 0) but still belongs to my list.
        act(me, "made" + me, day(6, "9:00"), day(6, "11:00"), 0, 0);
        // Applies me to joined on the server with app_status 1.
        assertEquals("success", Flow.call("CreateActivityServlet?actId=" + joined + "&userId=" + me + "&handler=insert&app_status=1", null));
        MyActivityManager mam = Flow.logIn(mail, "pw1");
        // The first list loads before the switch, so the exact-order wait below can only pass on
        // my list.
        Flow.await("hot list", () -> !titles(mam).isEmpty());
        mam.LoadMyActivityList((View) null);
        // My list must hold exactly these two titles in this order, with the created one first.
        Flow.await("my list: made" + me + ", joined" + me, () -> titles(mam).equals(List.of("made" + me, "joined" + me)));
    }

    /** Detail from a row; apply, quit; applicants list; creator's page; hotspot sign-in. */
    @Test
    public void detailApplyQuitAndApplicants() {
        int host = Flow.member(mail("host"), "pw1", "Hostess", false);
        // Limit 5 and end 18:30 are what the detail's labels are checked against.
        int act = act(host, "Detail" + host, day(4, "9:00"), day(4, "18:30"), 5, 1);
        String mail = mail("guest");
        Flow.member(mail, "pw1", "Joiner", true);
        ActivityDetailInfo adi = detail(Flow.logIn(mail, "pw1"), "Detail" + host);
        assertEquals("Hostess", text(adi, R.act_detail_info.tvCreateUser));
        // The padded form is needed because the server returns zero-padded dates; 18:30 already
        // has five characters, so only the date part differs.
        assertTrue(text(adi, R.act_detail_info.tvActStartTime).endsWith(" 至 " + day(4, "18:30", true)));
        assertEquals("人数上限：5", text(adi, R.act_detail_info.tvAmount_Limit));
        assertEquals("没人报名", text(adi, R.act_detail_info.tvAppInfo));
        Button apply = adi.findViewById(R.act_detail_info.btnAppAct);
        assertEquals("我要参加", apply.getText().toString());

        adi.ApplyAttendActivty(null);
        Flow.awaitToast("已经成功报名!");
        assertEquals("1人报名", text(adi, R.act_detail_info.tvAppInfo));
        adi.CancelAttendActivty(null);
        // Quitting asks for confirmation, and its positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Quitting brings the apply button back and the count to zero.
        Flow.await("quit", () -> apply.getVisibility() == View.VISIBLE && "没人报名".equals(text(adi, R.act_detail_info.tvAppInfo)));
        adi.ApplyAttendActivty(null);
        // Applying again leaves one applicant for the list below.
        Flow.await("applied again", () -> "1人报名".equals(text(adi, R.act_detail_info.tvAppInfo)));

        adi.GetActApplyUsersInfo(null);
        QueryUser qu = Flow.open(Flow.awaitStarted(adi));
        ListView users = qu.findViewById(R.query_user_list_id.lvUsers);
        Flow.await("applicant row", () -> users.getCount() == 1);
        View rowView = users.getAdapter().getView(0, null, users);
        assertEquals("Joiner", ((TextView) rowView.findViewById(R.query_user_item_id.tvPetName)).getText().toString());

        adi.GetActSignInUsersInfo(null);
        // No one has signed in yet, so only a toast appears.
        Flow.awaitToast("暂时还没有用户在活动中签到过");
        adi.LoadCreaterUserInfo(null);
        assertEquals(PersonPage.class.getName(), Flow.awaitStarted(adi).getComponent().getClassName());
        adi.SignIn(null);
        Intent signIn = Flow.awaitStarted(adi);
        assertEquals(SignInAddrsssList.class.getName(), signIn.getComponent().getClassName());
        // The activity id reaches the place list as a string extra.
        assertEquals(String.valueOf(act), signIn.getStringExtra("actionId"));
    }

    /** An applicant checks in for the activity from its detail; the creator sees who, how often, and the history. */
    @Test
    public void signInUsersAndTheirHistory() {
        String mail = mail("sihost");
        int host = Flow.member(mail, "pw1", "Hostess", false);
        int act = act(host, "Now" + host, day(-1, "9:00"), day(1, "9:00"), 0, 1);
        // The guest logs in through CheckIns so the check-in helpers can be used on its screens.
        MyActivityManager guest = CheckIns.logIn("siguest");
        int me = ((MyApp) guest.getApplication()).getLoginUser().getUserId();
        // The guest applies on the server, after which the detail shows btnSignIn.
        Flow.call("CreateActivityServlet?actId=" + act + "&userId=" + me + "&handler=insert&app_status=1", null);
        ActivityDetailInfo adi = detail(guest, "Now" + host);
        assertEquals(View.VISIBLE, adi.findViewById(R.act_detail_id.btnSignIn).getVisibility());
        adi.SignIn(null);
        SignInAddrsssList places = Flow.open(Flow.awaitStarted(adi));
        Flow.await("nearby places", () -> text(places, R.sign_in_address_id.tvTitle).startsWith("内检索到"));
        CheckIns.awaitDialog();
        SignIn here = CheckIns.open(places, places.findViewById(R.sign_in_address_id.lvSignInAddrList), 0);
        here.onSignIn(null);
        Flow.awaitToast("签到成功！");
        // A second check-in at the same spot shows a dialog rather than the success toast.
        here.onSignIn(null);
        CheckIns.awaitDialog();
        // Two more sign-ins go straight to the server; the last field is the activity id, and the
        // second record uses 0.
        Flow.call("SignInServlet", me + "&B路1号&2026-12-01 10:00&22.6&113.9& &" + act);
        Flow.call("SignInServlet", me + "&C路2号&2026-12-01 11:00&22.7&113.9& &0");

        ActivityDetailInfo own = detail(Flow.logIn(mail, "pw1"), "Now" + host);
        // A user counts once, however often they signed in.
        assertEquals("1人签到", text(own, R.act_detail_info.tvSignInInfo));
        own.GetActSignInUsersInfo(null);
        SignInUser users = Flow.open(Flow.awaitStarted(own));
        ListView rows = users.findViewById(R.sign_in_user_list_id.lvUsers);
        Flow.await("the signed-in user", () -> rows.getAdapter() != null && rows.getCount() == 1);
        View row = rows.getAdapter().getView(0, null, rows);
        // The count covers all three of the user's sign-ins, including the one with activity 0.
        assertEquals("签到3次", ((TextView) row.findViewById(R.sign_in_user_item_id.tvDetail)).getText().toString());
        shadowOf(rows).performItemClick(0);
        SignInHistory history = Flow.open(Flow.awaitStarted(users));
        ListView records = history.findViewById(R.signin_history_id.lvSignInRecord);
        Flow.await("the activity's records", () -> records.getAdapter() != null && records.getCount() == 2);
        // The history loads only the two of three records tied to this activity; the second row's
        // number is 2.
        assertEquals("签到记录(3),已加载(2)", text(history, R.signin_history_id.tvListInfo));
        assertEquals("2", ((Map<?, ?>) records.getAdapter().getItem(1)).get("number"));
    }

    /** The creator cancels with a reason from Index's list; the row goes and the server keeps it cancelled. */
    @Test
    public void cancelActivity() {
        String mail = mail("cancel");
        int host = Flow.member(mail, "pw1", "Canceller", true);
        int act = act(host, "Cancel" + host, day(8, "9:00"), day(8, "10:00"), 0, 1);
        Flow.logIn(mail, "pw1");
        // Index is opened directly once the login has run.
        Index index = Flow.open(new Intent(RuntimeEnvironment.getApplication(), Index.class));
        ListView lv = index.findViewById(R.index_id.lvPublicActivs);
        Flow.await("hot list", () -> titles(lv).contains("Cancel" + host));
        // The new activity must be the top row, since the click below uses position 0.
        assertEquals("Cancel" + host, titles(lv).get(0));
        lv.performItemClick(null, 0, 0);
        ActivityDetailInfo adi = Flow.open(Flow.awaitStarted(index));
        // For its creator, the decline button reads 取消活动.
        assertEquals("取消活动", ((Button) adi.findViewById(R.act_detail_info.tvCancelActivity)).getText().toString());
        adi.CancelAttendActivty(null);
        // For the creator, CancelAttendActivty shows deleteLayout for a reason instead of a
        // confirmation dialog.
        assertEquals(View.VISIBLE, adi.findViewById(R.act_detail_info.deleteLayout).getVisibility());
        ((EditText) adi.findViewById(R.act_detail_info.etCancelActReason)).setText("rain");
        adi.ConfirmDeleteAct(null);
        Flow.awaitToast("活动已取消");
        Flow.await("detail closed", adi::isFinishing);
        // onRestart reloads the list, after which the cancelled activity is gone.
        index.onRestart();
        assertFalse(titles(lv).contains("Cancel" + host));
        // The server's query for this activity and user replies with an empty string.
        assertEquals("", Flow.call("CreateActivityServlet?actId=" + act + "&userId=" + host + "&handler=query", null));
    }

    // ---- helpers shared with EventsRulesTest ----

    static String mail(String tag) {
        // nanoTime keeps each mail distinct within a run.
        return tag + System.nanoTime() + "@ev.example";
    }

    /** Creates an activity through the server's own request; returns its id. */
    static int act(int userId, String title, String start, String end, int limit, int isOpen) {
        // Fields are joined with '&': user, start, end, province, city, district, title,
        // description, two -1 values, street, phone, start again, limit, isOpen, then 0, 2 and
        // null.
        String reply = Flow.call("CreateActivityServlet", userId + "&" + start + "&" + end + "&广东&深圳&南山区&" + title
                + "&about&-1&-1&学府路&13800000000&" + start + "&" + limit + "&" + isOpen + "&0&2&null");
        assertTrue(reply, reply.startsWith("success"));
        // The reply starts with success, followed by the id and an '&'; substring(7) skips the
        // seven letters of success, so success42&... yields 42.
        return Integer.parseInt(reply.substring(7, reply.indexOf('&')));
    }

    /** A day from today as the app writes it ("2024-5-1 9:30"), or padded as the server returns it. */
    static String day(int offset, String time, boolean... padded) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        if (padded.length > 0) {
            // %tF writes yyyy-MM-dd, and a four-character time such as 9:00 gets a leading zero,
            // giving 09:00; 18:30 is kept as is.
            return String.format("%tF %s", c, time.length() == 4 ? "0" + time : time);
        }
        // Calendar months start at 0, hence the +1; no field is padded, so month 5 and day 1 stay
        // one digit each.
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DATE) + " " + time;
    }

    /** The items the spinners show, joined. */
    private static String selected(Activity screen, int[] spinners) {
        StringBuilder out = new StringBuilder();
        for (int id : spinners) {
            out.append(((Spinner) screen.findViewById(id)).getSelectedItem());
        }
        return out.toString();
    }

    /** Opens the date dialog with the action and confirms a date the given days from today. */
    static void pickDate(Activity screen, Runnable open, int offset) {
        open.run();
        // The date dialog is expected to be the latest dialog, shown by open.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Calendar and DatePicker both count months from 0, so the month passes unchanged to the
        // dpStart picker that each of the three dialogs holds.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        ((DatePicker) dialog.findViewById(R.id.dpStart)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.await("dialog", () -> true);
    }

    static List<String> titles(MyActivityManager mam) {
        return titles((ListView) mam.findViewById(R.act_manager_id.lvActivities));
    }

    static List<String> titles(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            // Items that are not Maps, null included, are skipped, so they add no title.
            if (lv.getAdapter().getItem(i) instanceof Map) {
                out.add(String.valueOf(((Map<?, ?>) lv.getAdapter().getItem(i)).get("title")));
            }
        }
        return out;
    }

    static Map<?, ?> row(MyActivityManager mam, String title) {
        ListView lv = mam.findViewById(R.act_manager_id.lvActivities);
        // The index from titles equals the adapter position only while no non-Map item comes
        // before the row.
        return (Map<?, ?>) lv.getAdapter().getItem(titles(mam).indexOf(title));
    }

    /** Taps the row with this title on MyActivityManager's list and opens the detail. */
    static ActivityDetailInfo detail(MyActivityManager mam, String title) {
        // Waits until the title is listed before clicking its position.
        Flow.await("row " + title, () -> titles(mam).contains(title));
        ListView lv = mam.findViewById(R.act_manager_id.lvActivities);
        lv.performItemClick(null, titles(mam).indexOf(title), 0);
        return Flow.open(Flow.awaitStarted(mam));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
