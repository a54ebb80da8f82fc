package net.mivorio.dev130378.app158040;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's track list: a row per playlist item with its title and description, the
 * current track marked as playing or paused, and the item's cache state. A tap asks the screen to
 * play the row's track, a long press opens the screen's context menu for it, with the cache and
 * playback actions that the item and its cache state allow.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    /** Told when a row is tapped. */
    public interface ItemClickListener {
        void onTrackPlay(int position);
    }

    /** Fills the context menu of a row. */
    public interface ContextMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /** A row's views. */
    class TrackHolder extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.DividableItem {
        final TextView title;
        final TextView description;
        final ImageView state;
        final TextView cacheState;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            cacheState = (TextView) row.findViewById(R.id.row_cache);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is -1 (NO_POSITION) while the row is being removed, and
                    // the listener gets that value as it is.
                    clickListener.onTrackPlay(getAdapterPosition());
                }
            });
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                    // The screen's own items come first, then the cache and playback items.
                    menuListener.onCreateTrackMenu(menu, getAdapterPosition());
                    addCacheItems(menu, getAdapterPosition());
                }
            });
        }

        @Override
        public boolean shouldDivide() {
            return true;
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    private CacheSession cache;

    public AudioListAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Shows the cache state of the rows' items from this cache (null: none), and redraws. */
    public void setCache(CacheSession cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    private CacheItem cacheItem(AudioItem item) {
        // Without a cache every row uses the empty item: no cache text, and only the play or
        // stream and stop actions.
        return (cache != null) ? cache.getItem(item.uri) : CacheItem.empty();
    }

    /** The item of a row, or null when there is no such row. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // A playlist is assumed here. Without one getItemCount is 0, so no row gets bound.
        AudioItem item = playlist.getItem(position);
        boolean hasTitle = item.title != null && item.title.length() > 0;
        // A row without a title shows its URI instead.
        holder.title.setText(hasTitle ? item.title : item.uri);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        // The current track shows the playlist's state: a play mark while it plays or prepares,
        // a pause mark while paused.
        AudioService.PlaybackState state = rowState(position);
        switch (state) {
            case Playing:
            case Preparing:
                holder.state.setImageResource(android.R.drawable.ic_media_play);
                holder.state.setContentDescription(holder.state.getContext().getString(R.string.track_playing));
                holder.state.setVisibility(View.VISIBLE);
                break;
            case Paused:
                holder.state.setImageResource(android.R.drawable.ic_media_pause);
                holder.state.setContentDescription(holder.state.getContext().getString(R.string.track_paused));
                holder.state.setVisibility(View.VISIBLE);
                break;
            default:
                holder.state.setContentDescription(null);
                holder.state.setVisibility(View.GONE);
                break;
        }

        CacheItem cached = cacheItem(item);
        // Downloading wins over saved, and saved over error. 0 means no text, and the view is then
        // hidden.
        int cacheText = isDownloading(cached) ? R.string.cache_downloading : cached.saved ? R.string.cache_saved
                : cached.state == CacheItem.CacheState.ERROR ? R.string.cache_error : 0;
        holder.cacheState.setVisibility(cacheText != 0 ? View.VISIBLE : View.GONE);
        if (cacheText != 0) {
            holder.cacheState.setText(cacheText);
        }
    }

    /** The playback state the row shows: the playlist's for its current track, else Stopped. */
    private AudioService.PlaybackState rowState(int position) {
        return playlist.isCurrentIndex(position) ? playlist.playbackState : AudioService.PlaybackState.Stopped;
    }

    private static boolean isDownloading(CacheItem cached) {
        // QUEUED counts as downloading, so a queued item offers no download actions and shows the
        // downloading text.
        return cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Adds the cache and playback actions that the row's item, its cache state and the player
     * allow, after the screen's own items: as there, the group id picks the action and the item id
     * is the position.
     */
    private void addCacheItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        CacheItem cached = cacheItem(item);
        AudioService.PlaybackState state = rowState(position);
        // Preparing counts as playing, so a track that is still loading offers pause rather than
        // play.
        boolean playing = state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing;
        if (item.isDownloadable() && !cached.saved && !isDownloading(cached)) {
            // These group ids must match the ones the screen acts on. Changing an id here means
            // changing it there as well.
            menu.add(11, position, 0, R.string.cache_menu_download_and_play);
            menu.add(12, position, 0, R.string.cache_menu_download);
        }
        // Cancel appears only while the download runs, not while it is queued.
        if (cached.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.cache_menu_cancel);
        }
        if (playing) {
            menu.add(16, position, 0, R.string.cache_menu_pause);
        } else {
            // A saved or bundled track plays, one from the network streams.
            boolean local = cached.saved || !item.isRemote();
            // Example: an unsaved remote item gets group 15 (stream), while a saved one or an
            // asset gets group 14 (play).
            menu.add(local ? 14 : 15, position, 0, local ? R.string.cache_menu_play : R.string.cache_menu_stream);
        }
        if (state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.cache_menu_stop);
        }
        // Reset appears only when there is something to reset: playback, or progress above 0.
        if (state != AudioService.PlaybackState.Stopped || cached.progress > 0) {
            menu.add(18, position, 0, R.string.cache_menu_reset);
        }
        // Delete appears only for an item with a saved copy.
        if (cached.saved) {
            menu.add(19, position, 0, R.string.cache_menu_delete);
        }
    }
}
