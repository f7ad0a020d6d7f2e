/*
 * Sets up app-wide state once per process: onCreate binds Datos to the app's preferences before
 * any activity runs, then keeps a FirebaseAnalytics instance that activities read through the
 * getter.
 */
package com.synolor.manualesamir;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Aplicación de los manuales: prepara los datos guardados y la instancia de analytics que usan
 * las activities.
 */
public class ApplicationWrapper extends Application {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        Datos.init(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    public FirebaseAnalytics getmFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }
}
