/*
 * Abstract bridge between the game's native code and the platform SDKs, with one shared instance
 * that getInstance builds as an SDKController. The public login, buy and logout calls pass through
 * AsyncTasks and end in the abstract loginImplement, buyImplement and logoutImplement hooks, run
 * on the main thread. Results go back to native code through callback and callbackString, keyed by
 * the string constants below. Fields such as mHelper, uiHelper, user and the purchase web view are
 * shared state that VenusX sets and reads. Two Facebook callbacks record the signed-in user's id
 * and name and report finished shares.
 */
package com.elvelia.venusgp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.cyledex.SDKController.SDKController;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.muxun.android.trivialdrivesample.util.IabHelper;

import java.util.List;

import sdk.base.User;

public abstract class SDKManager {
    /**
     * VenusX passes every non-login activity result to this helper without a null check, so it
     * must be set before such a result arrives.
     */
    protected IabHelper mHelper;
    /**
     * Distinct int codes; none of them is read inside this class.
     */
    protected static final int USERID = 5;
    protected static final int FBREGISTER = 2;
    protected static final int FBLOGIN = 1;
    protected static final int POPREGISTER = 4;
    protected static final int POPLOGIN = 3;
    protected static final int TRANSACTION = 10;
    protected static final int GOOGLE_MONEY = 6;

    /**
     * Server endpoints and marker strings; none of these is read inside this class.
     */
    protected static final String FB_REGISTER = "http://www.game-portal.example/api/game_fbregister.php";
    protected static final String USERFROMQUICK = "USERFROMQUICK";
    protected static final String NO_USERFROMQUICK = "NO_USERFROMQUICK";
    protected static final String FB_LOGIN_POP = "http://www.game-portal.example/api/game_fblogin.php";
    protected static final String POPCORN_REGISTER = "http://www.game-portal.example/api/game_register.php";
    protected static final String POPCORN_LOGIN = "http://www.game-portal.example/api/game_login.php";
    protected static final String START_TRANSACTION = "http://www.game-portal.example/api/start_transaction.php";
    protected static final String GET_MONEY_GOOGLE = "http://pay.game-portal.example/pay/google/game/validate.php";
    protected static final String GET_USERID = "http://www.game-portal.example/token/get_userid.php";

    /**
     * Keys for callback and callbackString; of these, SHARESUCCESS is the only one sent from this
     * class.
     */
    protected static final String SDK_LOGIN_SUCCESS = "SDK_LOGIN_SUCCESS";
    protected static final String SDK_LOGIN_FAILURE = "SDK_LOGIN_FAILURE";
    protected static final String SDK_LOGOUT_SUCCESS = "SDK_LOGOUT_SUCCESS";
    protected static final String SDK_BUY_SUCCESS = "SDK_BUY_SUCCESS";
    protected static final String SDK_BUY_FAILURE = "SDK_BUY_FAILURE";
    protected static final String SHARESUCCESS="SHARESUCCESS";
    protected static final String mType = "55";
    protected static final String BACKGROUND = "BACKGROUND";
    protected static final String FOREGROUND = "FOREGROUND";
    protected static final String BINGING_TO_LOGIN = "BINGING_TO_LOGIN";

    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static SDKManager instance;
	public String mFBUid;
	public String mName;
    protected Session currentSession;
    protected boolean isOpened;
    /**
     * Assigned and driven by VenusX.onCreate and the activity's lifecycle methods, not by this
     * class.
     */
    protected UiLifecycleHelper uiHelper;
    protected LinearLayout mwebLayout;
    protected WebView buywebview;
    protected PopupWindow popupwindow;
    /**
     * True while buywebview is on screen; VenusX's back-key handler hides, detaches from
     * mwebLayout and destroys that view, then clears this flag.
     */
    protected boolean webviewisshow = false;
    protected Handler mHandler;
    protected User user;
	protected static Context mcontext;
    
    /**
     * Not synchronized. The first caller's context builds the SDKController, and later calls only
     * overwrite mcontext, so mcontext holds the latest context while the instance keeps the one it
     * was built with.
     */
    public static SDKManager getInstance(Context context) {
        if (instance == null) {
            instance = new SDKController(context);
        }
		mcontext = context;
        return instance;
    }
    
    /**
     * The context argument is not used here.
     */
    public SDKManager(Context context) {
        
    }

    //初始化
    protected abstract void initSDK(Context context);
    
    //平台号
    public void setPlatform(int platform) {
        nativeSetPlatform(platform);
    }
    
    //登录
    public void login() {
        // The background step is empty; the task exists so that loginImplement runs in
        // onPostExecute on the main thread, whichever thread called login.
        new loginTask().execute("");
    }

    private class loginTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {//后台要做的事
            return null;
        }
        
        @Override
        protected void onPostExecute(String result) {//UI要显示的
            loginImplement();
        }

    }
    protected abstract void loginImplement();

    //充值
    public void buy(String payCode) {
        Log.e("androidbuy", "buy"+payCode);
        // payCode passes unchanged through doInBackground into result, so buy("x") ends in
        // buyImplement("x") on the main thread.
        new buyTask().execute(payCode);
    }
    
    private class buyTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {//后台要做的事
            Log.e("params", ">>>"+params[0]);
            return params[0];
        }
        
        @Override
        protected void onPostExecute(String result) {//UI要显示的
            
            Log.e("androidbuy", "result"+result);
            buyImplement(result);
        }

    }

    
    protected abstract void buyImplement(String payCode);

    //注销
    public void logout() {
        // Same main-thread handoff as login, ending in logoutImplement.
        new logoutTask().execute("");
    }
    
    private class logoutTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return null;
        }
        
        @Override
        protected void onPostExecute(String result) {
            logoutImplement();
        }
        
    }
    protected abstract void logoutImplement();

    //更改服务器
    protected abstract void changeServer(int serverID);
    
    //返回价钱
    protected abstract String getPrices();
    
    //UI的生命周期
    protected abstract void onStart();
    protected abstract void onResume();
    protected abstract void onPause();
    protected abstract void onStop();
    protected abstract void destroy();

    //USAlogin
    protected abstract void getResult(int resultCode, String data, List fromQuicks);
    protected abstract void USAloginResult(String uid, long time, String verify,int resultcode);

    /**
     * Forwards straight to native code; cbString may be null, as the share callback sends.
     */
    public void callback(String key, String cbString){
        nativeCallback(key, cbString);
    }
    
    public void callbackString(String key, String cbString){
        nativeCallbackString(key, cbString);
    }
    
    /**
     * Implemented in the native library that VenusX loads in its static initializer; a call before
     * that load throws UnsatisfiedLinkError.
     */
    private static native void nativeSetPlatform(int platform);
    private static native void nativeCallback(String key, String cbString);
    private static native void nativeCallbackString(String key, String cbString);

    private class SessionStatusCallback implements Session.StatusCallback {

        @Override
		public void call(Session session, SessionState state, Exception exception) {
            Log.e("denglu", "currentSession>>>>");
            // Reads the process-wide active session rather than the session argument, so it
            // reflects whichever session is active when the callback fires.
            Session activeSession = Session.getActiveSession();
            if (activeSession.isOpened()) {
                // Asks the Graph API for the current user; the reply arrives later in onCompleted,
                // so mFBUid and mName keep their old values until then.
                Request request = Request.newMeRequest(activeSession, new Request.GraphUserCallback() {
                    
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        if (user!=null) {
                            Log.e("facebooklogin", "response>>"+response.getRequest()
                                    .getSession().getState());

                            if (user.getFirstName()!=null) {
                                Log.e("me.getFirstName()", user.getFirstName());
                            }
                            if (user.getName()!=null) {
                                Log.e("me.getName()", user.getName());
                            }
                            if (user.getLastName()!=null) {
                                Log.e("me.getLastName()", user.getLastName());
                            }

							// Only a non-null user updates these two fields; a failed request
							// leaves the earlier values in place.
							mFBUid = user.getId();
							mName = user.getName();
                        }
                    }
                });
                request.executeAsync();
            }else {
                if(state.isClosed()){

                }
            }	
        }
    }
    /**
     * One callback object kept for the lifetime of the manager.
     */
    protected Session.StatusCallback statusCallback = new SessionStatusCallback();

    FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
        
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            // Errors are only logged; no callback reaches the native side.
            Log.d("facebookshare", String.format("Error: %s", error.toString()));
        }
        
        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            // 分享回调: a dialog that the user cancelled shared nothing
            if (data == null || !FacebookDialog.COMPLETION_GESTURE_CANCEL.equals(FacebookDialog.getNativeDialogCompletionGesture(data))) {
                callback(SHARESUCCESS,null);
                Log.d("facebookshare", "Success!");
            }
        }
    };
}
