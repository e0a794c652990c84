/*
 * Starts and binds AudioCacheService, listens for PlaylistManager's local broadcasts and asks
 * PlaylistManager to load the saved playlist file. When nothing is loaded, it installs a header
 * with no tracks as the loaded playlist and starts an expansion that saves its result. A later
 * loaded or expanded broadcast swaps in PlaylistManager's loaded playlist and refreshes the grid.
 * Row taps and status text both need the bound service, and every status change it reports redraws
 * all rows.
 */
package com.zennorex.kalthoum.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennorex.kalthoum.music.CacheItem.CacheStatus;

/**
 * The playlist's tracks with their cache status. A tap downloads a track, or deletes it once it
 * is downloaded. The first start expands the playlist from the string arrays and saves it; later
 * starts load the saved file.
 */
public class MainActivity extends Activity {
    /**
     * The file to load and also the file the expansion is told to save to.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * Selected in the service as soon as it connects.
     */
    static final String CACHE_FILENAME = "audio_cache_map";

    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private Playlist playlist;
    private final TrackAdapter adapter = new TrackAdapter();

    private final AudioCacheControl.CacheStatusListener statusListener = new AudioCacheControl.CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheStatus status) {
            // Any status change redraws the whole list, since the key is never mapped back to a
            // row.
            adapter.notifyDataSetChanged();
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @SuppressWarnings("unchecked")
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Unchecked cast: the service's binder must be a ServiceBinder of AudioCacheService.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.setStatusListener(statusListener);
            // Until this runs, cacheService is null, so rows show no status and taps are ignored.
            cacheService.selectCache(CACHE_FILENAME, false);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference turns taps into no-ops and blanks the status text until the
            // service reconnects.
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = PlaylistManager.getActionPrefix();
            if ((prefix + PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED).equals(action)) {
                // The header is created without build, so the playlist it installs has no tracks
                // until the expansion finishes.
                Playlist.PlaylistExpander header = new Playlist.PlaylistExpander(getString(R.string.playlist_id),
                        getString(R.string.playlist_name));
                header.folder = getString(R.string.media_folder_url);
                PlaylistManager.setLoadedPlaylist(header.create());

                // The four array resource IDs feed the expansion; the file name and save flag
                // travel with them.
                Intent expand = new Intent(PlaylistManager.ACTION_EXPAND, null,
                        MainActivity.this, PlaylistManager.class);
                expand.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
                expand.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
                expand.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
                expand.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
                expand.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
                expand.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else {
                // Both LOADED and EXPANDED land here and read the playlist from PlaylistManager,
                // not from the intent.
                playlist = PlaylistManager.getLoadedPlaylist();
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        tracks.setAdapter(adapter);

        // Starting the service as well as binding it keeps it running after unbindService, whereas
        // a service that is only bound stops when its last client unbinds.
        startService(new Intent("com.zennorex.kalthoum.music.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);

        String prefix = PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(prefix + PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(prefix + PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The receiver is registered before the load request below starts, so the reply cannot
        // arrive while no one is listening.
        broadcastManager.registerReceiver(playlistReceiver, filter);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(playlistReceiver);
        if (cacheService != null) {
            // The listener is cleared before unbinding so the service stops calling into this
            // destroyed activity.
            cacheService.setStatusListener(null);
        }
        unbindService(connection);
        super.onDestroy();
    }

    private String uriOf(Playlist.Track track) {
        // The folder and file name are joined as they are, with no separator added.
        return playlist.folder + track.file;
    }

    private void onTrackClicked(int position) {
        // getAdapterPosition returns -1 (NO_POSITION) while the row has no adapter position, and a
        // tap at that moment does nothing.
        if (cacheService == null || position < 0) {
            return;
        }
        String uri = uriOf(playlist.tracks.get(position));
        // Only a DOWNLOADED track is deleted; any other status, including DOWNLOADING, starts a
        // download.
        if (cacheService.getCacheItem(uri).status == CacheStatus.DOWNLOADED) {
            cacheService.deleteFile(uri);
        } else {
            cacheService.download(uri);
        }
    }

    private class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView status;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(android.R.id.text1);
            status = view.findViewById(android.R.id.text2);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            onTrackClicked(getAdapterPosition());
        }
    }

    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            Playlist.Track track = playlist.tracks.get(position);
            holder.title.setText(track.title);
            // Shows the enum name, such as DOWNLOADING, or nothing before the service is bound.
            holder.status.setText((cacheService != null) ? cacheService.getCacheItem(uriOf(track)).status.name() : "");
        }

        @Override
        public int getItemCount() {
            // There are no rows until a playlist arrives, so onBindViewHolder never reads a null
            // playlist.
            return (playlist != null) ? playlist.tracks.size() : 0;
        }
    }
}
