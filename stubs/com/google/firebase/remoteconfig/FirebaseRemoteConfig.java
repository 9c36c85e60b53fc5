/*
 * Replacement for Firebase Remote Config, whose server can't be had here. The published values are
 * a properties file at the URL that the system property firebase.remoteconfig.url names (file: or
 * http:). fetchAndActivate reads it on a background thread and activates it over the defaults from
 * setDefaultsAsync. With no URL set, or none readable, the fetch fails, as an offline fetch does,
 * and the values activated before, else the defaults, stand.
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class FirebaseRemoteConfig {

    public static final String URL_PROPERTY = "firebase.remoteconfig.url";
    private static FirebaseRemoteConfig instance;
    private volatile Properties defaults = new Properties();
    private volatile Properties active = new Properties();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings are ignored here, so no fetch interval or timeout applies, unlike Firebase,
        // which applies them.
        return Tasks.forResult(null);
    }

    /** Reads a defaults map: entry elements, each with a key and a value. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        // Parses at once and returns a finished task, where Firebase loads defaults in the
        // background.
        Properties parsed = new Properties();
        XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    parsed.setProperty(key, parser.getText().trim());
                }
            }
        } catch (XmlPullParserException | IOException e) {
            return Tasks.forException(e);
        } finally {
            parser.close();
        }
        defaults = parsed;
        return Tasks.forResult(null);
    }

    /** Completes with true when the fetched values differ from those active before. */
    public Task<Boolean> fetchAndActivate() {
        final String url = System.getProperty(URL_PROPERTY);
        if (url == null) return Tasks.forException(new IOException("No Remote Config server set in " + URL_PROPERTY));
        final TaskCompletionSource<Boolean> fetch = new TaskCompletionSource<>();
        new Thread(new Runnable() {
            public void run() {
                Properties fetched = new Properties();
                // No timeout is set, so against a silent server this waits until the socket
                // closes, unlike Firebase, which gives up after its fetch timeout, 60 seconds by
                // default.
                try (InputStream in = new URL(url).openStream()) {
                    fetched.load(in);
                } catch (IOException e) {
                    fetch.setException(e);
                    return;
                }
                boolean changed = !fetched.equals(active);
                active = fetched;
                fetch.setResult(changed);
            }
        }).start();
        return fetch.getTask();
    }

    /** Reads true for 1, true, t, yes, y or on, in any case. */
    public boolean getBoolean(String key) {
        return getValue(key).matches("(?i)1|true|t|yes|y|on");
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getValue(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String getValue(String key) {
        return active.getProperty(key, defaults.getProperty(key, "")).trim();
    }
}
