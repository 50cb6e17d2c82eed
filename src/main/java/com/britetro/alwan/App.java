/*
 * Holds the process-wide application object and builds the offline-download stack on demand.
 * onCreate stores the static instance and computes the user agent that every HTTP data-source
 * factory reads, so factories created before onCreate would carry a null agent. The first
 * getDownloadTracker call creates, in order, the shared download cache, a DownloadManager over it,
 * and a DownloadTracker that listens to that manager. Data sources from
 * createCachedDataSourceFactory read from the same cache that downloads fill, so downloaded media
 * can play without the network.
 */
package com.britetro.alwan;

import android.app.Application;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.britetro.alwan.utils2.DownloadTracker;

import java.io.File;
import java.util.concurrent.Executors;

import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.unit.Subunits;

public class App extends Application {
  /**
   * Assigned in onCreate; getInstance returns null before the application has been created.
   */
  private static App instance;
  private File storageDir;
  private Cache downloadCache;
  private DownloadManager downloadManager;
  private DownloadTracker downloadTracker;

  protected String userAgent;

  /**
   * Synchronized so that concurrent first callers share one SimpleCache instead of each opening
   * the same folder. With NoOpCacheEvictor nothing is ever removed to free space, so cached
   * content stays until it is deleted explicitly.
   */
  private synchronized Cache getDownloadCache() {
    if (downloadCache == null) {
      File downloadContentDirectory = new File(getStorageDir(), "downloads");
      downloadCache = new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor());
    }
    return downloadCache;
  }

  private static CacheDataSourceFactory buildCacheDataSourceFactory(
          DefaultDataSourceFactory upstreamFactory, Cache cache) {
    // Reads try the cache first, then the upstream factory. A null write-sink factory makes the
    // cache read-only for playback, so only the download manager adds content.
    // FLAG_IGNORE_CACHE_ON_ERROR sends reads straight upstream after a cache read error.
    return new CacheDataSourceFactory(cache, upstreamFactory, new FileDataSourceFactory(),
            /* cacheWriteDataSinkFactory= */ null,
            CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
            /* eventListener= */ null);
  }

  public static App getInstance() {
    return instance;
  }

  /**
   * Uses app-specific external storage when it is available. getExternalFilesDir returns null
   * otherwise, and then the internal files directory is used. The result is kept, so later calls
   * return the same directory.
   */
  private File getStorageDir() {
    if (storageDir == null) {
      storageDir = getExternalFilesDir(null);
      if (storageDir == null) {
        storageDir = getFilesDir();
      }
    }
    return storageDir;
  }

  private synchronized void initDownloadManager() {
    if (downloadManager == null) {
      // At most 2 downloads run at once, each retried at least 5 times; downloads persist in the
      // manager's download index, in the app's database.
      downloadManager = new DownloadManager(this, new ExoDatabaseProvider(this), getDownloadCache(),
              createHttpDataSourceFactory(), Executors.newFixedThreadPool(2));
      downloadManager.setMaxParallelDownloads(2);
      downloadManager.setMinRetryCount(5);

      // The tracker gets a cache-backed factory that reads the same cache the manager writes to.
      downloadTracker = new DownloadTracker(this, createCachedDataSourceFactory(),
              downloadManager);

      // Registered last, once the tracker exists, so it sees every later download state change.
      downloadManager.addListener(downloadTracker);
    }
  }

  /** Returns a {@link DataSource.Factory} for the cache */
  public DataSource.Factory createCachedDataSourceFactory() {
    // DefaultDataSourceFactory sends http(s) URIs to the HTTP factory and handles local schemes
    // such as file, asset and content itself.
    DefaultDataSourceFactory upstreamFactory = new DefaultDataSourceFactory(this, createHttpDataSourceFactory());
    return buildCacheDataSourceFactory(upstreamFactory, getDownloadCache());
  }

  public HttpDataSource.Factory createHttpDataSourceFactory() {
    return new DefaultHttpDataSourceFactory(userAgent);
  }

  public DownloadTracker getDownloadTracker() {
    // The first call builds the whole download stack, and later calls return the same tracker.
    initDownloadManager();
    return downloadTracker;
  }


  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    // Needs a Context, so it is computed here rather than in a field initializer.
    userAgent = Util.getUserAgent(this, "Snap");

    // Lets AutoSize scale layout sizes given in pt units.
    AutoSizeConfig.getInstance().getUnitsManager().setSupportSubunits(Subunits.PT);
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
  }
}
