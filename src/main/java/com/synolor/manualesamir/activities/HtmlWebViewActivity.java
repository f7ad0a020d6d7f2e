package com.synolor.manualesamir.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.synolor.manualesamir.R;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 *
 * Activity para mostrar un html de dentro de los assets de la aplicación como por ejemplo el de "Acerca de"
 *
 * Shows a page from assets/html. It is exempt from the login redirect in
 * ActivityBase.onResume.
 */

public class HtmlWebViewActivity extends ActivityBase {

    private final static boolean D = true;
    private final static String TAG = "HtmlWebViewActivity";
    public final static String ARG_NAME_WHICHFILE = "file_name";


    private WebView webView;
    private Button botonVolver;


    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_htmlwebview);

        webView = findViewById(R.id.webView);
        botonVolver = findViewById(R.id.boton_volver_webview);

        botonVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setDomStorageEnabled(false);

        //Control de la carga
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (D) Log.i(TAG,"Terminó la carga. Ponemos el webview como visible " + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The String overload handles older API levels and the WebResourceRequest overload
                // API 24 and up. Both route through proceedUrl.
                return proceedUrl(view,Uri.parse(url));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return proceedUrl(view,request.getUrl());
            }

            // Returns true when the link was handed to another app, or false to let this WebView
            // load it itself.
            private boolean proceedUrl(View view, Uri url){
                //Vamos a tratar las urls con el esquema mailto (envío de correo designado a una dirección de correo) y tel (llamada a un teléfono) para
                //lanzar las intent correspondientes que ocuparán todo el tamaño del dispositivo físico
                if (url!=null && !TextUtils.isEmpty(url.toString()) && url.toString().startsWith("mailto:")) {
                    //lanzamos el intent oportuno y return true
                    Intent intent = new Intent(Intent.ACTION_SENDTO, url);
                    startActivity(intent);
                    return true;
                }
                else if (url!=null && !TextUtils.isEmpty(url.toString()) && url.toString().startsWith("tel:")) {
                    //lanzamos el intent oportuno y return true
                    Intent intent = new Intent(Intent.ACTION_DIAL, url);
                    startActivity(intent);
                    return true;
                }
                else if (url!=null && !TextUtils.isEmpty(url.toString()) && url.toString().startsWith("file:")) {
                    //La uri es un file: la dejamos pasar por aquí y que la tramite este webview.
                    return false;
                }
                else {
                    // Any other scheme, such as http or https, opens in an external app, not in
                    // this WebView.
                    startActivity(new Intent(Intent.ACTION_VIEW, url));
                    return true;
                }
            }

        });


        //Cargamos el html interno que corresponda al file name recibido
        String file_name = getIntent().getStringExtra(ARG_NAME_WHICHFILE);
        if (!TextUtils.isEmpty(file_name)){
            StringBuilder urlBuilder = new StringBuilder("file:///android_asset/html/");
            urlBuilder.append(file_name);
            webView.loadUrl(urlBuilder.toString());
            if (D) Log.d(TAG, "Loading pagina desde: "+urlBuilder.toString());
        } else {
            if (D)Log.w(TAG, "No llega el intent extra con el filename a mostrar. Webview vacío");
        }


    }

    @Override
    protected void onResume(){
        super.onResume();
        // Runs on every resume, so one view_item event is logged each time the page comes back to
        // the foreground. File names other than the three listed are not logged.
        String filename=getIntent().getStringExtra(ARG_NAME_WHICHFILE);
        if (!TextUtils.isEmpty(filename)){
            Bundle bundle = new Bundle();
            switch (filename) {
                case "acerca_de.html": bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.analytics_pagina_acerca_de));
                    enviarEventoAnalytics(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                    break;
                case "ayuda.html": bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.analytics_pagina_ayuda));
                    enviarEventoAnalytics(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                    break;
                case "aviso_legal.html": bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.analytics_pagina_aviso_legal));
                    enviarEventoAnalytics(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                    break;
            }
        }
    }

}
