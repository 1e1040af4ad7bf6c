/*
 * Shows staff the reported problems as a scrolling list. On creation it applies the theme, wires
 * the toolbar and list views and shows the spinner. It then refreshes the department cache and
 * only afterwards requests /api/problems with the stored Basic credentials, so rows can show
 * department display names. The request runs on an OkHttp background thread, and every outcome is
 * posted back to the main thread, either by installing a ProblemAdapter over the parsed JSON array
 * or through showError, and both paths hide the spinner.
 */
package com.fendalia.myproblem;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Liste des problèmes signalés, pour le personnel connecté.
 */
public class ProblemListActivity extends AppCompatActivity {

    private static final String TAG = "ProblemListActivity";
    /**
     * Same preference file that ServerConfig reads; loadProblems takes the stored Basic
     * credentials from it.
     */
    private static final String PREF_NAME = "MyProblemPrefs";

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView tvEmptyState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated layout is styled by it.
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_problem_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        recyclerView = findViewById(R.id.recyclerViewProblems);
        progressBar = findViewById(R.id.progressBar);
        tvEmptyState = findViewById(R.id.tvEmptyState);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The spinner stays visible until loadProblems ends, either in the adapter being set or in
        // showError.
        progressBar.setVisibility(View.VISIBLE);
        // Les noms des départements viennent du cache, rafraîchi avant la liste
        DepartmentManager.fetchDepartments(this, false, new DepartmentManager.DepartmentCallback() {
            @Override
            public void onSuccess(List<Department> departments) {
                loadProblems();
            }

            @Override
            public void onError(String message) {
                // A failed department refresh still loads the list; row labels then come from
                // getDisplayName without a fresh cache.
                loadProblems();
            }
        });
    }

    private void loadProblems() {
        // The stored value is sent as is after "Basic ", and a new client with 15-second connect
        // and read timeouts is built on each load.
        String credentials = LoginActivity.getCredentials(getSharedPreferences(PREF_NAME, MODE_PRIVATE));
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(ServerConfig.getApiBase(this) + "/api/problems")
                .header("Authorization", "Basic " + credentials)
                .get()
                .build();

        // enqueue runs the request off the main thread, and both callbacks run on an OkHttp
        // worker, so every view change below goes through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "Error fetching problems: " + e.getMessage());
                showError("Impossible de se connecter au serveur");
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String body;
                try {
                    // A missing body becomes "", which fails JSON parsing on a success status and
                    // shows the parse error instead of an empty list.
                    body = response.body() != null ? response.body().string() : "";
                } catch (IOException e) {
                    // A read failure while draining the body is reported exactly like a network
                    // failure.
                    onFailure(call, e);
                    return;
                }
                // The body is read before the status is checked; a non-2xx status such as 401
                // shows "Erreur 401" and the body is dropped.
                if (!response.isSuccessful()) {
                    showError("Erreur " + response.code());
                    return;
                }
                try {
                    // Parsing happens on the worker thread and only view updates are posted; an
                    // array "[]" installs an adapter with no rows and shows the empty-state text.
                    JSONArray problems = new JSONArray(body);
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        recyclerView.setAdapter(new ProblemAdapter(problems));
                        tvEmptyState.setVisibility(problems.length() == 0 ? View.VISIBLE : View.GONE);
                    });
                } catch (JSONException e) {
                    showError("Erreur de parsing: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Callable from the OkHttp thread because all its work is posted to the main thread; it hides
     * the spinner, shows the empty-state view and a long toast.
     */
    private void showError(String message) {
        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            tvEmptyState.setVisibility(View.VISIBLE);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Maps the server's three status codes to French labels; any other value, for example
     * "archive", is shown unchanged.
     */
    private static String statusLabel(String status) {
        switch (status) {
            case "non_traite": return "Non traité";
            case "en_cours": return "En cours";
            case "resolu": return "Résolu";
            default: return status;
        }
    }

    /**
     * Reads rows directly from the parsed JSONArray, so the row count is whatever length the array
     * has when the list asks.
     */
    private class ProblemAdapter extends RecyclerView.Adapter<ProblemAdapter.ViewHolder> {

        private final JSONArray problems;

        ProblemAdapter(JSONArray problems) {
            this.problems = problems;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(ProblemListActivity.this)
                    .inflate(R.layout.item_problem, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Fields are read with optString, so a missing key shows an empty string rather than
            // throwing; the department slug drives both the label text and its background colour.
            JSONObject problem = problems.optJSONObject(position);
            String slug = problem.optString("department");
            holder.tvDescription.setText(problem.optString("description"));
            // The label comes from the department cache refreshed in onCreate, so slug "rh" shows
            // "Ressources humaines" once that cache is filled.
            holder.tvDepartment.setText(DepartmentManager.getDisplayName(ProblemListActivity.this, slug));
            holder.tvDepartment.setBackgroundColor(DepartmentManager.getColor(slug));
            holder.tvStatus.setText(statusLabel(problem.optString("status")));
            holder.tvDate.setText(problem.optString("created_at"));
        }

        @Override
        public int getItemCount() {
            return problems.length();
        }

        /**
         * Looks up the four text views once per inflated row so binding does not repeat
         * findViewById.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvDescription, tvDepartment, tvStatus, tvDate;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvDescription = itemView.findViewById(R.id.tvDescription);
                tvDepartment = itemView.findViewById(R.id.tvDepartment);
                tvStatus = itemView.findViewById(R.id.tvStatus);
                tvDate = itemView.findViewById(R.id.tvDate);
            }
        }
    }
}
