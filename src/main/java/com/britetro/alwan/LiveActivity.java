/*
 * Plays live TV channels full-screen with ExoPlayer and lets the user switch channels from two
 * lists, the D-pad, number keys or touch. Groups from AppConfig.liveGroups fill one list; choosing
 * a group builds a ChannelAdapter (group id "0" loads favourites from AppConfig.dbHelper), and a
 * chosen channel passes through selectChannel, which checks its lock flag, into preparePlayer,
 * which releases any old player and builds a new one for the url UrlBuilder returns. The selected
 * group and channel positions are shared state: saveSelection writes them to preferences before
 * each switch and restoreSelection reads them back in onCreate. Favourite and lock rows and the
 * lock password sit in AppConfig's database helper and preferences and are changed through a set
 * of dialogs. One Handler times both the channel-details overlay and the number-entry search.
 */
package com.britetro.alwan;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;
import butterknife.OnItemLongClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.Util;

import com.britetro.alwan.adapters.ChannelAdapter;
import com.britetro.alwan.adapters.LockedGroupAdapter;
import com.britetro.alwan.models.MediaGroup;
import com.britetro.alwan.models.StreamItem;
import com.britetro.alwan.utils.AppConfig;
import com.britetro.alwan.utils.UrlBuilder;

import java.util.List;
import java.util.Locale;

public class LiveActivity extends AppCompatActivity {

    /**
     * Holds the latest overlay-hide task from showChannelDetails so that showChannelDetails and
     * showMenu can cancel it before it fires; it stays null until a channel is first shown.
     */
    private Runnable hideDetailsRunnable;
    /**
     * Built in restoreSelection and fed each touch that reaches onTouchEvent, turning it into the
     * taps and flings GestureListener receives.
     */
    private GestureDetector gestureDetector;
    @BindView(R.id.channelDetails)
    ConstraintLayout channelDetailsLayout;
    private static final String TAG = LiveActivity.class.getCanonicalName();
    @BindView(R.id.imageBackground)
    ImageView mChannelImage;
    @BindView(R.id.menu_layout)
    LinearLayout menuLayout;
    @BindView(R.id.input_key)
    TextView search_key;
    @BindView(R.id.player_view)
    PlayerView playerView;
    /**
     * Null whenever no stream is loaded: releasePlayer clears it, preparePlayer rebuilds it, and
     * onResume reads the null value as the sign that playback must be started again.
     */
    private SimpleExoPlayer player;
    @BindView(R.id.chn_group_list)
    ListView mPackageListView;
    @BindView(R.id.chn_list)
    ListView mChannelListView;

    @BindView(R.id.channelNumber)
    TextView mChannelNumber;
    @BindView(R.id.channelName)
    TextView mChannelName;
    @BindView(R.id.channelGroup)
    TextView mChannelGroup;
    /**
     * Backs the group list; selectedPackagePosition indexes into it, and showChannelDetails and
     * the favourite handler read the current group through it.
     */
    private LockedGroupAdapter groupAdapter;
    /**
     * Index into groupAdapter of the group whose channels are listed; the default 1 matches the
     * default restoreSelection uses when reading preferences.
     */
    private int selectedPackagePosition = 1;
    /**
     * Index into channelAdapter of the current channel; D-pad keys, clicks and number entry change
     * it, and saveSelection stores it together with the group index.
     */
    private int selectedChannelPosition = 0;
    /**
     * Replaced with a new instance whenever a group is chosen or a favourite leaves the favourites
     * group, so a reference to an older adapter must not be kept.
     */
    private ChannelAdapter channelAdapter;
    /**
     * Digits typed on the remote, in order; each digit key appends to it and checks it against the
     * channel count, and selectChannel and onSearchTimeout reset it.
     */
    private String digitBuffer = "";
    /**
     * Created on the activity's thread, so the overlay-hide and search-check tasks run on the UI
     * thread; onDestroy removes everything still queued on it.
     */
    private Handler handler = new Handler();
    /**
     * True only until the first updateChannelList call, which is the only call that starts
     * playback by itself.
     */
    private boolean firstLoad = true;
    private DefaultTrackSelector trackSelector;
    /**
     * Kept after preparation so onPlayerError can prepare the same source again.
     */
    private MediaSource mediaSource;
    /**
     * Assigned in preparePlayer before createMediaSource runs, because each branch of
     * createMediaSource builds its source from this factory.
     */
    DataSource.Factory mediaDataSourceFactory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        // Binding has to come before restoreSelection, which sets adapters on the bound list views
        // and may start playback in the bound player view.
        ButterKnife.bind(this);
        restoreSelection();

    }

    /**
     * Attached to each player preparePlayer builds; of its callbacks only the error one has an
     * effect.
     */
    private class PlayerEventListener implements Player.EventListener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // A live stream that fell behind the live window starts again at the live edge.
            if (isBehindLiveWindowError(e)) {
                // For any other error nothing is done here.
                player.prepare(mediaSource);
            }
        }

        @Override
        public void onPositionDiscontinuity(int i) {
            player.getPlaybackError();
        }
    }

    /**
     * Walks the whole cause chain of the source exception, so a BehindLiveWindowException wrapped
     * at any depth counts: a source error whose cause's cause is one returns true, while a
     * renderer error returns false at once.
     */
    private static boolean isBehindLiveWindowError(ExoPlaybackException e) {
        // only source errors can be caused by falling behind the live window
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Set on the player view in preparePlayer to choose the text shown for a playback error.
     */
    private class PlayerErrorMessageProvider implements ErrorMessageProvider<ExoPlaybackException> {
        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            String errorString = getString(R.string.error_generic);
            // Only decoder-initialisation failures inside a renderer get one of four specific
            // messages; every other error, of any type, keeps the generic text.
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    // A null codecInfo means no decoder was chosen at all, so the message says why
                    // none was found; with codecInfo present a decoder was found and named, but it
                    // failed to start.
                    if (decoderInitializationException.codecInfo == null) {
                        if (decoderInitializationException.getCause() instanceof
                                MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString = getString(R.string.error_no_secure_decoder,
                                    decoderInitializationException.mimeType);
                        } else {
                            errorString = getString(R.string.error_no_decoder,
                                    decoderInitializationException.mimeType);
                        }
                    } else {
                        errorString = getString(R.string.error_instantiating_decoder,
                                decoderInitializationException.codecInfo.name);
                    }
                }
            }
            // The integer half of the pair is always 0; only the string varies with the error.
            return Pair.create(0, errorString);
        }
    }

    /**
     * Type values 0 to 2 and C.TYPE_OTHER each build a different source from the same data source
     * factory; any other value (RTSP) throws.
     */
    private MediaSource createMediaSource(Uri uri) {
        // content type inferred from the uri
        int type = Util.inferContentType(uri);
        // The type follows the url's extension, so for example a url ending in .m3u8 takes the HLS
        // branch and one ending in .mpd the DASH branch.
        switch (type) {
            case C.TYPE_DASH:
                // DASH and SmoothStreaming manifests are filtered by the stream keys the
                // application's download tracker returns for this uri.
                return new DashMediaSource.Factory(
                        mediaDataSourceFactory)
                        .setManifestParser(new FilteringManifestParser<>(new DashManifestParser(),
                                getOfflineStreamKeys(uri))).createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(
                        mediaDataSourceFactory)
                        .setManifestParser(new FilteringManifestParser<>(new SsManifestParser(),
                                getOfflineStreamKeys(uri))).createMediaSource(uri);
            case C.TYPE_HLS:
                // HLS playlists use the default parser factory and no stream-key filtering.
                return new HlsMediaSource.Factory(mediaDataSourceFactory)
                        .setPlaylistParserFactory(new DefaultHlsPlaylistParserFactory()).createMediaSource(uri);
            case C.TYPE_OTHER:
                // Urls not recognised as DASH, SmoothStreaming or HLS are read as a single
                // progressive stream.
                return new ProgressiveMediaSource.Factory(
                        mediaDataSourceFactory).createMediaSource(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * Above API 23 the view resumes in onStart and pauses, with the player released, in onStop; at
     * 23 and below onPause does both, so for any API level exactly one of onPause and onStop
     * releases the player.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (Util.SDK_INT > 23) {
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A player released in onPause or onStop still sits in the view; the saved channel then
        // plays again on return.
        if (player == null && playerView.getPlayer() != null
                && selectedChannelPosition < channelAdapter.getCount()) {
            selectChannel(selectedChannelPosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The same API test as onStart, the opposite of the one in onPause.
        if (Util.SDK_INT > 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    /**
     * Queries AppConfig.dbHelper on each call and supplies the channel list of the favourites
     * group, id "0".
     */
    private List<StreamItem> loadFavouriteChannels() {
        return AppConfig.dbHelper.getFavourites();
    }

    /**
     * Casts the Application to App, so the manifest's application class must be App for DASH and
     * SmoothStreaming sources to be built.
     */
    private List<StreamKey> getOfflineStreamKeys(Uri uri) {
        return ((App) getApplication())
                .getDownloadTracker().getOfflineStreamKeys(uri);
    }

    @OnItemClick(R.id.chn_list)
    public void onChannelItemClick(AdapterView<?> parent, int position) {
        // The position is stored before playback starts, so it is kept for the next launch even if
        // preparing the stream fails.
        selectedChannelPosition = position;
        saveSelection();
        selectChannel(position);

    }

    /**
     * A failed lock lookup counts as unlocked. A locked channel opens the password dialog, whose
     * success path only prepares the player, leaving the overlay, menu and digit buffer as they
     * are; an unlocked one is prepared, its details shown, the menu hidden and the buffer cleared,
     * and any exception in those steps skips the rest and shows one generic toast.
     */
    private void selectChannel(int position) {
        StreamItem item = channelAdapter.getChannelAt(position);
        boolean locked = false;
        try {
            // flag 2 marks a locked channel
            locked = AppConfig.dbHelper.hasFavourite(item, 2);
        } catch (Exception ignored) {
        }
        if (locked) {
            promptPasswordForChannel(item);
        } else {
            try {
                preparePlayer(channelAdapter.getChannelAt(position));
                showChannelDetails(position);
                hideMenu();
                digitBuffer = "";
            } catch (Exception e) {
                Toast.makeText(this, R.string.error_generic, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Menu visibility decides what keys and taps mean: back, enter, centre and D-pad up and down
     * each behave differently while the menu is showing.
     */
    private boolean isMenuVisible() {
        return menuLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Hiding and cancelling first makes repeated calls restart one five-second timer instead of
     * stacking hide tasks. The number is the one-based position padded to three digits, so
     * position 4 shows "005" and position 119 shows "120", and the group title comes from
     * selectedPackagePosition.
     */
    private void showChannelDetails(int position) {
        channelDetailsLayout.setVisibility(View.GONE);
        handler.removeCallbacks(hideDetailsRunnable);
        String channelNum = String.format(Locale.ENGLISH, "%03d", position + 1);
        mChannelNumber.setText(channelNum);
        mChannelName.setText(channelAdapter.getChannelAt(position).getTitle());
        mChannelGroup.setText(groupAdapter.getGroupAt(selectedPackagePosition).getTitle());
        String imageurl = channelAdapter.getChannelAt(position).getImage();
        RequestOptions options = new RequestOptions()
                .fitCenter()
                .placeholder(R.drawable.app_logo)
                .error(R.drawable.app_logo);
        // Loaded with the application context, fitted to the view, with the app logo shown while
        // loading and when loading fails.
        Glide.with(getApplicationContext()).load(imageurl).apply(options).into(mChannelImage);
        channelDetailsLayout.setVisibility(View.VISIBLE);
        hideDetailsRunnable = new Runnable() {
            @Override
            public void run() {
                channelDetailsLayout.setVisibility(View.GONE);
            }
        };
        // The overlay hides 5000 ms after the latest call unless showMenu or another call removes
        // this task first.
        handler.postDelayed(hideDetailsRunnable, 5000);
    }

    /**
     * Group id "0" lists the favourites from the database, any other id the group's own streams.
     * Only the first call plays selectedChannelPosition; later calls just scroll to and select it,
     * so callers that reset the position to 0 get the first row highlighted without playback
     * starting.
     */
    private void updateChannelList(MediaGroup item) {
        if (!item.getId().equals("0")) {
            channelAdapter = new ChannelAdapter(LiveActivity.this, item.getStreams());
        } else {
            channelAdapter = new ChannelAdapter(LiveActivity.this, loadFavouriteChannels());
        }
        mChannelListView.setAdapter(channelAdapter);
        if (firstLoad) {
            selectChannel(selectedChannelPosition);
        }
        firstLoad = false;
        // requestFocusFromTouch lets the list take focus even in touch mode, so the selection set
        // below is shown as highlighted.
        mChannelListView.requestFocusFromTouch();
        mChannelListView.smoothScrollToPosition(selectedChannelPosition);
        mChannelListView.setSelection(selectedChannelPosition);
        mChannelListView.requestFocus();
    }

    private void preparePlayer(StreamItem channel) {
        // Releasing first leaves player null, so the block below runs on every call and at most
        // one player exists at a time.
        releasePlayer();
        if (player == null) {
            // The channel url is passed through UrlBuilder together with AppConfig.liveType before
            // it is parsed.
            Uri uri = Uri.parse(UrlBuilder.buildStreamUrl(AppConfig.liveType, channel.getUrl()));
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            // Stored in the field because createMediaSource, called at the end of this block,
            // reads it; the user agent is built with the name "Snap".
            mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "Snap"));
            AdaptiveTrackSelection.Factory trackSelectionFactory =
                    new AdaptiveTrackSelection.Factory();
            // EXTENSION_RENDERER_MODE_PREFER puts extension decoders ahead of the platform ones
            // when both can play a track.
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this,
                    DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
            trackSelector = new DefaultTrackSelector(trackSelectionFactory);
            // Each allocation is 16 * 800 * 1024 = 13,107,200 bytes and unused memory is freed
            // when the allocator resets. The load control built on it keeps at least 360000 ms (6
            // minutes) and at most 600000 ms (10 minutes) buffered, starts after 2500 ms and
            // resumes after a stall at 5000 ms; -1 leaves the byte target to be derived from the
            // selected tracks, and buffer time wins over that byte limit.
            DefaultAllocator allocator = new DefaultAllocator(
                    /* trimOnReset= */ true, 16 * 800 * 1024);

            // buffer durations in milliseconds
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setAllocator(allocator)
                    .setBufferDurationsMs(
                    360000,
                    600000,
                    2500,
                    5000)
                    .setTargetBufferBytes(-1)
                    .setPrioritizeTimeOverSizeThresholds(true).build();
            // The player is built only when ActivateActivity.isServerListed() returns true.
            if (ActivateActivity.isServerListed()) {
                player = new SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector)
                        .setLoadControl(loadControl).setBandwidthMeter(bandwidthMeter).build();
            }
            player.addListener(new PlayerEventListener());
            // With playWhenReady set, playback begins as soon as the first 2500 ms are buffered,
            // with no user action.
            player.setPlayWhenReady(true);
            playerView.setPlayer(player);
            // No on-screen controller is shown; channels change through keys, the lists and the
            // menu.
            playerView.setUseController(false);
            playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());
            playerView.setKeepScreenOn(true);
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            // The same stored source is prepared here and reused by onPlayerError.
            mediaSource = createMediaSource(uri);
            player.prepare(mediaSource);
        }
    }

    /**
     * Runs once, from onCreate. Saved positions are read with defaults 0 and 1, and a failed read
     * keeps the field values; any exception while filling the channel list is swallowed, so the
     * activity still opens.
     */
    private void restoreSelection() {
        gestureDetector = new GestureDetector(this, new GestureListener());
        groupAdapter = new LockedGroupAdapter(LiveActivity.this, AppConfig.liveGroups);
        mPackageListView.setAdapter(groupAdapter);
        try {
            this.selectedChannelPosition = AppConfig.prefs.getInt("selectedChannelPosition", 0);
            this.selectedPackagePosition = AppConfig.prefs.getInt("selectedPackagePosition", 1);
        } catch (Exception ignored) {
        }
        try {
            updateChannelList(groupAdapter.getGroupAt(selectedPackagePosition));
        } catch (Exception ignored) {
        }
    }

    private void saveSelection() {
        // Both keys are written and then committed synchronously, and restoreSelection reads the
        // same two keys back.
        AppConfig.prefsEditor.putInt("selectedChannelPosition", selectedChannelPosition);
        AppConfig.prefsEditor.putInt("selectedPackagePosition", selectedPackagePosition);
        AppConfig.prefsEditor.commit();
    }

    @Override
    public void onBackPressed() {
        // the back key is handled in dispatchKeyEvent
    }

    @Override
    public void onDestroy() {
        // Removes every pending task, including the overlay hide and the number-search checks, so
        // none runs after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Does nothing when no player exists, so it may be called repeatedly; mediaSource and
     * trackSelector are cleared with it because they belong to the released player.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            mediaSource = null;
            trackSelector = null;
        }
    }

    private void showMenu() {
        // The pending overlay hide is cancelled and the overlay hidden so it does not cover the
        // menu; focus is cleared and requested again after scrolling so the current channel's row
        // is highlighted.
        handler.removeCallbacks(hideDetailsRunnable);
        channelDetailsLayout.setVisibility(View.GONE);
        mChannelListView.clearFocus();
        menuLayout.setVisibility(View.VISIBLE);
        mChannelListView.smoothScrollToPosition(selectedChannelPosition);
        mChannelListView.setSelection(selectedChannelPosition);
        mChannelListView.requestFocus();
    }

    private void hideMenu() {
        // Only hides the menu; the selection and any pending tasks are unchanged.
        menuLayout.setVisibility(View.GONE);
    }

    /**
     * Number of search checks since the last digit: startNumberSearch resets it,
     * scheduleSearchCheck raises it and onSearchTimeout reads it.
     */
    private int keyCount;
    /**
     * The latest check task, which scheduleSearchCheck posts again each time.
     */
    private Runnable searchCheckRunnable;

    /**
     * Called on each digit key: resets the count, makes a new check task and runs it at once. With
     * one digit and no further keys, the runs that find keyCount at 0, 1, 2 and 3 each reschedule,
     * and the run at 4, after four one-second waits, acts on the buffer.
     */
    private void startNumberSearch() {
        keyCount = 0;
        searchCheckRunnable = () -> {
            LiveActivity.this.onSearchTimeout();
        };
        searchCheckRunnable.run();
    }

    private void scheduleSearchCheck() {
        keyCount++;
        // postAtTime with uptimeMillis() + 1000 runs the stored task one second from now on the
        // shared handler.
        handler.postAtTime(searchCheckRunnable, SystemClock.uptimeMillis() + 1000);
    }

    /**
     * Acts only once keyCount passes 3. Typing "1" then "2" gives buffer "12" and position 11,
     * which is selected only if the list has at least 12 channels; otherwise, as for an empty
     * buffer or "0", the buffer is cleared and the prompt hidden.
     */
    private void onSearchTimeout() {
        if (keyCount > 3) {
            // An empty buffer yields -1, which fails the range check below; a buffer of "007"
            // parses to 7 and gives position 6.
            int scrollToPosition = digitBuffer.isEmpty() ? -1 : Integer.parseInt(digitBuffer) - 1;

            // In range, the prompt hides, the position is stored and persisted and the channel
            // plays through selectChannel, which also clears the buffer when the channel has no
            // lock.
            if (scrollToPosition >= 0 && scrollToPosition < channelAdapter.getCount()) {
                search_key.setVisibility(View.GONE);
                selectedChannelPosition = scrollToPosition;
                saveSelection();
                selectChannel(selectedChannelPosition);
            } else {
                digitBuffer = "";
                search_key.setVisibility(View.GONE);
            }
        } else {
            scheduleSearchCheck();
        }
    }

    @OnItemClick(R.id.chn_group_list)
    public void onGroupItemClick(AdapterView<?> parent, int position) {
        // The group position is saved before the lock check. An unlocked group resets the channel
        // to 0, saves again and refills the list, which starts no playback after the first load; a
        // locked group goes through promptPasswordForGroup, which does the same on success.
        selectedPackagePosition = position;
        saveSelection();
        MediaGroup item = groupAdapter.getGroupAt(position);
        boolean locked = AppConfig.dbHelper.hasGroup(item);
        if (!locked) {
            selectedChannelPosition = 0;
            saveSelection();
            updateChannelList(item);
        } else {
            promptPasswordForGroup(item);
        }
    }

    /**
     * Returning true consumes the long press so no item click follows; an exception from the
     * adapter or the dialog returns false instead.
     */
    @OnItemLongClick(R.id.chn_list)
    public boolean onLongChannelItemClick(AdapterView<?> parent, int position) {
        try {
            StreamItem item = channelAdapter.getChannelAt(position);
            showChannelSettings(item);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Same handling for groups; their settings dialog offers only the lock button.
     */
    @OnItemLongClick(R.id.chn_group_list)
    public boolean onLongGroupItemClick(AdapterView<?> parent, int position) {

        try {
            MediaGroup group = groupAdapter.getGroupAt(position);
            showGroupSettings(group);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * The typed text must be non-empty and equal to the stored "user_password"; empty input is
     * rejected before the comparison, so nothing matches while no password is stored. The dialog
     * closes on either outcome, so a wrong entry means reopening it.
     */
    public void promptPasswordForGroup(MediaGroup group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_enter_password, null);
        final EditText passwordField = view.findViewById(R.id.password);
        Button enter = view.findViewById(R.id.enter_password);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current_pass = passwordField.getText().toString();
                String password = AppConfig.prefs.getString("user_password", "");
                if (!current_pass.isEmpty() && current_pass.equals(password)) {
                    try {
                        selectedChannelPosition = 0;
                        saveSelection();
                        // As for an unlocked group click, the channel resets to 0 and the group's
                        // channels are listed without starting playback.
                        updateChannelList(group);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                } else {
                    Toast.makeText(LiveActivity.this, "Wrong Password", Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * On success the channel goes straight to preparePlayer, skipping selectChannel's overlay,
     * menu hiding and digit-buffer reset.
     */
    public void promptPasswordForChannel(final StreamItem channel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_enter_password, null);
        final EditText passwordField = view.findViewById(R.id.password);
        Button enter = view.findViewById(R.id.enter_password);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current_pass = passwordField.getText().toString();
                String password = AppConfig.prefs.getString("user_password", "");
                if (!current_pass.isEmpty() && current_pass.equals(password)) {
                    preparePlayer(channel);
                } else {
                    Toast.makeText(LiveActivity.this, "Wrong Password", Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * The favourite button is hidden and the lock state is read once, when the dialog opens, so
     * both the label and the click action follow that moment. With no password stored, the
     * create-password dialog opens over this one, which stays open; otherwise a locked group opens
     * the unlock prompt, an unlocked one gets a lock row, and this dialog closes.
     */
    public void showGroupSettings(final MediaGroup group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_item_settings, null);
        final Button favButton = view.findViewById(R.id.fav_button);
        final Button lockOrPin = view.findViewById(R.id.lock_button);
        final TextView dialogTitle = view.findViewById(R.id.dialog_title);
        dialogTitle.setText(getResources().getString(R.string.group_settings));
        favButton.setVisibility(View.GONE);
        final boolean locked = AppConfig.dbHelper.hasGroup(group);
        lockOrPin.setText(locked ? getResources().getString(R.string.remove_lock)
                : getResources().getString(R.string.add_lock));
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();
        lockOrPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = AppConfig.prefs.getString("user_password", "");
                if (password.length() == 0) {
                    promptCreatePassword();
                } else {
                    if (locked) {
                        promptUnlockGroup(group);
                    } else {
                        AppConfig.dbHelper.insertGroup(group);
                        // Redraws the group rows after the lock row is added.
                        groupAdapter.notifyDataSetChanged();
                    }
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Both buttons act on state read when the dialog opens. The favourite button needs no
     * password; the lock button follows the same password rule as the group settings dialog.
     */
    public void showChannelSettings(final StreamItem channel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_item_settings, null);
        Button favButton = view.findViewById(R.id.fav_button);
        Button lockButton = view.findViewById(R.id.lock_button);
        // flag 1 marks a favourite, flag 2 a locked channel
        final boolean favourite = AppConfig.dbHelper.hasFavourite(channel, 1);
        final boolean locked = AppConfig.dbHelper.hasFavourite(channel, 2);
        favButton.setText(favourite ? getResources().getString(R.string.remove_fav)
                : getResources().getString(R.string.add_fav));
        lockButton.setText(locked ? getResources().getString(R.string.remove_lock)
                : getResources().getString(R.string.add_lock));
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (favourite) {
                    AppConfig.dbHelper.deleteFavourite(channel, 1);

                    // A favourite removed while the FAVOURITE group is shown gets a freshly loaded
                    // adapter on the list, so the list shows the favourites that remain.
                    if (groupAdapter.getGroupAt(selectedPackagePosition).getId().equals("0")) {
                        channelAdapter = new ChannelAdapter(LiveActivity.this, loadFavouriteChannels());
                        mChannelListView.setAdapter(channelAdapter);
                    }
                } else {
                    AppConfig.dbHelper.insertFavourite(channel, 1);
                }
                // Runs on whichever adapter is current, the fresh favourites adapter or the
                // unchanged one.
                channelAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = AppConfig.prefs.getString("user_password", "");
                if (password.length() == 0) {
                    promptCreatePassword();
                } else {
                    if (locked) {
                        promptUnlockChannel(channel);
                    } else {
                        // Adding a lock needs only that a password exists, not that it is typed;
                        // removing one goes through promptUnlockChannel.
                        AppConfig.dbHelper.insertFavourite(channel, 2);
                        channelAdapter.notifyDataSetChanged();
                    }
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Checks run in order: either field empty, either shorter than 4 characters, fields different.
     * For example "12" fails the length check, "1234" against "1243" fails the equality check, and
     * "1234" twice is saved; only the length is checked, not that the characters are digits. A
     * failure shows a toast and keeps the dialog open, and success overwrites "user_password" and
     * closes it.
     */
    public void promptCreatePassword() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_new_password, null);
        final TextView dialogTitle = view.findViewById(R.id.dialog_title);
        dialogTitle.setText(getResources().getString(R.string.create_pass_to_enable_lock));
        final EditText passwordField = view.findViewById(R.id.password);
        final EditText confirmPasswordField = view.findViewById(R.id.confirm_password);
        Button savePassword = view.findViewById(R.id.save_password);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();
        passwordField.requestFocus();
        savePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String new_pass = passwordField.getText().toString();
                String confirm_new_pass = confirmPasswordField.getText().toString();
                if (new_pass.isEmpty() || confirm_new_pass.isEmpty()) {
                    showToast("New password must not be empty!");
                } else if (new_pass.length() < 4 || confirm_new_pass.length() < 4) {
                    showToast("New password be 4 numbers!");
                } else if (!new_pass.equals(confirm_new_pass)) {
                    showToast("New password fields must be equal");
                } else {
                    showToast("Password changed successfully");
                    AppConfig.prefsEditor.putString("user_password", new_pass);
                    AppConfig.prefsEditor.commit();
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Uses the application context, so the toast holds no reference to the activity.
     */
    public void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * A correct password deletes the group's lock row and redraws the group list; a wrong or empty
     * entry shows a toast, and the dialog closes either way.
     */
    public void promptUnlockGroup(final MediaGroup group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_enter_password, null);
        final EditText passwordField = view.findViewById(R.id.password);
        Button enter = view.findViewById(R.id.enter_password);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current_pass = passwordField.getText().toString();
                String password = AppConfig.prefs.getString("user_password", "");
                if (!current_pass.isEmpty() && current_pass.equals(password)) {
                    AppConfig.dbHelper.deleteGroup(group);
                    groupAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(LiveActivity.this, "Wrong Password", Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * A correct password deletes the channel's flag 2 row and redraws the channel list; otherwise
     * a toast is shown, and the dialog closes either way.
     */
    public void promptUnlockChannel(final StreamItem channel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_enter_password, null);
        final EditText passwordField = view.findViewById(R.id.password);
        Button enter = view.findViewById(R.id.enter_password);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current_pass = passwordField.getText().toString();
                String password = AppConfig.prefs.getString("user_password", "");
                if (!current_pass.isEmpty() && current_pass.equals(password)) {
                    AppConfig.dbHelper.deleteFavourite(channel, 2);
                    channelAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(LiveActivity.this, "Wrong Password", Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here; key-up events go straight to the default
        // dispatch.
        if (KeyEvent.ACTION_DOWN == event.getAction()) {
            // Back hides a visible menu and consumes the key; otherwise it releases the player and
            // finishes without returning, so the event passes the remaining checks, none of which
            // match back, and reaches the default dispatch.
            if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
                if (isMenuVisible()) {
                    hideMenu();
                    return true;
                }
                if (playerView != null) {
                    releasePlayer();
                }
                finish();
            }
            // While the menu is showing, enter and centre skip this branch and fall to the default
            // dispatch, which sends them to the focused list.
            if ((KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                    || KeyEvent.KEYCODE_DPAD_CENTER == event.getKeyCode())
                    && !isMenuVisible()) {
                showMenu();
                return true;
            }

            // Down steps to the previous channel and wraps: from 0 the position becomes the count
            // and is then decremented, so with 12 channels 0 goes to 11; up wraps from the last
            // channel to 0. Both save before selecting, and while the menu shows both go to the
            // lists instead.
            if ((KeyEvent.KEYCODE_DPAD_DOWN == event.getKeyCode())
                    && !isMenuVisible()) {
                if (selectedChannelPosition == 0) {
                    selectedChannelPosition = channelAdapter.getCount();
                }
                selectedChannelPosition--;
                saveSelection();
                selectChannel(selectedChannelPosition);
                return true;
            }

            if ((KeyEvent.KEYCODE_DPAD_UP == event.getKeyCode())
                    && !isMenuVisible()) {
                if (selectedChannelPosition == channelAdapter.getCount() - 1) {
                    selectedChannelPosition = 0;
                } else {
                    selectedChannelPosition++;
                }
                saveSelection();
                selectChannel(selectedChannelPosition);
                return true;
            }

            if (KeyEvent.KEYCODE_0 == event.getKeyCode()) {
                if (search_key.getVisibility() == View.GONE) {
                    search_key.setVisibility(View.VISIBLE);
                }
                digitBuffer += "0";
                search_key.setText(digitBuffer);
                // Shows "No exist data" when the typed number is larger than the channel count,
                // e.g. "15" with 12 channels; the buffer is cleared and the search starts as
                // for any digit, so the prompt hides when it times out.
                if (Integer.parseInt(digitBuffer) - 1 > channelAdapter.getCount() - 1) {
                    search_key.setText("No exist data");
                    digitBuffer = "";
                }
                // Each digit reaches startNumberSearch, which sets keyCount back to 0.
                startNumberSearch();
                return true;
            }
            // Keys 1 to 9 repeat the steps of the 0 key with their own digit.
            if (KeyEvent.KEYCODE_1 == event.getKeyCode()) {
                if (search_key.getVisibility() == View.GONE) {
                    search_key.setVisibility(View.VISIBLE);
                }
                digitBuffer += "1";
                search_key.setText(digitBuffer);
                if (Integer.parseInt(digitBuffer) - 1 > channelAdapter.getCount() - 1) {
                    search_key.setText("No exist data");
                    digitBuffer = "";
                }
                startNumberSearch();
                return true;
            }
            if (KeyEvent.KEYCODE_2 == event.getKeyCode()) {
                if (search_key.getVisibility() == View.GONE) {
                    search_key.setVisibility(View.VISIBLE);
                }
                digitBuffer += "2";
                search_key.setText(digitBuffer);
                if (Integer.parseInt(digitBuffer) - 1 > channelAdapter.getCount() - 1) {
                    search_key.setText("No exist data");
                    digitBuffer = "";
                }
                startNumberSearch();
                return true;
            }
            if (KeyEvent.KEYCODE_3 == event.getKeyCode()) {
                if (search_key.getVisibility() == View.GONE) {
                    search_key.setVisibility(View.VISIBLE);
                }
                digitBuffer += "3";
                search_key.setText(digitBuffer);
                if (Integer.parseInt(digitBuffer) - 1 > channelAdapter.getCount() - 1) {
                    search_key.setText("No exist data");
                    digitBuffer = "";
                }
                startNumberSearch();
                return true;
            }
            if (KeyEvent.KEYCODE_4 == event.getKeyCode()) {
                if (search_key.getVisibility() == View.GONE) {
                    search_key.setVisibility(View.VISIBLE);
                }
                digitBuffer += "4";
                search_key.setText(digitBuffer);
                if (Integer.parseInt(digitBuffer) - 1 > channelAdapter.getCount() - 1) {
                    search_key.setText("No exist data");
                    digitBuffer = "";
                }
                startNumberSearch();
                return true;
            }
            if (KeyEvent.KEYCODE_5 == event.getKeyCode()) {
                if (search_key.getVisibility() == View.GONE) {
                    search_key.setVisibility(View.VISIBLE);
                }
                digitBuffer += "5";
                search_key.setText(digitBuffer);
                if (Integer.parseInt(digitBuffer) - 1 > channelAdapter.getCount() - 1) {
                    search_key.setText("No exist data");
                    digitBuffer = "";
                }
                startNumberSearch();
                return true;
            }
            if (KeyEvent.KEYCODE_6 == event.getKeyCode()) {
                if (search_key.getVisibility() == View.GONE) {
                    search_key.setVisibility(View.VISIBLE);
                }
                digitBuffer += "6";
                search_key.setText(digitBuffer);
                if (Integer.parseInt(digitBuffer) - 1 > channelAdapter.getCount() - 1) {
                    search_key.setText("No exist data");
                    digitBuffer = "";
                }
                startNumberSearch();
                return true;
            }
            if (KeyEvent.KEYCODE_7 == event.getKeyCode()) {
                if (search_key.getVisibility() == View.GONE) {
                    search_key.setVisibility(View.VISIBLE);
                }
                digitBuffer += "7";
                search_key.setText(digitBuffer);
                if (Integer.parseInt(digitBuffer) - 1 > channelAdapter.getCount() - 1) {
                    search_key.setText("No exist data");
                    digitBuffer = "";
                }
                startNumberSearch();
                return true;
            }
            if (KeyEvent.KEYCODE_8 == event.getKeyCode()) {
                if (search_key.getVisibility() == View.GONE) {
                    search_key.setVisibility(View.VISIBLE);
                }
                digitBuffer += "8";
                search_key.setText(digitBuffer);
                if (Integer.parseInt(digitBuffer) - 1 > channelAdapter.getCount() - 1) {
                    search_key.setText("No exist data");
                    digitBuffer = "";
                }
                startNumberSearch();
                return true;
            }
            if (KeyEvent.KEYCODE_9 == event.getKeyCode()) {
                if (search_key.getVisibility() == View.GONE) {
                    search_key.setVisibility(View.VISIBLE);
                }
                digitBuffer += "9";
                search_key.setText(digitBuffer);
                if (Integer.parseInt(digitBuffer) - 1 > channelAdapter.getCount() - 1) {
                    search_key.setText("No exist data");
                    digitBuffer = "";
                }
                startNumberSearch();
                return true;
            }
        }

        // Key-up events and keys not matched above, such as D-pad left and right, get the default
        // handling.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Touches not consumed by child views arrive here and reach the gesture detector first.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(final MotionEvent event) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                // The axis with the larger distance wins, and a fling counts only when both its
                // distance and its velocity on that axis exceed 100. For example dx = -150, dy =
                // 40, velocityX = -800 calls onSwipeLeft, while dx = 60, dy = 90 is vertical but
                // too short and returns false.
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                        result = true;
                    }
                } else {
                    if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                        result = true;
                    }
                }
            } catch (Exception exception) {
                // Any exception is logged under the tag "TAG" and the fling is reported unhandled.
                Log.e("TAG", exception.getMessage());
                exception.printStackTrace();
            }
            return result;
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent event) {
            // A single tap only opens or closes the menu; it never changes the channel.
            if (!isMenuVisible()) {
                showMenu();
            } else {
                hideMenu();
            }
            return true;
        }
    }

    /**
     * Right flings arrive here from onFling; the body is empty, yet the fling is still reported
     * handled.
     */
    public void onSwipeRight() {

    }

    public void onSwipeLeft() {

    }

    public void onSwipeUp() {

    }

    /**
     * Like the other three swipe hooks this does nothing, so touch only opens and closes the menu.
     */
    public void onSwipeDown() {

    }
}
