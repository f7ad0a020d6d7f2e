/*
 * Stand-in for Firebase Analytics, which the registries do not serve: it keeps the members that the
 * app calls and writes each event to the log instead of sending it.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    public static final class Param {
        public static final String ITEM_NAME = "item_name";
    }

    public static final class Event {
        public static final String VIEW_ITEM = "view_item";
    }

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * Accepts any name or bundle, unlike Firebase Analytics, which drops events with invalid
     * names.
     */
    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", "Evento " + name + ": " + params);
    }
}
