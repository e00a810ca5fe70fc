/*
 * Main cocos2d-x activity that links the native game to Android services. onCreate stores the
 * activity in a static field that every static entry point uses, builds the shared SDKManager,
 * attaches the Facebook UiLifecycleHelper and installs a crash handler that schedules a relaunch;
 * the lifecycle methods then forward to the manager, the helper and Chartboost. A web overlay
 * opens in two steps: _openWeb stores the requested geometry, then OpenWebTimeTask on the UI
 * thread scales it to screen pixels and places a WebView in an AbsoluteLayout, which
 * CloseWebTimeTask later removes before notifying native code on the GL thread. onActivityResult
 * routes login, billing, Facebook and video results.
 */
package com.elvelia.venusgp;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ZoomButtonsController;

import com.chartboost.sdk.Chartboost;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import sdk.base.User;

public class VenusX extends Cocos2dxActivity{
    /**
     * Overlay container created on each open; CloseWebTimeTask removes it from its parent again.
     */
    private AbsoluteLayout absoluteLayout;
    private WebView webView = null;
    /**
     * Geometry of the requested overlay: written in the caller's units by _openWeb, then rewritten
     * in place as screen pixels by OpenWebTimeTask.
     */
    private String url;
    private int width;
    private int height;
    private int offsetX;
    private int offsetY;
    private int visibleWidth;
    private int visibleHeight;
    private SDKManager sdkInstance;
    /**
     * Set at the end of onResume and cleared in onPause; onSessionStateChange looks at the session
     * only while it is true.
     */
    private boolean isResumed = false;
    /**
     * Set in onCreate; every static entry point dereferences it, so none may run before the
     * activity has been created.
     */
    private static VenusX instance = null;
    private static boolean isBehind = false;
    /**
     * Both request codes are 1, so in onActivityResult's non-login branch any result with code 1
     * also counts as a finished video.
     */
    private static final int REQUEST_VIDEO_CODE = 1;
    private static final int PURCHASE_REQUEST_CODE = 1;
    /**
     * Handed to UiLifecycleHelper in onCreate; it forwards each session change to
     * onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    
    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Landscape in either direction by sensor, and the screen stays on while this window is
        // visible.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //初始化GP_SDK
        instance = this;
        // The restart intent is built before the handler that uses it is installed, so a crash
        // after this point can reschedule the activity.
        restartIntent = PendingIntent.getActivity(this, 0, new Intent(this, VenusX.class), PendingIntent.FLAG_IMMUTABLE);
        // Applies only to the thread running onCreate, the main thread; crashes on other threads
        // do not reach this handler.
        Thread.currentThread().setUncaughtExceptionHandler(restartHandler);
        // The first call builds the manager; later activities reuse it and only replace its
        // context.
        sdkInstance = SDKManager.getInstance(this);
        // uiHelper is stored on the manager but driven from this activity's lifecycle methods
        // below.
        sdkInstance.uiHelper = new UiLifecycleHelper(this, callback);
        sdkInstance.uiHelper.onCreate(savedInstanceState);
        try {
            // Loads AsyncTask on the main thread so its class initialisation happens there before
            // the SDK calls use it from other threads.
            Class.forName("android.os.AsyncTask");
        } catch(ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
  //Facebook session open close
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // Only make changes if the activity is visible
        if (isResumed) {
            if (exception == null || exception instanceof FacebookOperationCanceledException) { // operation cancelled
                if (session.isClosed()) {
                }
            }
        }
    }
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView view = new Cocos2dxGLSurfaceView(this);
        // Red 5, green 6, blue 5, alpha 0, depth 16 and stencil 8 bits: an opaque RGB565 surface.
        view.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return view;
    }
    
    static {
        // Runs at class load, before any native method here or in SDKManager can be called.
        System.loadLibrary("cocos2dcpp");
    }
    
    public static Object getSDKInstance() {
        // Throws NullPointerException if called before onCreate has set instance.
        return instance.sdkInstance;
    }
    public Thread.UncaughtExceptionHandler restartHandler = new Thread.UncaughtExceptionHandler() {  
        public void uncaughtException(Thread thread, Throwable ex) {  
            // Schedules the launch intent one second ahead in wall-clock time, then finishes the
            // current activity; the default handler is not called.
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);  
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);  
            instance.finish();  
        }  
    };  
    PendingIntent restartIntent;  

    public static String getDevice() {
        return instance.generateDevice();
    }
    
    public static void openWeb(String url, int width,int height,int offsetX,int offsetY,int visibleWidth, int visibleHeight) {
        Log.i("mac", url);
        Log.i("mac", width+"");
        Log.i("mac", height+"");
        Log.i("mac", visibleWidth+"");
        Log.i("mac", visibleHeight+"");
        // The values are still in the caller's coordinate space here; scaling to pixels happens
        // later on the UI thread.
        instance._openWeb(url, width, height, offsetX, offsetY, visibleWidth, visibleHeight);
    }
    
    public static void closeWeb() {
        instance._closeWeb();
    }
    
    private void _closeWeb() {
        // Does nothing if no overlay has been opened yet.
        if (webView != null) {
            new CloseWebTimeTask().execute("");
        }
    }
    
    public static void playVedio(int type) {
        Intent intent = new Intent();
        // R.raw.cg is the default clip; type 2 switches both the URI and the videoname extra to
        // lottery, and any other type keeps cg.
        Uri cgPlayUri = Uri.parse("android.resource://com.elvelia.venusgp/" + R.raw.cg);//播放卡牌
        intent.putExtra("videoname", "cg");
        if (2 == type) {
            intent.putExtra("videoname", "lottery");
            cgPlayUri = Uri.parse("android.resource://com.elvelia.venusgp/" + R.raw.lottery);//播放抽卡
        }
        intent.setData(cgPlayUri);
        intent.setClass(instance, VideoActivity.class);
        // Started for a result with REQUEST_VIDEO_CODE so that onActivityResult can call
        // videoCompletion when the player returns.
        instance.startActivityForResult(intent,REQUEST_VIDEO_CODE);
    }
    
    private void _openWeb(final String url, final int width, final int height,
            final int offsetX, final int offsetY, final int visibleWidth, final int visibleHeight) {
        // The fields are written on the calling thread and read by OpenWebTimeTask on the UI
        // thread.
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.visibleWidth = visibleWidth;
        this.visibleHeight = visibleHeight;
        this.url = url;
        this.width = width;
        this.height = height;
        this.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // Executed from the UI thread. width and height are passed as strings, but the
                // task reads only the URL from params and takes everything else from the fields.
                new OpenWebTimeTask().execute(instance.url, instance.width + "", instance.height + "");
            }
        });
    }
    
    private class CloseWebTimeTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {//后台要做的事
            return null;
        }
        
        @Override
        protected void onPostExecute(String result) {//UI要显示的
            super.onPostExecute(result);
            // The view leaves the layout and the layout leaves the window before webView.destroy
            // runs.
            absoluteLayout.removeView(webView);
            ((ViewGroup) absoluteLayout.getParent()).removeView(absoluteLayout);
            webView.destroy();
            // queueEvent delivers WEBVIEW_CLOSE on the GL thread, where the cocos2d-x engine runs,
            // instead of on the UI thread.
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                
                @Override
                public void run() {
                    sdkInstance.callback("WEBVIEW_CLOSE", null);
                }
            });
        }

    }
    
    private class OpenWebTimeTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {//后台要做的事
            // Only the URL is carried through; it arrives in onPostExecute as result.
            return params[0];
        }
        @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
        @Override
        protected void onPostExecute(String result) {
            int sysVersion = Build.VERSION. SDK_INT;
            WindowManager wm = instance.getWindowManager();  
            Display display = wm.getDefaultDisplay();  
            int screenHeight = display.getHeight();
            int screenWidth = display.getWidth();
            Log.i("mac Height", height+"");
            Log.i("mac Width", width+"");
            Log.i("mac screenHeight", screenHeight+"");
            Log.i("mac screenWidth", screenWidth+"");
            Log.i("mac url", result);
            
            // Scales by screen size over visible size: screenWidth 1920, visibleWidth 960 and
            // width 480 give 1920 * 0.5 = 960. The results overwrite the fields, and the int cast
            // drops any fraction.
            width = (int) (screenWidth * ((float)width/(float)visibleWidth));
            height = (int) (screenHeight * ((float)height/(float)visibleHeight));
            offsetY = (int) (screenHeight * ((float)offsetY/(float)visibleHeight));
            offsetX = (int) (screenWidth * ((float)offsetX/(float)visibleWidth));
            Log.i("mac Height", (screenHeight/(float)visibleHeight)+"");
            Log.i("mac Width", (screenWidth/(float)visibleWidth)+"");
            webView = new WebView(instance);
            webView.setBackgroundColor(Color.TRANSPARENT);
        	if(sysVersion >= Build.VERSION_CODES.HONEYCOMB){
        		// Software layer on Honeycomb and later, together with the transparent background
        		// set above.
        		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        	}
            webView.loadUrl(result);
            webView.getSettings().setJavaScriptEnabled(true);
            // Lets page script call close.clickOnAndroid(); bridge calls arrive off the UI thread,
            // so _closeWeb is posted through a Handler instead of being called directly.
            webView.addJavascriptInterface(new Object () {
                            @JavascriptInterface
                            public void clickOnAndroid() {
                                new Handler().post(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        _closeWeb();
                                    }
                                });
                            }
                        }, "close");
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            WebSettings webSettings = webView.getSettings();
            // Zoom gestures stay enabled, while the on-screen zoom buttons are hidden below.
            webSettings.setSupportZoom(true);
            webView.setInitialScale(2);
            webSettings.setBuiltInZoomControls(true);
            
            if(sysVersion >= Build.VERSION_CODES.HONEYCOMB){
            	// Honeycomb and later call setDisplayZoomControls by reflection; earlier versions
            	// swap in a zoom button controller whose controls are hidden.
            	setZoomControlGoneX(webView.getSettings(),new Object[] {false});
            }else{
            	setZoomControlGone(webView);
            }
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            DisplayMetrics metrics = new DisplayMetrics();  
            getWindowManager().getDefaultDisplay().getMetrics(metrics);  
             
            int mDensity = metrics.densityDpi;  
            Log.i("mac",mDensity+"----------------------" );
            // Low density maps to CLOSE, medium to MEDIUM, and high, xhigh, xxhigh and TV to FAR;
            // any other density keeps the WebView default zoom.
            if(mDensity == DisplayMetrics.DENSITY_HIGH){
             webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            }else if(mDensity == DisplayMetrics.DENSITY_MEDIUM){
             webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
           }else if(mDensity == DisplayMetrics.DENSITY_LOW){
             webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
           }else if(mDensity == DisplayMetrics.DENSITY_XHIGH){
                webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
           }else if(mDensity == DisplayMetrics.DENSITY_TV){
               webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
          }else if(mDensity == DisplayMetrics.DENSITY_XXHIGH){
               webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
          }
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Sent from the UI thread directly, not through queueEvent as the close
                    // callback is.
                    sdkInstance.callback("WEBFINISHLOAD", null);
                }
            });
            
            absoluteLayout = new AbsoluteLayout(instance);
            
            // The web view is placed at the scaled offset with the scaled size, while the layout
            // fills the whole window on top of the GL view.
            absoluteLayout.addView(webView,new AbsoluteLayout.LayoutParams(width, height, offsetX, offsetY) );
            
            instance.addContentView(absoluteLayout,
                    new AbsoluteLayout.LayoutParams(LayoutParams.FILL_PARENT,
                            LayoutParams.FILL_PARENT, 0, 0));
          }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("user-user", "user-user");
        // A serializable user extra marks a login result; that branch skips billing, Facebook,
        // video and share handling altogether.
        if (data!=null && data.getSerializableExtra("user")!=null) {
            User user = (User) data.getSerializableExtra("user");
            Log.e("user-user", user.toString());
            sdkInstance.user = user;
            // The result code is forwarded unchanged, together with the user's uid, time and
            // verify values.
            sdkInstance.USAloginResult(user.getUid(), user.getTime(), user.getVerify(),resultCode);
        }else{
            // Pass on the activity result to the helper for handling
            if (!sdkInstance.mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves (here's where you'd
                // perform any handling of activity results not related to in-app
                // billing...
                super.onActivityResult(requestCode, resultCode, data);
            }
            
            // Every non-login result reaches the Facebook session, then the video check, then
            // uiHelper, whether or not billing handled it.
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
            if (requestCode == REQUEST_VIDEO_CODE) {
                Log.i("mac", "result.....................");
            	videoCompletion();
            }
            // dialogCallback receives the outcomes of share dialogs through this call.
            sdkInstance.uiHelper.onActivityResult(requestCode, resultCode, data, sdkInstance.dialogCallback);
        }
    }

    /**
     * Implemented in the cocos2dcpp library loaded by the static initializer.
     */
    private static native void handleOnWindowFocusChanged(boolean hasFocus);
    private static native void end();
    private static native void videoCompletion();
  //Chartboost广告
    @Override
    public void onStart() {
        Chartboost.onStart(this);
        super.onStart();
    }
    public void onStop() {
        Chartboost.onStop(this);
        super.onStop();
    }
    
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        sdkInstance.uiHelper.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The manager's hook runs before uiHelper's, and isResumed becomes true only after both.
        sdkInstance.onResume();
        sdkInstance.uiHelper.onResume();
        isResumed = true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        sdkInstance.onPause();
        sdkInstance.uiHelper.onPause();
        isResumed = false;
    }
    
    //生成device
    @SuppressLint("DefaultLocale") public String generateDevice(){
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        String m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
        // no MAC while Wi-Fi is off, and one fixed MAC for every device on newer systems: the Android ID stands in then
        String m_szLongID = m_szWLANMAC == null || m_szWLANMAC.equals("02:00:00:00:00:00")
                ? Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) : m_szWLANMAC ;
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Uses length() as the byte count, which matches only while every char encodes to one
        // byte, as it does for hex digits and colons.
        m.update(m_szLongID.getBytes(),0,m_szLongID.length());
        byte p_md5Data[] = m.digest();
        String m_szUniqueID = new String();
        for (int i=0;i<p_md5Data.length;i++) {
            int b =  (0xFF & p_md5Data[i]);
            // Pads single hex digits: byte 0x0A gives b = 10, so "0" then "a", giving "0a" and
            // later "0A"; 16 digest bytes give 32 characters.
            if(b <= 0xF){
                m_szUniqueID += "0";
            }
            m_szUniqueID += Integer.toHexString(b);
        }
        m_szUniqueID = m_szUniqueID.toUpperCase();
        return m_szUniqueID;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always reported as handled and never passed to super.onKeyDown; every other key
        // goes to super.
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (sdkInstance.webviewisshow) {
                // Hides, detaches and destroys the purchase web view, then clears the flag so the
                // next back press only logs.
                sdkInstance.buywebview.setVisibility(View.GONE);
                sdkInstance.mwebLayout.removeView(sdkInstance.buywebview);
                sdkInstance.buywebview.destroy();
                sdkInstance.webviewisshow = false;
            } else {
                Log.i("main", "back..............");
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    public void ConfirmExit() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("确认");
        ad.setMessage("确定要离开?");
        ad.setPositiveButton("是", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                // The native end call runs before the activity finishes.
                end();

                VenusX.this.finish();
            }
        });
        // No only dismisses the dialog.
        ad.setNegativeButton("否", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {

            }
        });
        ad.show();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes reach native code after the framework has handled them.
        handleOnWindowFocusChanged(hasFocus);
    }
    
    @Override
    public void onBackPressed() {
     // If an interstitial is on screen, close it. Otherwise continue as normal.
        if (Chartboost.onBackPressed())
            return;
        else
            super.onBackPressed();
    }
    
    @Override
    protected void onDestroy() {
    	// super first, then Chartboost, then the manager and finally uiHelper.
    	super.onDestroy();
    	Chartboost.onDestroy(this);
    	sdkInstance.destroy();
    	sdkInstance.uiHelper.onDestroy();
    }
    
    public void setZoomControlGoneX(WebSettings view, Object[] args) {
        // Looks up public methods on the runtime class of the settings object, not on WebSettings
        // itself.
        Class classType = view.getClass();

        try {
            Class[] argsClass = new Class[args.length];
            for (int i = 0, j = args.length; i < j; i++) {
                argsClass[i] = args[i].getClass();
            }

            Method[] ms =classType.getMethods();
            for(int i =0;i<ms.length;i++){
                 // Invokes the first method named setDisplayZoomControls with false and returns;
                 // if none exists nothing changes, and any exception is printed and swallowed.
                 if(ms[i].getName().equals("setDisplayZoomControls")){
                         try {
                          ms[i].invoke(view, new Object[]{false});
                          }
                         catch (Exception e) {
                          e.printStackTrace();
                         }
                         return;
                 }
            }
        }
         catch (Exception e) {
          e.printStackTrace();
         }        
    } 
    
    public void setZoomControlGone(View view) {
        Field field;
        try {
            // Replaces WebView's private mZoomButtonsController field with a controller whose zoom
            // controls are GONE; if the field is missing, the exception is printed and nothing
            // changes.
            field = WebView.class.getDeclaredField("mZoomButtonsController");
            field.setAccessible(true);
            ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(view);
            mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
            try {
                field.set(view, mZoomButtonsController);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }
}
