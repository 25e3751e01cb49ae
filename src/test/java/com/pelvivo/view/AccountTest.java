/*
 * Drives the account screens under Robolectric against the server reached through Flow: Login,
 * Register, StartActivity's automatic login, guest entry, the member menu, system settings,
 * password change and notify switches. Most tests first register a member with Flow.member so that
 * the server knows the account. They then type into fields and call click handlers directly, and
 * wait through Flow for worker-thread results such as toasts or started screens. Outcomes are read
 * from toasts, next-started intents, MyApp's login user and config.dat in the app's files folder.
 */
package com.pelvivo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.pelvivo.Flow;
import com.pelvivo.data.MyApp;
import com.pelvivo.service.MessageService;
import com.pelvivo.tool.CommonHelper;
import com.pelvivo.tool.FileHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * MyApp holds the logged-in user that most assertions read.
     */
    private static MyApp app() {
        return (MyApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Reads the login setting the app saves in its own files folder; because readBinaryFile
     * returns an empty string on failure, a missing file reads the same as an empty one.
     */
    private static String savedSetting() {
        return new FileHandler().readBinaryFile(app().getFilesDir() + "/juhao/config.dat");
    }

    /**
     * Builds StartActivity and opens the screen it starts. The assignment to Login throws
     * ClassCastException if StartActivity starts anything else, for example after a saved
     * automatic login.
     */
    private static Login loginScreen() {
        return Flow.open(Flow.awaitStarted(Robolectric.buildActivity(StartActivity.class).setup().get()));
    }

    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** A login with both boxes saves the setting, fills the form, and the next start logs in by phone id (none without one). */
    @Test
    public void rememberedLoginFillsFormAndAutoLogsInNextStart() {
        // A subscriber id must be present for the automatic login checked later; it is cleared
        // near the end to show the other outcome.
        Flow.setPhoneId("460001111111111");
        int id = Flow.member("a1@example.com", "secret1", "阿一", true);
        Login login = loginScreen();
        type(login, R.login_id.etLoginId, "a1@example.com");
        type(login, R.login_id.etLoginPwd, "secret1");
        ((CheckBox) login.findViewById(R.login_id.cbAutoLogin)).performClick();
        login.onLogin(null);
        // Flow.open waits for the app's worker threads before returning, so the login's work, the
        // saved file included, is finished before the file is read.
        Flow.open(Flow.awaitStarted(login));
        // Both boxes give remember flag, email, password and auto flag; the last two tests show
        // the shorter forms for remember alone and for neither box.
        assertEquals("1&a1@example.com&secret1&1", savedSetting());

        // A fresh Login fills both fields from the saved setting.
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals("a1@example.com", ((EditText) again.findViewById(R.login_id.etLoginId)).getText().toString());
        assertEquals("secret1", ((EditText) again.findViewById(R.login_id.etLoginPwd)).getText().toString());

        // Clearing the in-memory user ensures that the user id checked below was set by
        // StartActivity's own login.
        app().setLoginUser(null);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = Flow.awaitStarted(start);
        assertEquals(MyActivityManager.class.getName(), next.getComponent().getClassName());
        assertEquals(id, app().getLoginUser().getUserId());

        Flow.setPhoneId(null);
        // A fresh Login refills the saved email and password, so this login succeeds while no
        // phone id is set; awaiting its started screen lets it finish first.
        Login none = Robolectric.buildActivity(Login.class).setup().get();
        none.onLogin(null);
        Flow.awaitStarted(none);
        // Although the setting is still saved, a start without a phone id goes to Login and shows
        // the no-history toast.
        StartActivity noId = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(Login.class.getName(), Flow.awaitStarted(noId).getComponent().getClassName());
        Flow.awaitToast("未发现历史登录记录，请尝试手动登录");
    }

    /** A wrong password toasts and stays on Login; bad input never reaches the server. */
    @Test
    public void wrongPasswordAndBadInputAreRefused() {
        Flow.member("wrong@example.com", "right1", "错", false);
        Login login = loginScreen();
        // The two format checks answer at once, so the latest toast is read without waiting; only
        // the well-formed wrong password goes to the server.
        type(login, R.login_id.etLoginId, "not-an-email");
        type(login, R.login_id.etLoginPwd, "right1");
        login.onLogin(null);
        assertEquals("输入Email账号格式不正确", ShadowToast.getTextOfLatestToast());
        type(login, R.login_id.etLoginId, "wrong@example.com");
        // The password contains a space, which the format check refuses.
        type(login, R.login_id.etLoginPwd, "bad pwd");
        login.onLogin(null);
        assertEquals("密码格式不正确", ShadowToast.getTextOfLatestToast());
        // wrong2 is well formed but is not the registered right1, so the server refuses it.
        type(login, R.login_id.etLoginPwd, "wrong2");
        login.onLogin(null);
        Flow.awaitToast("用户名或密码不正确");
        // No screen started and no stored user show that the refused login left the app logged
        // out.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(app().getLoginUser());
    }

    /** For a guest: MyActivityManager opens with the guest user and no message service. */
    @Test
    public void guestBrowsesWithoutMessageService() {
        Login login = loginScreen();
        // Guest entry sets the login user to id 0 with nickname 游客.
        login.ViewUserLogin(null);
        MyActivityManager manager = Flow.open(Flow.awaitStarted(login));
        assertEquals(0, app().getLoginUser().getUserId());
        assertEquals("游客", app().getLoginUser().getPetName());
        assertFalse(manager.isFinishing());
        // No service is started for a guest, while in registerLogsInAndOpensIndex a member's Index
        // starts MessageService.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Index is built directly under the guest user and must still be open after the main
        // looper runs its queued work.
        Index index = Robolectric.buildActivity(Index.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(index.isFinishing());
    }

    /** For Index: registering (an '&' in the nickname) logs in by phone id, opens Index, which starts MessageService, stays on Back then 继续使用, and minimizes. */
    @Test
    public void registerLogsInAndOpensIndex() {
        // Set before registering, since the login that follows registration goes by phone id.
        Flow.setPhoneId("460002222222222");
        Login login = loginScreen();
        login.onRegister(null);
        Register register = Flow.open(Flow.awaitStarted(login));
        type(register, R.register_id.etEmail, "a4@example.com");
        // The ASCII & is the separator inside the server's request bodies; the stored nickname is
        // expected to have it replaced by the full-width ＆.
        type(register, R.register_id.etNickName, "阿&四");
        type(register, R.register_id.etPwd, "pass44");
        type(register, R.register_id.etPwdConfirm, "pass44");
        ((RadioButton) register.findViewById(R.register_id.rbtnWoMan)).performClick();
        // rbtnWoMan was clicked, so the stored sex checked below is 女.
        register.RegisterUser(null);
        Flow.awaitToast("注册成功,将自动登录进入系统!");
        assertTrue(register.isFinishing());

        // receiveResult hands Login the result of the Register screen it started, with request
        // code 1 and no data; Login then starts Index.
        shadowOf(login).receiveResult(new Intent(login, Register.class), 1, null);
        Intent next = Flow.awaitStarted(login);
        assertEquals(Index.class.getName(), next.getComponent().getClassName());
        assertEquals("女", app().getLoginUser().getSex());
        assertEquals("a4@example.com", app().getLoginUser().getEmail());
        assertEquals("阿＆四", app().getLoginUser().getPetName());
        Index index = Flow.open(next);
        assertFalse(index.isFinishing());
        assertEquals(MessageService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // Back is sent as the down and up events of a real key press.
        index.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        index.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(index.isFinishing());
        // The neutral button of the exit dialog minimizes the app: Index posts a notification
        // whose tap reopens Index, then finishes.
        index.ExitSystem(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Running the main looper lets the dialog's queued work post the notification before it is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) index.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(Index.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(index.isFinishing());
    }

    /** Registration rules: a taken email and each invalid input stop the registration with the code's message. */
    @Test
    public void registerRefusesTakenEmailAndInvalidInput() {
        Flow.member("taken@example.com", "pass55", "占", true);
        // Register is built directly, since these checks never go through Login.
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        // Each row holds email, nickname, password, confirmation and the expected toast, and
        // breaks exactly one rule; ten Chinese characters must already trip the limit of 20 the
        // message names.
        String[][] cases = {
            {"bad-email", "名", "pass11", "pass11", "电子邮件地址格式不正确"},
            {"ok@example.com", "名字太长了名字太长了", "pass11", "pass11", "昵称长度不能超过20位"},
            {"ok@example.com", "名", "pass 1", "pass 1", "密码只能包含[a-zA-Z0-9]以及下划线'_'"},
            {"ok@example.com", "名", "pass11", "pass12", "密码与确认密码输入不一致"},
        };
        for (String[] c : cases) {
            type(register, R.register_id.etEmail, c[0]);
            type(register, R.register_id.etNickName, c[1]);
            type(register, R.register_id.etPwd, c[2]);
            type(register, R.register_id.etPwdConfirm, c[3]);
            // The toast log is reset before each try, so the latest toast can only come from this
            // row.
            ShadowToast.reset();
            register.RegisterUser(null);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
            assertFalse(register.isFinishing());
        }
        // The nickname stays from the last row and is valid, so the only fault left is the taken
        // email; the server reports it, hence the wait for the toast.
        type(register, R.register_id.etEmail, "taken@example.com");
        type(register, R.register_id.etPwd, "pass11");
        type(register, R.register_id.etPwdConfirm, "pass11");
        register.RegisterUser(null);
        Flow.awaitToast("邮箱已被注册，请重新填写邮箱地址");
        assertFalse(register.isFinishing());
    }

    /** A guest's password change asks to log in or register; the dialog's login works, its register keeps 女. */
    @Test
    public void guestDialogLogsIn() {
        Flow.member("a5@example.com", "pass55", "阿五", true);
        Login login = loginScreen();
        login.ViewUserLogin(null);
        MyActivityManager manager = Flow.open(Flow.awaitStarted(login));
        // For a guest, menu item 2 opens SystemSetManager.
        shadowOf(manager).clickMenuItem(2);
        SystemSetManager settings = Flow.open(Flow.awaitStarted(manager));
        settings.ModifyLoginPwd(null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is the login choice and shows the new_login form as a second dialog.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        type2(form, R.new_login_id.etLoginId, "a5@example.com");
        type2(form, R.new_login_id.etLoginPwd, "pass55");
        // A width above 0 shows the field was laid out, and not just created.
        assertTrue(form.findViewById(R.new_login_id.etLoginPwd).getWidth() > 0);
        form.findViewById(R.new_login_id.btnLogin).performClick();
        Flow.awaitToast("登录成功");
        // the toast's message is sent before the worker stores the user
        Flow.await("阿五 logged in", () -> "阿五".equals(app().getLoginUser().getPetName()));

        // The second half uses a new phone id and enters as guest again, so that ModifyLoginPwd
        // asks once more instead of opening the change screen.
        Flow.setPhoneId("460005555555555");
        login.ViewUserLogin(null);
        // Awaiting the started screen lets the guest entry finish; that screen is not opened,
        // since the existing settings screen is reused.
        Flow.awaitStarted(login);
        settings.ModifyLoginPwd(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog register = ShadowAlertDialog.getLatestAlertDialog();
        type2(register, R.new_register_id.etEmail, "a5w@example.com");
        type2(register, R.new_register_id.etNickName, "阿五妹");
        type2(register, R.new_register_id.etPwd, "pass56");
        type2(register, R.new_register_id.etPwdConfirm, "pass56");
        ((RadioButton) register.findViewById(R.new_register_id.rbtnWoMan)).performClick();
        register.findViewById(R.new_register_id.btnRegister).performClick();
        // The new member counts as logged in once the user id is above the guest's 0.
        Flow.await("the new member logged in", () -> app().getLoginUser().getUserId() > 0);
        assertEquals("阿五妹", app().getLoginUser().getPetName());
        assertEquals("女", app().getLoginUser().getSex());
    }

    private static void type2(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** The member menu opens the own page, switches account to Login, and exits every screen. */
    @Test
    public void memberMenuSwitchesAndExits() {
        Flow.member("a6@example.com", "pass66", "阿六", true);
        MyActivityManager manager = Flow.logIn("a6@example.com", "pass66");
        // Menu item 1 opens PersonPage, item 3 switches to Login, and item 4 asks whether to exit.
        shadowOf(manager).clickMenuItem(1);
        assertEquals(PersonPage.class.getName(), Flow.awaitStarted(manager).getComponent().getClassName());
        shadowOf(manager).clickMenuItem(3);
        assertEquals(Login.class.getName(), Flow.awaitStarted(manager).getComponent().getClassName());
        // The manager finishes later, so this is awaited rather than asserted at once.
        Flow.await("the manager closes", manager::isFinishing);

        // A new login gives a new manager, since the first one has finished.
        MyActivityManager again = Flow.logIn("a6@example.com", "pass66");
        shadowOf(again).clickMenuItem(4);
        // Confirming exit finishes the manager and clears the login user.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
        assertNull(app().getLoginUser());
    }

    /** Each system-settings button opens what it names. */
    @Test
    public void systemSettingsButtonsOpenTheirScreens() {
        Flow.member("a7@example.com", "pass77", "阿七", true);
        // A member is needed, since for a guest ModifyLoginPwd asks to log in instead of starting
        // ModifyUserLoginPwd.
        Flow.logIn("a7@example.com", "pass77");
        // Each button starts its activity at once, so the next started intent is read without
        // waiting.
        SystemSetManager settings = Robolectric.buildActivity(SystemSetManager.class).setup().get();
        settings.ModifyLoginPwd(null);
        assertEquals(ModifyUserLoginPwd.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.SetGPS(null);
        // GPS and network open the system settings by intent action rather than by component.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        settings.SetNetLink(null);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        settings.LeaveWordNotify(null);
        assertEquals(NewMessageNotifySet.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.GoBack(null);
        assertTrue(settings.isFinishing());
    }

    /** A wrong old password is refused; the right one changes it and the saved setting follows. */
    @Test
    public void changePasswordUpdatesServerAndSavedSetting() {
        Flow.member("a8@example.com", "old888", "阿八", true);
        Flow.logIn("a8@example.com", "old888");
        // Flow.logIn ticks no box, and with neither box the setting keeps only the email followed
        // by &.
        assertEquals("a8@example.com&", savedSetting());
        ModifyUserLoginPwd screen = Robolectric.buildActivity(ModifyUserLoginPwd.class).setup().get();
        type(screen, R.modify_login_pwd_id.etOrigiPwd, "nope00");
        type(screen, R.modify_login_pwd_id.etNewPwd, "new888");
        type(screen, R.modify_login_pwd_id.etConfirmPwd, "new888");
        screen.UpdateUserLoginPwd(null);
        // The old password is checked by the server, so the toast is awaited.
        Flow.awaitToast("原登录密码不正确");
        type(screen, R.modify_login_pwd_id.etOrigiPwd, "old888");
        type(screen, R.modify_login_pwd_id.etNewPwd, "new888");
        type(screen, R.modify_login_pwd_id.etConfirmPwd, "new888");
        screen.UpdateUserLoginPwd(null);
        Flow.awaitToast("登录密码修改成功");
        // The setting holds no password, so the change leaves it as it was.
        assertEquals("a8@example.com&", savedSetting());
        // LoginServlet takes email&password&null: the new password gets a reply containing the
        // nickname, while the old one gets {}.
        assertTrue(Flow.call("LoginServlet", "a8@example.com&new888&null").contains("阿八"));
        assertEquals("{}", Flow.call("LoginServlet", "a8@example.com&old888&null"));
    }

    /** Each box sets its notify flag at once. */
    @Test
    public void notifySettingsSetFlags() {
        // These flags are static and may have been changed earlier, so all three start true and
        // each click is measured from a known state.
        CommonHelper.isVoiceNotify = CommonHelper.isShakeNotify = CommonHelper.isLightNotify = true;
        NewMessageNotifySet screen = Robolectric.buildActivity(NewMessageNotifySet.class).setup().get();
        ((CheckBox) screen.findViewById(R.new_message_id.ckbShake)).performClick();
        // A click clears only its own flag; voice stays true.
        assertFalse(CommonHelper.isShakeNotify);
        assertTrue(CommonHelper.isVoiceNotify);
        ((CheckBox) screen.findViewById(R.new_message_id.ckbLight)).performClick();
        assertFalse(CommonHelper.isLightNotify);
    }

    /** The saved setting, kept in the app's own folder, not on shared storage: remember alone keeps email and password; neither box keeps only the email. */
    @Test
    public void savedSettingFollowsTheBoxes() {
        Flow.member("box@example.com", "boxpw1", "盒", true);
        Login login = loginScreen();
        type(login, R.login_id.etLoginId, "box@example.com");
        type(login, R.login_id.etLoginPwd, "boxpw1");
        ((CheckBox) login.findViewById(R.login_id.cbRememberPwd)).setChecked(true);
        login.onLogin(null);
        Flow.awaitStarted(login);
        // Remember alone saves the remember flag, email and password, with no trailing auto-login
        // field.
        assertEquals("1&box@example.com&boxpw1", savedSetting());
        // Nothing is written to external storage.
        assertFalse(new File(Environment.getExternalStorageDirectory() + "/juhao/config.dat").exists());
        // With the file deleted, a start finds no saved login and goes to Login.
        new File(app().getFilesDir() + "/juhao/config.dat").delete();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(Login.class.getName(), Flow.awaitStarted(start).getComponent().getClassName());
    }
}
