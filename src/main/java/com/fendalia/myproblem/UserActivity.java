/*
 * Screen that lists users and lets the operator create, edit and delete them through dialogs
 * backed by UserManager's asynchronous calls. onCreate wires the list so that a tap opens the edit
 * dialog, a long press opens a delete confirmation, and the add button opens a blank dialog. It
 * then loads the list. Each create, update or delete shows the progress bar; on success it reloads
 * the whole list through loadUsers, which hides the bar, and on failure it hides the bar and shows
 * a toast. Every callback body goes through runOnUiThread before touching views.
 */
package com.fendalia.myproblem;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

/**
 * Activity for managing users: list, create, update, delete.
 */
public class UserActivity extends AppCompatActivity {

    /**
     * Parallel arrays: the spinner displays ROLE_LABELS and its selected position indexes ROLES,
     * so both must keep the same length and order. For example, position 1 shows "RH" and sends
     * "rh".
     */
    private static final String[] ROLES = {"employee", "rh", "maintenance", "admin"};
    private static final String[] ROLE_LABELS = {"Employé", "RH", "Maintenance", "Administrateur"};

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView tvEmpty;
    /**
     * Kept as a field so loadUsers can replace the displayed users after every request.
     */
    private UserAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_user);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's navigation icon simply closes this screen.
        toolbar.setNavigationOnClickListener(v -> finish());

        recyclerView = findViewById(R.id.recyclerViewUsers);
        progressBar = findViewById(R.id.progressBar);
        tvEmpty = findViewById(R.id.tvEmpty);
        FloatingActionButton fabAdd = findViewById(R.id.fabAddUser);

        adapter = new UserAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Edit on click
        adapter.setOnUserClickListener((user, position) -> showUserDialog(user));

        // Delete on long click
        adapter.setOnUserLongClickListener((user, position) -> showDeleteConfirmation(user));

        // FAB to add user
        fabAdd.setOnClickListener(v -> showUserDialog(null));

        // The first fetch runs as soon as the views are wired; later fetches happen only after a
        // successful create, update or delete.
        loadUsers();
    }

    /**
     * The progress bar is shown and the empty label hidden while the request runs. On success the
     * adapter receives the new list, and the empty label appears only when it has zero users. On
     * error setUsers is not called, and the empty label is shown together with the toast.
     */
    private void loadUsers() {
        progressBar.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);

        UserManager.fetchUsers(this, new UserManager.UserListCallback() {
            @Override
            public void onSuccess(List<User> users) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    adapter.setUsers(users);
                    tvEmpty.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
                });
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    tvEmpty.setVisibility(View.VISIBLE);
                    Toast.makeText(UserActivity.this, "Erreur: " + message, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * A null editUser means create mode with blank fields. A non-null editUser prefills the
     * username and role and makes the password optional.
     */
    private void showUserDialog(User editUser) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_user, null);
        TextInputEditText etUsername = dialogView.findViewById(R.id.etUsername);
        TextInputEditText etPassword = dialogView.findViewById(R.id.etPassword);
        TextInputLayout tilPassword = dialogView.findViewById(R.id.tilPassword);
        Spinner spinnerRole = dialogView.findViewById(R.id.spinnerRole);

        // Setup role spinner
        ArrayAdapter<String> roleAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, ROLE_LABELS);
        roleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRole.setAdapter(roleAdapter);

        boolean isEdit = editUser != null;

        if (isEdit) {
            etUsername.setText(editUser.getUsername());
            tilPassword.setHint("Mot de passe (laisser vide pour ne pas changer)");

            // Pre-select role
            for (int i = 0; i < ROLES.length; i++) {
                if (ROLES[i].equals(editUser.getRole())) {
                    spinnerRole.setSelection(i);
                    break;
                }
            }
        }

        String title = isEdit ? "Modifier l'utilisateur" : "Nouvel utilisateur";

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(dialogView)
                .setPositiveButton(isEdit ? "Modifier" : "Créer", (dialog, which) -> {
                    // A null Editable is treated as an empty string, and surrounding spaces are
                    // trimmed, so an input of "  bob " becomes "bob".
                    String username = etUsername.getText() != null ? etUsername.getText().toString().trim() : "";
                    String password = etPassword.getText() != null ? etPassword.getText().toString().trim() : "";
                    String role = ROLES[spinnerRole.getSelectedItemPosition()];

                    // AlertDialog closes when a button is pressed, so a failed check only shows a
                    // toast and sends nothing.
                    if (username.isEmpty()) {
                        Toast.makeText(this, "Le nom d'utilisateur est obligatoire", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // A password is required only when creating. In edit mode an empty string is
                    // passed on to updateUser, matching the hint that blank means unchanged.
                    if (!isEdit && password.isEmpty()) {
                        Toast.makeText(this, "Le mot de passe est obligatoire", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (isEdit) {
                        updateUser(editUser.getId(), username, password, role);
                    } else {
                        createUser(username, password, role);
                    }
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    /**
     * On success the progress bar is left visible and loadUsers hides it when the refreshed list
     * arrives. On error it is hidden here instead.
     */
    private void createUser(String username, String password, String role) {
        progressBar.setVisibility(View.VISIBLE);
        UserManager.createUser(this, username, password, role, new UserManager.ActionCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(() -> {
                    Toast.makeText(UserActivity.this, "Utilisateur créé", Toast.LENGTH_SHORT).show();
                    loadUsers();
                });
            }

            @Override
            public void onError(int statusCode, String message) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    // Status 409 gets a fixed duplicate-username message; any other failure shows
                    // the message text from UserManager.
                    if (statusCode == 409) {
                        Toast.makeText(UserActivity.this, "Ce nom d'utilisateur existe déjà", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(UserActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Same flow as createUser, but every error code shows UserManager's message as is, with no
     * status-specific text.
     */
    private void updateUser(int userId, String username, String password, String role) {
        progressBar.setVisibility(View.VISIBLE);
        UserManager.updateUser(this, userId, username, password, role, new UserManager.ActionCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(() -> {
                    Toast.makeText(UserActivity.this, "Utilisateur mis à jour", Toast.LENGTH_SHORT).show();
                    loadUsers();
                });
            }

            @Override
            public void onError(int statusCode, String message) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(UserActivity.this, message, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Only the confirm button triggers deletion; cancel just closes the dialog.
     */
    private void showDeleteConfirmation(User user) {
        new AlertDialog.Builder(this)
                .setTitle("Supprimer l'utilisateur")
                .setMessage("Voulez-vous vraiment supprimer \"" + user.getUsername() + "\" ?")
                .setPositiveButton("Supprimer", (dialog, which) -> deleteUser(user))
                .setNegativeButton("Annuler", null)
                .show();
    }

    /**
     * The user is identified only by getId(); the username is used solely in the confirmation
     * text.
     */
    private void deleteUser(User user) {
        progressBar.setVisibility(View.VISIBLE);
        UserManager.deleteUser(this, user.getId(), new UserManager.ActionCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(() -> {
                    Toast.makeText(UserActivity.this, "Utilisateur supprimé", Toast.LENGTH_SHORT).show();
                    loadUsers();
                });
            }

            @Override
            public void onError(int statusCode, String message) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    // Status 409 on delete maps to a generic refusal message; other codes show
                    // UserManager's message.
                    if (statusCode == 409) {
                        Toast.makeText(UserActivity.this, "Impossible de supprimer cet utilisateur", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(UserActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
