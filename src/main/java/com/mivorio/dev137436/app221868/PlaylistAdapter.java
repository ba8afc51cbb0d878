/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read through whichever playlist is
 * current, and onBindViewHolder fills a RowHolder from the item at its position and activates it
 * when that position is the playlist's current index. Each RowHolder forwards taps and
 * context-menu creation to the listeners with its adapter position. setPlaylist swaps the list and
 * redraws every row.
 */
package com.mivorio.dev137436.app221868;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in rows of the layout it is given (views {@code row_title} and
 * {@code row_description}); the current track's row is activated. A tap and a context menu are
 * passed on with the row's index, and a track that can be downloaded gets the cache entries.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onContextMenuCreated(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        // Yields null with no playlist or for an index out of range, so callers passing a stale or
        // -1 position get null instead of an exception.
        return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder is never asked for an item that
        // getItem would return as null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // An empty or null title falls back to the uri; a feed episode with no title is stored
        // with "", so its row shows the enclosure URL.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a track with no description takes up no space in the row.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            // Registering this listener is what lets a long press on the row open a context menu.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is
                // changing; it is passed to the listener as is.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onContextMenuCreated(menu, getAdapterPosition());
            }
            // The cache entries the stations handle in onContextItemSelected, for any track that
            // can be downloaded; the item id carries the list index.
            int index = getAdapterPosition();
            // Looked up again here, so at position -1 getItem returns null and no cache entries
            // are added.
            AudioItem item = getItem(index);
            if (item != null && item.isDownloadable() && !item.type.isLive()) {
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }
}
