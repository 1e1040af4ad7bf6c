/*
 * Binds each department to a row showing its name, slug, a color swatch and an active or inactive
 * badge, and passes taps and long presses to listeners set by the screen. setDepartments replaces
 * the whole list and redraws every row.
 */
package com.fendalia.myproblem;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter pour la liste des départements dans DepartmentActivity.
 */
public class DepartmentAdapter extends RecyclerView.Adapter<DepartmentAdapter.ViewHolder> {

    private final Context context;
    /**
     * Holds the list passed to setDepartments itself, not a copy; it starts empty, so getItemCount
     * returns 0 before the first load.
     */
    private List<Department> departments;
    private OnDepartmentClickListener clickListener;
    private OnDepartmentLongClickListener longClickListener;

    public interface OnDepartmentClickListener {
        void onDepartmentClick(Department department, int position);
    }

    public interface OnDepartmentLongClickListener {
        void onDepartmentLongClick(Department department, int position);
    }

    public DepartmentAdapter(Context context) {
        this.context = context;
        this.departments = new ArrayList<>();
    }

    public void setOnDepartmentClickListener(OnDepartmentClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnDepartmentLongClickListener(OnDepartmentLongClickListener listener) {
        this.longClickListener = listener;
    }

    /**
     * notifyDataSetChanged rebinds every visible row because the new list may differ at any
     * position.
     */
    public void setDepartments(List<Department> departments) {
        this.departments = departments;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_department, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Department department = departments.get(position);

        holder.tvName.setText(department.getName());
        holder.tvSlug.setText(department.getSlug());

        // Indicateur de couleur
        int color = DepartmentManager.getColor(department.getSlug());
        holder.viewColor.setBackgroundColor(color);

        // Badge statut
        if (department.isActive()) {
            holder.tvStatus.setText("Actif");
            // mutate gives this row its own copy of the background drawable, so the tint does not
            // spread to other rows that share that resource.
            holder.tvStatus.getBackground().mutate().setTint(Color.parseColor("#4CAF50"));
        } else {
            holder.tvStatus.setText("Inactif");
            holder.tvStatus.getBackground().mutate().setTint(Color.parseColor("#9E9E9E"));
        }

        // Listeners
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                // position is the value captured when the row was bound.
                clickListener.onDepartmentClick(department, position);
            }
        });

        holder.itemView.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                longClickListener.onDepartmentLongClick(department, position);
            }
            // Returning true consumes the long press, so a normal click is not also fired when the
            // finger lifts.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return departments.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View viewColor;
        TextView tvName;
        TextView tvSlug;
        TextView tvStatus;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            viewColor = itemView.findViewById(R.id.viewColorIndicator);
            tvName = itemView.findViewById(R.id.tvDeptName);
            tvSlug = itemView.findViewById(R.id.tvDeptSlug);
            tvStatus = itemView.findViewById(R.id.tvDeptStatus);
        }
    }
}
