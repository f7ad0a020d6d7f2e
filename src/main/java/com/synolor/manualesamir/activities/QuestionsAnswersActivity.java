package com.synolor.manualesamir.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synolor.manualesamir.R;
import com.synolor.manualesamir.entidades.AmirQuestion;
import com.synolor.manualesamir.tools.Herramientas;
import com.synolor.manualesamir.webservices.JSONWSREQUEST;
import com.synolor.manualesamir.webservices.SingletonRequestQueue;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsAnswersActivity extends ActivityBase {

    private static final String TAG = "QAActivity";
    private static final boolean D = true;

    // ATRIBUTOS PARA LAS DOS POSIBLES VIAS DE ACCESO
    private String linea = null;    // SI LO RECIBIMOS POR INTENT, HABRÁ LÍNEA
    private int anio = -1;          // SI LO RECIBIMOS POR INTENT, HABRÁ AÑO
    private int pregunta = -1;      // SI LO RECIBIMOS POR INTENT, HABRÁ PREGUNTA

    // ATRIBUTO CARGADO CUANDO LOS DEMÁS CAMPOS ESTAN COMPLETOS
    private AmirQuestion amirQuestion = null;

    // ELEMENTOS UI
    private ImageButton botonVolver;
    private Button botonResolver;
    private Button botonCorrecto;
    private Button botonIncorrecto;
    private TextView ui_topic;
    private TextView ui_subject;
    private TextView ui_description;
    private TextView ui_comment;
    private TextView ui_comment_title;
    private LinearLayout ui_answerContainer;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_preguntas_respuestas);

        // Antes de ninguna opción, comprovemos que tenemos conectividad; si no, no tiene sentido llamar a los servicios
        if (!isOnline()){
            Log.i(TAG, "Intent de preguntas y respuestas que llega con el dispositivo sin conectividad. Se informa y se cierra");
            Toast.makeText(QuestionsAnswersActivity.this, R.string.amirref_needs_conectividad, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Levantamos la información del deeplink que ha llegado en el intent. Debe contener una
        // línea de producto, un año y un número de pregunta como mínimo...
        Intent intent = getIntent();
        Uri urideep = intent.getData();
        try {
            // A missing URI or scheme throws here. The catch below then leaves the fields at their
            // defaults, so the check after it closes the screen.
            if (urideep.getScheme().equals("amir")){ // deberá serlo... peeero ...
                String path;
                linea = urideep.getHost();
                path = urideep.getPath();
                // The leading slash is dropped so the split does not produce an empty first
                // segment: "/23/45" becomes ["23", "45"] instead of ["", "23", "45"].
                if (path.startsWith("/")) path = path.substring(1);
                String segmentos[] = path.split("/");
                // With only one segment, anio and pregunta stay at -1 and the activity closes
                // below.
                if (segmentos.length > 1){
                    // pues creemos que hay año y pregunta; hay que convertirlos a
                    // enteros. Si no pueden ser enteros, ya vendrá la excepción
                    anio = Integer.parseInt("20" + segmentos[0]);
                    pregunta = Integer.parseInt(segmentos[1]);
                }
            }
        } catch (Exception e){
            Log.e(TAG, "Ha ocurrido un error tratando de parsear un DeepLink de preguntas-respuestas", e);
        }

        // All three values are required. Years and question numbers of zero or less count as
        // absent.
        if (TextUtils.isEmpty(linea) || anio <= 0 || pregunta <= 0){
            // ¡Vaya! Pues no tenemos información, ya estamos liados...
            Log.i(TAG, "Lanzado intent de questionAnswers pero no hemos conseguido determinar linea, anio y pregunta. Se cierra activity con un toast de fracaso");
            Toast.makeText(QuestionsAnswersActivity.this, R.string.amirref_fracaso, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Ahora, si hemos llegado hasta aquí, tenemos al menos linea, año y número, podemos pedir
        // la pregunta completa al servicio, una vez completada la pantalla se mostrará.
        requestPregunta();

        // ** Configuración de elementos de la UI
        // Activar el botón de cerrar la Activity para volver atrás
        botonVolver = findViewById(R.id.boton_volver_qa);
        botonVolver.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cerrar la ventana que haya abierta
                finish();
            }
        });

        // Botón resolver, inicia un resultado
        botonResolver = findViewById(R.id.boton_resolver);
        botonResolver.setOnClickListener(resolver);

        // SELECTOR DE RESPUESTA CORRECTA
        botonCorrecto = findViewById(R.id.boton_correcto);
        botonIncorrecto = findViewById(R.id.boton_incorrecto);
        // ningún botón selector de resultado visible, para el momento de salida
        botonCorrecto.setVisibility(View.GONE);
        botonIncorrecto.setVisibility(View.GONE);

        // Títulos, descripciones del enunciado y respuestas
        ui_topic = findViewById(R.id.qa_topic);
        ui_subject = findViewById(R.id.qa_subject);
        ui_comment = findViewById(R.id.qa_comment);
        ui_comment_title = findViewById(R.id.qa_comment_title);
        ui_description = findViewById(R.id.qa_description);

        ui_answerContainer = findViewById(R.id.qa_answer_container);
        // comentario oculto hasta que resolvamos, por defecto
        ui_comment.setVisibility(View.GONE);
        ui_comment_title.setVisibility(View.GONE);

    } // onCreate

    @Override
    protected void onResume(){
        super.onResume();

        Bundle params = new Bundle();
        params.putString("item_name", getString(R.string.analytics_pagina_pregunta));
        if (!TextUtils.isEmpty(linea))
            params.putString("linea", linea);
        // Year and question are always sent, while linea is added only when it is non-empty.
        params.putInt("año", anio);
        params.putInt("pregunta", pregunta);
        enviarEventoAnalytics("view_item", params);

    } // onResume


    // RESOLUCIÓN DE LA PREGUNTA -------------------------------------------------------------------
    // Acción del botón resolver: marca cada respuesta y muestra si se ha acertado o no
    private View.OnClickListener resolver = new View.OnClickListener(){
        // The question counts as right only when every correct answer is selected and every
        // incorrect one is not. With no answer rows, acertada stays true. A row is activated only
        // when it is a correct answer the user missed, shown highlighted without an icon.
        public void onClick(View v){
            boolean acertada = true;
            // hay que ir mirando si ha fallado alguna o no; para comprobarlo se tiene que comprobar
            // cada una de las respuestas del activity
            for (int i=0; i<ui_answerContainer.getChildCount(); i++){
                // The divider Views added between answers are plain Views and are skipped here.
                if (!(ui_answerContainer.getChildAt(i) instanceof RelativeLayout)) continue; // NO ES LA QUE BUSCAMOS
                RelativeLayout vistaRespuesta = (RelativeLayout)ui_answerContainer.getChildAt(i);
                ImageView vistaEstado = vistaRespuesta.findViewById(R.id.respuesta_item_icon);
                if (vistaEstado == null) continue; // NO ES LA QUE BUSCAMOS ¿?
                // The tag is set to the answer in reiniciarQuestion. Rows without it do not count
                // towards the result.
                if (!(vistaRespuesta.getTag() instanceof AmirQuestion.AmirAnswer)) continue; // NO ES UNA RESPUESTA DE AMIR ¿?
                AmirQuestion.AmirAnswer answer = (AmirQuestion.AmirAnswer)vistaRespuesta.getTag();
                // Hacemos: si la respuesta es correcta y está marcada, estaría todo okey, acertada sigue igual, marcar correcta
                if (answer.isCorrect() && vistaRespuesta.isSelected()) {
                    // RESPUESTA CORRECTA, USUARIO ACIERTA
                    vistaEstado.setImageResource(R.drawable.ic_amir_respuesta_ok);
                    vistaEstado.setVisibility(View.VISIBLE);
                    vistaRespuesta.setActivated(false);
                    continue;
                }
                // Si la respuesta es correcta pero no está marcada, error, marcar correcta sin aspa
                if (answer.isCorrect() && !vistaRespuesta.isSelected()){
                    // RESPUESTA CORRECTA; USUARIO FALLA
                    vistaEstado.setVisibility(View.GONE);
                    vistaRespuesta.setActivated(true);
                    acertada = false;
                    continue;
                }
                // Si la respuesta es incorrecta y está marcada, error también, marcar incorrecta
                if (!answer.isCorrect() && vistaRespuesta.isSelected()){
                    // RESPUESTA INCORRECTA ; USUARIO FALLA
                    vistaEstado.setImageResource(R.drawable.ic_amir_respuesta_ko);
                    vistaEstado.setVisibility(View.VISIBLE);
                    vistaRespuesta.setActivated(false);
                    acertada = false;
                    continue;
                }
                // Todo lo demás será aprobado sin marcar aguna,
                if (!answer.isCorrect() && !vistaRespuesta.isSelected()){
                    // RESPUESTA MAL QUE USUARIO NO MARCA; USUARIO ACIERTA
                    vistaEstado.setVisibility(View.GONE);
                    vistaRespuesta.setActivated(false);
                    continue;
                }
                // Nunca deberíamos de haber llegado hasta aqui
            } // recorrer todos los hijos del layout de respuestas de la question

            // Si hay comentario mostrar el título y el texto
            if (amirQuestion.getComment() != null && !amirQuestion.getComment().isEmpty()){
                ui_comment_title.setVisibility(View.VISIBLE);
                ui_comment.setVisibility(View.VISIBLE);
            }
            // Desactiva el botón resolver para evitar doble pulsaciones y errores
            botonResolver.setVisibility(View.GONE);

            if (acertada)
                botonCorrecto.setVisibility(View.VISIBLE);
            else
                botonIncorrecto.setVisibility(View.VISIBLE);

        } // onClick
    }; // resolver


    // ACCION DE CONTESTAR UNA RESPUESTA -----------------------------------------------------------
    // Listener de click común a todas las respuestas que puede haber en la pregunta
    View.OnClickListener listenerClickRespuesta = new View.OnClickListener(){
        public void onClick(View v){
            // invertir el estado de selección de esta respuesta
            v.setSelected(!v.isSelected());
        }
    };


    // PETICIÓN DEL SERVIDOR DE LA PREGUNTA --------------------------------------------------------
    // Consulta al servicio de una pregunta del banco de preguntas para una linea, año y numero dado
    public void requestPregunta() {
        if (D) Log.v(TAG, "Se procederá con la consulta de preguntas");

        // This repeats the connectivity check because the method is public and can be called again
        // after onCreate.
        if (!isOnline()) {
            Log.i(TAG, "requestPregunta sin conectividad. Se informa y se cierra");
            Toast.makeText(QuestionsAnswersActivity.this, R.string.amirref_needs_conectividad, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        final JSONWSREQUEST WebService = JSONWSREQUEST.WS_HANDBOOK_QUESTION;
        try {

            JSONObject jsonParams = WebService.newJsonInstance();
            // These parameters go into the URL query built by buildRequestURL. The request itself
            // is sent with no JSON body.
            jsonParams.put("flavourCode", linea);
            jsonParams.put("year", anio);
            jsonParams.put("question", pregunta);

            String peticion = "https://mdserver.example/ws" + Herramientas.buildRequestURL(jsonParams);

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, peticion, null,
                    new Response.Listener<JSONObject>() {
                        // CUANDO RECIBIMOS RESPUESTA DEL SERVICIO
                        @Override
                        public void onResponse(JSONObject response) {
                            // The modal is dismissed first so that it closes even if parsing below
                            // throws.
                            QuestionsAnswersActivity.this.stopProcesandoModal();
                            if (D) Log.d(TAG, "Recibida respuesta del servicio " + WebService.getNombreServicio() + ": " + response.toString());

                            try {
                                // A response without "exito" throws here and falls into the catch,
                                // which shows the service's generic error. "msg" is optional, so a
                                // failed response without it shows an empty toast.
                                boolean exito = response.getBoolean("exito");
                                String mensajeError = "";
                                if (response.has("msg"))
                                    mensajeError = response.getString("msg");
                                if (exito) {
                                    // extraer el objeto base del resultado
                                    JSONObject o = response.getJSONObject("result");
                                    // The question sits at result.handbookQuestion. If either
                                    // level is missing, the parse is abandoned through the catch.
                                    o = o.getJSONObject("handbookQuestion");

                                    // extraer y cargar el resto de información: DURACION
                                    long duracion = response.getLong("time");

                                    // Deserializar el objeto JSON que nos ha llegado.
                                    amirQuestion = new AmirQuestion(o);

                                    // Reiniciar la información con la nueva pregunta
                                    reiniciarQuestion();
                                } else { // petición no exitosa
                                    Toast.makeText(QuestionsAnswersActivity.this, mensajeError, Toast.LENGTH_LONG).show();
                                } // respuesta OKEY o respuesta NO OKEY

                            } catch (Exception e) {
                                Log.e(TAG, "Error al parsear o tratar la respuesta del servicio " + WebService.getNombreServicio() + ". Respuesta: " + response.toString(), e);
                                Toast.makeText(QuestionsAnswersActivity.this, WebService.getMsgError(), Toast.LENGTH_LONG).show();
                            }
                        } // onResponse

                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Error en el procesado del servicio " + WebService.getNombreServicio(), error);
                    QuestionsAnswersActivity.this.stopProcesandoModal();
                    Toast.makeText(QuestionsAnswersActivity.this, WebService.getMsgError(), Toast.LENGTH_LONG).show();
                }
                // Métodos sobrecargados de la request:
                // - No preparamos ningún cuerpo de la llamada, así que no añadimos ningún parámetro al HTTP-POST
            } // error listener de la petición
            ){
                // añadir las cabeceras de la petición
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    // The form content type goes with getParams returning an empty map, so the
                    // POST body is empty.
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("Cache-Control", "no-cache");
                    // NO_WRAP keeps the encoded credentials free of line breaks, which would
                    // corrupt the header value.
                    headers.put("Authorization", "Basic " + Base64.encodeToString("WS_USER_PLACEHOLDER:WS_PASSWORD_PLACEHOLDER".getBytes(), Base64.NO_WRAP));
                    return headers;
                } // getHeaders

                // Parámetros de la petición (en blanco)
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    return params;
                } // getParams

            } ;

            // The modal is shown before enqueueing. Both listeners and both catch blocks dismiss
            // it, whatever the outcome.
            this.showProcesandoModal(getString(R.string.progress_dialog));
            // Each attempt gets 30 s. With Volley's default of one retry and a backoff multiplier
            // of 1, the retry waits 30000 + 30000 × 1 = 60000 ms.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            SingletonRequestQueue.getInstance(this).addToRequestQueue(jsonObjReq); // lanzar la request en la cola compartida

        } catch (JSONException je) {

            Log.e(TAG, "Error al añadir o leer parámetros en el servicio " + WebService.getNombreServicio(), je);
            Toast.makeText(QuestionsAnswersActivity.this, WebService.getMsgError(), Toast.LENGTH_LONG).show();
            this.stopProcesandoModal();

        } catch (Exception e) {

            Log.e(TAG, "Error general en el servicio " + WebService.getNombreServicio(), e);
            Toast.makeText(QuestionsAnswersActivity.this, WebService.getMsgError(), Toast.LENGTH_LONG).show();
            this.stopProcesandoModal();

        } // catch error general en el servicio

    } // requestPregunta

    // REINICIAR PREGUNTA --------------------------------------------------------------------------
    // Una vez tenemos una nueva pregunta del servicio reiniciamos todas las vistas e informaciones
    private void reiniciarQuestion(){
        if (D) Log.v(TAG, "Reiniciando la pregunta cargada");

        // se ocultan todos los activadores de mostrar el resultado final y se activa resolver
        botonCorrecto.setVisibility(View.GONE);
        botonIncorrecto.setVisibility(View.GONE);
        botonResolver.setVisibility(View.VISIBLE);
        // Información en blanco y ocultos el comentario y respuesta
        ui_topic.setText("");
        ui_subject.setText("");
        ui_comment.setText("");
        ui_comment.setVisibility(View.GONE);
        ui_comment_title.setVisibility(View.GONE);
        // respuestas en blanco también
        ui_answerContainer.removeAllViews();

        if (amirQuestion == null){
            // petición fracasada al servicio, no podemos mostrar ná
            Toast.makeText(QuestionsAnswersActivity.this, R.string.amirref_fracaso, Toast.LENGTH_LONG).show();
        }

        // Informar los textos
        ui_topic.setText(amirQuestion.getTopic());
        ui_subject.setText(amirQuestion.getSubject());
        ui_description.setText(amirQuestion.getDescription());
        ui_comment.setText(amirQuestion.getComment());
        // Cargar vistas de respuestas
        boolean primeraResp = true;
        LayoutInflater inflater = this.getLayoutInflater();
        // A 1 px divider goes before every answer except the first. Three answers give five
        // children: answer, divider, answer, divider, answer.
        for (final AmirQuestion.AmirAnswer respuesta: amirQuestion.getAnswers()){
            if (primeraResp){
                primeraResp = false;
            } else {
                View div = new View(this);
                div.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                // Context.getColor exists only from API 23. Older devices use the Resources
                // variant.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // use pre-Marshmallow method
                    div.setBackgroundColor(getResources().getColor(R.color.color_respuesta_separator));
                } else {
                    // use marshmallow version
                    div.setBackgroundColor(ColorHelper.getColor(QuestionsAnswersActivity.this, R.color.color_respuesta_separator));
                }
                ui_answerContainer.addView(div);
            }
            RelativeLayout v = (RelativeLayout)inflater.inflate(R.layout.respuesta_list_item, ui_answerContainer, false);
            TextView tv_respuesta = v.findViewById(R.id.respuesta_item_text);
            ImageView iv_resultado = v.findViewById(R.id.respuesta_item_icon);

            // Ocultar iv_resultado hasta que el usuario resuelva
            iv_resultado.setVisibility(View.GONE);
            tv_respuesta.setText(respuesta.getDescription());
            // resolver reads this tag to learn whether the row is correct.
            v.setTag(respuesta);
            // Selected marks the user's choice. Activated is reserved for the grading result, so
            // both start cleared.
            v.setSelected(false);
            v.setActivated(false);
            ui_answerContainer.addView(v);
            v.setOnClickListener(listenerClickRespuesta);

        } // recorrer todas las respuestas para generar los elementos UI

    } // reiniciarQuestion


} // clase
