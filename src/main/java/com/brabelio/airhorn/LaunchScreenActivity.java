/*
 * Decides at launch whether an app open ad is shown before MainActivity. onCreate starts a Remote
 * Config fetch and races it against a 3 second timer, and whichever finishes first runs
 * checkAppOpenAd. That method updates a stored open counter and then either opens MainActivity or
 * shows an ad. The ad is either one the application prefetched or one loaded here under its own
 * timeout. adAllowed blocks late ads after pause, stop, back or timeout, finishOnStop keeps the
 * screen alive behind an ad, and the static adShowing is shared by every instance.
 */
package com.brabelio.airhorn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class LaunchScreenActivity extends AppCompatActivity {

    /**
     * Starts true and is only ever set to false: back, pause, stop and the ad timeout clear it,
     * after which a late-arriving ad is dropped rather than shown.
     */
    private boolean adAllowed = true;
    /**
     * Static, so all instances of this activity share it; while it is true, showLoadedAd and
     * showLoadedAdAndClear skip their own ad and go on to MainActivity.
     */
    private static boolean adShowing = false;
    private FirebaseRemoteConfig remoteConfig;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private int appOpenCounter;
    private boolean firstAdShown;
    private FirebaseAnalytics analytics;
    private View overlay;
    private MyCustomApplication app;
    /**
     * While true, onStop finishes this screen. It is set false while an ad is loading or showing
     * so the activity survives being covered, and back to true once the ad ends or fails to show.
     */
    private boolean finishOnStop = true;
    private Handler adTimeoutHandler;
    private Handler remoteConfigTimeoutHandler;
    /**
     * How long checkAppOpenAd waits for the fetch before running on whatever Remote Config values
     * are already active.
     */
    private int remoteConfigTimeoutMs = 3000; //milliseconds
    /**
     * Set by the timeout runnable so a fetch completing afterwards does not run checkAppOpenAd a
     * second time.
     */
    private boolean remoteConfigTimedOut = false;
    /**
     * Read from the launch intent; when true it forces the ad path even if
     * show_app_open_ads_on_launch is off.
     */
    private boolean wantsSwitchBackAd = false;

    //Ad Loading
    private AppOpenAd appOpenAd;
    private AppOpenAd.AppOpenAdLoadCallback adLoadCallback;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        adAllowed = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_screen);

        // Remote Config
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

//      Set up the app-wide variables
        app = (MyCustomApplication) getApplication();
        // Takes the application's prefetched ad only if it is under four hours old; otherwise
        // appOpenAd stays null and an ad is loaded on demand.
        if (app.isAdAvailable()) appOpenAd = app.getAd();

//      Did the app just open to show a switch back ad?
        wantsSwitchBackAd = getIntent().getBooleanExtra("WANTING_TO_SHOW_A_SWITCH_BACK_APP_OPEN_AD",false);

        // Get Remote Config values
        startRemoteConfigTimeout();
        // The listener is bound to this activity. If it wins the race it cancels the timer before
        // checking; if the timer already fired, the flag makes it do nothing.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (!remoteConfigTimedOut) {
                    cancelRemoteConfigTimeout();
                    checkAppOpenAd();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping cancels both pending timers so neither can navigate later from a stopped
        // screen.
        adAllowed = false;
        cancelAdTimeout();
        cancelRemoteConfigTimeout();
        if (finishOnStop) finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adAllowed = false;
    }

    /**
     * Covers the launch layout with the overlay view once an ad is dismissed, just before
     * MainActivity starts on top.
     */
    private void showOverlay() {
        overlay = findViewById(R.id.overlay);
        overlay.setVisibility(View.VISIBLE);
    }

    private void checkAppOpenAd() {
        if (remoteConfig.getBoolean("show_app_open_ads_on_launch") || wantsSwitchBackAd) {
            // Initiate App Open Counter
            preferences = this.getSharedPreferences(getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
            preferencesEditor = preferences.edit();
            appOpenCounter = preferences.getInt("app_open_counter",0);
            firstAdShown = preferences.getBoolean("first_app_open_ad_has_been_shown", false);

            // Update App Open Counter
            appOpenCounter++;
            // Caps the counter at Integer.MAX_VALUE - 1 so the increment on the next open cannot
            // wrap to a negative value.
            if (appOpenCounter == Integer.MAX_VALUE) appOpenCounter--;

            // Initialise Firebase Analytics
            analytics = FirebaseAnalytics.getInstance(this);

            // Example: with show_first_app_open_ad_on_nth_open at 3 and a stored counter of 2, the
            // increment gives 3. An ad is then shown or loaded, the counter is saved as 0 and the
            // first-ad flag as true. With a stored 1, the counter becomes 2 and is saved, and
            // MainActivity opens.
            if (!firstAdShown) {
                if (appOpenCounter >= remoteConfig.getLong("show_first_app_open_ad_on_nth_open")) {
                    MobileAds.initialize(LaunchScreenActivity.this);
                    if (isAdLoaded()) {
                        showLoadedAdAndClear();
                    } else {
                        loadAppOpenAd();
                    }
                    preferencesEditor.putInt("app_open_counter", 0);
                    preferencesEditor.putBoolean("first_app_open_ad_has_been_shown", true);
                } else {
                    preferencesEditor.putInt("app_open_counter", appOpenCounter);
                    openMainActivity();
                }
                // One apply commits the edits from both branches above.
                preferencesEditor.apply();
            } else {
                // Once the first ad has been shown, the same counter is compared with
                // show_app_open_ad_every_nth_open and goes back to 0 every time an ad is
                // attempted.
                if (appOpenCounter >= remoteConfig.getLong("show_app_open_ad_every_nth_open")) {
                    MobileAds.initialize(LaunchScreenActivity.this);
                    if (isAdLoaded()) {
                        showLoadedAdAndClear();
                    } else {
                        loadAppOpenAd();
                    }
                    preferencesEditor.putInt("app_open_counter", 0);
                    preferencesEditor.apply();
                } else {
                    preferencesEditor.putInt("app_open_counter", appOpenCounter);
                    preferencesEditor.apply();
                    openMainActivity();
                }
            }
        } else {
            // With ads off, the counter still advances and is stored, so opens keep counting
            // toward the thresholds used above.
            preferences = this.getSharedPreferences(getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
            preferencesEditor = preferences.edit();
            appOpenCounter = preferences.getInt("app_open_counter",0);

            // Update App Open Counter
            appOpenCounter++;
            if (appOpenCounter == Integer.MAX_VALUE) appOpenCounter--;
            preferencesEditor.putInt("app_open_counter", appOpenCounter);
            preferencesEditor.apply();

            openMainActivity();
        }
    }

    /**
     * Finishing right after the start keeps this screen out of the back stack.
     */
    private void openMainActivity() {
        Intent intent = new Intent(LaunchScreenActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The delay is app_open_ads_timeout in milliseconds from Remote Config. On expiry it clears
     * adAllowed so a late ad is discarded, logs the timeout and opens MainActivity. analytics is
     * already set, because checkAppOpenAd assigns it before any load starts.
     */
    private void startAdTimeout() {
        adTimeoutHandler = new Handler();
        adTimeoutHandler.postDelayed(new Runnable() {
            public void run() {
                adAllowed = false;
                Bundle params = new Bundle();
                params.putInt("timeout", (int)remoteConfig.getLong("app_open_ads_timeout"));
                analytics.logEvent("app_open_ad_timeout", params);
                openMainActivity();
            }
        },remoteConfig.getLong("app_open_ads_timeout"));
    }

    /**
     * Passing null removes every pending runnable on this handler; the null check covers the case
     * where no load was ever started.
     */
    private void cancelAdTimeout() {
        if (adTimeoutHandler != null) adTimeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * analytics is fetched again after the check because the no-ads branch of checkAppOpenAd never
     * sets it.
     */
    private void startRemoteConfigTimeout() {
        remoteConfigTimeoutHandler = new Handler();
        remoteConfigTimeoutHandler.postDelayed(new Runnable() {
            public void run() {
                remoteConfigTimedOut = true;
                checkAppOpenAd();

                analytics = FirebaseAnalytics.getInstance(LaunchScreenActivity.this);
                Bundle params = new Bundle();
                params.putInt("timeout", remoteConfigTimeoutMs);
                analytics.logEvent("remote_config_timeout", params);
            }
        },remoteConfigTimeoutMs);
    }

    private void cancelRemoteConfigTimeout() {
        if (remoteConfigTimeoutHandler != null) remoteConfigTimeoutHandler.removeCallbacksAndMessages(null);
    }

    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * The timer starts before the request so that a slow load still ends in MainActivity. Both
     * callbacks cancel it first so it cannot trigger a second navigation.
     */
    public void loadAppOpenAd() {
        startAdTimeout();

        adLoadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                cancelAdTimeout();
                // adAllowed is false after pause, stop, back or the ad timeout. An ad arriving
                // that late is dropped instead of shown, and a screen that is only paused goes on
                // to MainActivity.
                if (adAllowed) {
                    finishOnStop = false;
                    LaunchScreenActivity.this.appOpenAd = ad;
                    showLoadedAd();
                } else {
                    LaunchScreenActivity.this.appOpenAd = null;
                    // isFinishing guards against opening MainActivity a second time when onStop
                    // has already finished this screen.
                    if (!isFinishing()) openMainActivity();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                cancelAdTimeout();
                LaunchScreenActivity.this.appOpenAd = null;
                if (!isFinishing()) {
                    finishOnStop = false;
                    openMainActivity();
                }
            }
        };
        AdRequest request = createAdRequest();
        AppOpenAd.load(
                this, getString(R.string.app_open_ad_on_launch_ad_unit_id), request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, adLoadCallback);
    }

    /**
     * True only while this activity holds an ad, either the application's prefetched one or one
     * just loaded here.
     */
    public boolean isAdLoaded() {
        return appOpenAd != null;
    }

    /**
     * Shows the ad this activity loaded itself. When the ad closes or fails to show, finishOnStop
     * is set back to true before MainActivity starts, so onStop then finishes this screen.
     */
    public void showLoadedAd() {
        if (!adShowing && isAdLoaded()) {
            if (adAllowed) {
                FullScreenContentCallback fullScreenContentCallback =
                        new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                appOpenAd = null;
                                adShowing = false;
                                showOverlay();
                                finishOnStop = true;
                                startActivity(new Intent(LaunchScreenActivity.this, MainActivity.class));
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                finishOnStop = true;
                                startActivity(new Intent(LaunchScreenActivity.this, MainActivity.class));
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                adShowing = true;
                                // Keeps onStop from finishing this screen while the full-screen ad
                                // covers it.
                                finishOnStop = false;
                            }
                        };
                if (adAllowed) appOpenAd.show(this, fullScreenContentCallback);
            }
        } else {
            // Another screen's ad is on screen, so this one goes on without its own.
            openMainActivity();
        }
    }

    /**
     * Same flow as showLoadedAd, used for the application's prefetched ad. On dismissal it also
     * calls app.clearAd so the shown ad is not handed out again, and if ads are already blocked it
     * goes straight to MainActivity.
     */
    public void showLoadedAdAndClear() {
        if (!adShowing && isAdLoaded()) {
            if (adAllowed) {
                FullScreenContentCallback fullScreenContentCallback =
                        new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                appOpenAd = null;
                                app.clearAd();
                                adShowing = false;
                                showOverlay();
                                finishOnStop = true;
                                startActivity(new Intent(LaunchScreenActivity.this, MainActivity.class));
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                finishOnStop = true;
                                startActivity(new Intent(LaunchScreenActivity.this, MainActivity.class));
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                adShowing = true;
                                finishOnStop = false;
                            }
                        };
                if (adAllowed) appOpenAd.show(this, fullScreenContentCallback);
            } else {
                openMainActivity();
            }
        } else {
            openMainActivity();
        }
    }
}
