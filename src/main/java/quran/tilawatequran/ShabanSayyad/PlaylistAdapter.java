/*
 * Fills each RecyclerView row from a Playlist using the platform two-line list layout.
 * onBindViewHolder builds the second line from up to three parts joined by append, and hides that
 * line when no part applies. On the current row the player state replaces the download status.
 * setPlaylist and setCacheSource swap their source and redraw every row. Taps and long presses
 * pass the row's adapter position to the two listeners the screen supplies.
 */
package quran.tilawatequran.ShabanSayyad;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a list screen: one per track, with its title and, below it, the episode's date and
 * length, the player's state on the current row and, with a cache source, the download status.
 * A tap plays the track; a long press opens the context menu the screen fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackContextListener {
        void onTrackContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextListener contextListener;
    private Playlist playlist;
    private CacheStatusSource cacheSource;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextListener contextListener, Playlist playlist) {
        // With no cache source, rows never show a download status.
        this(context, clickListener, contextListener, playlist, null);
    }

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextListener contextListener, Playlist playlist, CacheStatusSource cacheSource) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheSource(CacheStatusSource cacheSource) {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    /**
     * Gives null only when no playlist is set; the index is passed to Playlist.getItem without a
     * range check.
     */
    public AudioItem getItem(int index) {
        return (playlist != null) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The platform layout holds text1 and text2, which RowHolder looks up as title and
        // details.
        return new RowHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The playlist is not null here, because getItemCount returns 0 without one and no rows
        // are then bound.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrent(position);
        holder.title.setText(item.title);
        // Both typefaces are set on every bind, since a recycled holder may still be bold from an
        // earlier current row.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        StringBuilder details = new StringBuilder();
        Date date = DateParser.parse(item.date);
        if (date != null) {
            details.append(DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
        }
        if (item.duration > 0) {
            append(details, TimeFormatter.formatSeconds(item.duration));
        }
        // Preparing shows the buffering text, Playing shows the playing text, and any other state
        // except Stopped shows paused. The cache status is looked up only on rows that show no
        // player state.
        if (current && playlist.state != AudioService.PlaybackState.Stopped) {
            append(details, context.getString(playlist.state == AudioService.PlaybackState.Preparing ? R.string.buffering
                    : playlist.state == AudioService.PlaybackState.Playing ? R.string.status_playing : R.string.status_paused));
        } else if (cacheSource != null) {
            CacheItem.CacheStatus status = cacheSource.getStatus(item.url);
            // The NONE status adds no part to the line.
            if (status != CacheItem.CacheStatus.NONE) {
                append(details, status.getDisplayText(context));
            }
        }
        holder.details.setText(details);
        // An empty details line is set to GONE so no blank line sits under the title.
        holder.details.setVisibility(details.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds the separator only between parts. For example, a 125-second track with no date gives
     * "2:05", and a later part adds " · " before itself.
     */
    private static void append(StringBuilder text, String part) {
        if (text.length() > 0) {
            text.append(" · ");
        }
        text.append(part);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title, details;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(android.R.id.text1);
            details = (TextView) view.findViewById(android.R.id.text2);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while a row is being removed,
            // and that value is passed on unchanged.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
