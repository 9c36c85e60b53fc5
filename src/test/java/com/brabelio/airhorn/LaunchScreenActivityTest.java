/*
 * Drives LaunchScreenActivity under Robolectric to pin down when an app-open ad is shown. Each
 * test seeds the open counter and first-ad flag in shared preferences. It then chooses what Remote
 * Config answers: nothing, a published properties file, or a server that never replies. Next it
 * launches and advances the paused main looper past the one-second ad load and the Remote Config
 * and ad timeouts. Outcomes are read from started intents, the latest dialog, the preferences and
 * the analytics lines in Logcat.
 */
package com.brabelio.airhorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LaunchScreenActivityTest {

    /**
     * Holds the properties files that publish writes; JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MyCustomApplication app;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        // Static state lives on from test to test in one sandbox.
        ReflectionHelpers.setStaticField(LaunchScreenActivity.class, "adShowing", false);
        // Dropping the singleton makes the next getInstance start with empty defaults and active
        // values, so one test's published config cannot leak into the next.
        ReflectionHelpers.setStaticField(FirebaseRemoteConfig.class, "instance", null);
        // With no URL, fetchAndActivate fails at once, which is the offline case every test starts
        // from unless it publishes.
        System.clearProperty(FirebaseRemoteConfig.URL_PROPERTY);
        app = (MyCustomApplication) RuntimeEnvironment.getApplication();
        // The tests seed and read the open counter and the first-ad flag through this file.
        preferences = app.getSharedPreferences(app.getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    private ActivityController<LaunchScreenActivity> launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private ActivityController<LaunchScreenActivity> launch(Intent intent) {
        // setup runs create, start, resume and visible, so a fetch that fails at once has already
        // started MainActivity when this returns, as the first test shows.
        return Robolectric.buildActivity(LaunchScreenActivity.class, intent).setup();
    }

    private void publish(String values) throws Exception {
        File file = folder.newFile();
        Files.writeString(file.toPath(), values);
        // The file: URI lets the fetch thread read the values without a network, but the answer
        // still comes from another thread, hence idleUntil after launch.
        System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, file.toURI().toString());
    }

    /** A Remote Config server that takes the request and never answers. */
    private ServerSocket publishSilently() throws Exception {
        // Port 0 takes any free port and backlog 1 lets the fetch's connection complete, but
        // nothing answers it, so the read blocks until the socket is closed and the fetch then
        // fails.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty(FirebaseRemoteConfig.URL_PROPERTY,
                "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/");
        return server;
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every task due by then;
        // idle(0) runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until a background fetch's answer has had its effect. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 10 ms of real time so the fetch thread can post its answer, without
        // moving the looper clock; after about 5 seconds it gives up silently and the caller's
        // assertions report the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
    }

    private int counter() {
        return preferences.getInt("app_open_counter", 0);
    }

    private static boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // Matches by prefix on the logged text: the event name, a space, then the Bundle, e.g.
            // remote_config_timeout Bundle[{timeout=3000}].
            if (item.msg.startsWith(event)) return true;
        }
        return false;
    }

    private static Intent startedMain(Activity activity) {
        // Takes the intent off the started queue, so a later call sees only a newer start; if
        // nothing started, this fails with a NullPointerException.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static Dialog shownAd() {
        // Null when no dialog was made, which fails here with a NullPointerException.
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        return ad;
    }

    @Test
    public void launchSetsDefaultsAndChecksOnceWhenTheFetchFails() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LaunchScreenActivity.class.getName(), intent.getComponent().getClassName());
        LaunchScreenActivity activity = launch(intent).get();
        assertEquals(View.GONE, activity.findViewById(R.id.overlay).getVisibility());
        // The defaults are loaded before any fetch answers: the first ad comes on the third open.
        assertEquals(3, FirebaseRemoteConfig.getInstance().getLong("show_first_app_open_ad_on_nth_open"));
        // Offline, the fetch fails at once and the defaults steer open 1 of 3 to MainActivity.
        startedMain(activity);
        idle(3000);
        // Once the fetch has failed, the 3000 ms Remote Config timeout logs nothing.
        assertFalse(logged("remote_config_timeout"));
        assertEquals(1, counter());
    }

    @Test
    public void remoteConfigTimeoutChecksOnceAndIsLogged() throws Exception {
        LaunchScreenActivity activity;
        try (ServerSocket server = publishSilently()) {
            activity = launch().get();
            // At 2900 ms nothing has started; at 3000 the timeout starts MainActivity and logs
            // timeout=3000.
            idle(2900);
            assertNull(shadowOf(activity).getNextStartedActivity());
            idle(100);
            startedMain(activity);
            assertTrue(logged("remote_config_timeout Bundle[{timeout=3000}]"));
        }
        // Closing the server fails the fetch, too late to check again.
        Thread.sleep(200);
        idle(0);
        // Neither a second MainActivity nor a second count follows.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, counter());
    }

    @Test
    public void launchAdsOffCountsTheOpenUpToMaxValueMinusOne() throws Exception {
        publish("show_app_open_ads_on_launch=false");
        preferences.edit().putInt("app_open_counter", 2).commit();
        LaunchScreenActivity activity = launch().get();
        idleUntil(activity::isFinishing);
        startedMain(activity);
        // Counter 2 makes this the third open, the first ad's turn, but with launch ads off it
        // only counts up to 3, and a full ad load time later still no dialog appears.
        assertEquals(3, counter());
        idle(1000);
        assertNull(ShadowDialog.getLatestDialog());

        preferences.edit().putInt("app_open_counter", Integer.MAX_VALUE - 1).commit();
        activity = launch().get();
        idleUntil(activity::isFinishing);
        // At Integer.MAX_VALUE - 1 the open is not counted, so the counter stays there instead of
        // wrapping negative.
        assertEquals(Integer.MAX_VALUE - 1, counter());
    }

    @Test
    public void firstAdShowsOnTheNthOpenAndClosesIntoMain() {
        preferences.edit().putInt("app_open_counter", 1).commit();
        startedMain(launch().get());
        // The second open counts 1 up to 2 and goes straight to MainActivity.
        assertEquals(2, counter());

        ActivityController<LaunchScreenActivity> controller = launch();
        // The third open shows nothing until the ad's one-second load has come back.
        assertNull(ShadowDialog.getLatestDialog());
        idle(1000);
        Dialog ad = shownAd();
        // By then the counter is back to 0 and the first-ad flag is set.
        assertEquals(0, counter());
        assertTrue(preferences.getBoolean("first_app_open_ad_has_been_shown", false));

        // While it is on screen no other launch screen shows one, and its own stays alive.
        preferences.edit().putInt("app_open_counter", 3).commit();
        LaunchScreenActivity second = launch().get();
        idle(1000);
        // Only the first dialog was ever shown, although counter 3 with the flag set earns an ad
        // in the next test.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        startedMain(second);
        controller.pause().stop();
        assertFalse(controller.get().isFinishing());

        controller.restart().resume();
        ad.dismiss();
        idle(0);
        // Dismissing the ad shows the overlay and sends this screen to MainActivity, and the next
        // stop now finishes it.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.overlay).getVisibility());
        startedMain(controller.get());
        controller.pause().stop();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void afterTheFirstAdEveryNthOpenShowsOne() {
        preferences.edit().putBoolean("first_app_open_ad_has_been_shown", true).putInt("app_open_counter", 2).commit();
        startedMain(launch().get());
        // With the first ad behind, counter 2 no longer earns one; the next open, at counter 3,
        // shows an ad and resets to 0.
        assertEquals(3, counter());
        launch();
        idle(1000);
        shownAd();
        assertEquals(0, counter());
    }

    @Test
    public void adLaterThanItsTimeoutIsLoggedAndDropped() throws Exception {
        publish("app_open_ads_timeout=500");
        preferences.edit().putInt("app_open_counter", 2).commit();
        LaunchScreenActivity activity = launch().get();
        // The counter drops to 0 once the published values choose an ad for this open, before any
        // ad arrives.
        idleUntil(() -> counter() == 0);
        idle(500);
        // 500 ms later the ad timeout logs its limit and sends the screen on to MainActivity.
        assertTrue(logged("app_open_ad_timeout Bundle[{timeout=500}]"));
        startedMain(activity);
        idle(500);
        // The looper clock now reaches the ad's one-second load time; the late ad is dropped, with
        // no dialog and no second start.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pauseBlocksTheLoadingAdAndGoesOnToMain() {
        preferences.edit().putInt("app_open_counter", 2).commit();
        LaunchScreenActivity activity = launch().pause().get();
        idle(1000);
        // Paused right after launch at counter 2, the screen does not show the ad that arrives
        // after 1000 ms, goes to MainActivity and finishes.
        assertNull(ShadowDialog.getLatestDialog());
        startedMain(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopCancelsTheRemoteConfigTimeout() throws Exception {
        try (ServerSocket server = publishSilently()) {
            ActivityController<LaunchScreenActivity> controller = launch().pause().stop();
            // Stopped before Remote Config answers, the screen finishes at once, and the 3000 ms
            // timeout then neither logs nor starts MainActivity.
            assertTrue(controller.get().isFinishing());
            idle(3000);
            assertFalse(logged("remote_config_timeout"));
            assertNull(shadowOf(controller.get()).getNextStartedActivity());
        }
    }

    @Test
    public void mainPreloadsTheAdThatTheNthOpenShowsAndClears() throws Exception {
        Robolectric.buildActivity(MainActivity.class, startedMain(launch().get())).setup();
        idle(1000);
        // The first, offline open starts MainActivity, whose onCreate has the application load an
        // ad that it holds after the one-second round trip.
        assertTrue(app.isAdAvailable());
        // Paused before Remote Config answers, the screen keeps the ad for later and goes on.
        try (ServerSocket server = publishSilently()) {
            preferences.edit().putInt("app_open_counter", 2).commit();
            LaunchScreenActivity paused = launch().pause().get();
            idle(3000);
            startedMain(paused);
        }
        assertNull(ShadowDialog.getLatestDialog());
        // Offline again, the defaults decide at once and counter 3 shows the kept ad with no
        // idling, since nothing has to load.
        System.clearProperty(FirebaseRemoteConfig.URL_PROPERTY);
        preferences.edit().putInt("app_open_counter", 3).commit();
        launch();
        Dialog ad = shownAd();
        ad.dismiss();
        idle(0);
        // The shown ad is used up: after dismissal the application holds none.
        assertNull(app.getAd());
    }

    @Test
    public void switchingBackToMainTakesTheAdPathWithAdsOff() throws Exception {
        publish("show_app_open_ads_on_launch=false");
        preferences.edit().putInt("app_open_counter", 1).commit();
        LaunchScreenActivity first = launch().get();
        idleUntil(first::isFinishing);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, startedMain(first)).setup();

        // Stop then restart runs MainActivity.onRestart, which starts the launch screen with the
        // switch-back extra and finishes itself.
        main.pause().stop().restart();
        Intent switchBack = shadowOf(main.get()).getNextStartedActivity();
        assertTrue(switchBack.getBooleanExtra("WANTING_TO_SHOW_A_SWITCH_BACK_APP_OPEN_AD", false));
        assertTrue(main.get().isFinishing());
        launch(switchBack);
        // Although launch ads are off, the switch-back launch resets the counter and has an ad up
        // once a second has passed.
        idleUntil(() -> counter() == 0);
        idle(1000);
        shownAd();
    }
}
