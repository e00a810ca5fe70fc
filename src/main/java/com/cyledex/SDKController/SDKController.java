/*
 * Connects the game's SDKManager hooks to the portal server and to in-app billing. Login opens
 * UserActivity, and its result comes back through USAloginResult, which asks the server for the
 * user id. A buy runs as a chain of steps: ask the server for a transaction, launch the billing
 * flow with that transaction id, send the purchase's original JSON and signature back for
 * checking, then consume the purchase. Each server call runs on its own thread and lands in
 * getResult on the main looper, which switches on the request code. The payCode, transactionId and
 * purchase fields carry one purchase across these steps.
 */
package com.cyledex.SDKController;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.elvelia.venusgp.SDKManager;
import com.muxun.android.trivialdrivesample.util.IabHelper;
import com.muxun.android.trivialdrivesample.util.IabResult;
import com.muxun.android.trivialdrivesample.util.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import sdk.common.HttpUtil;
import sdk.elvelia.UserActivity;

public class SDKController extends SDKManager {
    private static final String TAG = "SDKController";
    private static final int PURCHASE_REQUEST_CODE = 10001;
    /**
     * Sent with every transaction request; it stays 0 until changeServer sets it.
     */
    private int serverId;
    private String payCode;
    private String transactionId;
    private Purchase purchase;

    public SDKController(Context context) {
        super(context);
        initSDK(context);
    }

    @Override
    protected void initSDK(Context context) {
        mHelper = new IabHelper(context);
        // Bound to the main looper so getResult, and every callback it fires, runs on the UI
        // thread even though the HTTP call ran on a worker; msg.what is the request code and
        // msg.obj is the raw body or null.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                getResult(msg.what, (String) msg.obj, null);
            }
        };
    }

    //asks the server off the UI thread; its answer (null when unreachable) comes back to getResult
    private void request(final int what, final String url, final String... params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mHandler.obtainMessage(what, HttpUtil.getString(url, params)).sendToTarget();
            }
        }).start();
    }

    @Override
    protected void loginImplement() {
        UserActivity.login(mcontext, mType, null);
    }

    @Override
    protected void USAloginResult(String uid, long time, String verify, int resultcode) {
        // resultcode is not forwarded; the server decides from uid, time and verify, and its
        // answer arrives in getResult under USERID.
        request(USERID, GET_USERID, "uid", uid, "time", String.valueOf(time), "verify", verify);
    }

    @Override
    protected void buyImplement(String payCode) {
        // Without a signed-in user no transaction is requested; the failure is reported at once,
        // synchronously, with the payCode the game passed.
        if (user == null) {
            callback(SDK_BUY_FAILURE, payCode);
            return;
        }
        // Kept so the later steps, which run in callbacks, can report success or failure against
        // the item the game asked for.
        this.payCode = payCode;
        request(TRANSACTION, START_TRANSACTION, "uid", user.getUid(), "payCode", payCode,
                "serverId", String.valueOf(serverId));
    }

    @Override
    protected void getResult(int resultCode, String data, List fromQuicks) {
        JSONObject json = null;
        try {
            // A null body (server unreachable) and a body that is not JSON both leave json null,
            // which makes ok false below.
            json = data == null ? null : new JSONObject(data);
        } catch (JSONException e) {
            Log.e(TAG, "bad answer: " + data);
        }
        // A reply is ok only when it parses and carries code 0; a missing code falls back to
        // HttpUtil.FAIL. For example, {"code":0,"transaction":"T42"} under TRANSACTION starts
        // billing with T42.
        boolean ok = json != null && json.optInt("code", HttpUtil.FAIL) == 0;
        switch (resultCode) {
            case USERID:
                if (ok) {
                    callback(SDK_LOGIN_SUCCESS, json.optString("userid"));
                } else {
                    // Clears the signed-in user, so a following buy fails at buyImplement's guard.
                    user = null;
                    callback(SDK_LOGIN_FAILURE, null);
                }
                break;
            case TRANSACTION:
                if (ok) {
                    transactionId = json.optString("transaction");
                    // mcontext must be an Activity here. transactionId goes along as the
                    // purchase's extra data, and the same id is sent again with the purchase at
                    // the GOOGLE_MONEY step.
                    mHelper.launchPurchaseFlow((Activity) mcontext, payCode, PURCHASE_REQUEST_CODE,
                            purchaseFinishedListener, transactionId);
                } else {
                    callback(SDK_BUY_FAILURE, payCode);
                }
                break;
            case GOOGLE_MONEY:
                if (ok) {
                    // Only a purchase the server accepted is consumed; purchaseFinishedListener
                    // stored purchase before this request was sent.
                    mHelper.consumeAsync(purchase, consumeFinishedListener);
                } else {
                    callback(SDK_BUY_FAILURE, payCode);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Second step of a buy. A failed or missing purchase ends the buy; otherwise the purchase is
     * kept for consumption, and its original JSON and signature go to the server together with the
     * transaction id.
     */
    private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            Log.i(TAG, "purchase finished: " + result);
            if (result.isFailure() || info == null) {
                callback(SDK_BUY_FAILURE, payCode);
                return;
            }
            purchase = info;
            request(GOOGLE_MONEY, GET_MONEY_GOOGLE, "transaction", transactionId,
                    "data", info.getOriginalJson(), "signature", info.getSignature());
        }
    };

    private IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // Consumption is the last step, so SDK_BUY_SUCCESS is reported only here; a failed
            // consume still reports SDK_BUY_FAILURE even after the server accepted the purchase.
            callback(result.isSuccess() ? SDK_BUY_SUCCESS : SDK_BUY_FAILURE, payCode);
        }
    };

    @Override
    protected void logoutImplement() {
        user = null;
        callback(SDK_LOGOUT_SUCCESS, null);
    }

    @Override
    protected void changeServer(int serverID) {
        serverId = serverID;
    }

    @Override
    protected String getPrices() {
        return "";
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onResume() {
        // Lifecycle changes reach the game only as FOREGROUND and BACKGROUND callbacks; onStart
        // and onStop send nothing.
        callback(FOREGROUND, null);
    }

    @Override
    protected void onPause() {
        callback(BACKGROUND, null);
    }

    @Override
    protected void onStop() {
    }

    @Override
    protected void destroy() {
        // Releases whatever helper is in mHelper at this point, whether the one initSDK created or
        // one put there since.
        mHelper.dispose();
    }
}
