/*
 * Checks the session lifecycle against the local server: the startup redirect without a user,
 * login success and failure, the input and network checks that send no request, the time and
 * offline-entry limits, and the three outcomes of a background relogin. Each test changes session
 * state through the preferences file named by Datos and uses esperar to let the asynchronous
 * answers land before asserting.
 */
package com.synolor.manualesamir.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.synolor.manualesamir.Datos;
import com.synolor.manualesamir.R;
import com.synolor.manualesamir.webservices.SingletonRequestQueue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Arranque, login, reglas de la sesión y relogeo en segundo plano. */
public class SesionTest extends PruebaBase {

    /**
     * One day is 86,400,000 ms; kept long so that dias * DIA, e.g. 31 days = 2,678,400,000 ms,
     * does not overflow int.
     */
    private static final long DIA = 24 * 3600 * 1000L;

    private static SharedPreferences preferencias() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Datos.PREFERENCIAS, Context.MODE_PRIVATE);
    }

    /** Envejece la sesión guardada: último login hace los días dados. */
    private static long envejecer(long dias) {
        // envejecer(8), for example, sets the last login to now minus 691,200,000 ms; the value is
        // returned so a test can check that a relogin stored a later one.
        long lastLogged = System.currentTimeMillis() - dias * DIA;
        preferencias().edit().putLong(Datos.LAST_LOGGED, lastLogged).apply();
        return lastLogged;
    }

    @Test
    public void sinUsuarioElArranqueLlevaAlLogin() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With no stored user, HomeActivity redirects to the login screen and finishes itself.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void loginCorrectoGuardaLaSesionYAbreHome() throws Exception {
        assertEquals(HomeActivity.class.getName(), entrar().getComponent().getClassName());
        assertTrue(Datos.hasUsuarioLoggeado());
        assertEquals("ana", Datos.getUser());
        assertEquals(0, Datos.getNumeroLoggeosSinConectividad());
    }

    @Test
    public void passwordIncorrectaMuestraElMensajeSinSesion() throws Exception {
        LoginActivity login = login("ana", "otra");
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertFalse(Datos.hasUsuarioLoggeado());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void campoVacioOSinRedNoHacenPeticion() throws Exception {
        // Read first, because the shared server's counter includes requests from earlier tests.
        int peticiones = servidor.getPeticionesWs();
        login("ana", "");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_campos_vacios), ShadowToast.getTextOfLatestToast());
        sinRed();
        login("ana", "ana-2026");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_sin_conectividad), ShadowToast.getTextOfLatestToast());
        // Waits the full 10 s while pumping the looper, so any request sent by mistake would have
        // reached the server before the count is compared.
        esperar(() -> false);
        assertEquals(peticiones, servidor.getPeticionesWs());
    }

    @Test
    public void reglasDeLaSesion() throws Exception {
        entrar();
        // Built without setup, so no lifecycle redirect runs; only their session checks are
        // called.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).get();
        // dentro de los 7 días
        assertFalse(login.needsRelogeo());
        assertTrue(login.isLogged());
        // pasados 7 días con red: hay que relogearse
        envejecer(8);
        assertTrue(login.needsRelogeo());
        assertFalse(login.isLogged());
        // sin red dentro de los 30 días: sigue, y solo HomeActivity cuenta la entrada
        sinRed();
        assertTrue(login.isLogged());
        assertEquals(0, Datos.getNumeroLoggeosSinConectividad());
        assertTrue(home.isLogged());
        assertEquals(1, Datos.getNumeroLoggeosSinConectividad());
        // más de 100 entradas sin red o más de 30 días: se acabó
        Datos.setNumLoggeosSinConectividad(101);
        assertTrue(login.needsRelogeoOffline());
        assertFalse(home.isLogged());
        // Reset so that only the 31-day age can explain the next refusal.
        Datos.setNumLoggeosSinConectividad(0);
        envejecer(31);
        assertFalse(home.isLogged());
    }

    @Test
    public void relogeoCorrectoRenuevaLaSesion() throws Exception {
        entrar();
        long lastLogged = envejecer(8);
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Opening HomeActivity with an 8-day-old login triggers the relogin in the background; a
        // stored time later than the aged one shows it succeeded.
        esperar(() -> Datos.getLastLogged() > lastLogged);
        assertTrue(Datos.getLastLogged() > lastLogged);
        assertTrue(Datos.hasUsuarioLoggeado());
    }

    @Test
    public void relogeoRechazadoCierraLaSesionYAbreElLogin() throws Exception {
        entrar();
        // Overwrites the stored password under key "pwd", so the server is expected to reject the
        // background relogin.
        preferencias().edit().putString("pwd", "cambiada").apply();
        envejecer(8);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        esperar(() -> !Datos.hasUsuarioLoggeado());
        assertFalse(Datos.hasUsuarioLoggeado());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void relogeoFallidoConLoginOfflineValidoSoloCuentaUnaEntrada() throws Exception {
        entrar();
        envejecer(8);
        // un servidor que responde 404: la petición falla
        System.setProperty(SingletonRequestQueue.PROPIEDAD_SERVIDOR, servidor.getUrl() + "/no-existe");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        esperar(() -> Datos.getNumeroLoggeosSinConectividad() == 1);
        // Exactly 1 shows the failed relogin fell back to the offline login and counted the entry
        // only once.
        assertEquals(1, Datos.getNumeroLoggeosSinConectividad());
        assertTrue(Datos.hasUsuarioLoggeado());
        assertFalse(home.isFinishing());
    }
}
