/*
 * Stand-in for Google Mobile Ads' AdError: the reason an ad failed.
 */
package com.google.android.gms.ads;

public class AdError {

    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
