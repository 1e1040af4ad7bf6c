/*
 * Lists, creates, updates and deletes users through the /api/users REST endpoint. Every public
 * method builds its request with request(), which joins the configured API base, "/api/users" and
 * an optional "/id" path and adds the stored Basic credentials, then enqueues it on a fresh OkHttp
 * client. fetchUsers parses the JSON array body into User objects, while the three write
 * operations share send, which turns a 2xx status into onSuccess and anything else into onError
 * with the HTTP code. Callbacks run on OkHttp's worker thread, not the main thread.
 */
package com.fendalia.myproblem;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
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
 * Gestionnaire des utilisateurs : CRUD via l'API REST (/api/users).
 */
public class UserManager {

    private static final String TAG = "UserManager";
    /**
     * Same preference file that ServerConfig reads; request() takes the Basic credentials from it.
     */
    private static final String PREF_LOGIN = "MyProblemPrefs";

    /**
     * Callback générique pour les opérations CRUD.
     */
    public interface ActionCallback {
        void onSuccess();
        void onError(int statusCode, String message);
    }

    /**
     * Callback pour la récupération de la liste des utilisateurs.
     */
    public interface UserListCallback {
        void onSuccess(List<User> users);
        void onError(String message);
    }

    /**
     * Récupère la liste des utilisateurs depuis le serveur.
     */
    public static void fetchUsers(Context context, UserListCallback callback) {
        // An empty path targets the collection URL ending in /api/users.
        Request request = request(context, "").get().build();

        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Error fetching users: " + e.getMessage());
                callback.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Success needs both a 2xx status and a body; a 200 without a body reports "Erreur
                // 200".
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        callback.onSuccess(User.fromJsonArray(new JSONArray(response.body().string())));
                    } catch (JSONException e) {
                        callback.onError("Erreur de parsing: " + e.getMessage());
                    } catch (IOException e) {
                        // A failure while reading the body is routed to onFailure, which logs it
                        // and reports the exception message.
                        onFailure(call, e);
                    }
                } else {
                    // Closed explicitly because the body is not read on this branch.
                    response.close();
                    callback.onError("Erreur " + response.code());
                }
            }
        });
    }

    /**
     * Crée un nouvel utilisateur sur le serveur.
     */
    public static void createUser(Context context, String username, String password, String role, ActionCallback callback) {
        // POST to the collection URL, with the JSON built by userBody.
        send(request(context, "").post(userBody(username, password, role)).build(), callback);
    }

    /**
     * Met à jour un utilisateur ; un mot de passe vide conserve l'ancien.
     */
    public static void updateUser(Context context, int id, String username, String password, String role, ActionCallback callback) {
        // PUT to the URL ending in "/" plus the id; with an empty password the body omits that
        // key, for example {"username":"bob","role":"rh"}.
        send(request(context, "/" + id).put(userBody(username, password, role)).build(), callback);
    }

    /**
     * Supprime un utilisateur du serveur.
     */
    public static void deleteUser(Context context, int id, ActionCallback callback) {
        send(request(context, "/" + id).delete().build(), callback);
    }

    // ======================== HELPERS ========================

    private static OkHttpClient client() {
        // A new client on each call, with 15-second connect, read and write timeouts; the write
        // timeout covers the JSON bodies sent by create and update.
        return new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Returned unbuilt so each caller picks the HTTP method; path is either "" or "/" followed by
     * the id.
     */
    private static Request.Builder request(Context context, String path) {
        String auth = LoginActivity.getCredentials(context.getSharedPreferences(PREF_LOGIN, Context.MODE_PRIVATE));
        return new Request.Builder()
                .url(ServerConfig.getApiBase(context) + "/api/users" + path)
                .header("Authorization", "Basic " + auth);
    }

    /**
     * Only a non-empty password is sent; a JSONException is only logged, so the body then holds
     * the keys put before the failure.
     */
    private static RequestBody userBody(String username, String password, String role) {
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
            json.put("role", role);
            if (!password.isEmpty()) {
                json.put("password", password);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error building user JSON: " + e.getMessage());
        }
        return RequestBody.create(json.toString(), MediaType.parse("application/json; charset=utf-8"));
    }

    /**
     * Shared by createUser, updateUser and deleteUser.
     */
    private static void send(Request request, ActionCallback callback) {
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(0, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A success body is ignored and closed before onSuccess.
                if (response.isSuccessful()) {
                    response.close();
                    callback.onSuccess();
                    return;
                }
                // The default message is "Erreur " plus the code; if the error body is JSON with
                // an "error" field, a body {"error":"x"} with status 409 reports code 409 and
                // message "x".
                String message = "Erreur " + response.code();
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    message = json.optString("error", message);
                } catch (Exception ignored) {}
                callback.onError(response.code(), message);
            }
        });
    }
}
