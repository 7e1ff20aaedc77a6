package net.norritix.ayatruqyah;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The episode list: a row per playlist item with its title and its cache or playback status. A
 * tap reports the row to the click listener; a long press lets the menu listener build the row's
 * context menu.
 */
public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.RowHolder> {

    /**
     * Gets the position the row was last bound at, or -1 if it was never bound.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Gets the row's last bound position, or -1, while the row's context menu is being built.
     */
    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    private Playlist playlist;
    private AudioCacheApi cacheApi;

    public PodcastAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener menuListener, Playlist playlist, AudioCacheApi cacheApi) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheApi = cacheApi;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since a new playlist can change every title and status.
        this.notifyDataSetChanged();
    }

    public void setCacheApi(AudioCacheApi cacheApi) {
        this.cacheApi = cacheApi;
        // Rebinds every row, since a new cache can change every row's status.
        this.notifyDataSetChanged();
    }

    /** The item at position, or null. */
    public AudioItem getItem(int position) {
        return this.playlist != null ? this.playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is not attached here (false); the RecyclerView adds it itself and still gets the
        // parent's layout params.
        return new RowHolder(LayoutInflater.from(this.context).inflate(R.layout.podcast_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = this.getItem(position);
        // Kept so the tap and menu callbacks report the row bound last. notifyDataSetChanged
        // rebinds, which keeps it current.
        holder.position = position;
        // With no item, the title is blank and the status NONE, so the row shows nothing.
        holder.title.setText(item != null ? item.title : "");
        CacheItem.CacheStatus status = item != null ? this.statusOf(item, position) : CacheItem.CacheStatus.NONE;
        // NONE, READY and STOPPED are an episode at rest: no status shown.
        holder.status.setText(status == CacheItem.CacheStatus.NONE || status == CacheItem.CacheStatus.READY
                || status == CacheItem.CacheStatus.STOPPED ? "" : status.getDescription(this.context));
    }

    /**
     * The cache's state of the item; for the playlist's current item a playing or paused player
     * overrides it. Only the player tells what plays: a playing, streaming or paused mark the
     * cache still holds otherwise is stale (as the list screen's status scan also rules).
     */
    private CacheItem.CacheStatus statusOf(AudioItem item, int position) {
        // With no cache service set, every item reads as NONE.
        CacheItem.CacheStatus status = this.cacheApi != null ? this.cacheApi.getItemState(item.uri)
                : CacheItem.CacheStatus.NONE;
        // The override applies only while playing or paused. Otherwise the current item falls
        // through to the cache's state like any other.
        if (this.playlist.isCurrent(position)) {
            if (this.playlist.state == AudioService.PlaybackState.Playing) {
                // A downloaded or local item plays from its data on the device, so it shows
                // PLAYING. A remote one not downloaded shows STREAMING.
                return status == CacheItem.CacheStatus.DOWNLOADED || !item.isRemote()
                        ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
            } else if (this.playlist.state == AudioService.PlaybackState.Paused) {
                return CacheItem.CacheStatus.PAUSED;
            }
        }
        // onBindViewHolder hides STOPPED, so a stale mark shows as a blank status.
        return status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING
                || status == CacheItem.CacheStatus.PAUSED ? CacheItem.CacheStatus.STOPPED : status;
    }

    /**
     * An inner class, so the holders reach the adapter's listeners.
     */
    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;
        /**
         * -1 until the holder is first bound.
         */
        int position = -1;

        RowHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.row_title);
            this.status = (TextView) itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(this.position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateItemContextMenu(menu, this.position);
        }
    }
}
