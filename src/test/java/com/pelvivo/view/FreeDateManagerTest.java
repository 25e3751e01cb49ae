/*
 * Robolectric tests for the free-time calendar: FreeDateManager lists periods and opens
 * CreateFreeDate, whose form is filled by setting its date labels and time spinners directly.
 * Periods are either added through the form, with its result handed back to the manager by hand,
 * or seeded straight through FreeDateServlet. Reopening the calendar from the person page reads
 * the stored periods back from the server.
 */
package com.pelvivo.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvivo.Flow;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FreeDateManagerTest {

    /**
     * Taps the calendar entry on the person page and opens the activity that the tap started.
     */
    private static FreeDateManager calendar(PersonPage page) {
        Pages.tap(page, "空闲日历：");
        return Flow.open(Flow.awaitStarted(page));
    }

    /** A date days from today, as y-M-d. */
    private static String day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        // Calendar months run from 0, hence the +1; no part is zero-padded, so the fifth of March
        // comes out as year-3-5.
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DATE);
    }

    /** Fills the form: dates and time slots (positions in FinalData.timeZones), then taps 创建. */
    private static void create(CreateFreeDate form, String start, int from, String end, int to) {
        ((TextView) form.findViewById(R.create_free_date_id.tvStartDate)).setText(start);
        ((TextView) form.findViewById(R.create_free_date_id.tvEndDate)).setText(end);
        ((Spinner) form.findViewById(R.create_free_date_id.spStartTime)).setSelection(from);
        ((Spinner) form.findViewById(R.create_free_date_id.spEndTime)).setSelection(to);
        Pages.tap(form, "创建");
    }

    private static TextView row(FreeDateManager manager, int index, int id) {
        ListView list = manager.findViewById(R.free_time_id.lvFreeDateList);
        // Builds the row view fresh from the adapter, so it reads what the adapter would show
        // without a laid-out list.
        return list.getAdapter().getView(index, null, list).findViewById(id);
    }

    /** An empty calendar says so; a period added goes on top, and the server lists it. */
    @Test
    public void addPeriodToEmptyCalendar() {
        PersonPage page = Pages.myPage(Pages.logIn(Pages.member("闲人")));
        FreeDateManager manager = calendar(page);
        Flow.await("empty text", () -> "你还未创建任何空闲日历记录！".equals(Pages.text(manager, R.free_time_id.tvHeader)));
        Pages.tap(manager, "添加空闲时间");
        Intent request = Flow.awaitStarted(manager);
        CreateFreeDate form = Flow.open(request);
        // Slots 19 and 37 on the same day come out below as 9:00 - 18:00.
        create(form, day(2), 19, day(2), 37);
        Flow.awaitToast("创建空闲日历成功");
        // Robolectric does not deliver the form's result on its own, so it is passed to the
        // manager here.
        shadowOf(manager).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals("9:00 - 18:00", row(manager, 0, R.free_time_item_id.timeZone).getText().toString());
        assertEquals("以下是你的所有空闲日历记录：", Pages.text(manager, R.free_time_id.tvHeader));
        // A second calendar reads the period back from the server.
        FreeDateManager mine = calendar(page);
        Flow.await("stored period", () -> ((ListView) mine.findViewById(R.free_time_id.lvFreeDateList)).getCount() == 1);
        // The list shows dates with '/' in place of '-'.
        assertEquals(day(2).replace('-', '/'), row(mine, 0, R.free_time_item_id.startDate).getText().toString());
        assertEquals("9:00 - 18:00", row(mine, 0, R.free_time_item_id.timeZone).getText().toString());
    }

    /** Date checks: a past start, an impossible date, an end before the start, an overlap; past periods greyed. */
    @Test
    public void dateChecksAndPastPeriodsGreyed() {
        String[] me = Pages.member("日历");
        // Seeds a past period three days ago and a future one spanning day 3 to day 4.
        Flow.call("FreeDateServlet", me[1] + "&" + day(-3) + " 8:00&" + day(-3) + " 12:00");
        Flow.call("FreeDateServlet", me[1] + "&" + day(3) + " 8:00&" + day(4) + " 12:00");
        PersonPage page = Pages.myPage(Pages.logIn(me));
        assertEquals("2", Pages.text(page, R.person_page.tvFreeDateTotal));
        FreeDateManager manager = calendar(page);
        Flow.await("two periods", () -> ((ListView) manager.findViewById(R.free_time_id.lvFreeDateList)).getCount() == 2);
        // The future period comes first, and a period over two days shows its end date in the time
        // column.
        assertEquals(day(4).replace('-', '/'), row(manager, 0, R.free_time_item_id.timeZone).getText().toString());
        assertEquals(0xff2f2f2f, row(manager, 0, R.free_time_item_id.startDate).getCurrentTextColor());
        // The past period is greyed, and the future one keeps the darker colour.
        assertEquals(0xffcccccc, row(manager, 1, R.free_time_item_id.startDate).getCurrentTextColor());
        Pages.tap(manager, "添加空闲时间");
        CreateFreeDate form = Flow.open(Flow.awaitStarted(manager));
        create(form, day(-1), 19, day(1), 37);
        Flow.awaitToast("开始时间不能早于当前时间");
        // There is no 30 February, and that date is refused with the start-time toast.
        create(form, "2031-2-30", 19, "2031-3-1", 37);
        Flow.awaitToast("请选择活动的开始时间");
        create(form, day(5), 37, day(5), 19);
        Flow.awaitToast("活动的结束时间不能早于活动开始时间");
        // Day 4 to day 5 overlaps the stored period from day 3 to day 4.
        create(form, day(4), 19, day(5), 37);
        Flow.awaitToast("当前空闲时间区域同空闲日历记录发生重复交叉，请重新选择空闲日历起始时间");
    }
}
