package com.fendalia.myproblem;

import android.app.Activity;

/**
 * Applique le thème de l'application avant que la vue ne soit créée.
 */
public class ThemeHelper {

    public static void applyTheme(Activity activity) {
        activity.setTheme(R.style.Theme_MyProblem);
    }
}
