/*
 * Stand-in for the app's web services, for the tests and the start example. It serves on loopback:
 * POST /ws?servicio=usuarioLogin&user=..&pwd=..  checks the user and password against datos/usuarios.json
 * and answers with the user's data and manuals; POST /ws?servicio=handbookQuestion&flavourCode=..&year=..
 * &question=..  looks the question up in datos/preguntas.json; GET /manuales/FILE serves the manuals'
 * PDF files of datos/. Point the app at it with the system property of SingletonRequestQueue.
 */
package com.synolor.manualesamir.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class ServidorWS {

    private final Path datos;
    private final HttpServer servidor;
    private final AtomicInteger peticionesWs = new AtomicInteger();

    public ServidorWS(Path datos) throws IOException {
        this.datos = datos;
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servidor.createContext("/ws", intercambio -> {
            peticionesWs.incrementAndGet();
            try {
                responder(intercambio, 200, "application/json", servicio(parametros(intercambio)).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                responder(intercambio, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        servidor.createContext("/manuales/", intercambio -> {
            Path fichero = datos.resolve(intercambio.getRequestURI().getPath().substring("/manuales/".length()));
            if (Files.isRegularFile(fichero))
                responder(intercambio, 200, "application/pdf", Files.readAllBytes(fichero));
            else
                responder(intercambio, 404, "text/plain", new byte[0]);
        });
        servidor.start();
    }

    /** @return http://127.0.0.1:PORT, the address for the app's setting */
    public String getUrl() {
        return "http://" + servidor.getAddress().getAddress().getHostAddress() + ":" + servidor.getAddress().getPort();
    }

    /** @return how many requests reached /ws */
    public int getPeticionesWs() {
        return peticionesWs.get();
    }

    public void stop() {
        servidor.stop(0);
    }

    private JSONObject servicio(Map<String, String> parametros) throws IOException, JSONException {
        JSONObject respuesta = new JSONObject().put("time", System.currentTimeMillis());
        String servicio = String.valueOf(parametros.get("servicio"));
        if (servicio.equals("usuarioLogin")) {
            JSONObject usuario = leer("usuarios.json").optJSONObject(String.valueOf(parametros.get("user")));
            if (usuario == null || !usuario.getString("pwd").equals(parametros.get("pwd")))
                return respuesta.put("exito", false).put("msg", "Usuario o contraseña incorrectos");
            JSONArray manuales = new JSONArray();
            JSONArray ficheros = usuario.getJSONArray("manuales");
            for (int i = 0; i < ficheros.length(); i++) {
                JSONObject manual = ficheros.getJSONObject(i);
                manuales.put(new JSONObject().put("id", manual.getLong("id")).put("titulo", manual.getString("titulo"))
                        .put("url", getUrl() + "/manuales/" + manual.getString("fichero")).put("password", manual.getString("password")));
            }
            return respuesta.put("exito", true).put("result", new JSONObject()
                    .put("user", usuario.getJSONObject("user")).put("manuales", manuales));
        }
        if (servicio.equals("handbookQuestion")) {
            String clave = parametros.get("flavourCode") + "/" + parametros.get("year") + "/" + parametros.get("question");
            JSONObject pregunta = leer("preguntas.json").optJSONObject(clave);
            if (pregunta == null)
                return respuesta.put("exito", false).put("msg", "No existe la pregunta " + clave);
            return respuesta.put("exito", true).put("result", new JSONObject().put("handbookQuestion", pregunta));
        }
        return respuesta.put("exito", false).put("msg", "Servicio desconocido: " + servicio);
    }

    private JSONObject leer(String fichero) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(datos.resolve(fichero)), StandardCharsets.UTF_8));
    }

    private static Map<String, String> parametros(HttpExchange intercambio) {
        Map<String, String> parametros = new HashMap<>();
        String query = intercambio.getRequestURI().getRawQuery();
        if (query != null) {
            for (String par : query.split("&")) {
                int igual = par.indexOf('=');
                if (igual > 0)
                    parametros.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                            URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
            }
        }
        return parametros;
    }

    private static void responder(HttpExchange intercambio, int estado, String tipo, byte[] cuerpo) throws IOException {
        intercambio.getResponseHeaders().set("Content-Type", tipo);
        intercambio.sendResponseHeaders(estado, cuerpo.length == 0 ? -1 : cuerpo.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(cuerpo);
        }
    }
}
