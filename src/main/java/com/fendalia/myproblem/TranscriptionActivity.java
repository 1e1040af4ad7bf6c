/*
 * Sends an audio attachment to the server for transcription in a language the user picks, then
 * lets the user ask for a translation of it. onCreate reads the problem and attachment ids from
 * the launching intent, binds the views, wires the listeners and checks the ids. The toggle group
 * keeps selectedLanguage current, and startTranscription sends it with Basic auth through OkHttp,
 * asynchronously. Each response is read on OkHttp's background thread and then handed to the UI
 * thread, which shows either the result (showResult) or an error (showError, which restores the
 * transcription controls). After a transcription succeeds, startTranslation posts to a second
 * endpoint and fills the translation card.
 */
package com.fendalia.myproblem;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for audio transcription and translation.
 * Allows users to select a language, get the transcription,
 * and optionally translate it.
 */
public class TranscriptionActivity extends AppCompatActivity {

    /**
     * Log tag shared by every Log call in this activity.
     */
    private static final String TAG = "TranscriptionActivity";
    /**
     * Name of the private preferences file that LoginActivity.getCredentials reads the stored
     * credentials from.
     */
    private static final String PREF_NAME = "MyProblemPrefs";

    /**
     * Intent extra keys; callers pass the problem and attachment ids as ints, and a missing id
     * reads back as -1.
     */
    public static final String EXTRA_PROBLEM_ID = "problem_id";
    public static final String EXTRA_ATTACHMENT_ID = "attachment_id";
    /**
     * The audio path is read from the extras and only ever logged here; requests identify the
     * audio by attachment id.
     */
    public static final String EXTRA_AUDIO_PATH = "audio_path";

    // Views
    private MaterialButtonToggleGroup languageToggleGroup;
    /**
     * The four language buttons inside languageToggleGroup; the listener maps their view ids to
     * language codes.
     */
    private MaterialButton btnArabic, btnFrench, btnEnglish, btnChinese;
    private Button btnStartTranscription;
    private MaterialButton btnTranslate;
    private ProgressBar progressBar, translationProgressBar;
    private LinearLayout resultLayout;
    private TextView tvTranscribedText, tvSelectedLanguage;
    private TextView tvTranslatedText, tvTranslationLanguage;
    private MaterialCardView languageSelectionCard;
    private MaterialCardView translationCardView;

    // Data
    private int problemId;
    private int attachmentId;
    private String audioPath;
    /**
     * Starts as "fr" to match the French button that initViews checks; it is sent as the request's
     * "language" field and labels the result.
     */
    private String selectedLanguage = "fr"; // Default language

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_transcription);

        // Get data from intent
        problemId = getIntent().getIntExtra(EXTRA_PROBLEM_ID, -1);
        attachmentId = getIntent().getIntExtra(EXTRA_ATTACHMENT_ID, -1);
        audioPath = getIntent().getStringExtra(EXTRA_AUDIO_PATH);

        Log.d(TAG, "Received: problemId=" + problemId + ", attachmentId=" + attachmentId + ", audioPath=" + audioPath);

        // Setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Transcription audio");
        }

        // Initialize views
        initViews();

        // Setup listeners
        setupListeners();

        // Validate data
        if (problemId == -1 || attachmentId == -1) {
            Toast.makeText(this, "Erreur: données audio manquantes", Toast.LENGTH_LONG).show();
            btnStartTranscription.setEnabled(false);
        }
    }

    private void initViews() {
        languageToggleGroup = findViewById(R.id.languageToggleGroup);
        btnArabic = findViewById(R.id.btnArabic);
        btnFrench = findViewById(R.id.btnFrench);
        btnEnglish = findViewById(R.id.btnEnglish);
        btnChinese = findViewById(R.id.btnChinese);
        btnStartTranscription = findViewById(R.id.btnStartTranscription);
        btnTranslate = findViewById(R.id.btnTranslate);
        progressBar = findViewById(R.id.progressBar);
        translationProgressBar = findViewById(R.id.translationProgressBar);
        resultLayout = findViewById(R.id.resultLayout);
        tvTranscribedText = findViewById(R.id.tvTranscribedText);
        tvSelectedLanguage = findViewById(R.id.tvSelectedLanguage);
        tvTranslatedText = findViewById(R.id.tvTranslatedText);
        tvTranslationLanguage = findViewById(R.id.tvTranslationLanguage);
        languageSelectionCard = findViewById(R.id.languageSelectionCard);
        translationCardView = findViewById(R.id.translationCardView);

        // Default selection: French
        btnFrench.setChecked(true);
    }

    private void setupListeners() {
        // Language selection
        languageToggleGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (isChecked) {
                if (checkedId == R.id.btnArabic) {
                    selectedLanguage = "ar";
                } else if (checkedId == R.id.btnFrench) {
                    selectedLanguage = "fr";
                } else if (checkedId == R.id.btnEnglish) {
                    selectedLanguage = "en";
                } else if (checkedId == R.id.btnChinese) {
                    selectedLanguage = "zh";
                }
                Log.d(TAG, "Selected language: " + selectedLanguage);
            }
        });

        // Start transcription
        btnStartTranscription.setOnClickListener(v -> startTranscription());

        // Translate
        btnTranslate.setOnClickListener(v -> startTranslation());
    }

    /**
     * Locks the transcription controls, builds a POST to the transcribe endpoint and enqueues it;
     * the controls are restored only by showError, or replaced by showResult on success.
     */
    private void startTranscription() {
        // Disable button and show progress
        btnStartTranscription.setEnabled(false);
        btnStartTranscription.setText("Transcription en cours...");
        progressBar.setVisibility(View.VISIBLE);
        languageSelectionCard.setAlpha(0.5f);

        // Get credentials
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // The returned value is put verbatim after "Basic " in the Authorization header.
        String credentials = LoginActivity.getCredentials(prefs);

        // Create API client
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();

        // Create JSON body
        JSONObject jsonBody = new JSONObject();
        // put declares JSONException; if it throws, showError restores the controls and no request
        // is sent.
        try {
            jsonBody.put("attachment_id", attachmentId);
            jsonBody.put("language", selectedLanguage);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSON body: " + e.getMessage());
            showError("Erreur lors de la préparation de la requête");
            return;
        }

        // The problem id goes into the path. For example, problemId 7 gives the API base followed
        // by "/api/problems/7/transcribe".
        String url = ServerConfig.getApiBase(this) + "/api/problems/" + problemId + "/transcribe";
        Log.d(TAG, "Transcription URL: " + url);
        Log.d(TAG, "Request body: " + jsonBody.toString());

        RequestBody body = RequestBody.create(
                jsonBody.toString(),
                MediaType.parse("application/json; charset=utf-8")
        );

        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Basic " + credentials)
                .header("Content-Type", "application/json")
                .post(body)
                .build();

        // enqueue returns at once and runs the callbacks on an OkHttp background thread, so every
        // view change below goes through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "Transcription request failed: " + e.getMessage());
                runOnUiThread(() -> showError("Impossible de se connecter au serveur"));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String responseBody;
                try {
                    // The body is read here, off the main thread, because string() does blocking
                    // I/O and can consume the body only once; a null body becomes "". A read
                    // failure is routed to onFailure, so the user sees the connection error.
                    responseBody = response.body() != null ? response.body().string() : "";
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                Log.d(TAG, "Transcription response: " + response.code() + " - " + responseBody);

                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);

                    // isSuccessful means a 2xx code, but the body must also contain a
                    // "transcription" key; a 2xx response without it or with non-JSON content
                    // still ends in showError.
                    if (response.isSuccessful()) {
                        try {
                            JSONObject json = new JSONObject(responseBody);
                            if (json.has("transcription")) {
                                String transcription = json.getString("transcription");
                                showResult(transcription);
                            } else {
                                showError("Erreur: réponse invalide du serveur");
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Error parsing response: " + e.getMessage());
                            showError("Erreur lors du traitement de la réponse");
                        }
                    } else {
                        // Handle error response
                        String errorMessage;
                        // On an error status the server's "error" field is preferred. A body that
                        // is not JSON gives the code plus the raw body, so a 500 with an empty
                        // body shows "Erreur 500: ".
                        try {
                            JSONObject errorJson = new JSONObject(responseBody);
                            errorMessage = errorJson.has("error")
                                    ? errorJson.getString("error")
                                    : "Erreur lors de la transcription";
                        } catch (JSONException e) {
                            errorMessage = "Erreur " + response.code() + ": " + responseBody;
                        }
                        showError(errorMessage);
                    }
                });
            }
        });
    }

    /**
     * Replaces the language selection and start button with the result for the rest of this
     * screen; only the translate button stays available afterwards.
     */
    private void showResult(String transcription) {
        // Hide language selection and start button
        languageSelectionCard.setVisibility(View.GONE);
        btnStartTranscription.setVisibility(View.GONE);

        // Show result
        resultLayout.setVisibility(View.VISIBLE);
        tvTranscribedText.setText(transcription);
        // Uses the language that was selected when the result arrives, mapped to a display name by
        // getLanguageName.
        tvSelectedLanguage.setText(getLanguageName(selectedLanguage));

        // Show translate button
        btnTranslate.setVisibility(View.VISIBLE);

        Toast.makeText(this, "Transcription terminée", Toast.LENGTH_SHORT).show();
    }

    /**
     * Hides the translate button while the request is pending. Every failure path below shows it
     * again so the user can retry, and only a successful translation leaves it hidden.
     */
    private void startTranslation() {
        // Disable button and show progress
        btnTranslate.setVisibility(View.GONE);
        translationProgressBar.setVisibility(View.VISIBLE);

        // Get credentials
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String credentials = LoginActivity.getCredentials(prefs);

        // Create API client
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();

        // Create JSON body
        JSONObject jsonBody = new JSONObject();
        try {
            // Only the attachment id is sent; the target language is not chosen here and is read
            // back from the response.
            jsonBody.put("attachment_id", attachmentId);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSON body: " + e.getMessage());
            translationProgressBar.setVisibility(View.GONE);
            btnTranslate.setVisibility(View.VISIBLE);
            Toast.makeText(this, "Erreur lors de la préparation de la requête", Toast.LENGTH_SHORT).show();
            return;
        }

        // Same path scheme as the transcription call, ending in "/translate" instead.
        String url = ServerConfig.getApiBase(this) + "/api/problems/" + problemId + "/translate";
        Log.d(TAG, "Translation URL: " + url);
        Log.d(TAG, "Request body: " + jsonBody.toString());

        RequestBody body = RequestBody.create(
                jsonBody.toString(),
                MediaType.parse("application/json; charset=utf-8")
        );

        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Basic " + credentials)
                .header("Content-Type", "application/json")
                .post(body)
                .build();

        // As with transcription, the callbacks run off the main thread and switch to it before
        // touching views.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "Translation request failed: " + e.getMessage());
                runOnUiThread(() -> {
                    translationProgressBar.setVisibility(View.GONE);
                    btnTranslate.setVisibility(View.VISIBLE);
                    Toast.makeText(TranscriptionActivity.this,
                            "Impossible de se connecter au serveur", Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String responseBody;
                try {
                    // Same single read of the body as in the transcription callback, with read
                    // failures routed to onFailure.
                    responseBody = response.body() != null ? response.body().string() : "";
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                Log.d(TAG, "Translation response: " + response.code() + " - " + responseBody);

                runOnUiThread(() -> {
                    translationProgressBar.setVisibility(View.GONE);

                    if (response.isSuccessful()) {
                        try {
                            JSONObject json = new JSONObject(responseBody);
                            if (json.has("translation")) {
                                String translation = json.getString("translation");
                                // optString falls back to "en" when the server omits
                                // target_language, so the label then reads "Anglais".
                                String targetLang = json.optString("target_language", "en");

                                // Show translation card
                                translationCardView.setVisibility(View.VISIBLE);
                                tvTranslatedText.setText(translation);
                                tvTranslationLanguage.setText(getLanguageName(targetLang));
                                btnTranslate.setVisibility(View.GONE);

                                Toast.makeText(TranscriptionActivity.this,
                                        "Traduction terminée", Toast.LENGTH_SHORT).show();
                            } else {
                                btnTranslate.setVisibility(View.VISIBLE);
                                Toast.makeText(TranscriptionActivity.this,
                                        "Erreur: réponse invalide", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Error parsing translation response: " + e.getMessage());
                            btnTranslate.setVisibility(View.VISIBLE);
                            Toast.makeText(TranscriptionActivity.this,
                                    "Erreur lors du traitement de la réponse", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // The button is shown again before the message is built, so the user can
                        // retry whatever the error body contains.
                        btnTranslate.setVisibility(View.VISIBLE);
                        String errorMessage;
                        try {
                            JSONObject errorJson = new JSONObject(responseBody);
                            errorMessage = errorJson.has("error")
                                    ? errorJson.getString("error")
                                    : "Erreur lors de la traduction";
                        } catch (JSONException e) {
                            // Unlike the transcription path, a non-JSON error body is not appended
                            // here; the toast shows only the status code, for example "Erreur
                            // 404".
                            errorMessage = "Erreur " + response.code();
                        }
                        Toast.makeText(TranscriptionActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Resets only the transcription controls and is called only from the transcription path;
     * translation errors restore their own button and progress bar inline.
     */
    private void showError(String message) {
        progressBar.setVisibility(View.GONE);
        btnStartTranscription.setEnabled(true);
        btnStartTranscription.setText("Lancer la transcription");
        languageSelectionCard.setAlpha(1.0f);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the four codes to French display names; any other non-null code is shown upper-cased,
     * for example "de" becomes "DE".
     */
    private String getLanguageName(String code) {
        switch (code) {
            case "ar": return "Arabe";
            case "fr": return "Français";
            case "en": return "Anglais";
            case "zh": return "Chinois";
            default: return code.toUpperCase();
        }
    }

    /**
     * The toolbar's Up arrow (enabled in onCreate) is handled as a Back press; other items go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
