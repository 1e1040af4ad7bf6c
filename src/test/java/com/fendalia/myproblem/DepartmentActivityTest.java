/*
 * Robolectric tests for the department screen and for DepartmentManager's name and colour lookups,
 * run against the stub server set up by StubServerTest. The screen tests drive the real dialogs
 * found through ShadowDialog, press their positive buttons and poll the RecyclerView with waitFor
 * until each server round trip shows up in the rows. The lookup tests check that display names
 * come from the fetched cache, falling back to the capitalised slug, and that known slugs have
 * fixed colours while others get a stable palette colour.
 */
package com.fendalia.myproblem;

import static com.fendalia.myproblem.LoginActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class DepartmentActivityTest extends StubServerTest {

    /**
     * Re-reads the latest dialog on each call, so once a new dialog opens the helpers act on that
     * one.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Fills the add or edit dialog's name and slug fields; the dialog must already be showing.
     */
    private static void fill(String name, String slug) {
        ((EditText) dialog().findViewById(R.id.etDepartmentName)).setText(name);
        ((EditText) dialog().findViewById(R.id.etDepartmentSlug)).setText(slug);
    }

    @Test
    public void listsCreatesEditsAndDeletesDepartments() throws Exception {
        // Posting a maintenance problem first gives that department a problem, which is what later
        // makes one deletion refused.
        postProblem("Climatisation en panne", "maintenance", null);
        Activity activity = Robolectric.setupActivity(DepartmentActivity.class);
        RecyclerView rows = activity.findViewById(R.id.recyclerViewDepartments);
        // The stub serves three departments at start, and row 1 carries the "Ressources humaines"
        // name.
        waitFor(() -> rows.getChildCount() == 3);
        assertEquals("Ressources humaines", text(rows.getChildAt(1), R.id.tvDeptName));

        activity.findViewById(R.id.fabAddDepartment).performClick();
        fill("Informatique", "informatique");
        // The positive button sends the create request; the new department appears as row 3 after
        // the round trip.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows.getChildCount() == 4);
        assertEquals("informatique", text(rows.getChildAt(3), R.id.tvDeptSlug));

        // A tap opens the edit dialog for the new department, and unchecking the switch saves it
        // as inactive.
        rows.getChildAt(3).performClick();
        ((SwitchMaterial) dialog().findViewById(R.id.switchActive)).setChecked(false);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Inactif".equals(text(rows.getChildAt(3), R.id.tvDeptStatus)));

        // Deleting row 2 is refused by the server with a toast, and the list keeps its four rows.
        rows.getChildAt(2).performLongClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Impossible de supprimer"));
        assertEquals(4, rows.getChildCount());

        // The new department has no problems, so its deletion succeeds and the list is back to
        // three rows.
        rows.getChildAt(3).performLongClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows.getChildCount() == 3);
    }

    @Test
    public void refusesAnEmptySlug() throws Exception {
        Activity activity = Robolectric.setupActivity(DepartmentActivity.class);
        RecyclerView rows = activity.findViewById(R.id.recyclerViewDepartments);
        waitFor(() -> rows.getChildCount() == 3);
        activity.findViewById(R.id.fabAddDepartment).performClick();
        // An empty slug is rejected before any request, so the toast appears and the spinner is
        // still hidden.
        fill("Informatique", "");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Le nom et le slug sont obligatoires".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void displayNameComesFromTheCacheElseTheSlug() throws Exception {
        Activity activity = Robolectric.setupActivity(ProblemPostActivity.class);
        // Before any fetch the name falls back to the slug with its first letter upper-cased.
        assertEquals("Rh", DepartmentManager.getDisplayName(activity, "rh"));

        AtomicReference<List<Department>> fetched = new AtomicReference<>();
        DepartmentManager.fetchDepartments(activity, false, new DepartmentManager.DepartmentCallback() {
            @Override public void onSuccess(List<Department> departments) { fetched.set(departments); }
            @Override public void onError(String message) { }
        });
        // Waits for the fetch to fill the cache; "informatique" is not served by the stub here, so
        // it still takes the capitalised fallback, and a null slug gives "".
        waitFor(() -> fetched.get() != null);
        assertEquals("Ressources humaines", DepartmentManager.getDisplayName(activity, "rh"));
        assertEquals("Informatique", DepartmentManager.getDisplayName(activity, "informatique"));
        assertEquals("", DepartmentManager.getDisplayName(activity, null));
    }

    @Test
    public void colourIsFixedForKnownSlugsElseFromThePalette() {
        // Three slugs have fixed colours; any other slug gets the same palette colour on each
        // call, never gray, and a null slug gives gray.
        assertEquals(Color.parseColor("#2196F3"), DepartmentManager.getColor("rh"));
        assertEquals(Color.parseColor("#FF9800"), DepartmentManager.getColor("maintenance"));
        assertEquals(Color.parseColor("#9C27B0"), DepartmentManager.getColor("administration"));
        assertEquals(DepartmentManager.getColor("informatique"), DepartmentManager.getColor("informatique"));
        assertNotEquals(Color.GRAY, DepartmentManager.getColor("informatique"));
        assertEquals(Color.GRAY, DepartmentManager.getColor(null));
    }
}
