/*
 * Robolectric tests of the friend and follow lists in UserManager. Members, friendships and
 * follows are set up on the server through People and Flow.call, and the screen is then opened
 * with People.friendList. Each context-menu action is checked twice: first by its toast and the
 * rows changed in place, then by reloading the list from the server. Group headers are found by
 * their group index used as a view id, and row containers through People.rows.
 */
package com.pelvivo.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelvivo.Flow;
import com.pelvivo.custom.view.MyFriendListViewAdapter;
import com.pelvivo.data.MyApp;
import com.pelvivo.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    /** The friend list shows the group with me first, its header opens and closes it, a tap opens the page. */
    @Test
    public void friendListShowsGroupsAndOpensAFriendsPage() {
        String a = People.email();
        int me = People.member(a, "阿甲");
        int friend = People.member(People.email(), "阿乙");
        People.befriend(me, friend, "同事");
        UserManager um = People.friendList(a, 2);

        MyFriendListViewAdapter list = People.list(um);
        assertEquals(Arrays.asList("同事"), list.getGroupData());
        assertEquals(Arrays.asList(me, friend), ids(list.getItemsData().get(0)));
        View header = um.findViewById(R.user_manager_id.elvFriendList).findViewById(0);
        View rows = People.rows(um, 0);
        header.performClick();
        assertEquals(View.VISIBLE, rows.getVisibility());
        header.performClick();
        assertEquals(View.GONE, rows.getVisibility());

        ((ViewGroup) rows).getChildAt(1).performClick();
        // Child 1 is the friend's row, as child 0 is the member's own; the tap must start
        // PersonPage and set the friend as the app's view user.
        Intent page = Flow.awaitStarted(um);
        assertEquals(PersonPage.class.getName(), page.getComponent().getClassName());
        assertEquals(friend, ((MyApp) um.getApplication()).getViewUser().getUserId());
    }

    /** Group menus: create (a taken name refused), rename, delete with its friends; friend menus: delete, then move. */
    @Test
    public void groupAndFriendMenusKeepServerAndRowsInStep() {
        String a = People.email();
        int me = People.member(a, "阿甲");
        int b = People.member(People.email(), "阿乙");
        int c = People.member(People.email(), "阿丙");
        int d = People.member(People.email(), "阿丁");
        for (int f : new int[] {b, c, d}) {
            People.befriend(me, f, "同事");
        }
        UserManager um = People.friendList(a, 4);
        View header = um.findViewById(R.user_manager_id.elvFriendList).findViewById(0);

        // Header menu item 0 creates a group; 同事 is taken, so it is refused, and 同学 is then
        // created as the second group.
        People.menu(header, 0);
        People.name("同事");
        Flow.awaitToast("已存在同名称的好友分组");
        People.menu(header, 0);
        People.name("同学");
        Flow.awaitToast("创建分组成功");

        ViewGroup rows = (ViewGroup) People.rows(um, 0);
        // Child 1 is b, after the member at 0; item 1 deletes that friend, leaving the member, c
        // and d.
        People.menu(rows.getChildAt(1), 1);
        People.confirm();
        Flow.awaitToast("删除好友成功");
        Flow.await("row removed", () -> rows.getChildCount() == 3);
        // d's row was built as row 3 and is row 2 now
        People.menu(rows.getChildAt(2), 0);
        // Dialog item 1 picks 同学, the second group, as where d goes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        People.confirm();
        Flow.awaitToast("已经将好友移动到新分组");
        // Both containers change in place: 同事 keeps the member and c, and 同学 gains d.
        Flow.await("row moved", () -> rows.getChildCount() == 2 && ((ViewGroup) People.rows(um, 1)).getChildCount() == 1);

        // Reloading from the server must give the same groups and members as the rows changed in
        // place.
        reload(um);
        People.awaitRows(um, 3);
        assertEquals(Arrays.asList("同事", "同学"), People.list(um).getGroupData());
        assertEquals(Arrays.asList(me, c), ids(People.list(um).getItemsData().get(0)));
        assertEquals(Arrays.asList(d), ids(People.list(um).getItemsData().get(1)));

        // The second group's header has view id 1, its index.
        View second = um.findViewById(R.user_manager_id.elvFriendList).findViewById(1);
        People.menu(second, 1);
        People.name("老同学");
        Flow.awaitToast("修改分组成功");
        // Item 2 deletes the group; after the reload d is gone with it and 同事 is unchanged.
        People.menu(second, 2);
        People.confirm();
        Flow.awaitToast("删除好友分组成功");
        reload(um);
        People.awaitRows(um, 2);
        assertEquals(Arrays.asList("同事"), People.list(um).getGroupData());
        assertEquals(Arrays.asList(me, c), ids(People.list(um).getItemsData().get(0)));
    }

    /** The follow lists page by 10 with one "more" footer, whichever tab was shown before; a tap opens the page. */
    @Test
    public void followListsPageWithOneMoreFooter() {
        String a = People.email();
        int me = People.member(a, "阿甲");
        int first = 0;
        // The member and each of the eleven others follow each other, so both follow lists hold
        // eleven.
        for (int i = 0; i < 11; i++) {
            int f = People.member(People.email(), "关注" + i);
            // first keeps the id of the member made at i = 0, the one expected in row 0.
            first = i == 0 ? f : first;
            Flow.call("MyFocusServlet", me + "&" + f + "&add");
            Flow.call("MyFocusServlet", f + "&" + me + "&add");
        }
        UserManager um = People.friendList(a, 1);
        // lvUsers' id is also group 0's row container's, which comes first
        ViewGroup root = (ViewGroup) um.findViewById(R.user_manager_id.svFriendList).getParent();
        // The follow list is therefore taken as the last child of the scroll view's parent.
        ListView users = (ListView) root.getChildAt(root.getChildCount() - 1);
        // Rows exclude the footer, and count 0 while no adapter is set.
        IntSupplier rows = () -> users.getAdapter() == null ? 0 : users.getCount() - users.getFooterViewsCount();
        // Tabs 0 and 2 load my follows and tab 1 the followers, so each list is loaded after the
        // other has been shown.
        for (int tab = 0; tab < 3; tab++) {
            if (tab == 1) {
                um.LoadFocusMeUsers(null);
            } else {
                um.LoadMyFocusUser(null);
            }
            Flow.await("first page", () -> rows.getAsInt() == 10 && users.getFooterViewsCount() > 0);
        }
        // After three loads exactly one footer remains, so a load does not add a second footer.
        assertEquals(1, users.getFooterViewsCount());

        users.findViewById(R.foot_view_id.btnMore).performClick();
        Flow.await("second page", () -> rows.getAsInt() == 11);
        // The short second page removes the footer.
        assertEquals(0, users.getFooterViewsCount());

        shadowOf(users).performItemClick(0);
        Flow.awaitStarted(um);
        // Row 0 must open the member followed first.
        assertEquals(first, ((MyApp) um.getApplication()).getViewUser().getUserId());
    }

    /** Reloads the friend list and waits for the new list to replace the old one. */
    private static void reload(UserManager um) {
        MyFriendListViewAdapter old = People.list(um);
        um.RefreshMyFriend(null);
        // The adapter is compared by identity, so the wait ends only once a new adapter object is
        // set.
        Flow.await("a new list", () -> People.list(um) != old);
    }

    static List<Integer> ids(List<User> users) {
        List<Integer> out = new ArrayList<>();
        for (User u : users) {
            out.add(u.getUserId());
        }
        return out;
    }
}
