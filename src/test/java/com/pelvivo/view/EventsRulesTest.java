/*
 * Robolectric tests for the event rules: the date and time checks in ActDateSelect, the reset of a
 * new CreateActivity draft, paging of the hot and own lists in MyActivityManager, and the apply
 * limits in ActivityDetailInfo. Each test drives the screens through their public handlers and
 * reads the result from the latest toast, the list titles or the footer count. Titles carry the
 * member id, so rows left on the server by other runs don't match.
 */
package com.pelvivo.view;

import static com.pelvivo.view.EventsJobsTest.act;
import static com.pelvivo.view.EventsJobsTest.day;
import static com.pelvivo.view.EventsJobsTest.detail;
import static com.pelvivo.view.EventsJobsTest.mail;
import static com.pelvivo.view.EventsJobsTest.pickDate;
import static com.pelvivo.view.EventsJobsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.pelvivo.Flow;
import com.pelvivo.data.MyApp;
import com.pelvivo.entity.Action;
import com.pelvivo.tool.CommonHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the Events jobs rest on: date and time checks, the draft, paging, apply limits. */
@RunWith(RobolectricTestRunner.class)
public class EventsRulesTest {

    /** ActDateSelect refuses a past start, an end before the start and a last apply after the start; an unset end is the day's end. */
    @Test
    public void dateAndTimeChecks() {
        // ActDateSelect writes into the shared CommonHelper.action, so a fresh Action keeps values
        // from earlier tests out.
        CommonHelper.action = new Action();
        ActDateSelect ads = Robolectric.buildActivity(ActDateSelect.class).setup().get();
        Spinner start = ads.findViewById(R.create_acitiviy.spStartTime);
        Spinner end = ads.findViewById(R.create_acitiviy.spEndTime);
        // Offset -1 gives a past start date, which brings the first toast expected.
        pickDate(ads, () -> ads.SelectStartDate(null), -1);
        ads.SaveActDate(null);
        assertEquals("活动开始时间不能早于当前时间", ShadowToast.getTextOfLatestToast());

        // Start and end fall on the same later day, so only the times decide: 12:00 against 10:00
        // puts the end first.
        pickDate(ads, () -> ads.SelectStartDate(null), 1);
        pickDate(ads, () -> ads.SelectEndDate(null), 1);
        start.setSelection(25); // 12:00
        end.setSelection(21); // 10:00
        ads.SaveActDate(null);
        assertEquals("活动的结束时间不能早于活动开始时间", ShadowToast.getTextOfLatestToast());

        // Position 21 is 10:00, so the start now lies before an end of 23:59.
        start.setSelection(21);
        end.setSelection(0); // not chosen: the end of the day
        // A last apply date one day after the start day breaks the third rule.
        pickDate(ads, () -> ads.SelectLastAppDate(null), 2);
        ads.SaveActDate(null);
        assertEquals("活动的截止报名时间不能晚于活动开始时间", ShadowToast.getTextOfLatestToast());
        assertFalse(CommonHelper.hasActDate);

        // Moving the last apply date to the start day, with slot 0, passes every check.
        pickDate(ads, () -> ads.SelectLastAppDate(null), 1);
        ((Spinner) ads.findViewById(R.create_acitiviy.spLastAppTime)).setSelection(0);
        ads.SaveActDate(null);
        assertTrue(CommonHelper.hasActDate);
        // The stored times come from the spinners: 10:00 as picked, and 23:59 for the unset end.
        assertEquals("10:00", CommonHelper.action.getActStartTime());
        assertEquals("23:59", CommonHelper.action.getActEndTime());
    }

    /** A new draft starts with nothing set, whatever an abandoned one left. */
    @Test
    public void newDraftStartsUnset() {
        // The flags are left true, as an abandoned draft would leave them; the test passes only if
        // opening CreateActivity clears them.
        CommonHelper.hasActDate = CommonHelper.hasActAddr = CommonHelper.hasActDetail = true;
        // Class id 0 pairs with a placeholder description, so the real class sits at position 1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateActivity.class)
                .putExtra("actClassIds", new String[] {"0", "1"}).putExtra("actClassDeses", new String[] {"请选择类型", "运动"});
        CreateActivity ca = Flow.open(intent);
        ((Spinner) ca.findViewById(R.create_acitiviy.spActClasses)).setSelection(1);
        Spinner types = ca.findViewById(R.create_acitiviy.spActTypes);
        // Picking a class loads its types; the spinner holds more than its first entry once they
        // arrive.
        Flow.await("types", () -> types.getCount() > 1);
        Flow.settle(); // the host fires a selection twice: both loads end before a type is picked
        types.setSelection(1);
        ((EditText) ca.findViewById(R.create_acitiviy.etActivityName)).setText("Draft");
        // Name and type are set but no time, so the toast asking for the time details shows that
        // hasActDate was reset.
        ca.CreateNewActivity(null);
        assertEquals("请补充完整活动时间资料", ShadowToast.getTextOfLatestToast());
    }

    /** Ten a page with "more"; the last page drops the footer; none at all toasts; a new one shows after paging elsewhere. */
    @Test
    public void myListPaging() {
        String mail = mail("pages");
        int me = Flow.member(mail, "pw1", "Pager", true);
        // Another member hosts an event, so the hot list has a row to wait for while this member
        // has joined nothing.
        act(Flow.member(mail("else"), "pw1", "Else", true), "Else" + me, day(29, "9:00"), day(29, "10:00"), 0, 1);
        MyActivityManager mam = Flow.logIn(mail, "pw1");
        ListView lv = mam.findViewById(R.act_manager_id.lvActivities);
        Flow.await("hot list", () -> titles(mam).contains("Else" + me));
        // With nothing joined or created, the own list answers with a toast instead of rows.
        mam.LoadMyActivityList((View) null);
        Flow.awaitToast("你还未参与任何活动，快去创建一个活动或者参加一个活动");

        // Twelve own events on days 30 to 41 make one full page of ten plus two.
        for (int i = 0; i < 12; i++) {
            act(me, "Mine" + i, day(30 + i, "9:00"), day(30 + i, "10:00"), 0, 1);
        }
        mam.LoadAllHotActivity(null);
        // Mine11, both the last made and the latest dated, heads the hot list, and the footer
        // holds the more button.
        Flow.await("hot list again", () -> lv.getFooterViewsCount() == 1 && titles(mam).indexOf("Mine11") == 0);
        // The footer is the last adapter position; getView builds it so that its button can be
        // clicked.
        lv.getAdapter().getView(lv.getCount() - 1, null, lv).findViewById(R.foot_view_id.btnMore).performClick();
        Flow.await("hot page 2", () -> titles(mam).size() > 10);
        ((MyApp) mam.getApplication()).createResult = "created";
        mam.onRestart();
        Flow.await("my first page", () -> titles(mam).size() == 10 && titles(mam).get(0).equals("Mine11"));
        assertEquals(1, lv.getFooterViewsCount());
        lv.getAdapter().getView(lv.getCount() - 1, null, lv).findViewById(R.foot_view_id.btnMore).performClick();
        // The second page brings the last two, and with nothing more to load the footer is
        // removed.
        Flow.await("my last page", () -> titles(mam).size() == 12 && lv.getFooterViewsCount() == 0);
    }

    /** Full → "名额已满"; a clash with another joined one → busy; "不想参加" closes the detail. */
    @Test
    public void applyLimits() {
        int host = Flow.member(mail("lim"), "pw1", "Limiter", true);
        int first = Flow.member(mail("first"), "pw1", "First", true);
        String mail = mail("late");
        int me = Flow.member(mail, "pw1", "Late", true);
        // Full gets one applicant, first, before this member tries.
        int full = act(host, "Full" + me, day(40, "9:00"), day(40, "10:00"), 1, 1);
        int mine = act(host, "Joined" + me, day(41, "9:00"), day(41, "12:00"), 0, 0);
        // Clash runs 11:00 to 13:00 on day 41, which overlaps the 11:00 to 12:00 part of Joined;
        // this member joins Joined below.
        act(first, "Clash" + me, day(41, "11:00"), day(41, "13:00"), 0, 1);
        act(host, "Skip" + me, day(42, "9:00"), day(42, "10:00"), 0, 1);
        // Applications go straight to the servlet with app_status=1, without the screens.
        Flow.call("CreateActivityServlet?actId=" + full + "&userId=" + first + "&handler=insert&app_status=1", null);
        Flow.call("CreateActivityServlet?actId=" + mine + "&userId=" + me + "&handler=insert&app_status=1", null);

        MyActivityManager mam = Flow.logIn(mail, "pw1");
        ActivityDetailInfo adi = detail(mam, "Full" + me);
        adi.ApplyAttendActivty(null);
        Flow.awaitToast("活动参加名额已满，请返回活动列表重新选择活动");
        // Once the quota is known to be full, the apply button changes its own label too.
        assertEquals("名额已满", ((Button) adi.findViewById(R.act_detail_info.btnAppAct)).getText().toString());

        adi = detail(mam, "Clash" + me);
        adi.ApplyAttendActivty(null);
        Flow.awaitToast("当前活动时间段内已经安排有其它活动，请重新选择个人活动时间安排");

        ListView lv = mam.findViewById(R.act_manager_id.lvActivities);
        // Skip is opened from the state button of its list row, not through detail, to reach the
        // detail screen that offers declining.
        lv.getAdapter().getView(titles(mam).indexOf("Skip" + me), null, lv).findViewById(R.public_act_item.btnActState).performClick();
        ActivityDetailInfo skip = Flow.open(Flow.awaitStarted(mam));
        Button decline = skip.findViewById(R.act_detail_info.tvCancelActivity);
        assertEquals("不想参加", decline.getText().toString());
        // Declining finishes the detail screen, which the await checks.
        skip.CancelAttendActivty(decline);
        Flow.await("declined", skip::isFinishing);
    }
}
