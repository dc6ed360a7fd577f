// Stand-in for the Flurry analytics library: does nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Every method is empty, unlike Flurry's, which log analytics.
 */
public class FlurryAgent {

    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void onEvent(String eventId) {
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
    }
}
