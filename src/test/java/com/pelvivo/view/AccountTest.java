package com.pelvivo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvivo.Flow;
import com.pelvivo.data.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** A2: email and password log in and open MyActivityManager with the member as the login user. */
    @Test
    public void logInOpensActivityManager() {
        int id = Flow.member("a2@example.com", "pw1234", "阿二", true);
        MyActivityManager manager = Flow.logIn("a2@example.com", "pw1234");
        assertEquals(id, ((MyApp) manager.getApplication()).getLoginUser().getUserId());
        assertTrue(!manager.isFinishing());
    }
}
