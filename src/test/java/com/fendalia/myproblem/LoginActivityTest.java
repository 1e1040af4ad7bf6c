/*
 * Robolectric tests for the path from the report form to the login screen and on to the problem
 * list, against the stub server. openLogin clicks the form's button, checks that the launched
 * intent targets LoginActivity, wipes the credentials StubServerTest preset and starts the login
 * screen from that intent. The tests cover a wrong then a right password, an empty field that must
 * not send a request, and the list's empty state. The static text helper reads a TextView in a row
 * and is shared with DepartmentActivityTest.
 */
package com.fendalia.myproblem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends StubServerTest {

    private Activity openLogin() {
        Activity post = Robolectric.setupActivity(ProblemPostActivity.class);
        post.findViewById(R.id.btnVoirProblemes).performClick();
        Intent intent = shadowOf(post).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Removing the preset credentials makes the login start logged out; commit writes them
        // synchronously before the login screen starts.
        post.getSharedPreferences("MyProblemPrefs", Context.MODE_PRIVATE).edit()
                .remove(LoginActivity.KEY_CREDENTIALS).commit();
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void typeAndLogin(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.etUsername)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void logsInAndListsTheProblems() throws Exception {
        postProblem("Imprimante en panne", "maintenance", null);
        postProblem("Fiche de paie erronée", "rh", null);
        Activity login = openLogin();

        // A wrong password gives a toast and starts no activity.
        typeAndLogin(login, "admin", "wrong");
        waitFor(() -> "Identifiants incorrects".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());

        typeAndLogin(login, "admin", "secret");
        // peek leaves the intent in the queue, so the following get still returns it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(ProblemListActivity.class.getName(), intent.getComponent().getClassName());

        Activity list = Robolectric.buildActivity(ProblemListActivity.class, intent).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerViewProblems);
        // Rows are expected in the order the two problems were posted.
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("Imprimante en panne", text(rows.getChildAt(0), R.id.tvDescription));
        // Department labels come from the cache fetched before the list loads.
        assertEquals("Maintenance", text(rows.getChildAt(0), R.id.tvDepartment));
        assertEquals("Ressources humaines", text(rows.getChildAt(1), R.id.tvDepartment));
        assertEquals("Non traité", text(rows.getChildAt(1), R.id.tvStatus));
    }

    @Test
    public void refusesEmptyFieldsWithoutARequest() throws Exception {
        Activity login = openLogin();
        // An empty password is refused without a request, so the toast is checked at once without
        // waitFor, along with an enabled button and a hidden spinner.
        typeAndLogin(login, "admin", "");
        assertEquals("Veuillez saisir l'utilisateur et le mot de passe", ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        assertEquals(View.GONE, login.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void showsTheEmptyStateWithoutProblems() throws Exception {
        // Nothing was posted, so the server returns an empty array and the empty-state view
        // becomes visible with no rows, using the credentials preset by StubServerTest.
        Activity list = Robolectric.setupActivity(ProblemListActivity.class);
        View empty = list.findViewById(R.id.tvEmptyState);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.recyclerViewProblems)).getChildCount());
    }

    /**
     * Returns the text of the view with this id inside a row; DepartmentActivityTest imports it
     * statically.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
