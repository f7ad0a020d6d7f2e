/*
 * Robolectric tests for HtmlWebViewActivity: which file the home button requests, that the page
 * loads from the app's assets and logs an analytics view_item event, how links are routed, and
 * that the back button closes the screen. pagina builds the activity directly with the file name
 * in ARG_NAME_WHICHFILE.
 */
package com.synolor.manualesamir.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.synolor.manualesamir.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Páginas HTML y evento de analytics al mostrarlas. */
public class HtmlWebViewTest extends PruebaBase {

    private static HtmlWebViewActivity pagina(String fichero) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlWebViewActivity.class)
                .putExtra(HtmlWebViewActivity.ARG_NAME_WHICHFILE, fichero);
        return Robolectric.buildActivity(HtmlWebViewActivity.class, intent).setup().get();
    }

    @Test
    public void acercaDeDesdeHome() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, entrar()).setup().get();
        home.findViewById(R.id.boton_acerca_de).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(HtmlWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("acerca_de.html", intent.getStringExtra(HtmlWebViewActivity.ARG_NAME_WHICHFILE));
    }

    @Test
    public void sinSesionCargaLaPaginaYEnviaElEvento() {
        HtmlWebViewActivity activity = pagina("acerca_de.html");
        assertFalse(activity.isFinishing());
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        // The file name is resolved under the html folder of the app's assets.
        assertEquals("file:///android_asset/html/acerca_de.html", shadowOf(webView).getLastLoadedUrl());
        boolean enviado = false;
        // The event is checked through the FirebaseAnalytics log tag: some entry must mention
        // view_item together with the page's analytics name.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
            enviado |= item.msg.contains("view_item") && item.msg.contains("item_name=" + activity.getString(R.string.analytics_pagina_acerca_de));
        assertTrue(enviado);
    }

    @Test
    public void enlaces() {
        HtmlWebViewActivity activity = pagina("acerca_de.html");
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        WebViewClient cliente = shadowOf(webView).getWebViewClient();

        // Each getNextStartedActivity call removes the intent it returns, so every assertion sees
        // only what the preceding shouldOverrideUrlLoading call started.
        assertTrue(cliente.shouldOverrideUrlLoading(webView, "mailto:soporte@example.com"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(cliente.shouldOverrideUrlLoading(webView, "tel:+34900000000"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        // Asset pages return false and start nothing, so the WebView loads them itself; mail,
        // phone and web links are handed to other apps through SENDTO, DIAL and VIEW.
        assertFalse(cliente.shouldOverrideUrlLoading(webView, "file:///android_asset/html/ayuda.html"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(cliente.shouldOverrideUrlLoading(webView, "https://www.example.com/"));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.com/", web.getDataString());
    }

    @Test
    public void botonVolverCierra() {
        HtmlWebViewActivity activity = pagina("ayuda.html");
        activity.findViewById(R.id.boton_volver_webview).performClick();
        assertTrue(activity.isFinishing());
    }
}
