/*
 * Binds a Playlist to RecyclerView rows: getItemCount and onBindViewHolder read the playlist the
 * adapter holds, and setPlaylist swaps it and redraws every row. Each row's click and context-menu
 * listeners are attached once, when its holder is made. They pass the row's position at the time
 * of the event to the two listeners given to the constructor. The bold title and the play or pause
 * icon come from the playlist's current index and its playerState field, so changes to those show
 * only after setPlaylist or another notify call.
 */
package com.cyrevik.nihayat_alalam;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A row for each track of a playlist, in the row layout the screen passes. The current track is
 * shown in bold with the player's state beside it. A tap selects a track; a long press opens the
 * track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface TrackSelectListener {
        void onTrackSelected(int index);
    }

    public interface ContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int index);
    }

    /**
     * Holds the title and state views, found once in the inflated row so that binding does not
     * search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            state = (ImageView) itemView.findViewById(R.id.row_state);
        }
    }

    private final Context context;
    private final TrackSelectListener selectListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Null means no playlist: the adapter then shows no rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectListener selectListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens rather than captured when the holder
                // is made, because the holder is reused for other rows.
                selectListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The playlist is not null here, because with no playlist getItemCount is 0 and no row is
        // bound.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (current && playlist.playerState == AudioService.PlaybackState.Playing) {
            holder.state.setImageResource(R.drawable.ic_play);
        } else if (current && playlist.playerState == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause);
        } else {
            // Rows are recycled, so a non-current row, or the current row with a stopped player,
            // must clear an icon left from an earlier bind.
            holder.state.setImageDrawable(null);
        }
    }
}
