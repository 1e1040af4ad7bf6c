/*
 * A RecyclerView adapter that inflates item_user rows showing each user's username and role.
 * setUsers swaps in a new list and redraws every row. Taps and long presses on a row are forwarded
 * to optional listeners, together with the user and the position it had when bound.
 */
package com.fendalia.myproblem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter pour la liste des utilisateurs dans UserActivity.
 */
public class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolder> {

    private final Context context;
    /**
     * Holds the caller's list itself, as passed to setUsers, not a copy.
     */
    private List<User> users;
    private OnUserClickListener clickListener;
    private OnUserLongClickListener longClickListener;

    public interface OnUserClickListener {
        void onUserClick(User user, int position);
    }

    public interface OnUserLongClickListener {
        void onUserLongClick(User user, int position);
    }

    public UserAdapter(Context context) {
        this.context = context;
        // Starts empty so getItemCount returns 0 until setUsers is called.
        this.users = new ArrayList<>();
    }

    public void setOnUserClickListener(OnUserClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnUserLongClickListener(OnUserLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setUsers(List<User> users) {
        this.users = users;
        // A full refresh with no item animations, because the adapter has no way to tell which
        // rows changed.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_user, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        User user = users.get(position);

        holder.tvUsername.setText(user.getUsername());
        holder.tvRole.setText(user.getRole());

        // The listener is checked when the click happens, not at bind time, so a listener set
        // after binding still receives clicks.
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onUserClick(user, position);
            }
        });

        holder.itemView.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                longClickListener.onUserLongClick(user, position);
            }
            // Returning true consumes the long press even when no listener is set, so a long press
            // never also fires the click listener.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Looks up the two text views once per inflated row so that binding only sets their text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvUsername;
        TextView tvRole;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvUsername = itemView.findViewById(R.id.tvUsername);
            tvRole = itemView.findViewById(R.id.tvRole);
        }
    }
}
