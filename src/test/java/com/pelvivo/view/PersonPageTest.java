/*
 * Checks the profile screen (PersonPage) for one's own page, a stranger's and a friend's. Each
 * test creates fresh members through Pages and sets profile fields with the client's own edit
 * requests. It may link members through People.befriend and server calls, then opens the page by
 * the 个人 button or by pageOf and checks view texts and visibilities. Taps go through Pages.tap,
 * which clicks a labelled view or its nearest clickable parent. Results are awaited as toasts or,
 * for started screens, as Intents opened in turn with Flow.open.
 */
package com.pelvivo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.pelvivo.Flow;
import com.pelvivo.data.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersonPageTest {

    /** My page shows my record, the totals and the four groups, a group opening on a tap. */
    @Test
    public void myPageShowsProfileTotalsAndGroups() {
        String[] me = Pages.member("小明");
        Pages.edit(me, "contact", " QQ='12345' , mobile_num='13800000000'");
        // The leading 1& fills the sex slot of the fav request (1 for a man, as People.member
        // builds it) before the column assignments.
        Pages.edit(me, "fav", "1& star=2 , birthday='1990-5-6' , province='北京市' , city='市辖区' , district='海淀区'");
        Pages.edit(me, "other", " height=175");
        PersonPage page = Pages.myPage(Pages.logIn(me));
        assertEquals("我的主页", Pages.text(page, R.person_page.tvTitle));
        assertEquals(View.GONE, page.findViewById(R.person_page.toolsLayout).getVisibility());
        assertEquals("小明", Pages.text(page, R.person_page.tvPetName));
        assertEquals("男", Pages.text(page, R.person_page.tvSex));
        assertTrue(Pages.text(page, R.person_page.tvAge).endsWith("岁"));
        // The location shown joins only city and district, province left out.
        assertEquals("市辖区海淀区", Pages.text(page, R.person_page.tvCurrLocation));
        assertEquals("0", Pages.text(page, R.person_page.tvFreeDateTotal));
        assertEquals("个人相册(0)", Pages.text(page, R.person_page.bottomPhotoAlbumTotal));
        for (String group : new String[] {"基本信息", "联系方式", "缘分信息", "其他信息"}) {
            assertNotNull(group, Pages.find(page.getWindow().getDecorView(), group));
        }
        // The QQ line sits in a collapsed group: its parent is hidden until the 联系方式 header is
        // tapped.
        View qq = Pages.find(page.getWindow().getDecorView(), "QQ：12345");
        assertEquals(View.GONE, ((View) qq.getParent()).getVisibility());
        Pages.tap(page, "联系方式");
        assertEquals(View.VISIBLE, ((View) qq.getParent()).getVisibility());
        // The test expects star=2 to display as 星座：金牛座 and height 175 with a cm suffix.
        assertNotNull(Pages.find(page.getWindow().getDecorView(), "星座：金牛座"));
        assertNotNull(Pages.find(page.getWindow().getDecorView(), "身高：175cm"));
    }

    /** Another user's page, reached from a user row: the edit row hidden, a stranger's totals hidden. */
    @Test
    public void strangersPageHidesEditsAndPrivateTotals() {
        String[] me = Pages.member("甲");
        String[] other = Pages.member("乙");
        PersonPage page = Pages.pageOf(Pages.logIn(me), other);
        assertEquals("好友主页", Pages.text(page, R.person_page.tvTitle));
        assertEquals("乙", Pages.text(page, R.person_page.tvPetName));
        // A stranger's page hides the edit row and the free-date and check-in totals, but shows
        // the add-friend button and the upper album total.
        assertEquals(View.GONE, page.findViewById(R.person_page.editLayout).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.person_page_id.btnAddFriend).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.person_page.FreeDateTotalLayout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.person_page.SignInTotalLayout).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.person_page.PhotoAlbumTotalLayout).getVisibility());
    }

    /** A friend request is sent once, and stored: the second one is told it is pending (the viewed user cleared meanwhile). */
    @Test
    public void friendRequestIsSentThenPending() {
        String[] me = Pages.member("丙");
        String[] other = Pages.member("丁");
        PersonPage page = Pages.pageOf(Pages.logIn(me), other);
        Pages.tap(page, "加好友");
        Flow.awaitToast("添加好友请求成功，等待丁回复添加好友确认信息");
        ((MyApp) page.getApplication()).setViewUser(null);
        Pages.tap(page, "加好友");
        Flow.awaitToast("你已向丁发出了好友添加请求");
    }

    /** Friend variant: a request to one who has become a friend is refused; a friend's page shows the private totals. */
    @Test
    public void friendIsRefusedARequestAndSeesPrivateTotals() {
        String[] me = Pages.member("辛");
        String[] other = Pages.member("壬");
        MyActivityManager manager = Pages.logIn(me);
        PersonPage page = Pages.pageOf(manager, other);
        // The friendship is made after the page was opened, so that page still shows 加好友; tapping
        // it gets the refusal.
        People.befriend(Integer.parseInt(other[1]), Integer.parseInt(me[1]), "好友");
        Pages.tap(page, "加好友");
        Flow.awaitToast("壬已经是你的好友不能重复添加");
        // A page opened after the friendship swaps the upper album total for the lower one, shows
        // the private totals and hides add-friend.
        PersonPage friend = Pages.pageOf(manager, other);
        assertEquals(View.GONE, friend.findViewById(R.person_page_id.btnAddFriend).getVisibility());
        assertEquals(View.VISIBLE, friend.findViewById(R.person_page.FreeDateTotalLayout).getVisibility());
        assertEquals(View.VISIBLE, friend.findViewById(R.person_page.SignInTotalLayout).getVisibility());
        assertEquals(View.VISIBLE, friend.findViewById(R.person_page.bttoomPhotoAlbumTotalLayout).getVisibility());
        assertEquals(View.GONE, friend.findViewById(R.person_page.PhotoAlbumTotalLayout).getVisibility());
    }

    /** A friend's totals open the albums, the check-in history and the attended / created (private too) activities. */
    @Test
    public void friendsTotalsOpenTheirScreens() {
        String[] me = Pages.member("癸");
        String[] other = Pages.member("子");
        int id = Integer.parseInt(other[1]);
        People.befriend(Integer.parseInt(me[1]), id, "好友");
        PhotoSteps.album(id, "旅行", false);
        // The album made with true is not counted: the total below reads 1, and 旅行 is the first
        // listed album.
        PhotoSteps.album(id, "日记", true);
        Talk.checkIn(id, "咖啡馆", " ");
        Acts.act(id, "私人聚会", 3, 3, "广东省&深圳市&南山区", -1, -1, false, "0");
        int hike = Acts.act(Integer.parseInt(me[1]), "登山", 5);
        // The friend joins the hike created by the viewer, so it counts among the friend's
        // attended activities.
        Flow.call("CreateActivityServlet?handler=insert&actId=" + hike + "&userId=" + id, null);
        PersonPage page = Pages.pageOf(Pages.logIn(me), other);
        assertEquals("个人相册(1)", Pages.text(page, R.person_page.bottomPhotoAlbumTotal));
        PhotoAlbum albums = Flow.open(started(page, R.person_page.bttoomPhotoAlbumTotalLayout));
        assertEquals("旅行", PhotoSteps.albumRows(albums).get(0).get("dirName"));
        SignInHistory history = Flow.open(started(page, R.person_page.SignInTotalLayout));
        assertEquals("签到记录(1),已加载(1)", Pages.text(history, R.signin_history_id.tvListInfo));
        // Each row holds the list title, the showType expected in the Intent (3 attended, 4
        // created) and the first activity title.
        String[][] lists = {{"参加的聚会", "3", "登山"}, {"组织的聚会", "4", "私人聚会"}};
        int[] totals = {R.person_page.tvAttendActTotal, R.person_page.tvCreaterActTotal};
        for (int i = 0; i < 2; i++) {
            Intent intent = started(page, totals[i]);
            assertEquals(Integer.parseInt(lists[i][1]), intent.getIntExtra("showType", 0));
            // The Intent's urlStr ends just before a page index, which the opened list appends.
            assertTrue(intent.getStringExtra("urlStr").endsWith("&open=true&pageIndex="));
            LoadFriendActList acts = Flow.open(intent);
            assertEquals(lists[i][0], Pages.text(acts, R.my_friend_act_list_id.tvTitle));
            ListView list = acts.findViewById(R.my_friend_act_list_id.lvFriendActList);
            assertEquals(lists[i][2], ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("title"));
        }
    }

    private static Intent started(PersonPage page, int total) {
        // Clicking a total starts a screen; awaitStarted returns its Intent, which the caller
        // opens or inspects.
        page.findViewById(total).performClick();
        return Flow.awaitStarted(page);
    }

    /** Follow, then unfollow: the button toggles, and a reopened page knows the follow. */
    @Test
    public void followTogglesTheButton() {
        String[] me = Pages.member("戊");
        String[] other = Pages.member("己");
        MyActivityManager manager = Pages.logIn(me);
        PersonPage page = Pages.pageOf(manager, other);
        Pages.tap(page, "关注");
        Flow.awaitToast("关注己成功");
        // A freshly opened page already shows the follow as 取消关注; the next tap works on the first
        // page only because its button switched text too.
        assertEquals("取消关注", Pages.text(Pages.pageOf(manager, other), R.person_page_id.btnAddFocus));
        Pages.tap(page, "取消关注");
        Flow.awaitToast("你已经取消对己的关注");
        assertEquals("关注", Pages.text(page, R.person_page_id.btnAddFocus));
    }

    /** The mood picked is shown, sent and kept; the dialog opens again on its first item, which is what is sent. */
    @Test
    public void moodPickedIsShownAndSent() {
        String[] me = Pages.member("庚");
        PersonPage page = Pages.myPage(Pages.logIn(me));
        Pages.tap(page, "更新心情");
        AlertDialog dialog = Pages.dialog();
        // Item 2 is the mood 郁闷; field 21 of the server's record holds the mood.
        shadowOf(dialog).clickOnItem(2);
        Pages.ok(dialog);
        Flow.awaitToast("更新心情成功");
        assertEquals("郁闷", Pages.text(page, R.person_page.tvMood));
        assertEquals("郁闷", Pages.field(me, 21));
        assertEquals("郁闷", ((MyApp) page.getApplication()).getLoginUser().getStatusDes());
        Pages.tap(page, "更新心情");
        // A new dialog instance is awaited, since the first one stays the latest until the tap
        // shows another.
        Flow.await("the dialog again", () -> Pages.dialog() != dialog);
        assertEquals(0, Pages.dialog().getListView().getCheckedItemPosition());
        // Confirming without a pick sends the first item, 开心.
        Pages.ok(Pages.dialog());
        Flow.await("mood shown", () -> "开心".equals(Pages.text(page, R.person_page.tvMood)));
        assertEquals("开心", Pages.field(me, 21));
    }
}
