package com.fendalia.myproblem;

import static com.fendalia.myproblem.LoginActivityTest.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import okhttp3.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UserActivityTest extends StubServerTest {

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void submit(String username, String password) {
        ((EditText) dialog().findViewById(R.id.etUsername)).setText(username);
        ((EditText) dialog().findViewById(R.id.etPassword)).setText(password);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listsCreatesEditsAndDeletesUsers() throws Exception {
        Activity activity = Robolectric.setupActivity(UserActivity.class);
        RecyclerView rows = activity.findViewById(R.id.recyclerViewUsers);
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("admin", text(rows.getChildAt(1), R.id.tvUsername));

        activity.findViewById(R.id.fabAddUser).performClick();
        submit("karim", "motdepasse");
        waitFor(() -> rows.getChildCount() == 3);
        assertEquals("employee", text(rows.getChildAt(2), R.id.tvRole));

        activity.findViewById(R.id.fabAddUser).performClick();
        submit("karim", "autre");
        waitFor(() -> "Ce nom d'utilisateur existe déjà".equals(ShadowToast.getTextOfLatestToast()));

        rows.getChildAt(2).performClick();
        ((Spinner) dialog().findViewById(R.id.spinnerRole)).setSelection(1);
        submit("karim", "");
        waitFor(() -> "rh".equals(text(rows.getChildAt(2), R.id.tvRole)));
        assertEquals(200, call(new Request.Builder().url(apiBase + "/api/problems"), "karim", "motdepasse"));

        rows.getChildAt(2).performLongClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows.getChildCount() == 2);
    }

    @Test
    public void refusesAnEmptyUsername() throws Exception {
        Activity activity = Robolectric.setupActivity(UserActivity.class);
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.recyclerViewUsers)).getChildCount() == 2);
        activity.findViewById(R.id.fabAddUser).performClick();
        submit("", "motdepasse");
        waitFor(() -> "Le nom d'utilisateur est obligatoire".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }
}
