/*
 * Robolectric tests of the nearby-place list. Each test logs a member in through CheckIns and
 * opens the list. It then checks what a tapped row sends to SignIn, which places the radius keeps
 * and in what distance order, and how the radius spinner and a keyword narrow the rows. Rows are
 * read from the list adapter's data maps, keyed "locationName" and "distance", through the two
 * helpers at the end.
 */
package com.pelvivo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.pelvivo.Flow;
import com.pelvivo.adapter.Sign_in_address_list_Adapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SignInAddrsssListTest {

    /** 签到 lists the Baidu places near the device, nearest first; a row opens SignIn with that place. */
    @Test
    public void nearbyPlacesOpenSignIn() {
        // Row 0 must be the nearest place, so the extras checked below belong to the 75-metre row.
        SignInAddrsssList screen = CheckIns.nearby(CheckIns.logIn("s1"));
        ListView list = screen.findViewById(R.sign_in_address_id.lvSignInAddrList);
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SignIn.class.getName(), next.getComponent().getClassName());
        assertEquals("麦当劳南油店", next.getStringExtra("locationName"));
        assertEquals("南油大道8号", next.getStringExtra("locationAddr"));
        // The distance extra is display text with the 米 suffix, not a bare number.
        assertEquals("75米", next.getStringExtra("distance"));
    }

    /** The radius bounds the places and the rows go by distance; a keyword matches names or kinds. */
    @Test
    public void radiusDistanceOrderAndKeyword() {
        SignInAddrsssList screen = CheckIns.nearby(CheckIns.logIn("s1r"));
        List<String> names = names(screen);
        assertTrue(names.contains("招商银行南山支行") && names.contains("桂庙新村公交站公交站"));
        assertTrue(!names.contains("深大公交站公交站") && !names.contains("会展中心"));
        // last starts at 0 and takes each row's metres, so rows must not decrease: 75 then 120
        // passes, 120 then 75 fails.
        int last = 0;
        for (Map<String, Object> row : rows(screen)) {
            int metres = Integer.parseInt(row.get("distance").toString().replace("米", ""));
            assertTrue(metres >= last && metres <= 500);
            last = metres;
        }

        ((Spinner) screen.findViewById(R.sign_in_address_id.spDistance)).setSelection(0);
        // Spinner position 0 is expected to give the 200-metre radius; the list equality also
        // checks the distance order.
        screen.RefreshNeibor(null);
        List<String> within200 = Arrays.asList("麦当劳南油店", "华润万家超市", "桂庙新村公交站公交站");
        Flow.await("places within 200m", () -> names(screen).equals(within200));
        CheckIns.awaitDialog();
        Flow.settle(); // the spinner's own searches end before the keyword search starts

        ((EditText) screen.findViewById(R.sign_in_address_id.etSearch)).setText("超市");
        // The keyword search is expected to keep the 200-metre radius chosen above, leaving one
        // supermarket.
        screen.SearchAddrListByKey(null);
        Flow.await("the supermarket within 200m", () -> names(screen).equals(Arrays.asList("华润万家超市")));
    }

    private static List<Map<String, Object>> rows(SignInAddrsssList screen) {
        ListView list = screen.findViewById(R.sign_in_address_id.lvSignInAddrList);
        // The cast assumes the list's adapter is the app's Sign_in_address_list_Adapter;
        // assertions read its data maps, not the drawn rows.
        return ((Sign_in_address_list_Adapter) list.getAdapter()).getAdapterData();
    }

    private static List<String> names(SignInAddrsssList screen) {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> row : rows(screen)) {
            names.add(row.get("locationName").toString());
        }
        return names;
    }
}
