/*
 * Robolectric tests of the people searches reached from QueryManager: email lookup, keyword
 * paging, base and city filters, nearby by distance, and hobby matching with its photos and
 * description. Members are seeded through People.member with column assignments, and the
 * searcher's own place comes from assigning curr_location on the app's location manager before a
 * search starts. Each search screen is opened with Flow.open on the intent QueryManager started.
 * Its hits are then read back as user ids from the "result" extra of the QueryResult intent the
 * screen starts, through found().
 */
package com.pelvivo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvivo.Flow;
import com.pelvivo.data.FinalData;
import com.pelvivo.data.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
public class QueryManagerTest {
    /**
     * Hometown columns (province2, city2, district2), used by the city and hobby searches.
     */
    private static final String HOME = " , province2='湖南省' , city2='长沙市' , district2='岳麓区'";
    /**
     * Current-place columns, used by the base, city and nearby searches.
     */
    private static final String HERE = " , province='广东省' , city='深圳市' , district='南山区'";

    /** The email search opens that user's page; the keyword search lists 10 a page with "more"; a tap opens a page. */
    @Test
    public void emailAndKeywordSearchesReachPages() {
        String a = People.email();
        People.member(a, "找人");
        // A keyword unique to this run keeps members from other runs out of the results, so
        // exactly the 11 created here match.
        String kw = "寻" + System.nanoTime() % 1000000;
        String first = People.email();
        int[] ids = new int[11];
        for (int i = 0; i < 11; i++) {
            // Only the first of the 11 gets the email the precision search looks up.
            ids[i] = People.member(i == 0 ? first : People.email(), kw + "号" + i);
        }
        QueryManager qm = People.search(a, 1);
        ((EditText) qm.findViewById(R.mulit_query_id.etSearch)).setText(first);
        qm.PrecisionQuery(null);
        assertEquals(PersonPage.class.getName(), Flow.awaitStarted(qm).getComponent().getClassName());
        assertEquals(ids[0], ((MyApp) qm.getApplication()).getViewUser().getUserId());

        ((EditText) qm.findViewById(R.mulit_query_id.etLikeSearch)).setText(kw);
        qm.LikeQuery(null);
        QueryResult qr = Flow.open(Flow.awaitStarted(qm));
        ListView list = qr.findViewById(R.result_id.lvResult);
        // The count leaves out the footer holding the "more" button.
        IntSupplier rows = () -> list.getAdapter() == null ? 0 : list.getCount() - list.getFooterViewsCount();
        Flow.await("first page", () -> rows.getAsInt() == 10 && list.getFooterViewsCount() == 1);
        list.findViewById(R.foot_view_id.btnMore).performClick();
        // Once the eleventh row loads, nothing is left to fetch and the footer is removed.
        Flow.await("second page", () -> rows.getAsInt() == 11 && list.getFooterViewsCount() == 0);
        shadowOf(list).performItemClick(10);
        Flow.awaitStarted(qr);
        assertEquals(ids[10], ((MyApp) qr.getApplication()).getViewUser().getUserId());
    }

    /** Base search: sex, age, mood and province; city search: same current city or same hometown, sex and age. */
    @Test
    public void baseAndCitySearchesFilter() {
        String a = People.email();
        People.member(a, "找人", true, " star=1 , birthday='1990-1-1'" + HOME + HERE);
        // Only this member passes every base filter: female, born in 2000 and living in Guangdong.
        int here = People.member(People.email(), "深圳女", false, " star=1 , birthday='2000-6-1' , province='广东省' , city='深圳市'");
        int older = People.member(People.email(), "年长女", false, " birthday='1980-6-1'" + HERE);
        // Shares the searcher's hometown but lives elsewhere: the city search includes her, the
        // base search does not.
        int townswoman = People.member(People.email(), "老乡女", false, " birthday='2000-6-1'" + HOME + " , province='北京市'");
        int man = People.member(People.email(), "深圳男", true, " birthday='2000-6-1'" + HERE);
        int far = People.member(People.email(), "远方女", false, " birthday='2000-6-1' , province='北京市' , city='北京市'");
        for (int u : new int[] {here, older, townswoman, man, far}) {
            // Gives all five the same sexId and moodId, so the mood filter alone separates none of
            // them.
            Flow.call("ModifyUserInfoServlet?userId=" + u + "&sexId=1&moodId=1", null);
        }
        QueryManager qm = People.search(a, 1);
        Location fix = new Location("gps");
        fix.setLatitude(22.52);
        fix.setLongitude(113.932);
        ((MyApp) qm.getApplication()).getLocationManager().curr_location = fix;
        qm.searchUser(null);
        BaseQuery base = Flow.open(Flow.awaitStarted(qm));
        Flow.await("base search form", () -> ((Spinner) base.findViewById(R.basequery.spMoods)).getCount() > 1);
        Flow.await("the fix's city", () -> "深圳市".equals(((Spinner) base.findViewById(R.basequery.spCities)).getSelectedItem()));
        select(base, R.basequery.spSexs, 1);
        select(base, R.basequery.spAgeRange, 2);
        select(base, R.basequery.spMoods, 1);
        select(base, R.basequery.spProvinces, Arrays.asList(FinalData.provinces).indexOf("广东省"));
        base.queryUserBySelectedInfo(null);
        List<Integer> found = found(base);
        assertTrue(found.contains(here));
        assertFalse(found.contains(older) || found.contains(townswoman) || found.contains(man) || found.contains(far));

        qm.searchCityUser(null);
        CityQuery city = Flow.open(Flow.awaitStarted(qm));
        select(city, R.cityquery.spSexs, 1);
        select(city, R.cityquery.spAgeRange, 2);
        city.queryUserBySelectedInfo(null);
        found = found(city);
        // The city search matches either the same current city (here) or the same hometown
        // (townswoman).
        assertTrue(found.contains(here) && found.contains(townswoman));
        assertFalse(found.contains(older) || found.contains(man) || found.contains(far));
    }

    /** Nearby: those whose last place lies within the distance, all of them or only friends. */
    @Test
    public void nearbySearchByDistanceAndUserType() {
        String a = People.email();
        int me = People.member(a, "找人", true, " favorite1=1");
        int friend = place(People.member(People.email(), "近友"), 22.5431, 113.9350);
        int stranger = place(People.member(People.email(), "近人"), 22.5400, 113.9300);
        // From the searcher's fix, the friend is about 0.24 km away, the stranger about 0.38 km
        // and far about 5.7 km. At progress 1 the first two fall inside the distance and far falls
        // outside.
        int far = place(People.member(People.email(), "远人"), 22.5800, 113.9700);
        People.befriend(me, friend, "同事");
        QueryManager qm = People.search(a, 2);
        Location here = new Location("gps");
        here.setLatitude(22.5420);
        here.setLongitude(113.9330);
        ((MyApp) qm.getApplication()).getLocationManager().curr_location = here;
        // Type 0 lists all users and type 1 only friends, so the stranger appears only when type
        // is 0.
        for (int type = 0; type < 2; type++) {
            qm.QueryUser(null);
            NeiQuery nei = Flow.open(Flow.awaitStarted(qm));
            ((SeekBar) nei.findViewById(R.query_id.sbPromixty)).setProgress(1);
            select(nei, R.query_id.spUserTypes, type);
            nei.QueryFriends(null);
            List<Integer> found = found(nei);
            assertTrue(found.contains(friend));
            assertEquals(type == 0, found.contains(stranger));
            assertFalse(found.contains(far));
        }
    }

    /** Hobby match: the opposite sex from my hometown sharing a hobby; the match text stays one line however often tapped. */
    @Test
    public void hobbyMatchListsMatchesAndDescribesThem() {
        String a = People.email();
        String mine = " star=1 , blood_Type=1 , birthday='1990-1-1' , favorite1=1 , favorite2=4 , favorite3=7" + HOME;
        People.member(a, "找人", true, mine);
        // The opposite sex, the same hometown and a shared hobby (4) make her a match. "other"
        // differs by hometown and "man" by sex.
        int match = People.member(People.email(), "有缘女", false, " star=5 , blood_Type=4 , favorite1=4" + HOME);
        int other = People.member(People.email(), "外乡女", false, " favorite1=4 , province2='北京市' , city2='北京市'");
        int man = People.member(People.email(), "同乡男", true, " favorite1=4" + HOME);
        QueryManager qm = People.search(a, 1);
        qm.searchFavUser(null);
        Intent result = Flow.awaitStarted(qm);
        List<Integer> found = People.ids(result.getStringExtra("data"));
        assertTrue(found.contains(match));
        assertFalse(found.contains(other) || found.contains(man));

        FavUsersResult list = Flow.open(result);
        ListView lv = list.findViewById(R.favQueryResult_id.lvFavList);
        View row = lv.getAdapter().getView(found.indexOf(match), null, lv);
        // The row is tapped twice; the description must still be a single entry, not one appended
        // per tap.
        for (int tap = 0; tap < 2; tap++) {
            row.findViewById(R.fav_result_item_id.tvFav).performClick();
            Flow.awaitStarted(list);
        }
        assertEquals("白羊座 VS 狮子座。同一星象，非常相配", ((MyApp) list.getApplication()).getFavUser().getMatchStarDes());
        FavDes des = Flow.open(new Intent(list, FavDes.class));
        assertTrue(((TextView) des.findViewById(R.fav_des_id.tvFavMatch)).getText().toString().contains("流行"));
    }

    /** The matches are listed at once, their photos following; one tapped before its photo came gets it on its page. */
    @Test
    public void matchPhotosArriveAfterTheList() {
        String a = People.email();
        People.member(a, "找人", true, " star=1 , blood_Type=1 , birthday='1990-1-1' , favorite1=1 , favorite2=4 , favorite3=7" + HOME);
        People.member(People.email(), "有缘女", false, " favorite1=4" + HOME);
        QueryManager qm = People.search(a, 1);
        qm.searchFavUser(null);
        Intent result = Flow.awaitStarted(qm);
        int count = People.ids(result.getStringExtra("data")).size();
        // The list is only created, not resumed, and its row count is checked before any photo has
        // arrived; the tapped row's FavDes must still get its photo later.
        Flow.offMainThread(() -> {
            FavUsersResult list = Robolectric.buildActivity(FavUsersResult.class, result).create().get();
            ListView lv = list.findViewById(R.favQueryResult_id.lvFavList);
            assertEquals(count, lv.getAdapter().getCount());
            lv.getAdapter().getView(0, null, lv).findViewById(R.fav_result_item_id.tvFav).performClick();
            FavDes des = Flow.open(shadowOf(list).getNextStartedActivity());
            // Both the description page's picture and the list row's picture must eventually load.
            Flow.await("the photos", () -> ((ImageView) des.findViewById(R.fav_des_id.ivPic)).getDrawable() != null
                    && ((ImageView) lv.getAdapter().getView(0, null, lv).findViewById(R.fav_result_item_id.ivItem)).getDrawable() != null);
        });
    }

    /** Keeps this member's place, as their own nearby search from there does. */
    private static int place(int id, double lat, double lon) {
        // Records this member's latitude and longitude with the same request a nearby search
        // sends, so other members' nearby searches can find them there.
        Flow.call("PersonsQueryServlet", "2000-01-01 00:00&2000-01-01 00:00&1&" + lat + "&" + lon + "&" + id + "&&0&");
        return id;
    }

    private static void select(android.app.Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        // Waits until the spinner reports the new position before the caller goes on.
        Flow.await("selection", () -> ((Spinner) screen.findViewById(spinner)).getSelectedItemPosition() == position);
    }

    /** The ids a search screen hands to QueryResult. */
    private static List<Integer> found(android.app.Activity search) {
        // Reads the ids from the "result" extra of the intent the search screen started.
        return People.ids(Flow.awaitStarted(search).getStringExtra("result"));
    }
}
