/*
 * Runs every Robolectric test against a local web-service server and supplies helpers that tests
 * chain: login fills and clicks the login screen without waiting, esperar pumps the main looper
 * until an asynchronous result appears, and entrar joins both for the known-good user.
 */
package com.synolor.manualesamir.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.synolor.manualesamir.R;
import com.synolor.manualesamir.servidor.ServidorWS;
import com.synolor.manualesamir.webservices.SingletonRequestQueue;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Base de las pruebas: el stand-in de los servicios web en loopback, con la app apuntando a él,
 * y el login por la pantalla de login.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {

    /**
     * Static, so the first test starts the server and later tests reuse it; its request count
     * therefore keeps growing across tests.
     */
    protected static ServidorWS servidor;

    @Before
    public void arrancarServidor() throws Exception {
        if (servidor == null)
            servidor = new ServidorWS(Paths.get("stubs/datos"));
        // Repeated before each test to point the app at the server's random loopback port again,
        // since a test may redirect it elsewhere.
        System.setProperty(SingletonRequestQueue.PROPIEDAD_SERVIDOR, servidor.getUrl());
    }

    /** Da vueltas al looper principal hasta que se cumple la condición o pasan 10 s. */
    protected static void esperar(BooleanSupplier condicion) throws InterruptedException {
        long limite = System.currentTimeMillis() + 10000;
        // A timeout does not throw, so callers assert the condition themselves afterwards.
        while (!condicion.getAsBoolean() && System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs tasks posted after the condition was last checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** El dispositivo se queda sin red. */
    protected static void sinRed() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Escribe usuario y password en la pantalla de login y pulsa Entrar. */
    protected static LoginActivity login(String user, String pwd) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_usuario)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(pwd);
        // The click only starts the login; callers wait with esperar for the outcome.
        login.findViewById(R.id.boton_login).performClick();
        return login;
    }

    /** Login correcto de "ana"; termina cuando sus manuales están sincronizados y se pide HomeActivity. */
    protected static Intent entrar() throws InterruptedException {
        LoginActivity login = login("ana", "ana-2026");
        // peek keeps the intent while polling; get then removes and returns it.
        esperar(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }
}
