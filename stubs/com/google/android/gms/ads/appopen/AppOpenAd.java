/*
 * Stand-in for Google Mobile Ads' AppOpenAd, an ad service that is not rebuilt here. load answers
 * on the main looper after a one-second round trip, as a network answer comes later: an ad for a
 * non-empty ad unit id, a LoadAdError for an empty one. show puts the ad up as a full-screen
 * dialog with the word "Ad" over the activity until the user closes it.
 */
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class AppOpenAd {

    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;
    private static final int ROUND_TRIP_MS = 1000;

    public abstract static class AppOpenAdLoadCallback {

        public void onAdLoaded(AppOpenAd ad) {
        }

        public void onAdFailedToLoad(LoadAdError loadAdError) {
        }
    }

    public static void load(Context context, final String adUnitId, AdRequest request, int orientation,
                            final AppOpenAdLoadCallback loadCallback) {
        // The context, request and orientation are ignored here, and every non-empty id gets an ad
        // after a fixed second, unlike the real SDK, which asks the ad server and can fail for no
        // fill or no network.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (adUnitId.isEmpty()) {
                    loadCallback.onAdFailedToLoad(new LoadAdError("No ad unit id"));
                } else {
                    loadCallback.onAdLoaded(new AppOpenAd());
                }
            }
        }, ROUND_TRIP_MS);
    }

    public void show(Activity activity, final FullScreenContentCallback callback) {
        TextView word = new TextView(activity);
        word.setText("Ad");
        word.setGravity(Gravity.CENTER);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(word);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                callback.onAdDismissedFullScreenContent();
            }
        });
        dialog.show();
        callback.onAdShowedFullScreenContent();
    }
}
