/*
 * Each test seeds members, friendships, follows and activities through Acts, then logs in to
 * MyActivityManager. It drives the screens by calling their click handlers with null and opening
 * each started intent with Flow.open. The list helpers poll until a ListView holds an adapter of
 * the wanted type with enough data rows, then lay the rows out so getChildAt and findViewById on
 * rows work. Paging is checked the same way each time: 10 rows plus a footer, a click on the
 * footer's btnMore, then 11 rows and no footer.
 */
package com.pelvivo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvivo.Flow;
import com.pelvivo.adapter.ActFriendListAdapter;
import com.pelvivo.adapter.InvisitedListViewAdapter;
import com.pelvivo.custom.view.ReviewListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Finding activities (friends', followed users', nearby, search), invitations, comments and the update check, each run from the screen a member reaches after logging in. */
@RunWith(RobolectricTestRunner.class)
public class EventSearchTest {

    /**
     * Passing Adapter.class lets any adapter pass the type check.
     */
    private static ListView list(android.app.Activity screen, int id, int rows) {
        return list(screen, id, rows, android.widget.Adapter.class);
    }

    /** Waits for the list to hold an adapter of the type with at least that many rows; lays them out. */
    private static ListView list(android.app.Activity screen, int id, int rows, Class<?> type) {
        ListView lv = screen.findViewById(id);
        // With a footer, the ListView wraps its adapter in HeaderViewListAdapter, so the type is
        // tested on the wrapped adapter and footers are subtracted from the count. For example, 10
        // data rows plus the more footer give getCount 11, and 11 - 1 = 10 satisfies a wait for
        // 10.
        Flow.await(rows + " rows", () -> lv.getAdapter() != null && type.isInstance(lv.getAdapter() instanceof
                android.widget.HeaderViewListAdapter ? ((android.widget.HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter()
                : lv.getAdapter()) && lv.getAdapter().getCount() - lv.getFooterViewsCount() >= rows);
        // populateItems builds the item views so getChildAt can return rows.
        shadowOf(lv).populateItems();
        return lv;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a row of MAM's first list (the latest public activities) and opens the detail screen. */
    private static ActivityController<ActivityDetailInfo> detail(MyActivityManager m, String title) {
        ListView lv = list(m, R.act_manager_id.lvActivities, 1);
        // The row is picked by its text, so other activities in the list don't shift which one is
        // tapped.
        lv.performItemClick(null, shadowOf(lv).findIndexOfItemContainingText(title), 0);
        // Built through a controller rather than Flow.open, so callers can drive its lifecycle, as
        // inviteFriends does with pause, stop, restart and resume.
        return Robolectric.buildActivity(ActivityDetailInfo.class, Flow.awaitStarted(m)).setup();
    }

    /** The friends tab shows a friend with "N个活动"; the row and its count area open the friend's activities, 10 a page. */
    @Test
    public void friendsActivities() {
        // Acts.member fills a with the member's login, which is used with Acts.PW to log in.
        String[] a = new String[1];
        int me = Acts.member("甲", a), friend = Acts.member("好友乙");
        Acts.friends(me, friend);
        // Eleven activities, one more than a page, so the second page holds just one; the one made
        // with 11 is expected on top.
        for (int d = 1; d <= 11; d++) {
            Acts.act(friend, "乙的登山" + d, d);
        }
        MyActivityManager m = Flow.logIn(a[0], Acts.PW);
        m.LoadActFriendList(null);
        // Requiring ActFriendListAdapter keeps the wait from passing on the latest-activities list
        // still shown in lvActivities.
        ListView lv = list(m, R.act_manager_id.lvActivities, 1, ActFriendListAdapter.class);
        View row = lv.getChildAt(0);
        assertEquals("好友乙", text(row, R.act_friend_item.tvPetName));
        assertEquals("11个活动", text(row, R.act_friend_item.tvTotal));
        // The count area starts an intent that is only inspected, not opened.
        row.findViewById(R.act_friend_item.totalLayout).performClick();
        Intent fromCount = Flow.awaitStarted(m);
        assertEquals("好友发起的活动", fromCount.getStringExtra("title"));
        assertEquals(1, fromCount.getIntExtra("showType", 0));
        lv.performItemClick(row, 0, 0);
        LoadFriendActList acts = Flow.open(Flow.awaitStarted(m));
        assertEquals("好友发起的活动", ((TextView) acts.findViewById(R.my_friend_act_list_id.tvTitle)).getText().toString());
        ListView actList = list(acts, R.my_friend_act_list_id.lvFriendActList, 10);
        assertEquals("乙的登山11", text(actList.getChildAt(0), R.public_act_item.tvActTitle));
        shadowOf(actList).getFooterViews().get(0).findViewById(R.foot_view_id.btnMore).performClick();
        Flow.await("the second page", () -> actList.getAdapter().getCount() - actList.getFooterViewsCount() == 11);
        // Once the second page is in, no rows remain, so the footer with btnMore is gone.
        assertEquals(0, actList.getFooterViewsCount());
        actList.performItemClick(actList.getChildAt(0), 0, 0);
        assertEquals(ActivityDetailInfo.class.getName(), Flow.awaitStarted(acts).getComponent().getClassName());
    }

    /** The followed-users tab opens a followed user's public activities; the empty friends tab before it shows no rows. */
    @Test
    public void followedUsersActivities() {
        String[] a = new String[1];
        int me = Acts.member("丙", a), star = Acts.member("明星丁");
        Acts.follow(me, star);
        Acts.act(star, "丁的见面会", 4);
        MyActivityManager m = Flow.logIn(a[0], Acts.PW);
        m.LoadActFriendList(null);
        // With no friends, the tab only toasts and leaves the list empty.
        Flow.awaitToast("没有发现任何有创建活动的好友信息，赶快去创建一个公开活动吧");
        assertEquals(0, ((ListView) m.findViewById(R.act_manager_id.lvActivities)).getCount());
        m.LoadActFocusList(null);
        // The follow tab reuses lvActivities and the same adapter type as the friends tab.
        ListView lv = list(m, R.act_manager_id.lvActivities, 1, ActFriendListAdapter.class);
        assertEquals("明星丁", text(lv.getChildAt(0), R.act_friend_item.tvPetName));
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        LoadFriendActList acts = Flow.open(Flow.awaitStarted(m));
        assertEquals("关注人发起的活动", ((TextView) acts.findViewById(R.my_friend_act_list_id.tvTitle)).getText().toString());
        assertEquals("丁的见面会", text(list(acts, R.my_friend_act_list_id.lvFriendActList, 1).getChildAt(0), R.public_act_item.tvActTitle));
    }

    /** Without a fix the search only toasts; with the device's fix it lists the activities in the box around it. */
    @Test
    public void nearbyActivities() {
        String[] a = new String[1];
        Acts.member("戊", a);
        // Relative to the fix set below, 网球 is 0.1 degree south and west and 羽毛球 is 0.2 degree
        // north and east; both are in the box, and the test expects 羽毛球 first.
        Acts.act(Acts.member("庚"), "西南的网球", 2, 2, "广东省&深圳市&福田区", 40.9, 100.9, true, "0");
        Acts.act(Acts.member("己"), "附近的羽毛球", 2, 2, "广东省&深圳市&福田区", 41.2, 101.2, true, "0");
        // Granted before login so that location updates are permitted when the app asks for them.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MyActivityManager m = Flow.logIn(a[0], Acts.PW);
        m.SearchNeiActivity(null);
        Flow.awaitToast("无法取得你当前的GPS未知，暂时无法查找附件的活动");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.0);
        fix.setLongitude(101.0);
        shadowOf((LocationManager) m.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The fix reaches the app through the shadow LocationManager, and the search is retried
        // only once MyApp's location manager holds curr_location.
        Flow.await("the fix", () -> ((com.pelvivo.data.MyApp) m.getApplication()).getLocationManager().curr_location != null);
        m.SearchNeiActivity(null);
        LoadFriendActList acts = Flow.open(Flow.awaitStarted(m));
        assertEquals("附近的活动", ((TextView) acts.findViewById(R.my_friend_act_list_id.tvTitle)).getText().toString());
        assertEquals("附近的羽毛球", text(list(acts, R.my_friend_act_list_id.lvFriendActList, 1).getChildAt(0), R.public_act_item.tvActTitle));
        // Waits for 2 rows before reading the second, since the first wait needed only 1.
        assertEquals("西南的网球", text(list(acts, R.my_friend_act_list_id.lvFriendActList, 2).getChildAt(1), R.public_act_item.tvActTitle));
    }

    /** Opened with a fix in 深圳, a class loads its types; a keyword over 30 days finds the 11 open ones there: 10 on the first page, "more" brings the 11th. */
    @Test
    public void searchActivities() {
        String[] a = new String[1];
        Acts.member("庚", a);
        int creator = Acts.member("辛");
        for (int d = 1; d <= 11; d++) {
            Acts.act(creator, "寻宝" + d, d);
        }
        // The three extra activities each differ from the eleven in one respect: 40, a 北京 address,
        // or false in the flag argument. None is expected, since the result stops at 11 rows.
        Acts.act(creator, "寻宝远", 40);
        Acts.act(creator, "寻宝京", 12, 12, "北京市&北京市&东城区", -1, -1, true, "0");
        Acts.act(creator, "寻宝私", 13, 13, "广东省&深圳市&南山区", -1, -1, false, "0");
        MyActivityManager m = Flow.logIn(a[0], Acts.PW);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.52);
        fix.setLongitude(113.93);
        ((com.pelvivo.data.MyApp) m.getApplication()).getLocationManager().curr_location = fix;
        m.SearchActivity(null);
        SearchActivity search = Flow.open(Flow.awaitStarted(m));
        Spinner cities = search.findViewById(R.search_activity_id.spCities);
        Flow.await("the fix's province and city", () -> "深圳市".equals(cities.getSelectedItem()));
        assertEquals("广东省", ((Spinner) search.findViewById(R.search_activity_id.spProvinces)).getSelectedItem());
        Spinner classes = search.findViewById(R.search_activity_id.spActClasses);
        Spinner types = search.findViewById(R.search_activity_id.spActTypes);
        // Class 1 must load more entries into spActTypes than the single entry it holds with no
        // class.
        Flow.offMainThread(() -> {
            classes.setSelection(1);
            Flow.await("the class's types", () -> types.getCount() > 1);
            Flow.settle(); // the host fires a selection twice: both loads end first
        });
        classes.setSelection(0);
        // Back on position 0, the types return to one entry, so the query is not narrowed by
        // class.
        Flow.await("no class again", () -> types.getCount() == 1);
        ((EditText) search.findViewById(R.search_activity_id.etSearchKey)).setText("寻宝");
        ((SeekBar) search.findViewById(R.search_activity_id.sbDate)).setProgress(29);
        search.QueryActs(null);
        SearchActResult result = Flow.open(Flow.awaitStarted(search));
        ListView lv = list(result, R.search_act_result_list_id.lvResult, 10);
        // Exactly one footer, the more button, sits under the 10 rows of the first page.
        assertEquals(1, lv.getFooterViewsCount());
        shadowOf(lv).getFooterViews().get(0).findViewById(R.foot_view_id.btnMore).performClick();
        Flow.await("the second page", () -> lv.getAdapter().getCount() - lv.getFooterViewsCount() == 11);
        assertEquals(0, lv.getFooterViewsCount());
    }

    /** The creator invites a friend from the detail (a tick outlives a redraw; "全选" sends the rest); the friend sees "不想参加". */
    @Test
    public void inviteFriends() {
        String[] a = new String[1], b = new String[1];
        int me = Acts.member("壬", a), friend = Acts.member("癸", b);
        Acts.friends(me, friend);
        int other = Acts.member("未邀者");
        Acts.friends(me, other);
        Acts.act(me, "邀请聚餐", 5);
        ActivityController<ActivityDetailInfo> detail = detail(Flow.logIn(a[0], Acts.PW), "邀请聚餐");
        detail.get().InvisitedFriend(null);
        Intent pick = Flow.awaitStarted(detail.get());
        assertEquals(1, pick.getIntExtra("invisit_type", 0));
        InVisitedFriend friends = Flow.open(pick);
        // Both friends are free to invite, so 2 rows are awaited.
        ListView lv = list(friends, R.invisited_friend_id.lvFreeFriends, 2);
        assertEquals("邀请好友", ((Button) friends.findViewById(R.invisited_friend_id.btnHandle)).getText().toString());
        ((CheckBox) shadowOf(lv).findItemContainingText("癸").findViewById(R.invisited_friend_item.ckbInvisit)).performClick();
        ((InvisitedListViewAdapter) lv.getAdapter()).notifyDataSetChanged();
        // The tick survives notifyDataSetChanged and a fresh layout of rows, so the adapter keeps
        // it outside the row views.
        shadowOf(lv).populateItems();
        assertTrue(((CheckBox) shadowOf(lv).findItemContainingText("癸").findViewById(R.invisited_friend_item.ckbInvisit)).isChecked());
        friends.ConfirmSelect(null);
        assertTrue(friends.isFinishing());
        // The detail is taken through pause, stop, restart and resume before the invitation toast
        // is awaited, as when the picker closes over it.
        detail.pause().stop().restart().resume();
        Flow.awaitToast("已经向选择的好友发送了邀请请求");
        detail.get().InvisitedFriend(null);
        InVisitedFriend rest = Flow.open(Flow.awaitStarted(detail.get()));
        ListView left = list(rest, R.invisited_friend_id.lvFreeFriends, 1);
        // 癸 is no longer offered once invited, leaving only the other friend.
        assertEquals(1, left.getAdapter().getCount());
        assertEquals(null, shadowOf(left).findItemContainingText("癸"));
        rest.DisSelectAllFriend(null);
        shadowOf(left).populateItems();
        rest.ConfirmSelect(null);
        assertTrue(rest.isFinishing());
        // selectIds holds the one remaining friend's id as a plain string, with no separator.
        assertEquals(String.valueOf(other), ((com.pelvivo.data.MyApp) rest.getApplication()).selectIds);

        MyActivityManager theirs = Flow.logIn(b[0], Acts.PW);
        ListView their = list(theirs, R.act_manager_id.lvActivities, 1);
        // The friend reaches the detail through the row's btnActState rather than a row click.
        shadowOf(their).findItemContainingText("邀请聚餐").findViewById(R.public_act_item.btnActState).performClick();
        ActivityDetailInfo seen = Flow.open(Flow.awaitStarted(theirs));
        Button decline = seen.findViewById(R.act_detail_info.tvCancelActivity);
        assertEquals(View.VISIBLE, decline.getVisibility());
        assertEquals("不想参加", decline.getText().toString());
    }

    /** A posted comment shows on top of the detail's comment list; its avatar opens the writer's page. */
    @Test
    public void activityComments() {
        String[] a = new String[1];
        int me = Acts.member("评论子", a);
        Acts.act(me, "评论会", 6);
        // get() unwraps the controller, since this test needs no lifecycle steps.
        ActivityDetailInfo detail = detail(Flow.logIn(a[0], Acts.PW), "评论会").get();
        detail.LoadReviewInfos(null);
        ReviewList reviews = Flow.open(Flow.awaitStarted(detail));
        ((EditText) reviews.findViewById(R.act_detail_info.etReview)).setText("很给力");
        reviews.PublishReview(null);
        Flow.awaitToast("评论成功!");
        ReviewListView lv = reviews.findViewById(R.act_detail_info.lvReviews);
        assertEquals("很给力", text(lv.getChildAt(0), R.review_item_id.tvComment));
        lv.getChildAt(0).findViewById(R.review_item_id.ivItem).performClick();
        assertEquals(PersonPage.class.getName(), Flow.awaitStarted(reviews).getComponent().getClassName());
    }

    /** A newer stored version is offered; "立即更新" downloads it and hands it to the installer. */
    @Test
    public void updateCheck() throws Exception {
        String[] a = new String[1];
        Acts.member("更新", a);
        PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        String pkg = org.robolectric.RuntimeEnvironment.getApplication().getPackageName();
        Signature[] signed = {new Signature("0102")};
        // The installed package and the archive info get the same one-element Signature array.
        shadowOf(pm).getInternalMutablePackageInfo(pkg).signatures = signed;
        PackageInfo archive = new PackageInfo();
        archive.packageName = pkg;
        archive.signatures = signed;
        File apk = new File(Environment.getExternalStorageDirectory(), "CityHunter/pelvivo-99.apk");
        // setPackageArchiveInfo makes PackageManager report archive for the APK path under
        // external storage.
        shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        // Stores version 99.0 with URL-encoded notes and the file pelvivo-99.apk, sending
        // APK-BYTES as the content that is later read back from apk.
        Flow.call("UpdateVersionServlet?version=99.0&notes=%E6%96%B0%E7%89%88&file=pelvivo-99.apk", "APK-BYTES");
        try {
            MyActivityManager m = Flow.logIn(a[0], Acts.PW);
            // ProgressDialog is a subclass of AlertDialog, so the wait skips it and stops only on
            // the offer.
            Flow.await("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(offer).getMessage().toString().contains("新版"));
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Intent install = Flow.awaitStarted(m);
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The downloaded file must hold exactly the bytes the server was given.
            assertEquals("APK-BYTES", new String(java.nio.file.Files.readAllBytes(apk.toPath()), "utf-8"));
        } finally {
            // Runs even when an assertion fails, sending version 99.0 again with an empty body.
            Flow.call("UpdateVersionServlet?version=99.0", "");
        }
    }
}
