/*
 * Shows a Playlist in a RecyclerView, with one inflated audio_playlist_item row per item holding
 * its title and description. The adapter reads the playlist it holds on every bind, so setPlaylist
 * swaps the data and rebinds each row. Each row's holder passes taps and context-menu creation,
 * with the row's adapter position, to the two callbacks given to the constructor.
 */
package com.mivorio.dev137436.app215378;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as rows of title and description, the current item marked. A tap selects a
 * row; a long press opens its context menu, whose items go to the activity's
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ItemViewHolder> {

    public interface ItemClickListener {
        void onItemSelected(int adapterPosition);
    }

    public interface ContextMenuCreator {
        void populateContextMenu(ContextMenu menu, int position);
    }

    final class ItemViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        ItemViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.item_title);
            descriptionView = (TextView) itemView.findViewById(R.id.item_description);
            itemView.setOnClickListener(this);
            // The same as registerForContextMenu: a long press builds the menu here.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read at tap time, so the callback gets the row's position in
            // the current data rather than the one it was bound at.
            clickListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuCreator.populateContextMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
            Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The item at the position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        // Playlist.getItem already returns null for an index out of range, so this check only adds
        // the case where no playlist is set.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is 0, so onBindViewHolder is never reached while playlist is
        // null; it reads playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        // A row's mark is set only when the row is bound. A current index of -1 marks no row, and
        // after setCurrentIndex the marks change only once the rows are bound again, for example
        // through setPlaylist.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }
}
