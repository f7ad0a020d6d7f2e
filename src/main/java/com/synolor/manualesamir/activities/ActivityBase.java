package com.synolor.manualesamir.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.synolor.manualesamir.ApplicationWrapper;
import com.synolor.manualesamir.Datos;
import com.synolor.manualesamir.runnables.SincronizadorCuenta;
import com.synolor.manualesamir.tools.Herramientas;
import com.synolor.manualesamir.webservices.JSONWSREQUEST;
import com.synolor.manualesamir.webservices.SingletonRequestQueue;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for every activity. It provides analytics helpers, the login check run on each resume,
 * background re-login, a modal progress dialog and launchers for the HTML pages and the PDF
 * reader.
 */
public abstract class ActivityBase extends AppCompatActivity {

    private static final boolean D = true;
    private static final String TAG = "ActivityBase";

    private RelativeLayout procesando=null;
    private AlertDialog dialogProcesando = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }



    /**
     * Gracias a este método las activities hijas pueden enviar eventos directamente a Google Analytics sin problema
     * @param event nombre del evento
     * @param parametros parámetros del evento
     */
    protected void enviarEventoAnalytics(String event, Bundle parametros) {
        if (D) Log.v(TAG, "Enviando evento a Google Analytics");
        // Does nothing when the application is not an ApplicationWrapper or analytics is not yet
        // available, so callers need no checks of their own.
        if (getApplication() instanceof ApplicationWrapper && ((ApplicationWrapper) getApplication()).getmFirebaseAnalytics() != null) {
            ((ApplicationWrapper) getApplication()).getmFirebaseAnalytics().logEvent(event, parametros);
        }
    }

    protected void enviarEventoAnalytics(String categoria, String action) {
        if (D) Log.v(TAG, "Enviando evento a Google Analytics para categoría "+categoria+" y action "+action);
        if (getApplication() instanceof ApplicationWrapper && ((ApplicationWrapper) getApplication()).getmFirebaseAnalytics() != null) {
            // Category and action are sent as the "Categoria" and "value" keys of a single
            // "eventoUsuario" event.
            Bundle evento = new Bundle();
            evento.putString("Categoria", categoria);
            evento.putString("value", action);
            enviarEventoAnalytics("eventoUsuario", evento);
        }

    }



    /**
     * The login check runs before super.onResume(). LoginActivity and HtmlWebViewActivity are
     * exempt, so the login screen does not redirect to itself and the HTML pages stay reachable
     * without a session.
     */
    @Override
    protected void onResume() {
        //En todas las activities del proyecto, si el usuario no está logeado directamente voy a la pantalla de logeo
        if (!isLogged() && !(this instanceof LoginActivity) && !(this instanceof HtmlWebViewActivity)) {
            //Si hay usuario logeado y simplemente es un relogeo por caducidad, lanzamos de forma transparente el servicio de relogeo
            //SOLO si tenemos acceso a internet en ese momento
            if (Datos.hasUsuarioLoggeado())
                lanzarLoggeoSegundoPlano();
                //Si no hay usuario loggeado, mostramos la pantalla de login
            else {
                Intent loginIntent = new Intent(this, LoginActivity.class);
                startActivity(loginIntent);
                finish();
            }

        }
        // Still reached after finish() above, which is allowed.
        super.onResume();
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network. A network that is still connecting also counts as
        // offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Example: a last login at time T expires at T + 604,800,000 ms (7 × 24 × 3,600 × 1,000). Once
     * more than 100 offline entries have been counted, re-login is needed whatever the date.
     */
    protected boolean needsRelogeo() {
        if (Datos.getLastLogged() != null) {
            //siempre necesitará relogeo si ha realizado demasiados logeos sin poder conectarse
            //Le dejaremos entrar con el user y pass guardado en local durante 1 semana. Pasado ese tiempo hay que refrescarlo
            if (Datos.getNumeroLoggeosSinConectividad() > 100)
                return true;
            else {
                long tiempoCaducidad = Datos.getLastLogged() + DateUtils.WEEK_IN_MILLIS;
                Date dateCaducidad = new Date();
                dateCaducidad.setTime(tiempoCaducidad);
                return ( new Date().after(dateCaducidad) );
            }
        }
        // siempre necesitará relogeo si nunca se ha logeado
        else return true;
    }

    /**
     * Utilizado en el caso de que no haya red y no se pueda realizar el loggeo
     * @return boolean indicando si es posible seguir el loggeo Offline o no lo es
     */
    protected boolean needsRelogeoOffline() {
        // Same rule as needsRelogeo, with a 30-day window: 2,592,000,000 ms = 30 × 24 × 3,600 ×
        // 1,000. Both methods share the counter limit of 100.
        if (Datos.getLastLogged() != null) {
            if (Datos.getNumeroLoggeosSinConectividad()>100)
                return true;
            else {
                //El loggeo offline es válido durante 30 días
                long tiempoCaducidad = Datos.getLastLogged() + 2592000000L;
                Date dateCaducidad = new Date();
                dateCaducidad.setTime(tiempoCaducidad);
                return (new Date().after(dateCaducidad));
            }
        }
        // siempre necesitará relogeo si nunca se ha logeado
        else return true;
    }

    /**
     * Método para recuperar si el usuario actual está logeado o no
     * @return true si el usuario se considera logeado
     */
    protected boolean isLogged() {
        //Si no hay usuario guardado no está logeado
        if (Datos.hasUsuarioLoggeado()) {
            // Inside the 7-day window the stored login is accepted without any network check.
            if (needsRelogeo()) {
                //si hay internet, es necesario relogearse
                if (isOnline())
                    return false;
                    //sin red solo seguimos en modo offline si el loggeo offline no ha caducado
                else {
                    // Between 7 and 30 days offline the user may continue. Once online, the same
                    // state returns false, and onResume then starts the background re-login.
                    if (!needsRelogeoOffline()) {
                        //SOLO la HomeActivity aumenta el contador de loggeos sin conectividad
                        if (this instanceof HomeActivity)
                            Datos.setNumLoggeosSinConectividad(Datos.getNumeroLoggeosSinConectividad() + 1);
                        // Side effect: in HomeActivity each call adds one offline entry. Calling
                        // isLogged there more than once per entry uses up the 100 allowed faster.
                        return true;
                    } else {
                        return false;
                    }
                }
            } else
                return true;
        }
        else return false;
    }

    /**
     * Left empty, so procesando stays null and stopProcesando does nothing.
     */
    public void showProcesando() {
    }


    public void stopProcesando() {
        if (this.procesando!=null)
            this.procesando.setVisibility(View.GONE);
    }

    /**
     * Dismisses any dialog already showing before building a new one, so only one modal is on
     * screen.
     */
    public void showProcesandoModal(String op) {
        if (this.dialogProcesando!=null)
            this.dialogProcesando.dismiss();
        setProgressDialog(op);
    }

    public void stopProcesandoModal() {
        if (this.dialogProcesando!=null) {
            this.dialogProcesando.dismiss();
        }

    }

    /**
     * Shared by every failure path. While offline login is still valid, it only counts one more
     * offline entry and keeps the session. Otherwise it closes the session and opens login, unless
     * this is already LoginActivity.
     */
    private void cerrarSesionOAumentarRelogeosFallidos() {
        if (!needsRelogeoOffline()) {
            Datos.setNumLoggeosSinConectividad(Datos.getNumeroLoggeosSinConectividad() + 1);
        } else {
            //cerramos sesión del usuario y le forzamos a volver a loggearse
            Datos.cerrarSesion();
            //volvemos a la pagina de login si no estamos ya en ella
            if (!(this instanceof LoginActivity)) {
                Intent loginIntent = new Intent(this, LoginActivity.class);
                startActivity(loginIntent);
                finish();
            }
        }
    }

    private void lanzarLoggeoSegundoPlano() {
        if (D) Log.v(TAG, "Lanzando relogeo en segundo plano");
        //ante todo comprobamos si estamos online para poder logear o no
        if (!isOnline()) {
            cerrarSesionOAumentarRelogeosFallidos();
            return;
        }

        lanzarLoggeo(Datos.getUser(), Datos.getPwd());
    }

    /**
     * Login en WS_USUARIO_LOGIN con el usuario y el password dados; lo usan el relogeo en segundo
     * plano y LoginActivity. Si es correcto guarda la sesión y lanza la sincronización de la cuenta.
     */
    protected void lanzarLoggeo(final String user, final String password) {
        final JSONWSREQUEST WebService = JSONWSREQUEST.WS_USUARIO_LOGIN;
        try {
            //Construyo la url con los distintos parámetros a enviar al servicio web
            JSONObject parametros = WebService.newJsonInstance();
            parametros.put("user", user);
            parametros.put("pwd", password);
            final String url_peticion = "https://api.example/ws"+Herramientas.buildRequestURL(parametros);
            //Lanzamos la petición al servicio web propiamente con los datos enviados
            JsonObjectRequest peticionLogin =new JsonObjectRequest(Request.Method.POST,
                    url_peticion,
                    null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject respuesta) {
                            if (D)
                                Log.d(TAG, "Recibida respuesta del servicio de reloggeo "+WebService.getNombreServicio()+": "+respuesta.toString());
                            stopProcesando();
                            try {
                                //Leo y verifico el éxito o fracaso de la petición
                                final boolean exito = respuesta.getBoolean("exito");
                                String msg="";
                                if (respuesta.has("msg"))
                                    msg = respuesta.getString("msg");

                                if (exito) {
                                    String email_usuario="";
                                    JSONObject resultados = respuesta.getJSONObject("result");
                                    JSONArray manuales = resultados.getJSONArray("manuales");

                                    JSONObject jsonUser = resultados.getJSONObject("user");

                                    String nombreUsuario = "";
                                    String apellidosUsuario = "";

                                    long idUser = jsonUser.getLong("idUser");
                                    nombreUsuario = jsonUser.getString("nombre");
                                    apellidosUsuario = jsonUser.getString("apellidos");
                                    email_usuario = jsonUser.getString("email");
                                    String logotipo = jsonUser.getString("logotipo");

                                    //obtenemos la hora de ejecución del servicio para guardarlo el registro de cuando fue último sincronizado
                                    long lastSinced = respuesta.getLong("time");

                                    JSONArray jsonGruposManuales = jsonUser.getJSONArray("gruposManuales");

                                    //parseamos a mano los Grupos de manuales de este usuario
                                    Set<Long> grupoManuales = new HashSet<>();
                                    // org.json returns Integer or Long depending on the size of
                                    // the number. Any other type in the array is skipped, and
                                    // duplicates collapse in the Set.
                                    for (int i=0; i<jsonGruposManuales.length();i++){
                                        if (jsonGruposManuales.get(i) instanceof Integer)
                                            grupoManuales.add(Long.valueOf((Integer)jsonGruposManuales.get(i)));
                                        else if  (jsonGruposManuales.get(i) instanceof Long)
                                            grupoManuales.add((Long) jsonGruposManuales.get(i));
                                    }

                                    //Los campos de idUser, user y pwd se dejarán igual... apellidos y nombre pueden cambiar de valor, por lo que se actualizan
                                    boolean nuevoUsuario = Datos.setUsuarioLoggeado(idUser,user, password, nombreUsuario, apellidosUsuario, lastSinced, grupoManuales);

                                    //Ahora sincronizo todos los manuales del usuario con este servicio de sincronización
                                    SincronizadorCuenta sinCuenta = new SincronizadorCuenta(ActivityBase.this, nuevoUsuario, manuales, logotipo, false, false, lastSinced);
                                    sinCuenta.execute();

                                }
                                else {
                                    //No se renovaba el login correctamente... cerramos sesión y llevamos al login
                                    Datos.cerrarSesion();
                                    // This callback runs on the main thread, so the activity can
                                    // be started and finished directly.
                                    if (!(ActivityBase.this instanceof LoginActivity)) {
                                        Intent loginIntent = new Intent(ActivityBase.this, LoginActivity.class);
                                        startActivity(loginIntent);
                                        finish();
                                    }
                                    else
                                        Toast.makeText(ActivityBase.this, msg, Toast.LENGTH_LONG).show();
                                }

                            }
                            catch(Exception e) {
                                if (D)
                                    Log.e(TAG, "Error al parsear o tratar la respuesta del servicio "+WebService.getNombreServicio()+". Respuesta: "+respuesta.toString(),e);
                                //en el caso de que no se ha conseguido renovar el loggeo y se está en modo offline evitaremos eliminar la sesión y solo aumentamos
                                //el contador de loggeos fallidos
                                cerrarSesionOAumentarRelogeosFallidos();

                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            if (D)
                                Log.e(TAG, "Error en el procesado del servicio "+WebService.getNombreServicio(), volleyError);
                            //en el caso de que no se ha conseguido renovar el loggeo y se está en modo offline evitaremos eliminar la sesión y solo aumentamos
                            //el contador de loggeos fallidos
                            cerrarSesionOAumentarRelogeosFallidos();
                            stopProcesando();
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    params.put("Cache-Control", "no-cache");
                    String creds = "API_USER:API_PASSWORD";
                    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                    params.put("Authorization", auth);
                    return params;
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    return params;
                }
            };

            showProcesando();
            // Volley waits 30 s, then makes one retry. With a backoff multiplier of 1 the retry's
            // timeout doubles to 60 s. Because this is a POST, the login can reach the server
            // twice.
            peticionLogin.setRetryPolicy(new DefaultRetryPolicy(
                    //30 segundos de timeout
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            //Añadimos la petición a la cola
            SingletonRequestQueue.getInstance(this).addToRequestQueue(peticionLogin);

        }
        catch (JSONException e) {
            // Thrown while building the parameters, before anything is queued. It is treated like
            // a failed re-login.
            if (D)
                Log.e(TAG, "Error al añadir o leer parámetros en el servicio "+WebService.getNombreServicio(), e);
            //en el caso de que no se ha conseguido renovar el loggeo y se está en modo offline evitaremos eliminar la sesión y solo aumentamos
            //el contador de loggeos fallidos
            cerrarSesionOAumentarRelogeosFallidos();
            stopProcesando();
        } catch (Exception e) {
            if (D) Log.e(TAG, "Error general en el servicio "+WebService.getNombreServicio(), e);
            //en el caso de que no se ha conseguido renovar el loggeo y se está en modo offline evitaremos eliminar la sesión y solo aumentamos
            //el contador de loggeos fallidos
            cerrarSesionOAumentarRelogeosFallidos();
            stopProcesando();
        }

    }

    /**
     * La llama SincronizadorCuenta al terminar; las activities que muestran los manuales la sobrescriben.
     */
    public void sincronizacionTerminada() {
    }

    public void setProgressDialog(String operacion) {

        // Creating a LinearLayout
        LinearLayout ll_pbar = new LinearLayout(this);

        // Creating a ProgressBar inside
        // the layout
        ProgressBar pb_progressBar = new ProgressBar(ActivityBase.this);

        ll_pbar.setOrientation(LinearLayout.VERTICAL);
        ll_pbar.setPadding(30, 30, 30, 30);
        ll_pbar.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llParam.gravity = Gravity.CENTER;
        ll_pbar.setLayoutParams(llParam);

        pb_progressBar.setIndeterminate(true);
        pb_progressBar.setPadding(0, 0, 0, 30);
        pb_progressBar.setLayoutParams(llParam);

        LinearLayout.LayoutParams tv1Param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        tv1Param.gravity = Gravity.CENTER;
        TextView tv1 = new TextView(this);
        tv1.setText(operacion);
        tv1.setTextColor(Color.BLACK);
        tv1.setTextSize(20);
        tv1.setLayoutParams(tv1Param);

        ll_pbar.addView(pb_progressBar);
        ll_pbar.addView(tv1);
        AlertDialog.Builder builder
                = new AlertDialog.Builder(this);

        // Set Cancelable as True
        // for back button
        builder.setCancelable(true);
        builder.setView(ll_pbar);
        // The dialog is kept so that showProcesandoModal and stopProcesandoModal can dismiss it
        // later. Dismissing an already dismissed dialog does nothing.
        dialogProcesando = builder.create();

        // Showing the alert dialog box
        dialogProcesando.show();

        // Setting the width and height
        // of the alert dialog box
        if (dialogProcesando.getWindow() != null) {

            WindowManager.LayoutParams layoutParams
                    = new WindowManager.LayoutParams();

            // Copying the attributes of AlertDialog
            // to newly created layout parameter
            layoutParams.copyFrom(
                    dialogProcesando.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Finally adding the modified layout parameter to
            // window layout parameter
            dialogProcesando.getWindow().setAttributes(layoutParams);
        }
    }

    
    /**
     * Métodos específicos para cargar las páginas en HTML específicas dentro del webview
     *
     */

    //Cargamos directamente el html
    protected void showPaginaHtml(String pagina) {
        // A null or empty name opens nothing.
        if (!TextUtils.isEmpty(pagina)) {
            if (D)
                Log.v(TAG, "Se mostrará el webview con la página "+pagina);

            final Intent webintent = new Intent(this, HtmlWebViewActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing HtmlWebViewActivity instead of stacking
            // another one.
            webintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            webintent.putExtra(HtmlWebViewActivity.ARG_NAME_WHICHFILE, pagina);
            startActivity(webintent);
        }
    }

    
    protected void showAcercaDe() {
        showPaginaHtml("acerca_de.html");
    }

    
    protected void showAvisoLegal() {
        showPaginaHtml("aviso_legal.html");
    }

    protected void showAyuda() {
        showPaginaHtml("ayuda.html");
    }

    protected static void abrirPdf(Context context, String rutaPDF, String password) {
        // Passes page 0, which goes to the reader as GOTO_PAGE -1.
        abrirPdfEnPagina(context, rutaPDF, password, 0);
    }

    protected static void abrirPdfEnPagina(Context context, String rutaPDF, String password, int pagina) {
        Intent abrePDF = new Intent(context, PDFLectorActivity.class);
        // Required because context may be any Context, not only an Activity, since this method is
        // static.
        abrePDF.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        abrePDF.putExtra("PDFPath", rutaPDF);
        abrePDF.putExtra("PDFPswd", password);
        // The extra is one less than pagina. For example, page 5 is sent as 4.
        abrePDF.putExtra("GOTO_PAGE", pagina-1);
        context.startActivity(abrePDF);
    }

}
