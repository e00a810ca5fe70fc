/*
 * Runs SDKController inside the app as StartVenusX launches it and checks what the engine receives
 * through Cocos2dcpp.calls for login, buying, logout and lifecycle. Buys use either the billing
 * helper the controller built or a PayingHelper swapped into mHelper. A PayingHelper pays at once,
 * so the server's check and the consume step are reached. HTTP work runs on worker threads, so
 * results are awaited by polling the engine's call list while idling the main looper.
 */
package com.elvelia.venusgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.muxun.android.trivialdrivesample.util.IabHelper;
import com.muxun.android.trivialdrivesample.util.IabResult;
import com.muxun.android.trivialdrivesample.util.Purchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import cocos2dcpp.Cocos2dcpp;
import sdk.base.User;
import sdk.elvelia.R;
import sdk.elvelia.UserActivity;

@RunWith(RobolectricTestRunner.class)
public class SDKControllerTest {

    /** Pays every purchase, with the payload it is handed, or with a fixed one when given. */
    static class PayingHelper extends IabHelper {
        /**
         * When null, the helper echoes the extraData the controller passes, which is its
         * transaction id; any other value replaces that id in the purchase.
         */
        final String payload;
        boolean consumed;
        boolean disposed;

        PayingHelper(String payload) {
            super(null);
            this.payload = payload;
        }

        @Override
        public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                OnIabPurchaseFinishedListener listener, String extraData) {
            try {
                String json = new JSONObject().put("productId", sku)
                        .put("developerPayload", payload != null ? payload : extraData).toString();
                // Calls the listener synchronously, so onIabPurchaseFinished runs inside
                // launchPurchaseFlow on the caller's thread.
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "paid"), new Purchase(json, "signed"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
            // Records that the controller reached the consume step, then lets the real helper do
            // the work.
            consumed = true;
            super.consumeAsync(purchase, listener);
        }

        @Override
        public void dispose() {
            disposed = true;
        }
    }

    private ActivityController<VenusX> controller;
    private SDKManager sdk;
    private IabHelper billing;

    @Before
    public void launch() throws Exception {
        controller = StartVenusX.launch();
        sdk = (SDKManager) VenusX.getSDKInstance();
        billing = sdk.mHelper;
    }

    @After
    public void restoreBilling() {
        // Tests replace mHelper; putting back the helper captured in launch keeps a PayingHelper
        // from staying on the SDK instance.
        sdk.mHelper = billing;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitCall(final String call) throws Exception {
        StartVenusX.await(() -> Cocos2dcpp.calls.contains(call));
    }

    /** The game's login(): the SDK's screen comes up, a quick account signs in, its result goes back to VenusX. */
    private User login() throws Exception {
        VenusX venusX = controller.get();
        // A fresh ANDROID_ID on each call means quick registration starts from a device id that no
        // earlier run used.
        Settings.Secure.putString(venusX.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
        sdk.login();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(venusX).getNextStartedActivityForResult();
        assertEquals("55", started.intent.getStringExtra(UserActivity.CLIENT_ID));
        UserActivity screen = Robolectric.buildActivity(UserActivity.class, started.intent).setup().get();
        idle();
        screen.findViewById(R.id.quick_register_btn).performClick();
        // Quick registration answers on a worker thread, so this waits until the screen finishes
        // before reading its result.
        StartVenusX.await(screen::isFinishing);
        Intent result = shadowOf(screen).getResultIntent();
        // Delivers the screen's result to VenusX as the system would after the screen closes; the
        // engine's login callback is awaited after this.
        shadowOf(venusX).receiveResult(started.intent, shadowOf(screen).getResultCode(), result);
        return (User) result.getSerializableExtra(UserActivity.USER);
    }

    @Test
    public void loginReportsTheUserIdOrFailure() throws Exception {
        User user = login();
        awaitCall("nativeCallback(SDK_LOGIN_SUCCESS, " + user.getUid() + ")");

        VenusX venusX = controller.get();
        // Same uid and time but a wrong verify: the server check must fail, and the controller
        // must report SDK_LOGIN_FAILURE with null.
        Intent forged = new Intent().putExtra(UserActivity.USER, new User(user.getUid(), user.getTime(), "forged"));
        venusX.onActivityResult(0, UserActivity.RESULT_LOGIN_SUCCESS, forged);
        awaitCall("nativeCallback(SDK_LOGIN_FAILURE, null)");
    }

    @Test
    public void buyFailsWhenBillingAnswersUnpaid() throws Exception {
        login();
        // Uses the helper that initSDK built, with no PayingHelper; this path is expected to end
        // in SDK_BUY_FAILURE for the same payCode.
        sdk.buy("gem_100");
        idle();
        awaitCall("nativeCallback(SDK_BUY_FAILURE, gem_100)");
    }

    @Test
    public void paidPurchaseIsValidatedAndConsumed() throws Exception {
        login();
        PayingHelper paying = new PayingHelper(null);
        sdk.mHelper = paying;
        sdk.buy("gem_100");
        idle();
        awaitCall("nativeCallback(SDK_BUY_SUCCESS, gem_100)");
        assertTrue(paying.consumed);
    }

    @Test
    public void purchaseForATransactionNeverStartedFails() throws Exception {
        login();
        // The purchase carries a payload other than the transaction the server opened, so the
        // check comes back not ok and consumption never starts.
        PayingHelper paying = new PayingHelper("T-never-started");
        sdk.mHelper = paying;
        sdk.buy("gem_100");
        idle();
        awaitCall("nativeCallback(SDK_BUY_FAILURE, gem_100)");
        assertFalse(paying.consumed);
    }

    @Test
    public void logoutSignsOutSoBuyFails() throws Exception {
        login();
        sdk.logout();
        idle();
        // No await is needed here, because logoutImplement reports synchronously; the buy that
        // follows fails without reaching billing because the user was cleared.
        assertTrue(Cocos2dcpp.calls.contains("nativeCallback(SDK_LOGOUT_SUCCESS, null)"));

        PayingHelper paying = new PayingHelper(null);
        sdk.mHelper = paying;
        sdk.buy("gem_100");
        idle();
        assertTrue(Cocos2dcpp.calls.contains("nativeCallback(SDK_BUY_FAILURE, gem_100)"));
        assertFalse(paying.consumed);
    }

    @Test
    public void lifecycleReachesTheGameAndDisposesBilling() throws Exception {
        PayingHelper helper = new PayingHelper(null);
        sdk.mHelper = helper;
        controller.pause();
        assertTrue(Cocos2dcpp.calls.contains("nativeCallback(BACKGROUND, null)"));
        // Cleared so that the resume assertion can require exactly one call.
        Cocos2dcpp.calls.clear();
        controller.resume();
        assertEquals("[nativeCallback(FOREGROUND, null)]", Cocos2dcpp.calls.toString());
        // Tearing the activity down must reach SDKController.destroy, which disposes the helper in
        // mHelper.
        controller.pause().stop().destroy();
        assertTrue(helper.disposed);
    }
}
