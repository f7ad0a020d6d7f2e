/*
 * Holds one Volley RequestQueue for the whole process, created lazily on the first getInstance
 * call. Its HTTP stack rewrites every request URL just before sending, redirecting it to the
 * server named in the PROPIEDAD_SERVIDOR system property whenever that property is set.
 */
package com.synolor.manualesamir.webservices;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * La cola de peticiones Volley compartida por toda la aplicación.
 */
public final class SingletonRequestQueue {

    /**
     * Propiedad de sistema que, si tiene valor (p. ej. http://127.0.0.1:8080), sustituye el
     * esquema y el host de todas las peticiones para que vayan a ese servidor.
     */
    public static final String PROPIEDAD_SERVIDOR = "manualesamir.servidor";

    private static SingletonRequestQueue instance;
    private final RequestQueue requestQueue;

    private SingletonRequestQueue(Context context) {
        // Only the application context is kept, so the queue does not hold on to whichever
        // activity asked for it first.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String url) {
                String servidor = System.getProperty(PROPIEDAD_SERVIDOR);
                // The property is read on every request, so setting it after the queue exists
                // still applies. The regex matches the scheme, "://" and the host up to the first
                // '/' or '?', so the path and query are kept.
                return servidor == null ? url : url.replaceFirst("^[^:/]+://[^/?]+", servidor);
            }
        }));
    }

    public static synchronized SingletonRequestQueue getInstance(Context context) {
        if (instance == null)
            instance = new SingletonRequestQueue(context);
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
