/*
 * Builds the query string appended to web-service requests from a JSONObject of parameters.
 */
package com.synolor.manualesamir.tools;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

public final class Herramientas {

    private Herramientas() {
    }

    /**
     * Construye la query de una petición a los servicios web con los parámetros dados.
     * @return "?clave=valor&clave2=valor2", con claves y valores codificados para una URL
     */
    public static String buildRequestURL(JSONObject parametros) throws JSONException, UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        Iterator<String> claves = parametros.keys();
        while (claves.hasNext()) {
            String clave = claves.next();
            // The first pair gets '?' and later ones '&', in the order keys() yields them; keys
            // and values are form-encoded, so servicio=usuarioLogin and user "a b" give
            // "?servicio=usuarioLogin&user=a+b". An empty object yields an empty string.
            query.append(query.length() == 0 ? '?' : '&')
                    .append(URLEncoder.encode(clave, "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(parametros.get(clave).toString(), "UTF-8"));
        }
        return query.toString();
    }
}
