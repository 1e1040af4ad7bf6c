/*
 * Lists departments fetched from the server and lets the user create, edit and delete them through
 * dialogs. Every change goes through DepartmentManager, whose callbacks arrive off the main thread
 * and are moved onto it with runOnUiThread before any view is touched. After each successful
 * create, update or delete, the whole list is fetched again with loadDepartments, so the adapter
 * shows the server's state rather than a locally patched copy. All requests share the progress
 * bar: each one shows it, and it is hidden either by the error branch or by the reload that
 * follows a success.
 */
package com.fendalia.myproblem;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import java.util.List;

/**
 * Écran de gestion des départements.
 * Affiche la liste en RecyclerView avec FAB pour créer, clic pour modifier, long clic pour supprimer.
 */
public class DepartmentActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView tvEmpty;
    private DepartmentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, which is the call that creates the layout's views.
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_department);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's navigation icon closes the screen.
        toolbar.setNavigationOnClickListener(v -> finish());

        recyclerView = findViewById(R.id.recyclerViewDepartments);
        progressBar = findViewById(R.id.progressBar);
        tvEmpty = findViewById(R.id.tvEmpty);
        FloatingActionButton fab = findViewById(R.id.fabAddDepartment);

        // The adapter starts with an empty list, and rows appear once loadDepartments delivers
        // data.
        adapter = new DepartmentAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Click -> modifier
        adapter.setOnDepartmentClickListener((department, position) -> {
            // A tap opens the shared form dialog prefilled with the tapped department, which puts
            // the dialog in edit mode.
            showDepartmentDialog(department);
        });

        // Long click -> supprimer
        adapter.setOnDepartmentLongClickListener((department, position) -> {
            // A long press asks for confirmation before anything is deleted.
            showDeleteConfirmation(department);
        });

        // FAB -> créer
        fab.setOnClickListener(v -> showDepartmentDialog(null));

        loadDepartments();
    }

    /**
     * Shows the spinner, hides the empty label and requests all departments. On success the
     * adapter gets the list, and the empty label appears only if the list has zero items. On error
     * the empty label stays visible next to a long toast.
     */
    private void loadDepartments() {
        progressBar.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);

        // false asks for every department, inactive ones included, since the list shows an Actif
        // or Inactif badge for each; DepartmentManager also writes the result to its local cache.
        DepartmentManager.fetchDepartments(this, false, new DepartmentManager.DepartmentCallback() {
            @Override
            public void onSuccess(List<Department> departments) {
                // The callback runs on an OkHttp worker thread, and views may only be changed on
                // the main thread.
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    adapter.setDepartments(departments);
                    tvEmpty.setVisibility(departments.isEmpty() ? View.VISIBLE : View.GONE);
                });
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    tvEmpty.setVisibility(View.VISIBLE);
                    Toast.makeText(DepartmentActivity.this, "Erreur: " + message, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Builds one form for both cases: a null department means create, and anything else means
     * edit, with the fields prefilled from it and its id used for the update.
     */
    private void showDepartmentDialog(Department existingDepartment) {
        // A null parent works here because the dialog attaches the view itself.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_department, null);
        TextInputEditText etName = dialogView.findViewById(R.id.etDepartmentName);
        TextInputEditText etSlug = dialogView.findViewById(R.id.etDepartmentSlug);
        SwitchMaterial switchActive = dialogView.findViewById(R.id.switchActive);

        boolean isEdit = existingDepartment != null;

        if (isEdit) {
            etName.setText(existingDepartment.getName());
            etSlug.setText(existingDepartment.getSlug());
            switchActive.setChecked(existingDepartment.isActive());
        }

        String title = isEdit ? "Modifier le département" : "Nouveau département";

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(dialogView)
                .setPositiveButton(isEdit ? "Modifier" : "Créer", (dialog, which) -> {
                    // getText may be null, hence the fallback to an empty string; trimming makes a
                    // field holding only spaces count as empty.
                    String name = etName.getText() != null ? etName.getText().toString().trim() : "";
                    String slug = etSlug.getText() != null ? etSlug.getText().toString().trim() : "";
                    boolean isActive = switchActive.isChecked();

                    // The positive button closes the dialog even when this check fails, so the
                    // toast is the only feedback and no request is sent.
                    if (name.isEmpty() || slug.isEmpty()) {
                        Toast.makeText(this, "Le nom et le slug sont obligatoires", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (isEdit) {
                        updateDepartment(existingDepartment.getId(), name, slug, isActive);
                    } else {
                        createDepartment(name, slug, isActive);
                    }
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    /**
     * Shows the spinner and posts the new department. On success it toasts and calls
     * loadDepartments, which hides the spinner when the reload ends. On error it hides the spinner
     * itself and toasts the message from DepartmentManager, which is either the server's error
     * field or Erreur followed by the HTTP code.
     */
    private void createDepartment(String name, String slug, boolean isActive) {
        progressBar.setVisibility(View.VISIBLE);
        DepartmentManager.createDepartment(this, name, slug, isActive, new DepartmentManager.ActionCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(() -> {
                    Toast.makeText(DepartmentActivity.this, "Département créé", Toast.LENGTH_SHORT).show();
                    loadDepartments();
                });
            }

            @Override
            public void onError(int httpCode, String message) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(DepartmentActivity.this, message, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Same flow as createDepartment, but sends the changes for the given id, so the server
     * replaces that department instead of adding a new one.
     */
    private void updateDepartment(int id, String name, String slug, boolean isActive) {
        progressBar.setVisibility(View.VISIBLE);
        DepartmentManager.updateDepartment(this, id, name, slug, isActive, new DepartmentManager.ActionCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(() -> {
                    Toast.makeText(DepartmentActivity.this, "Département mis à jour", Toast.LENGTH_SHORT).show();
                    loadDepartments();
                });
            }

            @Override
            public void onError(int httpCode, String message) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(DepartmentActivity.this, message, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Nothing is sent until the user confirms; Annuler just closes the dialog.
     */
    private void showDeleteConfirmation(Department department) {
        new AlertDialog.Builder(this)
                .setTitle("Supprimer le département")
                .setMessage("Voulez-vous vraiment supprimer \"" + department.getName() + "\" ?")
                .setPositiveButton("Supprimer", (dialog, which) -> deleteDepartment(department))
                .setNegativeButton("Annuler", null)
                .show();
    }

    /**
     * Deletes by id, then on success reloads the list the same way create and update do.
     */
    private void deleteDepartment(Department department) {
        progressBar.setVisibility(View.VISIBLE);
        DepartmentManager.deleteDepartment(this, department.getId(), new DepartmentManager.ActionCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(() -> {
                    Toast.makeText(DepartmentActivity.this, "Département supprimé", Toast.LENGTH_SHORT).show();
                    loadDepartments();
                });
            }

            @Override
            public void onError(int httpCode, String message) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    // A 409 reply becomes a fixed message saying the department is still used by
                    // existing problems. Any other code, including 0 for a network failure, shows
                    // the message DepartmentManager produced.
                    if (httpCode == 409) {
                        Toast.makeText(DepartmentActivity.this,
                                "Impossible de supprimer : ce département est utilisé par des problèmes existants",
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(DepartmentActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
