/*
 * Enumerates the web services, each with the value sent as the "servicio" parameter and a message
 * to show the user on failure. newJsonInstance seeds a fresh parameter object that callers extend
 * and then pass to Herramientas.buildRequestURL, so every query starts with the servicio
 * parameter.
 */
package com.synolor.manualesamir.webservices;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servicios web de la aplicación. Todos comparten la ruta /ws y se distinguen por el parámetro
 * "servicio".
 */
public enum JSONWSREQUEST {

    WS_USUARIO_LOGIN("usuarioLogin", "No se ha podido iniciar sesión. Inténtalo de nuevo más tarde"),
    WS_HANDBOOK_QUESTION("handbookQuestion", "No se ha podido obtener la pregunta. Inténtalo de nuevo más tarde");

    private final String nombreServicio;
    private final String msgError;

    JSONWSREQUEST(String nombreServicio, String msgError) {
        this.nombreServicio = nombreServicio;
        this.msgError = msgError;
    }

    public String getNombreServicio() {
        return nombreServicio;
    }

    /**
     * @return mensaje para el usuario cuando la petición falla
     */
    public String getMsgError() {
        return msgError;
    }

    /**
     * @return parámetros de una nueva petición que ya nombran el servicio
     */
    public JSONObject newJsonInstance() throws JSONException {
        // A new object on every call, so parameters added for one request never leak into another.
        JSONObject parametros = new JSONObject();
        parametros.put("servicio", nombreServicio);
        return parametros;
    }
}
