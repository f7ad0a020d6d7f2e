/*
 * Background task that, on a worker thread, downloads each manual in the login's list to
 * manuales/<id>.pdf under the app's files folder, then replaces the stored list in Datos with only
 * the manuals that succeeded. When the account belongs to a different user, the previous user's
 * files are deleted first. onPostExecute runs on the main thread and calls sincronizacionTerminada
 * on the launching context when it is an ActivityBase, which is how LoginActivity and HomeActivity
 * learn that the sync is done.
 */
package com.synolor.manualesamir.runnables;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.synolor.manualesamir.Datos;
import com.synolor.manualesamir.activities.ActivityBase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Trae a ficheros locales los manuales del usuario que devuelve el login y los anota en Datos
 * (id, titulo, ruta y password), en segundo plano. Al terminar avisa a la activity que lo lanzó.
 */
public class SincronizadorCuenta extends AsyncTask<Void, Void, Void> {

    private static final boolean D = true;
    private static final String TAG = "SincronizadorCuenta";

    private final Context context;
    private final boolean nuevoUsuario;
    private final JSONArray manuales;

    // logotipo, los dos booleanos y lastSinced los da el login; la sincronización no los necesita
    public SincronizadorCuenta(Context context, boolean nuevoUsuario, JSONArray manuales, String logotipo,
                               boolean opcion1, boolean opcion2, long lastSinced) {
        this.context = context;
        this.nuevoUsuario = nuevoUsuario;
        this.manuales = manuales;
    }

    @Override
    protected Void doInBackground(Void... params) {
        File carpeta = new File(context.getFilesDir(), "manuales");
        // los manuales de otro usuario no se quedan en el dispositivo
        if (nuevoUsuario) {
            // The old list is read before setManuales overwrites it, since it is the only record
            // of the old file paths.
            JSONArray anteriores = Datos.getManuales();
            for (int i = 0; i < anteriores.length(); i++)
                new File(anteriores.optJSONObject(i).optString("ruta")).delete();
        }
        carpeta.mkdirs();
        JSONArray sincronizados = new JSONArray();
        for (int i = 0; i < manuales.length(); i++) {
            try {
                JSONObject manual = manuales.getJSONObject(i);
                // Files are named by manual id, so syncing the same manual again overwrites its
                // previous copy.
                File fichero = new File(carpeta, manual.getLong("id") + ".pdf");
                try (InputStream in = new URL(manual.getString("url")).openStream();
                     OutputStream out = new FileOutputStream(fichero)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1 at end of stream.
                    for (int leidos; (leidos = in.read(buffer)) != -1; )
                        out.write(buffer, 0, leidos);
                }
                sincronizados.put(new JSONObject()
                        .put("id", manual.getLong("id"))
                        .put("titulo", manual.getString("titulo"))
                        .put("ruta", fichero.getAbsolutePath())
                        .put("password", manual.getString("password")));
            } catch (Exception e) {
                // A failure on one manual, such as a missing key, a bad URL or a network or disk
                // error, only skips that entry; the remaining manuals still sync.
                if (D) Log.e(TAG, "No se ha podido sincronizar el manual " + i, e);
            }
        }
        // The stored list is replaced as a whole, so manuals absent from this login disappear from
        // the home list.
        Datos.setManuales(sincronizados);
        return null;
    }

    @Override
    protected void onPostExecute(Void resultado) {
        if (context instanceof ActivityBase)
            ((ActivityBase) context).sincronizacionTerminada();
    }
}
