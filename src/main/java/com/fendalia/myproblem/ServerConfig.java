package com.fendalia.myproblem;

import android.content.Context;

/**
 * Adresse du serveur REST et compte d'envoi des signalements, lus dans les préférences de l'application.
 */
public class ServerConfig {

    private static final String PREF_NAME = "MyProblemPrefs";
    public static final String KEY_API_BASE = "api_base";
    private static final String API_BASE = "https://203.0.113.10/my_problem/index.php";
    public static final String KEY_REPORT_ACCOUNT = "report_account";
    private static final String REPORT_ACCOUNT = "RH:YOUR_PASSWORD";

    /**
     * @return l'URL de base de l'API (sans "/api/..."), par défaut l'adresse du serveur de production
     */
    public static String getApiBase(Context context) {
        // Both values can be overridden in the preferences under their keys, and the tests point
        // the app at a local server this way. Callers append "/api/...".
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_API_BASE, API_BASE);
    }

    /**
     * @return le compte "utilisateur:mot de passe" avec lequel ce poste envoie les signalements
     */
    public static String getReportAccount(Context context) {
        // The part before ":" becomes the sender, so "admin:secret" makes admin the creator.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_REPORT_ACCOUNT, REPORT_ACCOUNT);
    }
}
