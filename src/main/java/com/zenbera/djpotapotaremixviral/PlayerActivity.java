package com.zenbera.djpotapotaremixviral;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the four player screens share: the grid of tracks of the playlist that the screen's own
 * playlist manager loads (or, the first time, expands from the track arrays and saves), playback of
 * a tapped track through AudioService, and the details of a long-pressed track. Dialog 3 shows
 * while the track's tags are looked up, dialog 2 shows the details.
 */
public abstract class PlayerActivity extends Activity {
    private static final String EXTRA_PREFIX = "com.zenbera.djpotapotaremixviral.PlaylistManager.extra.";

    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private final TrackAdapter adapter = new TrackAdapter();
    private String trackDetails = "";

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                showPlaylist(getCurrentPlaylist());
            }
        }
    };

    protected abstract String getManagerActionPrefix();

    protected abstract Intent createLoadIntent(String filename);

    protected abstract Playlist getCurrentPlaylist();

    protected abstract void setCurrentPlaylist(Playlist playlist);

    /**
     * Starts the lookup of the item's tags with the screen's own callback.
     */
    protected abstract void lookUpTrack(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        RecyclerView trackList = findViewById(R.id.tracks);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.column_count)));
        trackList.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(getManagerActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getManagerActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(getManagerActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private String getPlaylistFilename() {
        return getClass().getSimpleName() + ".playlist";
    }

    /**
     * No saved playlist yet: a new one becomes the manager's current playlist and is expanded from
     * the track arrays, then saved, so the next start loads it. The expand intent is the load
     * intent (manager and file name) with the expand action.
     */
    private void expandPlaylist() {
        setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
        Intent expand = createLoadIntent(getPlaylistFilename());
        expand.setAction(getManagerActionPrefix() + "action.EXPAND");
        expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
        expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
        expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
        expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showPlaylist(Playlist playlist) {
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    private void play(AudioItem item) {
        startService(new Intent(AudioService.ACTION_PLAY, Uri.parse(item.location), this, AudioService.class));
    }

    /**
     * Called from the lookup's worker thread: a failed lookup, a file without tags and a file with
     * tags each go to their own handler on the UI thread.
     */
    final void deliverTrackResult(final TrackResult result, Runnable onFailure, Runnable onNoTags,
                                  final TrackInfoListener onTags) {
        if (result == null) {
            runOnUiThread(onFailure);
        } else if (result.info == null) {
            runOnUiThread(onNoTags);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onTags.onTrackInfo(result.info);
                }
            });
        }
    }

    /**
     * One line of the details text, or none for an empty value.
     */
    final String detailLine(int formatResId, String value) {
        return value == null || value.length() == 0 ? "" : getString(formatResId, value);
    }

    final void setTrackDetails(String... lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            if (line.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        trackDetails = text.toString();
    }

    /**
     * Dialog 2 is built once with the details text of the time, so it is removed to be built again.
     */
    final void refreshTrackDetailsDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.looking_up_track));
            return progress;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_details)
                    .setMessage(trackDetails)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    play(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showDialog(3);
                    lookUpTrack(item);
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
