/*
 * Binds a Playlist to a RecyclerView: each row shows an item's title, its description when there
 * is one, and a tinted play or pause mark on the current row chosen from the list's playerState.
 * Clicks and long presses go to the two listeners with the row's adapter position, which is the
 * item index. The adapter reads the shared Playlist object directly, so changes to its index or
 * state show only after a notify call; setPlaylist swaps the list and redraws every row.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist item, in list order, so a row's position is the item's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int trackIndex);
    }

    public interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    /**
     * Read on every bind; when null, getItemCount is 0 and no row is bound.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int indicatorColor;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        // The indicator images are white shapes; the row background is light.
        this.indicatorColor = ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new list may differ in length and in every item.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    /**
     * The current row shows play while the player plays or prepares it and pause while it is
     * paused. The activity redraws the list on each player state change.
     */
    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // An empty or null description hides its view with GONE, so the title sits alone in the
        // row.
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(item.description);
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        // 0 means no mark: other rows, and the current row in any state but Preparing, Playing or
        // Paused, show none.
        int indicator = 0;
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playerState) {
                case Preparing:
                case Playing:
                    indicator = R.drawable.ic_play_arrow_black_24dp;
                    break;
                case Paused:
                    indicator = R.drawable.ic_pause_black_24dp;
                    break;
                default:
                    break;
            }
        }
        if (indicator != 0) {
            holder.indicator.setImageResource(indicator);
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the indicator's space, so the row's layout does not
            // shift when the mark comes and goes.
            holder.indicator.setVisibility(View.INVISIBLE);
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_row_title);
            description = (TextView) itemView.findViewById(R.id.track_row_description);
            indicator = (ImageView) itemView.findViewById(R.id.track_row_indicator);
            // SRC_IN keeps the image's shape and replaces its color with the accent.
            indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, so it follows rows that have
                    // moved; during a pending layout it can be RecyclerView.NO_POSITION (-1), and
                    // that value is passed on as is.
                    clickListener.onTrackSelected(getAdapterPosition());
                }
            });
            // This also makes the row long-clickable: a long press with no long-click listener
            // opens the window's context menu, whose items go to the activity's
            // onContextItemSelected.
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    // The activity adds the menu items for this track index; as with clicks, the
                    // index can be RecyclerView.NO_POSITION during a pending layout.
                    contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
