/*
 * Login screen that checks the two fields locally and, only when both are filled and a connection
 * is available, hands the credentials to lanzarLoggeo. When the resulting sync finishes,
 * sincronizacionTerminada moves on to HomeActivity.
 */
package com.synolor.manualesamir.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.synolor.manualesamir.R;

/**
 * Pantalla de login. Está exenta de la redirección al login de ActivityBase.onResume.
 */
public class LoginActivity extends ActivityBase {

    private EditText campoUsuario;
    private EditText campoPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        campoUsuario = findViewById(R.id.login_usuario);
        campoPassword = findViewById(R.id.login_password);
        findViewById(R.id.boton_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user name is trimmed but the password is taken as typed, so surrounding
                // spaces in the password are kept.
                String user = campoUsuario.getText().toString().trim();
                String password = campoPassword.getText().toString();
                // Empty fields are reported before connectivity is checked, so an offline user
                // with a blank field sees the empty-fields message.
                if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password))
                    Toast.makeText(LoginActivity.this, R.string.login_campos_vacios, Toast.LENGTH_LONG).show();
                else if (!isOnline())
                    Toast.makeText(LoginActivity.this, R.string.login_sin_conectividad, Toast.LENGTH_LONG).show();
                else
                    lanzarLoggeo(user, password);
            }
        });
    }

    /**
     * El login fue correcto y sus manuales ya están sincronizados: pasamos a la pantalla principal.
     */
    @Override
    public void sincronizacionTerminada() {
        startActivity(new Intent(this, HomeActivity.class));
        // finish removes the login from the back stack, so Back from the home screen does not
        // return here.
        finish();
    }
}
