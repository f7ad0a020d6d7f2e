/*
 * Static store over one private SharedPreferences file holding the logged-in user, the
 * offline-login counter and the synced manuals as a JSON string. init must run first, since every
 * other method reads the static preferencias field and would throw NullPointerException while it
 * is null. A login writes everything in one edit, a logout removes only the session keys, and
 * setManuales replaces the whole manual list at once.
 */
package com.synolor.manualesamir;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashSet;
import java.util.Set;

/**
 * Sesión del usuario y manuales sincronizados, guardados en las SharedPreferences de la app.
 */
public final class Datos {

    public static final String PREFERENCIAS = "datos_usuario";
    public static final String LAST_LOGGED = "lastLogged";
    private static final String LOGGEOS_SIN_CONECTIVIDAD = "loggeosSinConectividad";
    private static final String ID_USER = "idUser";
    private static final String USER = "user";
    private static final String PWD = "pwd";
    private static final String MANUALES = "manuales";

    private static SharedPreferences preferencias;

    private Datos() {
    }

    /**
     * Called from ApplicationWrapper.onCreate; calling it again just rebinds to the same
     * preferences file.
     */
    static void init(Context context) {
        preferencias = context.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
    }

    /**
     * Whether a session exists depends on USER alone, which setUsuarioLoggeado writes and
     * cerrarSesion removes.
     */
    public static boolean hasUsuarioLoggeado() {
        return preferencias.contains(USER);
    }

    public static String getUser() {
        return preferencias.getString(USER, null);
    }

    public static String getPwd() {
        return preferencias.getString(PWD, null);
    }

    /**
     * @return momento del último login en ms, o null si nunca se ha logeado
     */
    public static Long getLastLogged() {
        // contains is checked first because getLong needs a default, and 0 could not be told apart
        // from a stored value; an absent key gives null.
        return preferencias.contains(LAST_LOGGED) ? preferencias.getLong(LAST_LOGGED, 0) : null;
    }

    public static int getNumeroLoggeosSinConectividad() {
        return preferencias.getInt(LOGGEOS_SIN_CONECTIVIDAD, 0);
    }

    public static void setNumLoggeosSinConectividad(int numero) {
        preferencias.edit().putInt(LOGGEOS_SIN_CONECTIVIDAD, numero).apply();
    }

    /**
     * Guarda la sesión, anota la hora del login y reinicia el contador de loggeos sin conectividad.
     * @return true si el usuario es otro que el guardado hasta ahora
     */
    public static boolean setUsuarioLoggeado(long idUser, String user, String pwd, String nombre, String apellidos,
                                             long lastSinced, Set<Long> grupos) {
        // ID_USER survives cerrarSesion, so the same user logging in again gives false; with
        // nothing stored, the -1 default makes any other id count as new.
        boolean nuevoUsuario = preferencias.getLong(ID_USER, -1) != idUser;
        // SharedPreferences only stores string sets, so each group id becomes its decimal text;
        // grupos must not be null or the loop throws.
        Set<String> gruposGuardados = new HashSet<>();
        for (Long grupo : grupos)
            gruposGuardados.add(String.valueOf(grupo));
        // All keys go through one editor so apply commits them together; LAST_LOGGED is stamped
        // with the current time and the offline counter restarts at 0.
        preferencias.edit()
                .putLong(ID_USER, idUser)
                .putString(USER, user)
                .putString(PWD, pwd)
                .putString("nombre", nombre)
                .putString("apellidos", apellidos)
                .putLong("lastSinced", lastSinced)
                .putStringSet("gruposManuales", gruposGuardados)
                .putLong(LAST_LOGGED, System.currentTimeMillis())
                .putInt(LOGGEOS_SIN_CONECTIVIDAD, 0)
                .apply();
        return nuevoUsuario;
    }

    /**
     * Olvida al usuario y su sesión; su id queda para saber si el próximo login es de otro usuario.
     */
    public static void cerrarSesion() {
        preferencias.edit().remove(USER).remove(PWD).remove(LAST_LOGGED).remove(LOGGEOS_SIN_CONECTIVIDAD).apply();
    }

    /**
     * @return manuales sincronizados: id, titulo, ruta y password de cada uno
     */
    public static JSONArray getManuales() {
        // A missing key reads as "[]", and unparsable text also yields an empty array, so callers
        // always get a non-null list.
        try {
            return new JSONArray(preferencias.getString(MANUALES, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public static void setManuales(JSONArray manuales) {
        preferencias.edit().putString(MANUALES, manuales.toString()).apply();
    }
}
