package com.pelvivo.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.pelvivo.Flow;
import com.pelvivo.custom.view.MyExpandableListView;
import com.pelvivo.custom.view.MyFriendListViewAdapter;
import com.pelvivo.service.MessageService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Test helpers of the people screens: members, friendships, the friend list and its menus. */
public final class People {
    private static final AtomicInteger COUNT = new AtomicInteger();

    private People() {
    }

    public static String email() {
        return "p" + System.nanoTime() + COUNT.incrementAndGet() + "@friends.cn";
    }

    /** A new member with this nickname; returns its id. */
    public static int member(String email, String nick) {
        return Flow.member(email, "pw123456", nick, true);
    }

    /** A new member of either sex whose profile the profile edit's own request sets (" col=value , …"). */
    public static int member(String email, String nick, boolean man, String fav) {
        int id = Flow.member(email, "pw123456", nick, man);
        if (fav != null) {
            assertEquals("true", Flow.call("ModifyUserInfoServlet", "fav&" + id + "&" + (man ? 1 : 0) + "&" + fav));
        }
        return id;
    }

    /** Opens people search (QueryManager) from the friend list of a member with this many friend rows. */
    public static QueryManager search(String email, int rows) {
        UserManager um = friendList(email, rows);
        um.searchGoodFriend(null);
        return Flow.open(Flow.awaitStarted(um));
    }

    /** The user ids of a QueryResult's or FavUsersResult's list text. */
    public static List<Integer> ids(String result) {
        List<Integer> out = new java.util.ArrayList<>();
        for (String rec : result.split(";")) {
            out.add(Integer.parseInt(rec.split("&")[0]));
        }
        return out;
    }

    /** Makes two members friends through the friend request's own confirm request. */
    public static void befriend(int me, int from, String group) {
        assertEquals("{true}", Flow.call("LeaveMessageServlet", "confirm&" + me + "&" + from + "&" + group));
    }

    /** Logs in and opens the friend list from MyActivityManager; waits for this many rows in all. */
    public static UserManager friendList(String email, int rows) {
        MyActivityManager home = Flow.logIn(email, "pw123456");
        home.searchGoodFriend(null);
        UserManager um = Flow.open(Flow.awaitStarted(home));
        awaitRows(um, rows);
        return um;
    }

    static MyFriendListViewAdapter list(UserManager um) {
        return ((MyExpandableListView) um.findViewById(R.user_manager_id.elvFriendList)).getAdapter();
    }

    static void awaitRows(UserManager um, int rows) {
        Flow.await(rows + " friend rows", () -> {
            MyFriendListViewAdapter a = list(um);
            int n = 0;
            for (int g = 0; a != null && g < a.getGroupSize(); g++) {
                n += a.getItemsSize(g);
            }
            return n == rows;
        });
    }

    /** The row container of group g. */
    static View rows(UserManager um, int g) {
        return um.findViewById(R.expandlv_group.listView1 + g + 1);
    }

    /** Long-press menu item of a row or group header, as the context menu would run it. */
    static void menu(View v, int item) {
        ContextMenuBuilder menu = new ContextMenuBuilder(RuntimeEnvironment.getApplication());
        v.createContextMenu(menu);
        MenuItem it = menu.getItem(item);
        menu.performItemAction(it, 0);
    }

    /** Types a name into the latest group dialog and confirms it. */
    static void name(String name) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.create_friend_group_id.etGroupName)).setText(name);
        confirm();
    }

    private static Intent started;

    /** Logs in (when email is given), runs the MessageService the home screen started until a notice shows; returns them. */
    public static List<Notification> notices(String email) {
        if (email != null) {
            Flow.logIn(email, "pw123456");
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(MessageService.class.getName(), started.getComponent().getClassName());
        }
        ServiceController<MessageService> service = Robolectric.buildService(MessageService.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            Flow.await("a notice", () -> shadowOf(nm).getAllNotifications().size() > 0);
            return shadowOf(nm).getAllNotifications();
        } finally {
            service.destroy();
        }
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
