/*
 * Stand-in for Google Mobile Ads' MobileAds, an ad service that is not rebuilt here: initialize
 * only notes in Logcat that the app started the SDK.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context) {
        Log.i("MobileAds", "initialize " + context.getPackageName());
    }
}
