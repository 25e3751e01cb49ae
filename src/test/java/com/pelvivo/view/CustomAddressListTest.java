/*
 * Robolectric tests drive the custom check-in place list reached from the nearby-places screen.
 * They cover creating a place through the create form and returning its result, refreshing the
 * list and opening SignIn from a row, and searching by type, radius and keyword. Places for the
 * search test are stored directly on the server as an '&'-joined record. The list's contents are
 * always read from its adapter data by the key locationName.
 */
package com.pelvivo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.pelvivo.Flow;
import com.pelvivo.adapter.Customer_address_list_Adapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CustomAddressListTest {

    /** A member creates a place where they stand ('&' in its name kept as '＆'), finds it in the stored places and opens SignIn from its row. */
    @Test
    public void createdPlaceIsListedAndOpensSignIn() {
        SignInAddrsssList nearby = CheckIns.nearby(CheckIns.logIn("s2"));
        nearby.SearchCustomAddress(null);
        CustomAddressList custom = Flow.open(Flow.awaitStarted(nearby));
        CheckIns.awaitDialog();
        // name keeps the raw '&' because the row added from the form's result shows the typed
        // text, while rows reloaded from the server show stored.
        String name = CheckIns.unique("小店&"), stored = name.replace("&", "＆");
        submit(custom, name);
        assertEquals(name, names(custom).get(0));
        assertTrue(((AlertDialog) ShadowAlertDialog.getLatestDialog()).isShowing());

        custom.RefreshCustomAddList(null);
        // The refresh is awaited by polling until stored appears, rather than by reading the list
        // at once.
        Flow.await("the stored place", () -> names(custom).contains(stored));
        SignIn signIn = CheckIns.open(custom, list(custom), names(custom).indexOf(stored));
        assertEquals(stored, CheckIns.text(signIn, R.sign_in_id.tvCurrentLoactionName));
        // submit typed the address as 桂庙路 plus the name, so the '&' replacement applies to the
        // address too.
        assertEquals("桂庙路" + stored, CheckIns.text(signIn, R.sign_in_id.tvCurrentLoaction));
        assertEquals(String.valueOf(CheckIns.LAT), signIn.getIntent().getStringExtra("lati"));
    }

    /** The search keeps the type, the keyword and the radius, nearest first; a second place of one name there is refused. */
    @Test
    public void searchByTypeKeywordAndRadius() {
        String tag = CheckIns.unique("店");
        // north of the device: 0.001 degree is about 111 m
        place(tag + "甲", 0, CheckIns.LAT + 0.0027);
        // 乙 is type 1, about 100 m north; 甲 is type 0, about 300 m; 丙 is type 0, about 1.5 km.
        place(tag + "乙", 1, CheckIns.LAT + 0.0009);
        place(tag + "丙", 0, CheckIns.LAT + 0.0135);
        String here = CheckIns.unique("别处");
        // here sits at the device's own latitude under a name outside tag, so no search below
        // lists it, and submitting it again later meets the one-name-per-place refusal.
        place(here, 0, CheckIns.LAT);
        SignInAddrsssList nearby = CheckIns.nearby(CheckIns.logIn("s2r"));
        nearby.SearchCustomAddress(null);
        CustomAddressList custom = Flow.open(Flow.awaitStarted(nearby));
        CheckIns.awaitDialog();
        ((EditText) custom.findViewById(R.customer_address_list_id.etSearch)).setText(tag);
        // Type position 0 admits both types, while position 2 keeps only 乙. Radius position 0
        // keeps only the place about 100 m off, 2 adds 甲 at about 300 m, and 4 also reaches 丙 at
        // about 1.5 km.
        search(custom, 0, 2, tag + "乙", tag + "甲");
        search(custom, 2, 2, tag + "乙");
        search(custom, 0, 0, tag + "乙");
        search(custom, 0, 4, tag + "乙", tag + "甲", tag + "丙");
        ((EditText) custom.findViewById(R.customer_address_list_id.etSearch)).setText("无此" + tag);
        custom.SearchAddrList(null);
        Flow.awaitToast("还没有用户创建自定义的签到地点，抢个沙发");

        CreateCustomAddress form = submit(custom, here);
        assertTrue(!form.isFinishing());
    }

    private static void place(String name, int type, double lat) {
        // Fields are joined with '&' as name, address, type, longitude, latitude and the literal
        // phoneNum; any reply but success fails the test.
        assertEquals("success", Flow.call("InsertNewAddress", name + "&地址&" + type + "&" + CheckIns.LNG + "&" + lat + "&phoneNum"));
    }

    private static void search(CustomAddressList custom, int type, int radius, String... expected) {
        ((Spinner) custom.findViewById(R.customer_address_list_id.spLocationType)).setSelection(type);
        ((Spinner) custom.findViewById(R.customer_address_list_id.spDistance)).setSelection(radius);
        custom.SearchAddrList(null);
        // The names must equal expected exactly and in order, so an extra row or a wrong order
        // keeps the wait going.
        Flow.await(Arrays.toString(expected), () -> names(custom).equals(Arrays.asList(expected)));
    }

    /** Fills the create form opened from the list, submits it and hands its result back to the list. */
    private static CreateCustomAddress submit(CustomAddressList custom, String name) {
        custom.CreateNewCustomAddress(null);
        // The intent is taken from the shadow so that this same intent can be passed back in
        // receiveResult.
        Intent create = shadowOf(custom).getNextStartedActivityForResult().intent;
        CreateCustomAddress form = Flow.open(create);
        ((EditText) form.findViewById(R.create_custom_address_id.etLocationName)).setText(name);
        ((EditText) form.findViewById(R.create_custom_address_id.etLocationAddr)).setText("桂庙路" + name);
        ((Spinner) form.findViewById(R.create_custom_address_id.spLocationTypes)).setSelection(1);
        form.SubmitCustomAddress(null);
        CheckIns.awaitDialog();
        // A finishing form means the place was accepted, and its result code and intent are
        // delivered to the list as the result of that request. A form left open must have shown
        // the duplicate toast.
        if (form.isFinishing()) {
            shadowOf(custom).receiveResult(create, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        } else {
            Flow.awaitToast("该自定义地点已存在,请修改资料后再提交");
        }
        return form;
    }

    private static ListView list(CustomAddressList custom) {
        return custom.findViewById(R.customer_address_list_id.lvCustomAddrList);
    }

    private static List<String> names(CustomAddressList custom) {
        List<String> names = new ArrayList<>();
        // toString throws NullPointerException if a row lacks locationName.
        for (Map<String, Object> row : ((Customer_address_list_Adapter) list(custom).getAdapter()).getAdapterData()) {
            names.add(row.get("locationName").toString());
        }
        return names;
    }
}
