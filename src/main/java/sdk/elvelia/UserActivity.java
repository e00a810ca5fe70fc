/*
 * Runs the SDK's account screen, which the host app opens for a result through login or bind.
 * onCreate reads the client id, uuid and bind flag from the intent, then shows either the login
 * fragment or the register fragment in bind mode in the shared container. Fragment callbacks go
 * through the listener fields to the handleX methods, which call UserManager. A success sets a
 * RESULT_ code with the User extra and finishes. A failure posts a message to the handler, which
 * shows a toast and keeps the screen open. Third-party sign-in runs through WebActivity and comes
 * back in onActivityResult.
 */
package sdk.elvelia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import sdk.base.SDKContext;
import sdk.base.User;
import sdk.base.UserManager;
import sdk.common.DeviceUidGenerator;
import sdk.common.LogUtil;

public class UserActivity extends FragmentActivity {

    private static final String TAG = UserActivity.class.getSimpleName();
    public static final String CLIENT_ID = "client_id";
    public static final String USER = "user";
    public static final String UUID = "uuid";
    /**
     * Public static and set only by onQuickRegister in this class; the quick-register request
     * itself sends the instance field uuid.
     */
    public static String m_uuid;
    /**
     * Taken from the intent or generated in resolveIntent; later sent with quick register, bind
     * and the third-party auth URL. It stays null if generation throws.
     */
    private String uuid;

    private static final String IS_BIND = "is_bind";

    /**
     * Result codes the caller receives in its onActivityResult; RESULT_FAIL is set without
     * finishing, the others come with a USER extra through success.
     */
    public static final int RESULT_FAIL = 0x00100000;
    public static final int RESULT_LOGIN_SUCCESS = 0x00100001;
    public static final int RESULT_REGISTER_SUCCESS = 0x00100002;
    public static final int RESULT_QUICK_REGISTER_SUCCESS = 0x00100003;
    public static final int RESULT_AUTH_SUCCESS = 0x00100005;
    public static final int RESULT_BIND_SUCCESS = 0x00100006;

    private static final int REQUEST_AUTH = 0x00001001;

    /**
     * Message what values for the handler, one per operation, so a failure code can be mapped to
     * text for the operation that produced it.
     */
    private static final int MSG_ACTION_LOGIN = 0;
    private static final int MSG_ACTION_REGISTER = 1;
    private static final int MSG_ACTION_QUICK_REGISTER = 2;
    private static final int MSG_ACTION_AUTH = 3;
    private static final int MSG_ACTION_BIND = 4;

    private TextView title;
    private ImageView logo;
    private View backBtn;
    private RegisterFragment registerFragment;
    private LoginFragment loginFragment;

    private String clientId;

    private boolean isBind;

    /**
     * Opens the screen in login mode with request code 0. Throws IllegalArgumentException on an
     * empty client id or when ctx is not an Activity, since only an Activity can receive the
     * result. A null or empty uuid is allowed because resolveIntent then generates one.
     */
    public static void login(Context ctx, String clientId, String uuid) {
        Intent it = new Intent(ctx, UserActivity.class);
        if (TextUtils.isEmpty(clientId)) {
            throw new IllegalArgumentException("The client id can not be null or empty");
        }
        it.putExtra(CLIENT_ID, clientId);
        it.putExtra(UUID, uuid);
        if (ctx instanceof Activity) {
            Activity a = (Activity) ctx;
            a.startActivityForResult(it, 0);
        } else {
            throw new IllegalArgumentException("A Activity context is required.");
        }
    }

    /**
     * Same as login but adds IS_BIND, so onCreate shows the register fragment in bind mode instead
     * of the login fragment.
     */
    public static void bind(Context ctx, String clientId, String uuid) {
        Intent it = new Intent(ctx, UserActivity.class);
        if (TextUtils.isEmpty(clientId)) {
            throw new IllegalArgumentException("The client id can not be null or empty");
        }
        it.putExtra(CLIENT_ID, clientId);
        it.putExtra(UUID, uuid);
        it.putExtra(IS_BIND, true);
        if (ctx instanceof Activity) {
            Activity a = (Activity) ctx;
            a.startActivityForResult(it, 0);
        } else {
            throw new IllegalArgumentException("A Activity context is required.");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
        setContentView(R.layout.sdk_activity_user);

        // Debug logging follows the app's debuggable flag, so release builds stay quiet.
        LogUtil.setDebuggable((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        LogUtil.trace(true);

        backBtn = findViewById(R.id.back);

        title = (TextView) findViewById(R.id.title);

        logo = (ImageView) findViewById(R.id.logo);

        // Must run before the branch below, because isBind is only set here.
        resolveIntent();
        if(isBind) {
            showBind();
        } else {
            showLogin();
        }
    }

    /**
     * Only the back button is routed here; it always returns to a fresh login fragment.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int vid = v.getId();
            if(vid == R.id.back) {
                showLogin();
            }
        }

    };

    /**
     * Creates a new RegisterFragment on every call, and replace drops whatever the container held.
     * commitAllowingStateLoss lets the switch happen even after the activity state was saved, at
     * the cost of that change not being restored.
     */
    private void showRegister() {
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(onClickListener);
        logo.setVisibility(View.INVISIBLE);
        title.setVisibility(View.VISIBLE);
        title.setText(R.string.sdk_title_register);
        registerFragment = new RegisterFragment();
        registerFragment.setRegisterOpListener(registerOpListener);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, registerFragment);
        ft.commitAllowingStateLoss();
    }

    private void showLogin() {
        backBtn.setVisibility(View.INVISIBLE);
        logo.setVisibility(View.VISIBLE);
        title.setVisibility(View.INVISIBLE);
        loginFragment = new LoginFragment();
        loginFragment.setLoginOpListener(loginOpListener);
        loginFragment.setAuthOpListener(authOpListener);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, loginFragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * The back button stays hidden here, so bind mode offers no way into login.
     */
    private void showBind() {
        backBtn.setVisibility(View.INVISIBLE);
        logo.setVisibility(View.INVISIBLE);
        title.setVisibility(View.VISIBLE);
        title.setText(R.string.sdk_title_bind);
        registerFragment = new RegisterFragment(true);
        registerFragment.setRegisterOpListener(registerOpListener);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, registerFragment);
        ft.commitAllowingStateLoss();
    }

    private void resolveIntent() {
        Intent it = getIntent();
        if(it != null) {
            // An empty extra leaves clientId null rather than empty.
            if (!TextUtils.isEmpty(it.getStringExtra(CLIENT_ID))) {
                clientId = it.getStringExtra(CLIENT_ID);
            }
            // Fall back to a device-generated id when the caller passed none
            if (!TextUtils.isEmpty(it.getStringExtra(UUID))) {
                uuid =it.getStringExtra(UUID);
            } else {
                try {
                    uuid = DeviceUidGenerator.generate(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Defaults to false, so an intent without the extra means login mode.
            isBind = it.getBooleanExtra(IS_BIND, false);
        }
    }

    private LoginFragment.LoginOpListener loginOpListener = new LoginFragment.LoginOpListener() {

        @Override
        public void onRegister(String username, String password) {
            showRegister();
        }

        @Override
        public void onQuickRegister() {
            // m_uuid is the millisecond time with the text 11 appended, for example a time of 1000
            // gives 100011.
            long time = System.currentTimeMillis();
            Log.e("time", "time" + time);
            m_uuid = time + "11";
            handleQuickRegister(clientId, uuid);
        }

        @Override
        public void onLogin(String username, String password) {
            handleLogin(clientId, username, password);
        }
    };

    private LoginFragment.AuthOpListener authOpListener = new LoginFragment.AuthOpListener() {

        @Override
        public void onAuth(int platform) {
            // Any value that is not one of the three platform constants falls back to facebook.
            String platformStr = "facebook";
            if(platform == LoginFragment.PLATFORM_FACEBOOK) {
                platformStr = "facebook";
            } else if(platform == LoginFragment.PLATFORM_TWITTER) {
                platformStr = "twitter";
            } else if(platform == LoginFragment.PLATFORM_GOOGLE) {
                platformStr = "google";
            }
            String url = SDKContext.buildThirdAuthUrl(platformStr, clientId, uuid);
            Intent it = new Intent();
            it.setClass(UserActivity.this, WebActivity.class);
            it.putExtra(WebActivity.URI, url);
            // The filter is the prefix WebActivity watches for; when a page redirects to it, the
            // full URL returns with REQUEST_AUTH.
            it.putExtra(WebActivity.FILTER, SDKContext.getThirdAuthResponsePrefix());
            startActivityForResult(it, REQUEST_AUTH);
        }

    };

    private RegisterFragment.RegisterOpListener registerOpListener = new RegisterFragment.RegisterOpListener() {

        @Override
        public void onRegister(boolean isBind, String username, String password) {
            if(isBind) {
                handleBind(username, password);
            } else {
                handleRegister(clientId, username, password);
            }
        }
    };

    /**
     * onSuccess finishes at once through success. onFail posts to the handler with the server code
     * in arg1, so the toast is shown by the handler.
     */
    private void handleLogin(String clientId, String email, String password) {
        UserManager.getInstance().login(clientId, email, password, new UserManager.UserActionListener() {

            @Override
            public void onSuccess(String action, User user) {
                success(RESULT_LOGIN_SUCCESS, user);
            }

            @Override
            public void onFail(String action, int code) {
                Message m = handler.obtainMessage(MSG_ACTION_LOGIN, code, 0);
                m.sendToTarget();
            }

        });
    }

    private void handleRegister(String clientId, String email, String password) {
        UserManager.getInstance().register(clientId, email, password, new UserManager.UserActionListener() {

            @Override
            public void onSuccess(String action, User user) {
                success(RESULT_REGISTER_SUCCESS, user);

            }

            @Override
            public void onFail(String action, int code) {
                Message m = handler.obtainMessage(MSG_ACTION_REGISTER, code, 0);
                m.sendToTarget();
            }
        });
    }

    /**
     * Sends the instance uuid, which may be null if generation failed in resolveIntent.
     */
    private void handleQuickRegister(String clientId, String uuid) {
        UserManager.getInstance().quickRegister(clientId, uuid, new UserManager.UserActionListener() {

            @Override
            public void onSuccess(String action, User user) {
                success(RESULT_QUICK_REGISTER_SUCCESS, user);
            }

            @Override
            public void onFail(String action, int code) {
                Message m = handler.obtainMessage(MSG_ACTION_QUICK_REGISTER, code, 0);
                m.sendToTarget();
            }
        });
    }

    /**
     * Uses the clientId and uuid fields rather than parameters, tying the account to this device's
     * uuid.
     */
    private void handleBind(String email, String password) {
        UserManager.getInstance().bind(clientId, email, password, uuid, new UserManager.UserActionListener() {

            @Override
            public void onSuccess(String action, User user) {
                success(RESULT_BIND_SUCCESS, user);
            }

            @Override
            public void onFail(String action, int code) {
                Message m = handler.obtainMessage(MSG_ACTION_BIND, code, 0);
                m.sendToTarget();
            }
        });
    }

    /**
     * Maps a failure code to a message per operation; unmapped codes keep sdk_operation_error. For
     * example login with code 2 shows sdk_email_is_not_exist_or_password_error, while quick
     * register with code 1 shows the generic error because only 2 is mapped there. MSG_ACTION_AUTH
     * has no case and always gets the generic text.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int textRes = R.string.sdk_operation_error;
            switch (msg.what) {
                case MSG_ACTION_LOGIN:
                    if(msg.arg1 == 1) {
                        textRes = R.string.sdk_request_param_is_empty;
                    } else if(msg.arg1 == 2) {
                        textRes = R.string.sdk_email_is_not_exist_or_password_error;
                    }
                    break;
                case MSG_ACTION_REGISTER:
                    if(msg.arg1 == 1) {
                        textRes = R.string.sdk_request_param_is_empty;
                    } else if(msg.arg1 == 2) {
                        textRes = R.string.sdk_invalid_username;
                    } else if(msg.arg1 == 3) {
                        textRes = R.string.sdk_invalid_password;
                    } else if(msg.arg1 == 4) {
                        textRes = R.string.sdk_invalid_email;
                    } else if(msg.arg1 == 5) {
                        textRes = R.string.sdk_username_exist;
                    } else if(msg.arg1 == 6) {
                        textRes = R.string.sdk_email_exist;
                    }
                    break;
                case MSG_ACTION_QUICK_REGISTER:
                    if(msg.arg1 == 2) {
                        textRes = R.string.sdk_uuid_is_empty;
                    }
                    break;
                case MSG_ACTION_BIND:
                    if(msg.arg1 == 2) {
                        textRes = R.string.sdk_request_param_is_empty;
                    } else if(msg.arg1 == 3) {
                        textRes = R.string.sdk_invalid_verify;
                    } else if(msg.arg1 == 4) {
                        textRes = R.string.sdk_uid_error;
                    } else if(msg.arg1 == 5) {
                        textRes = R.string.sdk_email_exist;
                    } else if(msg.arg1 == 6) {
                        textRes = R.string.sdk_uuid_has_bind;
                    }
                    break;
                default:
                    break;
            }
            Toast.makeText(UserActivity.this, textRes, Toast.LENGTH_LONG).show();
            // The activity is not finished, so the user can retry; RESULT_FAIL only reaches the
            // caller once the user leaves.
            setResult(RESULT_FAIL);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so no options appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent it) {
        LogUtil.d(TAG, "onActivityResult, requestCode:" + requestCode + ", resultCode:" + resultCode);
        if (requestCode == REQUEST_AUTH) {
            // A null intent or missing URL, as when the user backs out of WebActivity, leaves the
            // login screen as it was.
            if(it == null || TextUtils.isEmpty(it.getStringExtra(WebActivity.FILTERED_URL))) {
                return;
            }
            String fUrl = it.getStringExtra(WebActivity.FILTERED_URL);
            // lastIndexOf takes the query to start after the last question mark. For example with
            // cb?result=ok&key=abc&secret=def the loop gets key abc and secret def.
            int queryStart = fUrl.lastIndexOf("?");
            if(fUrl.contains("result=ok") && queryStart >= 0) {
                // Pull key and secret out of the query part of the redirect URL
                String urlSuffix = fUrl.substring(queryStart + 1);
                String[] kavResult = urlSuffix.split("&");
                String key = null;
                String secret = null;
                for(String kav : kavResult) {
                    // A pair without an equals sign is skipped; with more than one, as in a=b=c,
                    // only b is kept. If a name is missing, key or secret stays null and is sent
                    // as is.
                    String[] p = kav.split("=");
                    if(p.length < 2) {
                        continue;
                    }
                    if("key".equals(p[0])) {
                        key = p[1];
                    } else if("secret".equals(p[0])) {
                        secret = p[1];
                    }
                }
                LogUtil.d(TAG, "auth key and secret received");
                // Failures use MSG_ACTION_AUTH, which the handler maps to the generic error text.
                UserManager.getInstance().registerByAuth(clientId, key, secret, new UserManager.UserActionListener() {

                    @Override
                    public void onSuccess(String action, final User user) {
                        success(RESULT_AUTH_SUCCESS, user);
                    }

                    @Override
                    public void onFail(String action, int code) {
                        Message m = handler.obtainMessage(MSG_ACTION_AUTH, code, 0);
                        m.sendToTarget();
                    }
                });

            } else {
                LogUtil.d(TAG, "result fail:" + fUrl);
                return;
            }
        }
    }

    /**
     * Sets the result before finish so the caller's onActivityResult gets resultCode and the User
     * under USER.
     */
    private void success(int resultCode, User user) {
        Intent it = new Intent();
        it.putExtra(USER, user);
        setResult(resultCode, it);
        finish();
    }
}
