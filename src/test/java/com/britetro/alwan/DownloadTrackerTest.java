/*
 * Fills ExoPlayer's download index before the tracker is obtained and checks that the tracker
 * gives stream keys for completed downloads but none for a failed one. It then checks that the
 * tracker drops a download's keys when the manager removes it or reports it failed.
 */
package com.britetro.alwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.britetro.alwan.utils2.DownloadTracker;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.StreamKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTrackerTest {
    /**
     * The keys are compared as an ordered list, so their order matters.
     */
    private static final List<StreamKey> KEYS = List.of(new StreamKey(0, 1, 2), new StreamKey(0, 2, 0));

    private static Download download(String id, String uri, int state) {
        DownloadRequest request = new DownloadRequest.Builder(id, Uri.parse(uri)).setStreamKeys(KEYS).build();
        // A failed state gets a failure reason and any other state gets none; times, length and
        // stop reason are 0.
        return new Download(request, state, 0, 0, 0, 0,
                state == Download.STATE_FAILED ? Download.FAILURE_REASON_UNKNOWN : Download.FAILURE_REASON_NONE);
    }

    @Test
    public void trackedDownloadsGiveTheirStreamKeysAcrossStartsUntilRemovedOrFailed() throws Exception {
        App app = App.getInstance();
        // Downloads an earlier run of the app left in its download index.
        DefaultDownloadIndex index = new DefaultDownloadIndex(new ExoDatabaseProvider(app));
        index.putDownload(download("dash", "http://media.example:31000/movie/demo/1234/1.mpd", Download.STATE_COMPLETED));
        index.putDownload(download("ss", "http://media.example:31000/movie/demo/1234/2.ism/Manifest", Download.STATE_COMPLETED));
        index.putDownload(download("broken", "http://media.example:31000/movie/demo/1234/3.mpd", Download.STATE_FAILED));

        // The tracker is obtained after the index is filled, so it finds those downloads as if
        // left by an earlier start.
        DownloadTracker tracker = app.getDownloadTracker();
        Uri dash = Uri.parse("http://media.example:31000/movie/demo/1234/1.mpd");
        Uri ss = Uri.parse("http://media.example:31000/movie/demo/1234/2.ism/Manifest");
        assertEquals(KEYS, tracker.getOfflineStreamKeys(dash));
        assertEquals(KEYS, tracker.getOfflineStreamKeys(ss));
        assertTrue(tracker.getOfflineStreamKeys(Uri.parse("http://media.example:31000/movie/demo/1234/3.mpd")).isEmpty());

        // The manager reports the removal and the failure to the tracker, as App joined them.
        Field field = App.class.getDeclaredField("downloadManager");
        field.setAccessible(true);
        DownloadManager manager = (DownloadManager) field.get(app);
        manager.removeDownload("dash");
        // The removal reaches the tracker later, so its keys are waited for.
        Screens.waitUntil(() -> tracker.getOfflineStreamKeys(dash).isEmpty());
        // The listener is called directly with a failed copy of "ss" instead of waiting for the
        // manager.
        tracker.onDownloadChanged(manager, download("ss", ss.toString(), Download.STATE_FAILED), null);
        assertTrue(tracker.getOfflineStreamKeys(ss).isEmpty());
    }
}
