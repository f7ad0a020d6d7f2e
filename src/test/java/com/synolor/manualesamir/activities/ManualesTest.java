/*
 * Robolectric tests covering the path from login to reading: the sync stores the manuals,
 * HomeActivity lists them and opens the reader, and PDFLectorActivity honours the start page, the
 * page bounds and the password. lector builds a reader intent straight from a PDF in stubs/datos
 * without any sync, and pagina reads the page label.
 */
package com.synolor.manualesamir.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.synolor.manualesamir.Datos;
import com.synolor.manualesamir.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Sincronización de la cuenta, lista de manuales y lector de PDF. */
public class ManualesTest extends PruebaBase {

    private static Intent lector(String fichero, String password, int pagina) {
        return new Intent(RuntimeEnvironment.getApplication(), PDFLectorActivity.class)
                .putExtra("PDFPath", new File("stubs/datos", fichero).getAbsolutePath())
                .putExtra("PDFPswd", password)
                .putExtra("GOTO_PAGE", pagina);
    }

    private static String pagina(PDFLectorActivity lector) {
        return ((TextView) lector.findViewById(R.id.pdf_pagina)).getText().toString();
    }

    @Test
    public void loginSincronizaLosManualesQueHomeListaYAbre() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, entrar()).setup().get();
        ListView lista = (ListView) home.findViewById(R.id.lista_manuales);
        // Titles appear in the order Datos stores them, which follows the order of the login's
        // manual list.
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("Manual de Cardiología", lista.getAdapter().getItem(0));
        assertEquals("Manual de Neurología", lista.getAdapter().getItem(1));

        shadowOf(lista).performItemClick(0);
        Intent abre = shadowOf(home).getNextStartedActivity();
        assertEquals(PDFLectorActivity.class.getName(), abre.getComponent().getClassName());
        assertEquals("corazon", abre.getStringExtra("PDFPswd"));
        File fichero = new File(abre.getStringExtra("PDFPath"));
        assertTrue(fichero.isFile());
        // The reader receives the synced copy under the app's files folder, not the source file in
        // stubs/datos.
        assertTrue(fichero.getPath().startsWith(home.getFilesDir().getPath()));
        // abrirPdf pide la página -1: el lector empieza por la primera
        PDFLectorActivity lector = Robolectric.buildActivity(PDFLectorActivity.class, abre).setup().get();
        assertEquals("Página 1 de 3", pagina(lector));
    }

    @Test
    public void elLoginDeOtroUsuarioBorraLosManualesAnteriores() throws Exception {
        entrar();
        File carpeta = new File(RuntimeEnvironment.getApplication().getFilesDir(), "manuales");
        // After the first login both manuals are on disk as <id>.pdf files.
        assertEquals(2, carpeta.list().length);
        LoginActivity login = login("luis", "luis-2026");
        // The login screen starts the next activity only from sincronizacionTerminada, so waiting
        // for it means the sync, including the deletion, has finished.
        esperar(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(0, carpeta.list().length);
        assertEquals(0, Datos.getManuales().length());
    }

    @Test
    public void lectorAbiertoEnUnaPagina() throws Exception {
        entrar();
        PDFLectorActivity lector = Robolectric.buildActivity(PDFLectorActivity.class, lector("cardiologia.pdf", "corazon", 1)).setup().get();
        assertEquals("Página 2 de 3", pagina(lector));
        lector.findViewById(R.id.pdf_siguiente).performClick();
        assertEquals("Página 3 de 3", pagina(lector));
        lector.findViewById(R.id.pdf_siguiente).performClick();
        // Index 3 is not below the three-page count, so mostrarPagina ignores it and the label
        // stays on 3 of 3.
        assertEquals("Página 3 de 3", pagina(lector));
    }

    @Test
    public void passwordIncorrectaDaElMensajeYCierra() throws Exception {
        entrar();
        PDFLectorActivity lector = Robolectric.buildActivity(PDFLectorActivity.class, lector("cardiologia.pdf", "neurona", 0)).setup().get();
        // A wrong password makes PDDocument.load throw, which takes the toast-and-finish path.
        assertEquals(lector.getString(R.string.pdf_error_apertura), ShadowToast.getTextOfLatestToast());
        assertTrue(lector.isFinishing());
    }
}
