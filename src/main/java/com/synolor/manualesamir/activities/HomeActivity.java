/*
 * Main screen that lists the titles of the synced manuals and opens the tapped one in the PDF
 * reader through abrirPdf. The manuales array and the adapter are always rebuilt together in
 * cargarManuales, so list position i matches manuales index i. The list is reloaded in onResume
 * and again when the background sync reports completion, so it shows whatever Datos holds at that
 * moment.
 */
package com.synolor.manualesamir.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.synolor.manualesamir.Datos;
import com.synolor.manualesamir.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pantalla principal: los manuales del usuario y las páginas Acerca de, Aviso legal y Ayuda.
 */
public class HomeActivity extends ActivityBase {

    private ArrayAdapter<String> adaptador;
    private JSONArray manuales = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        ListView lista = findViewById(R.id.lista_manuales);
        adaptador = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        lista.setAdapter(adaptador);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from the same array the adapter was filled from, so the position picks the
                // manual whose title the row shows.
                JSONObject manual = manuales.optJSONObject(position);
                abrirPdf(HomeActivity.this, manual.optString("ruta"), manual.optString("password"));
            }
        });

        findViewById(R.id.boton_acerca_de).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAcercaDe();
            }
        });
        findViewById(R.id.boton_aviso_legal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvisoLegal();
            }
        });
        findViewById(R.id.boton_ayuda).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAyuda();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up manuals synced while another screen was on top.
        cargarManuales();
    }

    /**
     * Al terminar el relogeo en segundo plano, la lista muestra los manuales recién sincronizados.
     */
    @Override
    public void sincronizacionTerminada() {
        cargarManuales();
    }

    private void cargarManuales() {
        manuales = Datos.getManuales();
        // Clearing first keeps repeated loads from piling duplicate titles into the adapter.
        adaptador.clear();
        for (int i = 0; i < manuales.length(); i++)
            adaptador.add(manuales.optJSONObject(i).optString("titulo"));
    }
}
