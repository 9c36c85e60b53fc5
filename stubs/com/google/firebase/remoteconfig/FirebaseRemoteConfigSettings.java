/*
 * Stand-in for Firebase Remote Config's settings: the app keeps the defaults, which the stand-in
 * FirebaseRemoteConfig does not need.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    public static class Builder {

        /**
         * Carries none of Firebase's fetch settings.
         */
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
