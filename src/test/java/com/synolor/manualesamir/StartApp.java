/*
 * Runs the app under Robolectric from a JUnit entry point: starts a ServidorWS over the
 * stubs/datos folder, points SingletonRequestQueue at it through the system property, then
 * launches the package's launcher activity. Each activity that finishes during setup is followed
 * to the activity it started, and the last one left is printed together with the text of all its
 * TextViews. The server is stopped in finally even when startup throws.
 */
package com.synolor.manualesamir;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synolor.manualesamir.servidor.ServidorWS;
import com.synolor.manualesamir.webservices.SingletonRequestQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.file.Paths;

/**
 * Arranque de la app bajo Robolectric (no es una prueba): mvn -B test -Dtest=StartApp
 * Levanta el stand-in de los servicios web, apunta la app a él, abre la activity del lanzador y
 * escribe la pantalla que queda a la vista con los textos de sus vistas.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ServidorWS servidor = new ServidorWS(Paths.get("stubs/datos"));
        // This must be set before any request is sent; the URL rewriter reads it on every request.
        System.setProperty(SingletonRequestQueue.PROPIEDAD_SERVIDOR, servidor.getUrl());
        try {
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = null;
            // se sigue a la activity que abre la que se cierra al arrancar (el login si no hay sesión)
            while (intent != null) {
                activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                // getNextStartedActivity also consumes that intent; a finishing activity that
                // started nothing ends the loop.
                intent = activity.isFinishing() ? Shadows.shadowOf(activity).getNextStartedActivity() : null;
            }
            System.out.println("Pantalla: " + activity.getClass().getSimpleName());
            escribir(activity.getWindow().getDecorView());
        } finally {
            servidor.stop();
        }
    }

    private static void escribir(View vista) {
        if (vista instanceof TextView) {
            TextView texto = (TextView) vista;
            System.out.println("  " + vista.getClass().getSimpleName() + ": "
                    + (texto.getText().length() > 0 ? texto.getText() : "[" + texto.getHint() + "]"));
        }
        if (vista instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++)
                escribir(((ViewGroup) vista).getChildAt(i));
    }
}
