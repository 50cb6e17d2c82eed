package com.britetro.alwan.utils2;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/** Tracks media that has been downloaded. */
public class DownloadTracker implements DownloadManager.Listener {

    /** Listens for changes in the tracked downloads. */
    public interface Listener {

        /** Called when the tracked downloads changed. */
        void onDownloadsChanged();
    }

    private final Context context;
    /**
     * Listeners can be added or removed while notifyDownloadsChanged iterates without a
     * ConcurrentModificationException. Adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<Listener> listeners;
    private final HashMap<Uri, Download> downloads;
    private final DownloadIndex downloadIndex;
    private final DataSource.Factory dataSourceFactory;
    private final TrackNameProvider formatter;

    /**
     * Creates a DownloadTracker
     */
    public DownloadTracker(
            Context context,
            DataSource.Factory dataSourceFactory,
            DownloadManager downloadManager) {
        // Only the application context is kept, so the tracker does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.dataSourceFactory = dataSourceFactory;
        formatter = new DefaultTrackNameProvider(context.getResources());
        listeners = new CopyOnWriteArraySet<>();
        downloads = new HashMap<>();


        // The manager's download index keeps the downloads across starts.
        this.downloadIndex = downloadManager.getDownloadIndex();
        loadDownloads();
    }

    public List<StreamKey> getOfflineStreamKeys(Uri uri) {
        // An untracked uri yields an empty list, never null.
        return !downloads.containsKey(uri) ? Collections.emptyList() : downloads.get(uri).request.streamKeys;
    }

    @Override
    public void onInitialized(DownloadManager downloadManager) {

    }

    private void notifyDownloadsChanged() {
        for (Listener listener : listeners) {
            listener.onDownloadsChanged();
        }
    }


    /**
     * Loads the tracked downloads from the manager's download index.
     */
    private void loadDownloads() {
        try (DownloadCursor cursor = downloadIndex.getDownloads()) {
            // On a read failure the error is logged and the tracker keeps whatever entries were
            // already put.
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                // One entry per uri; a later entry with the same uri replaces an earlier one. A
                // failed download stays dropped, as it was when it failed.
                if (download.state != Download.STATE_FAILED) {
                    downloads.put(download.request.uri, download);
                }
            }
        } catch (IOException e) {
            Log.e("DownloadTracker", "Failed to load tracked downloads", e);
        }
    }

    @Override
    public void onDownloadChanged(DownloadManager downloadManager, Download download,
            @Nullable Exception finalException) {
        Uri uri = download.request.uri;

        // A failed download is dropped, and listeners run only when something was actually
        // removed; any other state is tracked.
        if (download.state == Download.STATE_FAILED) {
            if (downloads.remove(uri) != null) {
                notifyDownloadsChanged();
            }
        } else {
            downloads.put(uri, download);
        }
    }

    @Override
    public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
        if (downloads.remove(download.request.uri) != null) {
            notifyDownloadsChanged();
        }
    }

    @Override
    public void onIdle(DownloadManager downloadManager) {
    }
}
