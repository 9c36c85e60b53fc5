/*
 * Holds one app open ad loaded at application scope, together with the time it finished loading.
 * LaunchScreenActivity checks it with isAdAvailable, takes it with getAd and drops it with clearAd
 * after showing it. An ad counts as available only while it is under four hours old.
 */
package com.brabelio.airhorn;

import android.app.Application;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class MyCustomApplication extends Application {

    //Ad Loading
    private AppOpenAd appOpenAd;
    private AppOpenAd.AppOpenAdLoadCallback adLoadCallback;
    /**
     * Stays 0 until a load completes; an ad is only stored in the same callback that sets this.
     */
    private long loadTime = 0;

    public MyCustomApplication() {

    }

    /**
     * For hoursAgo 4 the limit is 14,400,000 ms, so an ad loaded 3 hours ago passes and one loaded
     * 5 hours ago fails.
     */
    private boolean isAdFresh(long hoursAgo) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsAgo = hoursAgo * 3600000;
        return dateDifference < numMilliSecondsAgo;
    }

    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    public void clearAd() {
        appOpenAd = null;
    }

    public AppOpenAd getAd() {
        return appOpenAd;
    }

    public boolean isAdAvailable() {
        return appOpenAd != null && isAdFresh(4);
    }

    /**
     * Asynchronous: the ad and its time are stored only when the callback arrives, and a failed
     * load drops any earlier ad.
     */
    public void loadAd() {
        adLoadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                MyCustomApplication.this.appOpenAd = ad;
                loadTime = (new Date()).getTime();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                MyCustomApplication.this.appOpenAd = null;
            }
        };

        AdRequest request = createAdRequest();

        AppOpenAd.load(
                this, getString(R.string.app_open_ad_on_launch_ad_unit_id), request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, adLoadCallback);
    }
}
