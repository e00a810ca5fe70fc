package com.elvelia.venusgp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Callable;

import cocos2dcpp.Cocos2dcpp;
import portal.PortalServer;

/**
 * The app's start in its host, Robolectric: mvn -q test -Dtest=StartVenusX.
 * It starts the portal stand-in, brings VenusX up and prints what the engine stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartVenusX {

    /** Starts the portal and brings VenusX up (create, start, resume, visible) as the system does. */
    public static ActivityController<VenusX> launch() throws Exception {
        PortalServer.start();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        Cocos2dcpp.calls.clear();
        return Robolectric.buildActivity(VenusX.class).create().start().resume().visible();
    }

    /** Runs the main looper until done holds: the app's HTTP work runs on threads of its own. */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws Exception {
        VenusX venusX = launch().get();
        System.out.println("VenusX is up: " + venusX.getLocalClassName() + ", SDK " + VenusX.getSDKInstance().getClass().getName());
        System.out.println("the engine received: " + Cocos2dcpp.calls);
    }
}
