/*
 * Reader that loads the password-protected PDF named in the intent with PdfBox, renders one page
 * at a time into an ImageView and moves with previous and next buttons. pagina is the zero-based
 * index of the page on screen and changes only after a successful render. If the document cannot
 * be opened, the activity shows a toast and finishes before any renderer or listeners exist;
 * onDestroy copes with that by closing only a loaded document.
 */
package com.synolor.manualesamir.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.synolor.manualesamir.R;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

/**
 * Lector de los manuales: abre el PDF de la ruta PDFPath con el password PDFPswd y muestra sus
 * páginas desde GOTO_PAGE, o desde la primera si es negativa.
 */
public class PDFLectorActivity extends ActivityBase {

    private static final boolean D = true;
    private static final String TAG = "PDFLectorActivity";

    private PDDocument documento;
    private PDFRenderer renderer;
    private int pagina;
    private ImageView imagenPagina;
    private TextView textoPagina;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_lector);
        imagenPagina = findViewById(R.id.pdf_imagen);
        textoPagina = findViewById(R.id.pdf_pagina);

        // PdfBox's resource loader has to be initialised before PDDocument.load is called.
        PDFBoxResourceLoader.init(getApplicationContext());
        try {
            documento = PDDocument.load(new File(getIntent().getStringExtra("PDFPath")), getIntent().getStringExtra("PDFPswd"));
        } catch (IOException e) {
            // fichero que no está o password incorrecto
            if (D) Log.e(TAG, "No se ha podido abrir el manual", e);
            Toast.makeText(this, R.string.pdf_error_apertura, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        renderer = new PDFRenderer(documento);

        findViewById(R.id.pdf_anterior).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarPagina(pagina - 1);
            }
        });
        findViewById(R.id.pdf_siguiente).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarPagina(pagina + 1);
            }
        });
        // A missing GOTO_PAGE reads as -1 and Math.max turns any negative into 0; for example,
        // GOTO_PAGE 1 shows the second page, labelled "Página 2 de 3" for a three-page file.
        mostrarPagina(Math.max(0, getIntent().getIntExtra("GOTO_PAGE", -1)));
    }

    private void mostrarPagina(int nueva) {
        // Out-of-range requests are ignored, so Next on the last page or Previous on the first
        // leaves the display unchanged.
        if (nueva < 0 || nueva >= documento.getNumberOfPages())
            return;
        try {
            imagenPagina.setImageBitmap(renderer.renderImage(nueva));
            pagina = nueva;
            // The label is one-based: index 2 of a three-page document shows as page 3 of 3.
            textoPagina.setText(getString(R.string.pdf_pagina, pagina + 1, documento.getNumberOfPages()));
        } catch (IOException e) {
            if (D) Log.e(TAG, "No se ha podido mostrar la página " + nueva, e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // documento stays null when loading failed, because onCreate returned early.
        if (documento != null) {
            try {
                documento.close();
            } catch (IOException e) {
                if (D) Log.e(TAG, "Error al cerrar el manual", e);
            }
        }
    }
}
