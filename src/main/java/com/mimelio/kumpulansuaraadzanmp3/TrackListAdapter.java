/*
 * Binds a Playlist to a RecyclerView, one row per track, and forwards taps and long-press menus to
 * the two listeners by adapter position. Each row reads its state from the Playlist at bind time:
 * getItem for the title, and isCurrentIndex to decide whether the row is bold, activated and shows
 * playerState's name. setPlaylist swaps the data and rebinds every row. Assigning the public field
 * directly changes the data without notifying the list.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track of playlist, the current one marked with the player's state. A tap selects the
 * track, a long press opens the track's context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackContextMenuListener {
        void buildTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * May be null: getItemCount then returns 0, so onBindViewHolder is never asked for a position.
     */
    public Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener,
            TrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist's size and current index need not match the
        // old one's.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false applies the row's layout params and leaves adding
        // the view to RecyclerView.
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.track_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Only the current row shows the state. Every other row is given "", so a recycled holder
        // drops a state it showed before.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // The typeface is set on every bind, both ways, because holders are reused across
        // positions.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.state.setText(current ? playlist.playerState.name() : "");
        holder.itemView.setActivated(current);
    }

    /**
     * An inner, non-static class, so it reaches the adapter's listeners directly.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        TrackViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_row_title);
            state = view.findViewById(R.id.track_row_state);
            // Listeners are set once per created view, not per bind; the position is looked up
            // when the event happens.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is NO_POSITION (-1) when the row was removed or the data changed
            // before the next layout, and the listener receives it as it is.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The same position lookup as onClick; the listener adds its items to menu for that
            // row.
            contextMenuListener.buildTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
