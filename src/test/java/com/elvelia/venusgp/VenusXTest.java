/*
 * Checks the VenusX activity end to end under Robolectric: start-up, what it forwards to the
 * engine (recorded in Cocos2dcpp.calls), the device id, sharing, exit and back handling, restart
 * after a crash, the web overlay and video playback. Each test launches a fresh VenusX with
 * StartVenusX.launch, which also starts the portal and clears the engine's call list. The main
 * looper is idled wherever work is posted to it.
 */
package com.elvelia.venusgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.VideoView;

import com.cyledex.Venus.m_Activity;
import com.cyledex.SDKController.SDKController;
import com.facebook.Session;
import com.facebook.widget.FacebookDialog;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

import cocos2dcpp.Cocos2dcpp;

@RunWith(RobolectricTestRunner.class)
public class VenusXTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ViewGroup content(Activity a) {
        return (ViewGroup) a.findViewById(android.R.id.content);
    }

    @Test
    public void startsWithTheSdkAndTheEngineView() throws Exception {
        // Launch resumes the activity, so FOREGROUND is already recorded; the SDK must be an
        // SDKController, and a Facebook session must be active.
        VenusX venusX = StartVenusX.launch().get();
        assertTrue(VenusX.getSDKInstance() instanceof SDKController);
        assertNotNull(Session.getActiveSession());
        assertTrue(content(venusX).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertTrue(Cocos2dcpp.calls.contains("nativeCallback(FOREGROUND, null)"));

        m_Activity engine = Robolectric.buildActivity(m_Activity.class).setup().get();
        // The engine activity must show the same surface view instance that
        // Cocos2dxGLSurfaceView.getInstance returns.
        assertSame(Cocos2dxGLSurfaceView.getInstance(), content(engine).getChildAt(0));
    }

    @Test
    public void platformFocusAndDeviceReachTheEngine() throws Exception {
        VenusX venusX = StartVenusX.launch().get();
        ((SDKManager) VenusX.getSDKInstance()).setPlatform(3);
        // The platform set on the SDK is expected at the engine as nativeSetPlatform(3), checked
        // after a focus change alongside the focus event itself.
        venusX.onWindowFocusChanged(true);
        assertTrue(Cocos2dcpp.calls.contains("nativeSetPlatform(3)"));
        assertTrue(Cocos2dcpp.calls.contains("handleOnWindowFocusChanged(true)"));

        WifiManager wifi = (WifiManager) venusX.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setMacAddress("12:34:56:78:9a:bc");
        shadowOf(wifi).setConnectionInfo(info);
        // With a Wi-Fi MAC address available, the device id is expected to come from it, as a
        // fixed string for this address.
        assertEquals("690A6103C0B3660092C0B01DF767502E", VenusX.getDevice());

        // Wi-Fi off: no MAC, so the id comes from ANDROID_ID, as DeviceUidGenerator makes it
        Settings.Secure.putString(venusX.getContentResolver(), Settings.Secure.ANDROID_ID, "venus-device-1");
        shadowOf(info).setMacAddress(null);
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals("74C4195D1DF4C61C261D8F7837A0BAAF", VenusX.getDevice());
    }

    @Test
    public void onlyAShareNotCancelledReachesTheEngine() throws Exception {
        StartVenusX.launch();
        SDKManager sdk = (SDKManager) VenusX.getSDKInstance();
        Bundle cancelled = new Bundle();
        // A completion gesture of cancel must not send SHARESUCCESS, while a result bundle without
        // that key counts as a completed share.
        cancelled.putString(FacebookDialog.RESULT_ARGS_DIALOG_COMPLETION_GESTURE_KEY, FacebookDialog.COMPLETION_GESTURE_CANCEL);
        sdk.dialogCallback.onComplete(null, cancelled);
        assertFalse(Cocos2dcpp.calls.contains("nativeCallback(SHARESUCCESS, null)"));

        sdk.dialogCallback.onComplete(null, new Bundle());
        assertTrue(Cocos2dcpp.calls.contains("nativeCallback(SHARESUCCESS, null)"));
    }

    @Test
    public void confirmExitEndsOnlyOnYes() throws Exception {
        VenusX venusX = StartVenusX.launch().get();
        venusX.ConfirmExit();
        // Negative button: the dialog closes, the game keeps running, and the engine gets no
        // end().
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(venusX.isFinishing());
        assertFalse(Cocos2dcpp.calls.contains("end()"));

        venusX.ConfirmExit();
        // The positive button must both send end() to the engine and finish the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Cocos2dcpp.calls.contains("end()"));
        assertTrue(venusX.isFinishing());
    }

    @Test
    public void backKeyClosesNothingAndBackPressGoesBack() throws Exception {
        VenusX venusX = StartVenusX.launch().get();
        // onKeyDown returns true for BACK, taking the key without closing the activity, while
        // onBackPressed itself still finishes it.
        assertTrue(venusX.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(venusX.isFinishing());

        venusX.onBackPressed();
        assertTrue(venusX.isFinishing());
    }

    @Test
    public void uncaughtExceptionSchedulesRestart() throws Exception {
        VenusX venusX = StartVenusX.launch().get();
        // Invokes the main thread's handler directly with a new exception, as a crash would; the
        // expected outcome is an alarm whose intent reopens VenusX, plus a finishing activity.
        Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) venusX.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(VenusX.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(venusX.isFinishing());
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    public void webOverlayIsPlacedByScreenRatioAndCloses() throws Exception {
        VenusX venusX = StartVenusX.launch().get();
        VenusX.openWeb("http://www.game-portal.example/notice.html", 480, 320, 80, 40, 960, 640);
        idle();
        AbsoluteLayout overlay = (AbsoluteLayout) content(venusX).getChildAt(1);
        WebView webView = (WebView) overlay.getChildAt(0);
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) webView.getLayoutParams();
        // The last two arguments of openWeb are a 960x640 design size. Each axis scales separately
        // and truncates: 480*1280/960 = 640, 320*720/640 = 360, 80*1280/960 = 106.67 becomes 106,
        // and 40*720/640 = 45.
        assertEquals("640x360 at 106,45", lp.width + "x" + lp.height + " at " + lp.x + "," + lp.y);
        assertEquals("http://www.game-portal.example/notice.html", shadowOf(webView).getLastLoadedUrl());

        // A finished page load must be reported to the engine as WEBFINISHLOAD.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://www.game-portal.example/notice.html");
        assertTrue(Cocos2dcpp.calls.contains("nativeCallback(WEBFINISHLOAD, null)"));

        Object close = shadowOf(webView).getJavascriptInterface("close");
        Method click = close.getClass().getMethod("clickOnAndroid");
        // Page scripts on API 17 and later can call only methods marked @JavascriptInterface;
        // setAccessible lets this code invoke the method even if its class is not public.
        assertTrue(click.isAnnotationPresent(JavascriptInterface.class));
        click.setAccessible(true);
        click.invoke(close);
        idle();
        // Closing from the page removes the WebView from the overlay and tells the engine
        // WEBVIEW_CLOSE.
        assertEquals(0, overlay.getChildCount());
        assertTrue(Cocos2dcpp.calls.contains("nativeCallback(WEBVIEW_CLOSE, null)"));
    }

    @Test
    public void closeWebRemovesTheOverlay() throws Exception {
        VenusX venusX = StartVenusX.launch().get();
        VenusX.openWeb("http://www.game-portal.example/notice.html", 480, 320, 0, 0, 960, 640);
        idle();
        VenusX.closeWeb();
        idle();
        // Once closeWeb removes the overlay, only the engine view remains.
        assertEquals(1, content(venusX).getChildCount());
        assertTrue(Cocos2dcpp.calls.contains("nativeCallback(WEBVIEW_CLOSE, null)"));
    }

    @Test
    public void videoPlaysAndItsEndReachesTheEngine() throws Exception {
        ActivityController<VenusX> controller = StartVenusX.launch();
        ShadowActivity venusX = shadowOf(controller.get());
        // playVedio(2) must start the lottery video for a result, with a data URI that names the
        // app's raw resource.
        VenusX.playVedio(2);
        assertEquals("android.resource://com.elvelia.venusgp/" + R.raw.lottery,
                venusX.getNextStartedActivityForResult().intent.getDataString());

        VenusX.playVedio(1);
        ShadowActivity.IntentForResult started = venusX.getNextStartedActivityForResult();
        assertEquals(VideoActivity.class.getName(), started.intent.getComponent().getClassName());
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, started.intent).setup().get();
        VideoView view = (VideoView) content(video).getChildAt(0);
        assertEquals("android.resource://com.elvelia.venusgp/" + R.raw.cg, shadowOf(view).getVideoURIString());

        // Completion only finishes VideoActivity with its result; videoCompletion() reaches the
        // engine once VenusX receives that result.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());
        assertFalse(Cocos2dcpp.calls.contains("videoCompletion()"));
        venusX.receiveResult(started.intent, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        assertTrue(Cocos2dcpp.calls.contains("videoCompletion()"));
    }
}
