// Stand-in for the Chartboost ad SDK: no ad is ever shown.
package com.chartboost.sdk;

import android.app.Activity;

public class Chartboost {

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    /** True when an ad on screen took the back key; there never is one. */
    public static boolean onBackPressed() {
        return false;
    }
}
