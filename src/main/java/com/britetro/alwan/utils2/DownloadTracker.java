package com.britetro.alwan.utils2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.android.exoplayer2.h.a;
import com.google.android.exoplayer2.h.b;
import com.google.android.exoplayer2.h.d;
import com.google.android.exoplayer2.l.i;
import com.google.android.exoplayer2.m.m;
import com.google.android.exoplayer2.ui.a_2;
import com.google.android.exoplayer2.ui.f;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/** Tracks media that has been downloaded. */
public class DownloadTracker implements d.a {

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
    private final HashMap<Uri, b> downloads;
    private final a actionFile;
    private final Handler handler;
    private final i.a dataSourceFactory;
    private final f formatter;

    /**
     * Creates a DownloadTracker
     */
    public DownloadTracker(
            Context context,
            i.a dataSourceFactory,
            File actionFile,
            b.a... deserializers) {
        // Only the application context is kept, so the tracker does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.dataSourceFactory = dataSourceFactory;
        formatter = new a_2(context.getResources());
        listeners = new CopyOnWriteArraySet<>();
        downloads = new HashMap<>();


        this.actionFile = new a(actionFile);
        // All saves run on this one background thread, in the order they were posted, off the
        // caller's thread.
        HandlerThread actionFileWriteThread = new HandlerThread("DownloadTracker");
        actionFileWriteThread.start();
        handler = new Handler(actionFileWriteThread.getLooper());
        // Falls back to b.a() when no deserializers are passed.
        loadActions(deserializers.length > 0 ? deserializers : b.a());
    }

    public List<com.google.android.exoplayer2.h.m> getActions(Uri uri) {
        // An untracked uri yields an empty list, never null.
        return !downloads.containsKey(uri) ? Collections.emptyList() : downloads.get(uri).a_5();
    }

    @Override
    public void a(d downloadManager) {

    }

    private void notifyDownloadsChanged() {
        for (Listener listener : listeners) {
            listener.onDownloadsChanged();
        }
        // The map is copied to an array before posting, so the save writes the state at this
        // moment even if the map changes before the write runs.
        final b[] actions = downloads.values().toArray(new b[0]);
        handler.post(() -> saveActions(actions));
    }


    /**
     * Loads the tracked actions from the action file.
     */
    private void loadActions(b.a[] deserializers) {
        try {
            // On a read failure the error is logged and the tracker keeps whatever entries were
            // already put.
            b[] loadedActions = actionFile.a(deserializers);
            for (b action : loadedActions) {
                // One entry per uri; a later entry with the same uri replaces an earlier one.
                downloads.put(action.a_7, action);
            }
        } catch (IOException e) {
            m.b("DownloadTracker", "Failed to load tracked actions", e);
        }
    }

    private void saveActions(b[] actions) {
        try {
            actionFile.a(actions);
        } catch (IOException e) {
            m.b("DownloadTracker", "Failed to store tracked actions", e);
        }
    }

    @Override
    public void a(d downloadManager, d.c downloadInfo) {
        b download = downloadInfo.a_5;
        Uri uri = download.a_7;

        // An entry is dropped only for these two flag/state combinations. Listeners and the save
        // run only when something was actually removed.
        if ((download.a_8 && downloadInfo.b == 2)
                || (!download.a_8 && downloadInfo.b == 4)) {
            if (downloads.remove(uri) != null) {
                notifyDownloadsChanged();
            }

        }
    }

    @Override
    public void b(d downloadManager) {
    }
}
