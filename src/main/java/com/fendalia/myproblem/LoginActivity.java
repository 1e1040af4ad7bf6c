/*
 * A login screen that checks a username and password against the server before opening the problem
 * list. login() encodes the pair as HTTP Basic credentials and sends an asynchronous GET. The
 * callback switches back to the UI thread to restore the form. Only on status 200 are the
 * credentials saved in private preferences, under the key that getCredentials later reads. The
 * activity then starts ProblemListActivity and closes itself.
 */
package com.fendalia.myproblem;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Connexion du personnel : vérifie les identifiants auprès du serveur,
 * les mémorise puis ouvre la liste des problèmes.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";
    private static final String PREF_NAME = "MyProblemPrefs";
    /**
     * Package-visible so other classes can use the same preference key as the one written here and
     * read in getCredentials.
     */
    static final String KEY_CREDENTIALS = "credentials";

    private TextInputEditText etUsername, etPassword;
    private Button btnLogin;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView so the inflated layout picks up the theme.
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_login);

        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        progressBar = findViewById(R.id.progressBar);

        btnLogin.setOnClickListener(v -> login());
    }

    private void login() {
        // A null Editable is treated as empty text. Only the username is trimmed; the password is
        // sent exactly as typed.
        String username = etUsername.getText() != null ? etUsername.getText().toString().trim() : "";
        String password = etPassword.getText() != null ? etPassword.getText().toString() : "";
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Veuillez saisir l'utilisateur et le mot de passe", Toast.LENGTH_SHORT).show();
            return;
        }

        // NO_WRAP keeps the Base64 on one line with no trailing newline, as a header value
        // requires; for example "ana:pw" becomes "YW5hOnB3".
        String credentials = Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
        // The button stays disabled while the request is in flight, which blocks a second
        // submission; both callbacks re-enable it.
        progressBar.setVisibility(View.VISIBLE);
        btnLogin.setEnabled(false);

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();

        // No dedicated login endpoint is used: a successful authenticated GET on the problem list
        // counts as valid credentials.
        Request request = new Request.Builder()
                .url(ServerConfig.getApiBase(this) + "/api/problems")
                .header("Authorization", "Basic " + credentials)
                .get()
                .build();

        // enqueue runs the call off the main thread, and OkHttp invokes these callbacks on a
        // background thread, so every view change is posted through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "Login request failed: " + e.getMessage());
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    btnLogin.setEnabled(true);
                    Toast.makeText(LoginActivity.this, "Impossible de se connecter au serveur", Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                int code = response.code();
                // Only the status code is needed, so the response is closed straight away to
                // release its body and connection.
                response.close();
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    btnLogin.setEnabled(true);
                    if (code == 200) {
                        // apply() writes asynchronously. finish() then takes this screen off the
                        // back stack, so Back from the list does not return to login.
                        getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit()
                                .putString(KEY_CREDENTIALS, credentials).apply();
                        startActivity(new Intent(LoginActivity.this, ProblemListActivity.class));
                        finish();
                    } else if (code == 401) {
                        Toast.makeText(LoginActivity.this, "Identifiants incorrects", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(LoginActivity.this, "Erreur " + code, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * @return les identifiants Basic (base64 de "utilisateur:mot de passe") mémorisés à la connexion
     */
    public static String getCredentials(SharedPreferences prefs) {
        // Returns an empty string when no login has succeeded yet.
        return prefs.getString(KEY_CREDENTIALS, "");
    }
}
