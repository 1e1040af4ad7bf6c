package com.fendalia.myproblem;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gestionnaire de départements.
 * Gère le cache local (SharedPreferences), le CRUD via API REST,
 * la résolution du nom d'affichage et la couleur associée.
 */
public class DepartmentManager {

    /**
     * The department cache and the login credentials live in two separate preference files.
     */
    private static final String TAG = "DepartmentManager";
    private static final String PREF_NAME = "DepartmentCache";
    private static final String KEY_DEPARTMENTS = "departments_json";
    /**
     * Preference file passed to LoginActivity.getCredentials to build the Basic auth header.
     */
    private static final String PREF_LOGIN = "MyProblemPrefs";

    /** Palette de couleurs pour les départements */
    private static final int[] PALETTE = {
        Color.parseColor("#4CAF50"),  // vert
        Color.parseColor("#E91E63"),  // rose
        Color.parseColor("#00BCD4"),  // cyan
        Color.parseColor("#795548"),  // marron
        Color.parseColor("#607D8B"),  // gris bleu
        Color.parseColor("#FF5722"),  // rouge-orange
        Color.parseColor("#3F51B5"),  // indigo
        Color.parseColor("#CDDC39"),  // vert clair
        Color.parseColor("#009688"),  // teal
        Color.parseColor("#FFC107"),  // ambre
    };

    /**
     * Callback générique pour les opérations CRUD.
     */
    public interface ActionCallback {
        /**
         * Called on an OkHttp worker thread. httpCode is 0 when there is no HTTP response: a
         * network failure, or a failure to build the JSON body.
         */
        void onSuccess();
        void onError(int httpCode, String message);
    }

    /**
     * Callback pour la récupération de la liste des départements.
     */
    public interface DepartmentCallback {
        /**
         * Also called on an OkHttp worker thread, so callers must switch threads before touching
         * views.
         */
        void onSuccess(List<Department> departments);
        void onError(String message);
    }

    // ======================== CRUD API ========================

    /**
     * Récupère la liste des départements depuis le serveur.
     * @param context contexte Android
     * @param activeOnly true pour ne récupérer que les actifs, false pour tous
     * @param callback callback de résultat
     */
    public static void fetchDepartments(Context context, boolean activeOnly, DepartmentCallback callback) {
        // A new client is built for each call. This one sets 15-second connect and read timeouts.
        SharedPreferences prefs = context.getSharedPreferences(PREF_LOGIN, Context.MODE_PRIVATE);
        String auth = LoginActivity.getCredentials(prefs);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();

        String baseUrl = ServerConfig.getApiBase(context) + "/api/departments";
        String url = activeOnly ? baseUrl + "?active=1" : baseUrl;
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Basic " + auth)
                .get()
                .build();

        // enqueue returns immediately, and both callback methods run later on an OkHttp background
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Error fetching departments: " + e.getMessage());
                if (callback != null) callback.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    String body;
                    try {
                        // string() reads the whole body and closes it. A read failure goes through
                        // onFailure so callers see a single error path.
                        body = response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                    try {
                        JSONArray arr = new JSONArray(body);
                        List<Department> departments = Department.fromJsonArray(arr);
                        // Every successful fetch overwrites the cache, including an activeOnly
                        // one. After such a fetch, getDisplayName falls back to the capitalised
                        // slug for inactive departments.
                        cacheDepartments(context, departments);
                        if (callback != null) callback.onSuccess(departments);
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing departments: " + e.getMessage());
                        if (callback != null) callback.onError("Erreur de parsing: " + e.getMessage());
                    }
                } else {
                    // Closed here because the body is not read on this path.
                    response.close();
                    Log.e(TAG, "Error response: " + response.code());
                    if (callback != null) callback.onError("Erreur " + response.code());
                }
            }
        });
    }

    /**
     * Crée un nouveau département sur le serveur.
     * @param name nom du département
     * @param slug slug du département
     * @param isActive statut du département
     * @param callback résultat de l'opération
     */
    public static void createDepartment(Context context, String name, String slug, boolean isActive, ActionCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_LOGIN, Context.MODE_PRIVATE);
        String auth = LoginActivity.getCredentials(prefs);
        // Create and update set connect and write timeouts, and leave the read timeout at the
        // client default.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();

        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("slug", slug);
            // is_active is encoded as 1 or 0, the same form cacheDepartments writes.
            json.put("is_active", isActive ? 1 : 0);
        } catch (JSONException e) {
            // httpCode 0 marks a failure before any request was sent.
            if (callback != null) callback.onError(0, e.getMessage());
            return;
        }

        RequestBody body = RequestBody.create(
                json.toString(),
                MediaType.parse("application/json; charset=utf-8")
        );

        Request request = new Request.Builder()
                .url(ServerConfig.getApiBase(context) + "/api/departments")
                .header("Authorization", "Basic " + auth)
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) callback.onError(0, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    response.close();
                    if (callback != null) callback.onSuccess();
                } else {
                    // extractError consumes the body, which closes the response on this path.
                    String errMsg = extractError(response);
                    if (callback != null) callback.onError(response.code(), errMsg);
                }
            }
        });
    }

    /**
     * Met à jour un département existant sur le serveur.
     * @param id identifiant du département
     * @param name nouveau nom
     * @param slug nouveau slug
     * @param isActive nouveau statut
     * @param callback résultat de l'opération
     */
    public static void updateDepartment(Context context, int id, String name, String slug, boolean isActive, ActionCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_LOGIN, Context.MODE_PRIVATE);
        String auth = LoginActivity.getCredentials(prefs);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();

        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("slug", slug);
            json.put("is_active", isActive ? 1 : 0);
        } catch (JSONException e) {
            if (callback != null) callback.onError(0, e.getMessage());
            return;
        }

        RequestBody body = RequestBody.create(
                json.toString(),
                MediaType.parse("application/json; charset=utf-8")
        );

        Request request = new Request.Builder()
                .url(ServerConfig.getApiBase(context) + "/api/departments/" + id)
                .header("Authorization", "Basic " + auth)
                .put(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) callback.onError(0, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    response.close();
                    if (callback != null) callback.onSuccess();
                } else {
                    String errMsg = extractError(response);
                    if (callback != null) callback.onError(response.code(), errMsg);
                }
            }
        });
    }

    /**
     * Supprime un département du serveur.
     * @param id identifiant du département
     * @param callback résultat de l'opération
     */
    public static void deleteDepartment(Context context, int id, ActionCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_LOGIN, Context.MODE_PRIVATE);
        String auth = LoginActivity.getCredentials(prefs);
        // Only a connect timeout is set for delete.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(ServerConfig.getApiBase(context) + "/api/departments/" + id)
                .header("Authorization", "Basic " + auth)
                .delete()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) callback.onError(0, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    response.close();
                    if (callback != null) callback.onSuccess();
                } else {
                    String errMsg = extractError(response);
                    if (callback != null) callback.onError(response.code(), errMsg);
                }
            }
        });
    }

    // ======================== CACHE ========================

    /**
     * Retourne la liste des départements depuis le cache local.
     * @return liste des départements cachés, ou liste vide
     */
    public static List<Department> getCachedDepartments(Context context) {
        // Returns an empty list, never null, when nothing is cached or the stored JSON cannot be
        // parsed.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_DEPARTMENTS, null);
        if (json == null) {
            return new ArrayList<>();
        }
        try {
            JSONArray arr = new JSONArray(json);
            return Department.fromJsonArray(arr);
        } catch (JSONException e) {
            Log.e(TAG, "Error reading cache: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Sauvegarde la liste des départements dans le cache local.
     * @param context contexte Android
     * @param departments liste des départements à cacher
     */
    public static void cacheDepartments(Context context, List<Department> departments) {
        JSONArray arr = new JSONArray();
        // A department that fails to serialise is logged and skipped, and the rest are still
        // stored.
        for (Department d : departments) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("id", d.getId());
                obj.put("name", d.getName());
                obj.put("slug", d.getSlug());
                obj.put("is_active", d.isActive() ? 1 : 0);
                arr.put(obj);
            } catch (JSONException e) {
                Log.e(TAG, "Error caching department: " + e.getMessage());
            }
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // apply writes to disk in the background, but reads through SharedPreferences in the same
        // process see the new value at once.
        prefs.edit().putString(KEY_DEPARTMENTS, arr.toString()).apply();
    }

    /**
     * Résout un slug de département en nom d'affichage.
     * Recherche d'abord dans le cache, sinon utilise une capitalisation du slug.
     * @param context contexte Android
     * @param slug slug du département
     * @return nom d'affichage du département
     */
    public static String getDisplayName(Context context, String slug) {
        // A null slug gives an empty string, so the result can go straight into a TextView.
        if (slug == null) return "";
        // The whole cache is read and parsed on every call.
        List<Department> cached = getCachedDepartments(context);
        for (Department d : cached) {
            if (slug.equals(d.getSlug())) {
                return d.getName();
            }
        }
        // Fallback: capitalisation du slug
        if (slug.length() > 0) {
            // Example: "informatique" with no cached match becomes "Informatique". toUpperCase
            // uses the default locale.
            return slug.substring(0, 1).toUpperCase() + slug.substring(1);
        }
        return slug;
    }

    /**
     * Retourne une couleur cohérente pour un slug de département.
     * Couleurs fixes pour certains slugs, sinon un hash du slug choisit une couleur dans la palette.
     * @param slug slug du département
     * @return couleur associée au département
     */
    public static int getColor(String slug) {
        if (slug == null) return Color.GRAY;
        // These three slugs have fixed colours outside the palette, and every other slug goes
        // through the hash.
        switch (slug) {
            case "rh":
                return Color.parseColor("#2196F3");
            case "maintenance":
                return Color.parseColor("#FF9800");
            case "administration":
                return Color.parseColor("#9C27B0");
            default:
                // String.hashCode is fixed by the language, so a slug always maps to the same
                // colour. Example: a hash of 23 picks PALETTE[23 % 10], which is PALETTE[3].
                int hash = Math.abs(slug.hashCode());
                return PALETTE[hash % PALETTE.length];
        }
    }

    // ======================== HELPERS ========================

    /**
     * Extrait le message d'erreur depuis la réponse HTTP.
     */
    private static String extractError(Response response) {
        // Any problem falls back to "Erreur <code>": no body, an unreadable or non-JSON body, or
        // no "error" key. Reading the body also closes it.
        try {
            if (response.body() != null) {
                String body = response.body().string();
                JSONObject json = new JSONObject(body);
                if (json.has("error")) {
                    return json.getString("error");
                }
            }
        } catch (Exception ignored) {}
        return "Erreur " + response.code();
    }
}
