/*
 * Checks the launch path with no saved login setting: StartActivity must start Login, and the
 * opened Login must show its password field and an empty id field.
 */
package com.pelvivo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.EditText;

import com.pelvivo.Flow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** With no saved login setting the launcher opens Login, whose form shows. */
    @Test
    public void withoutSavedSettingStartOpensLogin() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The started intent is read after setup has run the launcher through create, start and
        // resume.
        Intent next = Flow.awaitStarted(start);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        Login login = Flow.open(next);
        assertNotNull(login.findViewById(R.login_id.etLoginPwd));
        assertEquals("", ((EditText) login.findViewById(R.login_id.etLoginId)).getText().toString());
    }
}
