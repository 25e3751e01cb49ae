/*
 * Robolectric tests of the check-in screen SignIn. Each test opens the screen at a named place for
 * its own member tag through CheckIns and calls its click handlers directly with a null view. It
 * then waits on toasts, dialogs or started intents before reading the summary TextViews. Other
 * members' check-ins and extra history records reach the server through CheckIns.checkInAs and
 * Flow.call. The map, QueryResult and history screens are checked by opening the intents SignIn
 * starts.
 */
package com.pelvivo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.pelvivo.Flow;
import com.pelvivo.data.FinalData;
import com.pelvivo.data.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** At a place nobody visited, the weekday's button with a mood checks in; the counts follow. */
    @Test
    public void checkInCountsTheVisitAndMood() {
        SignIn screen = CheckIns.signInAt("华润万家超市", "s3");
        assertEquals("0人来过", CheckIns.text(screen, R.signin_id.tvPersonTotal));
        // Date.getDay() gives 0 for Sunday up to 6 for Saturday, so on a Wednesday the button must
        // read FinalData.weeks[3].
        assertEquals(FinalData.weeks[new Date().getDay()], CheckIns.text(screen, R.sign_in_id.btnSignIn));
        ((EditText) screen.findViewById(R.sign_in_id.etMood)).setText("人真多");
        screen.onSignIn(null);
        Flow.awaitToast("签到成功！");
        assertEquals("1人来过", CheckIns.text(screen, R.signin_id.tvPersonTotal));
        assertEquals("1条评论", CheckIns.text(screen, R.signin_id.tvReviewTotal));
        assertEquals("", CheckIns.text(screen, R.sign_in_id.etMood));
    }

    /** Visitors are counted once each and the signed-in user among them; a check-in without a mood adds no comment. */
    @Test
    public void visitorsAndCommentsCount() {
        SignIn first = CheckIns.signInAt("好乐迪KTV", "s3c");
        CheckIns.checkInAs(first, "s3o");
        first.RefreshLocationInfo(null);
        CheckIns.awaitDialog();
        assertEquals("1人来过", CheckIns.text(first, R.signin_id.tvPersonTotal));
        assertEquals("其他(1)", CheckIns.text(first, R.signin_id.tvNormalInfo));
        first.onSignIn(null);
        Flow.awaitToast("签到成功！");
        // A second check-in by the same member ends in a dialog instead of the success toast, and
        // the visitor count stays at 2.
        first.onSignIn(null);
        CheckIns.awaitDialog();
        assertEquals("2人来过", CheckIns.text(first, R.signin_id.tvPersonTotal));
        first.RefreshLocationInfo(null);
        CheckIns.awaitDialog();
        assertEquals("2人来过", CheckIns.text(first, R.signin_id.tvPersonTotal));
        // After the refresh the signed-in member adds to the total but not to 其他, which still
        // counts one.
        assertEquals("其他(1)", CheckIns.text(first, R.signin_id.tvNormalInfo));
        // Neither check-in carried a mood, so no comment was added.
        assertEquals("0条评论", CheckIns.text(first, R.signin_id.tvReviewTotal));
    }

    /** The others who checked in here open in QueryResult, the first 10 of them. */
    @Test
    public void othersWhoCheckedInHere() {
        SignIn screen = CheckIns.signInAt("招商银行南山支行", "s4");
        // Eleven check-ins go in under the tag s4o, one more than the ten result entries expected.
        for (int i = 0; i < 11; i++) {
            CheckIns.checkInAs(screen, "s4o");
        }
        screen.RefreshLocationInfo(null);
        CheckIns.awaitDialog();
        screen.ExpandUserType(null);
        assertEquals(View.VISIBLE, screen.findViewById(R.signin_id.signInQueryLayout).getVisibility());
        screen.LoadSignInNormalUsers(null);
        Intent result = Flow.awaitStarted(screen);
        assertEquals(QueryResult.class.getName(), result.getComponent().getClassName());
        assertEquals(6, result.getIntExtra("searchType", 0));
        // userIds carries all eleven comma-separated ids, while result carries only ten
        // semicolon-separated entries, and the string contains &s4o.
        assertEquals(11, result.getStringExtra("userIds").split(",").length);
        assertEquals(10, result.getStringExtra("result").split(";").length);
        assertTrue(result.getStringExtra("result").contains("&s4o"));
    }

    /** With no summary yet (no place's coordinates), the visitor buttons tell there is nobody instead of failing. */
    @Test
    public void visitorButtonsWithoutSummary() {
        CheckIns.logIn("s4e");
        // The intent holds only the name and address, with no lati or longi extras, so no summary
        // loads; each visitor button must then toast that nobody has checked in.
        SignIn screen = Flow.open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SignIn.class)
                .putExtra("locationName", "某地").putExtra("locationAddr", "某路"));
        CheckIns.awaitDialog();
        screen.LoadSignInFriends(null);
        Flow.awaitToast("暂时还没有好友在此签到过");
        screen.LoadSignInFocus(null);
        Flow.awaitToast("暂时还没有我关注的用户在此签到过");
        screen.LoadSignInNormalUsers(null);
        Flow.awaitToast("暂时还没有其他用户在此签到过");
    }

    /** The place's map is centred on it, with its pin. */
    @Test
    public void mapOfThePlace() {
        SignIn screen = CheckIns.signInAt("南海饭店", "s7");
        screen.LoadSignInMap(null);
        SignInMap map = Flow.open(Flow.awaitStarted(screen));
        MapView view = map.findViewById(R.sign_in_map_id.bmapsView);
        assertEquals(1, view.getOverlays().size());
        // The point is in millionths of a degree; it must project to the view's centre pixel,
        // width / 2 by height / 2 with integer division.
        Point at = view.getProjection().toPixels(new GeoPoint(22523000, 113935000), null);
        assertEquals(new Point(view.getWidth() / 2, view.getHeight() / 2), at);
    }

    /** The history lists the member's check-ins with their counts, under its header. */
    @Test
    public void historyOfCheckIns() {
        SignIn screen = CheckIns.signInAt("潮汕餐馆", "s9");
        ((EditText) screen.findViewById(R.sign_in_id.etMood)).setText("住过");
        screen.onSignIn(null);
        Flow.awaitToast("签到成功！");
        screen.LoadSignInHistoryRecord(null);
        SignInHistory history = Flow.open(Flow.awaitStarted(screen));
        ListView list = history.findViewById(R.signin_history_id.lvSignInRecord);
        Flow.await("the record", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("签到记录,已加载(1)", CheckIns.text(history, R.signin_history_id.tvListInfo));
        Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(0);
        // The row shows the place's address, not its name 潮汕餐馆; number, reviewCount and photoCount
        // are compared as strings.
        assertEquals("桂庙路12号", row.get("location"));
        assertEquals("1", row.get("number"));
        assertEquals("1", row.get("reviewCount"));
        assertEquals("0", row.get("photoCount"));
    }

    /** "更多" loads the next 10 records, newest first; an upload's count goes to its own row's photos after a check-in. */
    @Test
    public void historyPagesAndUploadCount() {
        SignIn screen = CheckIns.signInAt("欢乐海岸", "s9p");
        screen.onSignIn(null);
        Flow.awaitToast("签到成功！");
        int me = ((MyApp) screen.getApplication()).getLoginUser().getUserId();
        for (int i = 1; i <= 10; i++) {
            // i % 9 + 1 keeps the day one digit: i = 1 and i = 10 both give 2026-12-02, and i = 9
            // gives 2026-12-01. "22.5" + i gives 22.51 for i = 1 and 22.510 for i = 10. The mood
            // is a single space, and such records show reviewCount "0".
            Flow.call("SignInServlet", me + "&第" + i + "号&2026-12-0" + (i % 9 + 1) + " 10:00&22.5" + i + "&113.9& &0");
        }
        screen.LoadSignInHistoryRecord(null);
        ActivityController<SignInHistory> controller = Robolectric.buildActivity(SignInHistory.class, Flow.awaitStarted(screen)).setup();
        SignInHistory history = controller.get();
        ListView list = history.findViewById(R.signin_history_id.lvSignInRecord);
        // getCount includes the footer, so 11 is ten records plus the "more" footer.
        Flow.await("page 1", () -> list.getAdapter() != null && list.getAdapter().getCount() == 11);
        // Row 0 must be 第10号, the last record added, although its posted time is not the latest (i
        // = 8 gives 2026-12-09).
        assertEquals("第10号", ((Map<?, ?>) list.getAdapter().getItem(0)).get("location"));
        history.findViewById(R.foot_view_id.btnMore).performClick();
        // After "more", 11 counts records alone, because the footer is gone once the short second
        // page arrives.
        Flow.await("page 2", () -> list.getAdapter().getCount() == 11 && list.getFooterViewsCount() == 0);
        Map<?, ?> park = (Map<?, ?>) list.getAdapter().getItem(10);
        assertEquals("白石路8号", park.get("location"));
        assertEquals("签到记录,已加载(11)", CheckIns.text(history, R.signin_history_id.tvListInfo));

        // The upload result goes into the app's fields, and registerId ties it to the 欢乐海岸 row at
        // index 10.
        MyApp app = (MyApp) history.getApplication();
        app.successCount = 1;
        app.first_photo_file = "a.jpg";
        app.registerId = park.get("registerId").toString();
        // Stopping and restarting runs onRestart and onResume, after which that row must show the
        // uploaded count.
        controller.pause().stop().restart().start().resume();
        // photoCount becomes the Integer 1, where loaded rows hold strings such as "0"; another
        // row's reviewCount stays "0".
        assertEquals(1, ((Map<?, ?>) list.getAdapter().getItem(10)).get("photoCount"));
        assertEquals("0", ((Map<?, ?>) list.getAdapter().getItem(1)).get("reviewCount"));
    }

    /** A later page of a full 10 keeps "更多", so the 21st record still loads; the short page after it drops the button. */
    @Test
    public void historyKeepsMoreAfterAFullPage() {
        SignIn screen = CheckIns.signInAt("欢乐海岸", "s9f");
        int me = ((MyApp) screen.getApplication()).getLoginUser().getUserId();
        for (int i = 1; i <= 21; i++) {
            // 21 records make two full pages of 10 and a third page of one.
            Flow.call("SignInServlet", me + "&第" + i + "号&2026-12-0" + (i % 9 + 1) + " 10:00&22.5" + i + "&113.9& &0");
        }
        screen.LoadSignInHistoryRecord(null);
        SignInHistory history = Flow.open(Flow.awaitStarted(screen));
        ListView list = history.findViewById(R.signin_history_id.lvSignInRecord);
        Flow.await("page 1", () -> list.getAdapter() != null && CheckInRulesTest.rows(list) == 10);
        CheckInRulesTest.more(list, 20);
        // A full second page keeps the footer, since a page of 10 may not be the last.
        assertEquals(1, list.getFooterViewsCount());
        CheckInRulesTest.more(list, 21);
        assertEquals(0, list.getFooterViewsCount());
        assertEquals("第1号", ((Map<?, ?>) list.getAdapter().getItem(20)).get("location"));
    }
}
