package com.fendalia.myproblem;

import android.content.Context;

/**
 * Adresse du serveur REST, lue dans les préférences de l'application.
 */
public class ServerConfig {

    private static final String PREF_NAME = "MyProblemPrefs";
    public static final String KEY_API_BASE = "api_base";
    private static final String API_BASE = "http://203.0.113.10/my_problem/index.php";

    /**
     * @return l'URL de base de l'API (sans "/api/..."), par défaut l'adresse du serveur de production
     */
    public static String getApiBase(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_API_BASE, API_BASE);
    }
}
