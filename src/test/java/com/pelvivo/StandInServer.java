package com.pelvivo;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/** Starts the stand-in server (stubs/server) before the tests run, unless one is running already. */
public class StandInServer extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        photoserver.StandInServer.start();
    }
}
