/*
 * Shows photo thumbnails loaded through Glide with a Basic Authorization header, draws a border
 * around the selected item and reports taps by position. setPhotos replaces the list, and
 * setSelectedPosition moves the border by rebinding only the old and new rows.
 */
package com.fendalia.myproblem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter pour la galerie de miniatures.
 */
public class GalleryThumbnailAdapter extends RecyclerView.Adapter<GalleryThumbnailAdapter.ThumbnailViewHolder> {

    private final Context context;
    private final List<String> photoUrls;
    /**
     * Holds the credentials only; the Basic scheme prefix is added when each image request is
     * built.
     */
    private final String authHeader;
    /**
     * Starts at 0, so the first thumbnail is outlined as soon as photos are shown.
     */
    private int selectedPosition = 0;
    private OnThumbnailClickListener clickListener;

    public interface OnThumbnailClickListener {
        void onThumbnailClick(int position);
    }

    public GalleryThumbnailAdapter(Context context, String authHeader) {
        this.context = context;
        this.authHeader = authHeader;
        this.photoUrls = new ArrayList<>();
    }

    public void setOnThumbnailClickListener(OnThumbnailClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Copies the URLs into the adapter's own list, so later changes to the caller's list do not
     * affect it.
     */
    public void setPhotos(List<String> urls) {
        this.photoUrls.clear();
        this.photoUrls.addAll(urls);
        notifyDataSetChanged();
    }

    /**
     * For example, moving from 2 to 5 rebinds row 2 without a border and row 5 with one; passing
     * the current position just rebinds that row twice.
     */
    public void setSelectedPosition(int position) {
        int oldPosition = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(oldPosition);
        notifyItemChanged(selectedPosition);
    }

    @NonNull
    @Override
    public ThumbnailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_gallery_thumbnail, parent, false);
        return new ThumbnailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ThumbnailViewHolder holder, int position) {
        String url = photoUrls.get(position);

        // Charger la miniature
        GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder()
                .addHeader("Authorization", "Basic " + authHeader)
                .build());

        // The placeholder shows while the image loads, and the error image replaces it if the
        // request fails, for example when the server refuses the credentials.
        Glide.with(context)
                .load(glideUrl)
                .centerCrop()
                .placeholder(R.drawable.placeholder_image)
                .error(R.drawable.error_image)
                .into(holder.ivThumbnail);

        // Highlight sélection
        if (position == selectedPosition) {
            // The stroke width is in pixels.
            holder.cardThumbnail.setStrokeColor(context.getResources().getColor(R.color.primary));
            holder.cardThumbnail.setStrokeWidth(4);
        } else {
            // Width 0 removes the border; recycled holders need this reset, or they would keep the
            // border from an earlier row.
            holder.cardThumbnail.setStrokeColor(0);
            holder.cardThumbnail.setStrokeWidth(0);
        }

        // Click
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                // The position is read at tap time rather than bind time, so it stays correct
                // after items move; NO_POSITION means the holder is no longer bound, and the tap
                // is dropped.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    clickListener.onThumbnailClick(adapterPosition);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return photoUrls.size();
    }

    static class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        ImageView ivThumbnail;
        MaterialCardView cardThumbnail;

        ThumbnailViewHolder(@NonNull View itemView) {
            super(itemView);
            ivThumbnail = itemView.findViewById(R.id.ivThumbnail);
            cardThumbnail = itemView.findViewById(R.id.cardThumbnail);
        }
    }
}
