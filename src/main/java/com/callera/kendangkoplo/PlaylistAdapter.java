/*
 * Binds a Playlist to a RecyclerView: getItemCount and getItem read the playlist directly, so rows
 * show its tracks in list order, not the shuffled order. setPlaylist swaps the list and redraws
 * every row. Each ViewHolder registers itself for taps and context menus and hands the row's
 * current adapter position to the screen's listeners, which may be null.
 */
package com.callera.kendangkoplo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: one per track, showing its title in the view track_title of the
 * row layout the screen names. The current track's row is activated. A tap reports the row to the
 * ItemClickListener (the screen plays it); a long press opens the screen's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * May be null; the adapter then shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, since the new list may differ anywhere.
        notifyDataSetChanged();
    }

    /**
     * The track at a position, null without a playlist or outside it.
     */
    public AudioItem getItem(int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A row layout without track_title gets no text.
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : "");
        }
        // Set on every bind so a recycled row does not keep the activation of the track it showed
        // before.
        holder.itemView.setActivated(playlist != null && playlist.isCurrent(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.track_title);
            row.setOnClickListener(this);
            // A view with a context menu listener opens its context menu on a long press.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION while the row is being removed or the adapter awaits layout; the tap is
            // then dropped.
            int position = getAdapterPosition();
            if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // Same guard as onClick; without a listener or a position no items are added to the
            // menu.
            if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateContextMenu(menu, position);
            }
        }
    }
}
