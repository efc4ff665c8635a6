/*
 * Stand-in for the Facebook SDK's FacebookSdk: only the version that the plugin reports.
 */
package com.facebook;

/**
 * Always returns fixed text, while the SDK returns its own version number.
 */
public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static String getSdkVersion() {
        return "stand-in";
    }
}
