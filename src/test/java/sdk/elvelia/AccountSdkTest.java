/*
 * Drives the account and payment screens (UserActivity and its fragments, WebActivity and
 * PayActivity) against the local PortalServer from a bare host Activity, checking the toasts,
 * results and users they produce. Each test starts the portal and a host with a known ANDROID_ID,
 * so the device id the screens send equals DEVICE_UID. Portal calls finish on worker threads, so
 * waits poll a condition, such as a toast count or a finishing screen, while StartVenusX.await
 * idles the main looper. newEmail keeps registrations from colliding across tests.
 */
package sdk.elvelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elvelia.venusgp.StartVenusX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;
import sdk.base.SDKContext;
import sdk.base.User;
import sdk.base.UserManager;
import sdk.common.HttpUtil;
import sdk.common.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class AccountSdkTest {
    // the upper-case hex MD5 of this ANDROID_ID
    private static final String ANDROID_ID = "venus-device-1";
    private static final String DEVICE_UID = "74C4195D1DF4C61C261D8F7837A0BAAF";
    private Activity game;

    @Before
    public void startGame() throws Exception {
        PortalServer.start();
        // A plain Activity takes the game's part: it only launches the screens and receives their
        // results.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    private static String newEmail() {
        // nanoTime makes each address new, so registering never meets an email that an earlier
        // test took.
        return "player" + System.nanoTime() + "@example.com";
    }

    /** The screen that UserActivity.login or .bind starts from the game, as it comes up. */
    private static UserActivity open(Intent started) {
        // Idles after setup so any work posted during setup has run before views are looked up.
        UserActivity screen = Robolectric.buildActivity(UserActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private UserActivity openLogin() {
        UserActivity.login(game, "55", null);
        return open(shadowOf(game).getNextStartedActivity());
    }

    private static String text(UserActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void type(UserActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void click(UserActivity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fill(UserActivity screen, String email, String password, String confirm) {
        type(screen, R.id.username_input, email);
        type(screen, R.id.password_input, password);
        type(screen, R.id.password_confirm_input, confirm);
    }

    private static void awaitToast(int count) throws Exception {
        // The count covers every toast shown in the test, so callers pass the running total: for
        // example, 2 after one local check and one portal answer.
        StartVenusX.await(() -> ShadowToast.shownToastCount() == count);
    }

    private static User awaitResult(UserActivity screen, int resultCode) throws Exception {
        // A screen reports its outcome only by finishing; the result code tells which flow
        // succeeded, and the USER extra carries the account.
        StartVenusX.await(screen::isFinishing);
        assertEquals(resultCode, shadowOf(screen).getResultCode());
        return (User) shadowOf(screen).getResultIntent().getSerializableExtra(UserActivity.USER);
    }

    /** A release build logs no password or token. */
    private static void assertNotLogged(String secret) {
        // Scans every captured log line; the failure message shows the line that contained the
        // secret.
        for (ShadowLog.LogItem line : ShadowLog.getLogs()) {
            assertFalse(line.msg, line.msg.contains(secret));
        }
    }

    private User signIn(String email, String password) throws Exception {
        UserActivity screen = openLogin();
        type(screen, R.id.username_input, email);
        type(screen, R.id.password_input, password);
        click(screen, R.id.login_btn);
        return awaitResult(screen, UserActivity.RESULT_LOGIN_SUCCESS);
    }

    private String registered() throws Exception {
        String email = newEmail();
        UserActivity screen = openLogin();
        // The first click on register_btn switches the login screen to the register form; the
        // second click, after filling the form, submits it.
        click(screen, R.id.register_btn);
        fill(screen, email, "secret", "secret");
        click(screen, R.id.register_btn);
        awaitResult(screen, UserActivity.RESULT_REGISTER_SUCCESS);
        return email;
    }

    @Test
    public void signInChecksInputAndPassword() throws Exception {
        String email = registered();
        UserActivity screen = openLogin();
        type(screen, R.id.username_input, "");
        // An empty email is caught on the screen before any request is made, giving the first
        // toast synchronously.
        click(screen, R.id.login_btn);
        assertEquals(screen.getString(R.string.sdk_email_is_empty), ShadowToast.getTextOfLatestToast());

        type(screen, R.id.username_input, email);
        type(screen, R.id.password_input, "wrong");
        click(screen, R.id.login_btn);
        // A wrong password fails only at the portal, so this waits for the second toast; the
        // screen must stay open.
        awaitToast(2);
        assertEquals(screen.getString(R.string.sdk_email_is_not_exist_or_password_error), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        User user = signIn(email, "secret");
        assertNotLogged("password=secret");
        // A successful sign-in returns a User with a non-empty uid and verify and a positive time.
        assertTrue(user.getUid().length() > 0 && user.getVerify().length() > 0 && user.getTime() > 0);
    }

    @Test
    public void rememberedAccountFillsTheNextScreen() throws Exception {
        String email = registered();
        signIn(email, "secret");
        UserActivity screen = openLogin();
        assertEquals(email, text(screen, R.id.username_input));
        assertEquals("secret", text(screen, R.id.password_input));

        ((CheckBox) screen.findViewById(R.id.remember_password)).setChecked(false);
        // Unchecking the box alone must already have cleared the stored password, before any new
        // sign-in.
        assertEquals("", PrefUtil.getPassword(game));
        screen = openLogin();
        // After the box is unchecked, the next screen is expected to fill neither field.
        assertEquals("", text(screen, R.id.username_input));
        assertEquals("", text(screen, R.id.password_input));
    }

    @Test
    public void registerScreenChecksPasswordsAndTakenEmail() throws Exception {
        String taken = registered();
        UserActivity screen = openLogin();
        click(screen, R.id.register_btn);
        // On the login form, register_btn opens the register form and changes the title; back
        // returns the container to LoginFragment.
        assertEquals(screen.getString(R.string.sdk_title_register), text(screen, R.id.title));
        click(screen, R.id.back);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);

        click(screen, R.id.register_btn);
        fill(screen, taken, "secret", "other");
        click(screen, R.id.register_btn);
        // RegisterFragment catches the mismatched confirmation locally, before the taken email is
        // ever sent.
        assertEquals(screen.getString(R.string.sdk_password_is_not_equal_to_confirm_password), ShadowToast.getTextOfLatestToast());

        type(screen, R.id.password_confirm_input, "secret");
        click(screen, R.id.register_btn);
        // With matching passwords the request reaches the portal, which answers that the email
        // exists, and the screen stays open.
        awaitToast(2);
        assertEquals(screen.getString(R.string.sdk_email_exist), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void quickRegisterUsesTheDeviceId() throws Exception {
        UserActivity screen = openLogin();
        click(screen, R.id.quick_register_btn);
        User user = awaitResult(screen, UserActivity.RESULT_QUICK_REGISTER_SUCCESS);

        final User[] again = new User[1];
        // Registering DEVICE_UID again directly must return the account the screen just made,
        // which shows the screen sent that device id.
        UserManager.getInstance().quickRegister("55", DEVICE_UID, new UserManager.UserActionListener() {
            public void onSuccess(String action, User u) {
                again[0] = u;
            }

            public void onFail(String action, int code) {
            }
        });
        StartVenusX.await(() -> again[0] != null);
        assertEquals(user.getUid(), again[0].getUid());
    }

    @Test
    public void thirdPartySignInEndsOnlyWithResultOk() throws Exception {
        UserActivity screen = openLogin();
        // The Twitter and Google pages are started without a result, while Facebook's is started
        // for a result; each URL carries client id "55" and DEVICE_UID.
        click(screen, R.id.twitter_btn);
        assertEquals(SDKContext.buildThirdAuthUrl("twitter", "55", DEVICE_UID),
                shadowOf(screen).getNextStartedActivity().getStringExtra(WebActivity.URI));
        click(screen, R.id.google_btn);
        assertEquals(SDKContext.buildThirdAuthUrl("google", "55", DEVICE_UID),
                shadowOf(screen).getNextStartedActivity().getStringExtra(WebActivity.URI));
        click(screen, R.id.facebook_btn);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SDKContext.buildThirdAuthUrl("facebook", "55", DEVICE_UID), started.intent.getStringExtra(WebActivity.URI));

        String prefix = SDKContext.getThirdAuthResponsePrefix();
        // A cancel redirect still ends the page with RESULT_OK but must leave the login screen
        // open; only a redirect with a key, a secret and result=ok leads to RESULT_AUTH_SUCCESS.
        // The nanoTime key avoids reusing an earlier key.
        for (String result : new String[] {"?result=cancel", "?key=fb" + System.nanoTime() + "&secret=s&result=ok"}) {
            WebActivity page = Robolectric.buildActivity(WebActivity.class, started.intent).setup().get();
            WebView web = (WebView) page.findViewById(R.id.web_content);
            assertEquals(started.intent.getStringExtra(WebActivity.URI), shadowOf(web).getLastLoadedUrl());
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, prefix + result);
            assertTrue(page.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
            shadowOf(screen).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
            assertFalse(screen.isFinishing());
        }
        awaitResult(screen, UserActivity.RESULT_AUTH_SUCCESS);
    }

    @Test
    public void bindTiesTheDeviceToAnEmailOnce() throws Exception {
        // A fresh uuid, so that the first bind cannot meet an earlier binding.
        UserActivity.bind(game, "55", "device-" + System.nanoTime());
        Intent started = shadowOf(game).getNextStartedActivity();
        UserActivity screen = open(started);
        assertEquals(screen.getString(R.string.sdk_title_bind), text(screen, R.id.title));
        assertEquals(screen.getString(R.string.sdk_txt_bind_btn), text(screen, R.id.register_btn_txt));
        fill(screen, newEmail(), "secret", "secret");
        click(screen, R.id.register_btn);
        awaitResult(screen, UserActivity.RESULT_BIND_SUCCESS);

        // Reopening with the same intent reuses the uuid, so binding it to a second email must
        // fail with sdk_uuid_has_bind.
        screen = open(started);
        fill(screen, newEmail(), "secret", "secret");
        click(screen, R.id.register_btn);
        awaitToast(1);
        assertEquals(screen.getString(R.string.sdk_uuid_has_bind), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webPaymentEndsByThePagesCommand() throws Exception {
        PayActivity.pay(game, "55", "1001", "abc", 1700000000L, "s1", "r1");
        Intent started = shadowOf(game).getNextStartedActivity();
        // The pay URL carries each argument as given, such as time=1700000000, followed by
        // plat=android.
        assertEquals(SDKContext.getHost() + "pay/pay.php?clientId=55&uid=1001&verify=abc&time=1700000000&serverId=s1&roleId=r1&plat=android",
                started.getStringExtra(PayActivity.URI));
        String filter = started.getStringExtra(PayActivity.FILTER);
        // Each command comes after the page's filter prefix and maps by index to the result code
        // the page must finish with; the success command also carries a transaction id.
        String[] commands = {"pay_return_succ&transaction=T42", "pay_return_failed", "pay_google_wallet"};
        int[] results = {PayActivity.RESULT_SUCCESS, PayActivity.RESULT_FAILED, PayActivity.RESULT_GOOGLE_PLAY};
        for (int i = 0; i < commands.length; i++) {
            PayActivity page = Robolectric.buildActivity(PayActivity.class, started).setup().get();
            WebView web = (WebView) page.findViewById(R.id.web_content);
            shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, filter + commands[i]);
            assertTrue(page.isFinishing());
            assertEquals(results[i], shadowOf(page).getResultCode());
            if (i == 0) {
                assertEquals("T42", shadowOf(page).getResultIntent().getStringExtra(PayActivity.PAY_TRANSACTION_ID));
                assertEquals(0, ShadowToast.shownToastCount());
            }
        }
        // Success shows no toast, but a later command leaves sdk_pay_fail as the latest toast.
        assertEquals(game.getString(R.string.sdk_pay_fail), ShadowToast.getTextOfLatestToast());
        assertNotLogged("verify=abc");
    }

    @Test
    public void unreachablePortalToastsOperationError() throws Exception {
        UserActivity screen = openLogin();
        type(screen, R.id.username_input, newEmail());
        type(screen, R.id.password_input, "secret");
        // With the portal stopped, the login request gets no answer, which must become the
        // operation-error toast; finally restarts the portal so that later tests still find it.
        PortalServer.stop();
        try {
            click(screen, R.id.login_btn);
            awaitToast(1);
        } finally {
            PortalServer.start();
        }
        assertEquals(screen.getString(R.string.sdk_operation_error), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void portalErrorsLeaveTheConnectionsFree() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Each request for a missing page returns null, and three such failures in a row must
            // not stop a later request from getting an answer.
            assertNull(HttpUtil.getString(SDKContext.getHost() + "missing.php"));
        }
        assertNotNull(HttpUtil.getString(SDKContext.getHost() + "user/login.php"));
    }
}
