/*
 * Tests the edit screens reached from the 修改资料 dialog on my page, one for each radio choice: base,
 * contact, other and fav. Each test picks a screen, fills it, saves, waits for its toast and for
 * the screen to close, then restarts the page. It checks both the page text and the stored fields,
 * which Pages.field reads back by position. Pages.edit seeds some fields first, to check that the
 * screens load those values and keep them.
 */
package com.pelvivo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.pelvivo.Flow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModifyInfoTest {

    /** Opens an edit screen from my page's 修改资料 dialog. */
    private static <T extends Activity> T edit(PersonPage page, int radio) {
        Pages.tap(page, "修改资料");
        AlertDialog dialog = Pages.dialog();
        ((RadioButton) dialog.findViewById(radio)).setChecked(true);
        Pages.ok(dialog);
        return Flow.open(Flow.awaitStarted(page));
    }

    private static void set(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String selected(Activity screen, int id) {
        // String.valueOf turns a missing selection into the text "null" instead of throwing.
        return String.valueOf(((Spinner) screen.findViewById(id)).getSelectedItem());
    }

    /** Saves, waits for the toast and the close, and returns to the page. */
    private static void save(Activity screen, String toast, PersonPage page) {
        Pages.tap(screen, "保存");
        Flow.awaitToast(toast);
        Flow.await("the screen closes", screen::isFinishing);
        // Calls onRestart on the page, so the checks that follow see the page after the return.
        page.onRestart();
    }

    /** Base: nickname, sex and a signature holding " , " are saved and shown. */
    @Test
    public void baseInfoSaved() {
        String[] me = Pages.member("旧名");
        PersonPage page = Pages.myPage(Pages.logIn(me));
        Activity base = edit(page, R.modifyitem.rbtnbase);
        set(base, R.mbaseInfo.etPetName, "新名");
        set(base, R.mbaseInfo.etRemark, "爱旅行 , 也爱读书");
        ((RadioButton) base.findViewById(R.mbaseInfo.rbtnWoMan)).setChecked(true);
        save(base, "修改个人基本信息成功", page);
        assertEquals("新名", Pages.text(page, R.person_page.tvPetName));
        assertEquals("女", Pages.text(page, R.person_page.tvSex));
        assertEquals("新名", Pages.field(me, 1));
        assertEquals("女", Pages.field(me, 2));
        assertEquals("爱旅行 , 也爱读书", Pages.field(me, 3));
    }

    /** Contact: the numbers are saved and listed under 联系方式. */
    @Test
    public void contactInfoSaved() {
        String[] me = Pages.member("联系人");
        PersonPage page = Pages.myPage(Pages.logIn(me));
        Activity contact = edit(page, R.modifyitem.rbtncontact);
        set(contact, R.mContactInfo.etQQ, "8866123");
        set(contact, R.mContactInfo.etMobileNum, "13912345678");
        save(contact, "修改个人联系信息成功", page);
        // The page lists the number with its label, and Pages.find looks for that text anywhere in
        // the window.
        assertNotNull(Pages.find(page.getWindow().getDecorView(), "QQ：8866123"));
        assertEquals("8866123", Pages.field(me, 9));
        assertEquals("13912345678", Pages.field(me, 15));
    }

    /** Other: an emptied height is saved as none, the weight kept, the job shown. */
    @Test
    public void otherInfoSavedWithEmptiedHeight() {
        String[] me = Pages.member("职员");
        // Seeds height 170 and weight 60, so the screen has values to load and keep.
        Pages.edit(me, "other", " height=170 , weight=60");
        PersonPage page = Pages.myPage(Pages.logIn(me));
        Activity other = edit(page, R.modifyitem.rbtnother);
        assertEquals("170", ((EditText) other.findViewById(R.modifyOther.etHeight)).getText().toString());
        set(other, R.modifyOther.etHeight, "");
        set(other, R.modifyOther.etWork, "工程师");
        save(other, "修改个人其它信息成功", page);
        assertNotNull(Pages.find(page.getWindow().getDecorView(), "职业：工程师"));
        // The emptied height is stored as 0, and the untouched weight stays 60.
        assertEquals("0", Pages.field(me, 34));
        assertEquals("60", Pages.field(me, 35));
        assertEquals("工程师", Pages.field(me, 33));
    }

    /** Other: a decimal height is refused with its toast; the screen stays and nothing is saved. */
    @Test
    public void otherInfoRefusesDecimalHeight() {
        String[] me = Pages.member("职员");
        PersonPage page = Pages.myPage(Pages.logIn(me));
        Activity other = edit(page, R.modifyitem.rbtnother);
        set(other, R.modifyOther.etHeight, "170.5");
        set(other, R.modifyOther.etWork, "工程师");
        Pages.tap(other, "保存");
        Flow.awaitToast("身高输入有误");
        assertFalse(other.isFinishing());
        // The job field still holds "null", so the refused save wrote nothing.
        assertEquals("null", Pages.field(me, 33));
    }

    /** Fav: the screen opens on my hobby and places; changing the star keeps them. */
    @Test
    public void favInfoKeepsHobbyAndPlaces() {
        String[] me = Pages.member("缘分");
        // Seeds the star, a birthday, a first hobby and two sets of province, city and district.
        Pages.edit(me, "fav", "1& star=3 , birthday='1992-3-4' , favorite1=5 , province2='河北省' , city2='石家庄市' ,"
            + " district2='长安区' , province='北京市' , city='市辖区' , district='海淀区'");
        PersonPage page = Pages.myPage(Pages.logIn(me));
        Activity fav = edit(page, R.modifyitem.rbtnfav);
        // The place spinners fill in steps, so the test waits until the last district is selected.
        Flow.await("the form", () -> "海淀区".equals(selected(fav, R.modifyfav.spcurr_Counties)));
        // The seeded favorite1=5 shows as 音乐 and 摇滚.
        assertEquals("音乐", selected(fav, R.modifyfav.spFavTypes1));
        assertEquals("摇滚", selected(fav, R.modifyfav.spFavs1));
        assertEquals("石家庄市", selected(fav, R.modifyfav.spCities));
        assertEquals("长安区", selected(fav, R.modifyfav.spCounties));
        ((Spinner) fav.findViewById(R.modifyfav.spStars)).setSelection(5);
        save(fav, "修改个人缘分信息成功", page);
        assertNotNull(Pages.find(page.getWindow().getDecorView(), "星座：狮子座"));
        assertEquals("5", Pages.field(me, 19));
        assertEquals("摇滚", Pages.field(me, 16));
        assertEquals("5", Pages.field(me, 37));
        assertEquals("石家庄市", Pages.field(me, 27));
        assertEquals("长安区", Pages.field(me, 28));
        assertEquals("海淀区", Pages.field(me, 25));
        // Field 29 only has to be digits; its exact value is not checked.
        assertTrue(Pages.field(me, 29).matches("\\d+"));
    }

    /** Fav: with no birthday, changing only the star saves the star and no birthday. */
    @Test
    public void favInfoWithoutBirthdayKeepsItUnset() {
        String[] me = Pages.member("星座");
        PersonPage page = Pages.myPage(Pages.logIn(me));
        Activity fav = edit(page, R.modifyitem.rbtnfav);
        ((Spinner) fav.findViewById(R.modifyfav.spStars)).setSelection(5);
        save(fav, "修改个人缘分信息成功", page);
        assertEquals("5", Pages.field(me, 19));
        // Field 22 stays "null", as no birthday was given.
        assertEquals("null", Pages.field(me, 22));
    }
}
