/*
 * Plays one stream or on-demand item chosen by the intent that starts the activity, showing its
 * title and a background image beside an ExoPlayer view. onCreate binds the views, installs a
 * shared cookie manager as the process-wide cookie handler and reads the name, image, link and
 * type extras. Those extras drive initializePlayer, which turns the type and link into a uri,
 * builds the player and track selector, picks a media source from the uri's inferred content type
 * and prepares playback. The player lives only while the activity is visible: it is released in
 * onPause on API 23 and lower or in onStop above that, and onResume builds it again when it is
 * null. Rewind and fast-forward clicks seek by a step that depends on whether the type is the
 * on-demand type, and a nested listener and error provider decide when controls show and which
 * error text appears.
 */
package com.britetro.alwan;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.C;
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
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;
import com.britetro.alwan.utils.AppConfig;
import com.britetro.alwan.utils.UrlBuilder;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;

public class VodActivity extends AppCompatActivity{
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Show the controls on any key event.
        playerView.showController();
        // If the event was not handled then see if the player view can handle it as a media key event.
        return super.dispatchKeyEvent(event) || playerView.dispatchMediaKeyEvent(event);
    }

    /**
     * Player, media source and track selector are created together in initializePlayer and cleared
     * together in releasePlayer, so a null player means none of them is live.
     */
    private SimpleExoPlayer player;
    private MediaSource mediaSource;
    private DefaultTrackSelector trackSelector;

    /**
     * One cookie manager is shared by every instance of the activity; the static block limits it
     * to cookies from the original server, and onCreate installs it as the default handler.
     */
    private static final CookieManager cookieManager = new CookieManager();
    @BindView(R.id.player_view)
    PlayerView playerView;
    /**
     * Set in onCreate from the application's cached factory, then replaced in initializePlayer
     * before buildMediaSource reads it.
     */
    DataSource.Factory dataSourceFactory;

    @BindView(R.id.exo_pause)
    Button btnPause;

    @BindView(R.id.imageBackground)
    ImageView imageBackground;

    @BindView(R.id.md_movie_name)
    TextView movieNameTxtView;

    /**
     * Filled from intent extras: streamType and link choose the url, while movieName and imageUrl
     * feed the title and the background image.
     */
    private String movieName;
    private String imageUrl;
    private String link;
    private String streamType;

    static {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }


    // Internal methods

    private MediaSource buildMediaSource(Uri uri) {
        // The inferred type picks the source factory; any other value (RTSP) throws rather than
        // guessing a format.
        int type = Util.inferContentType(uri);
        switch (type) {
            case C.TYPE_DASH:
                // DASH and SmoothStreaming manifests are parsed through FilteringManifestParser
                // with the download tracker's stream keys for this uri, which limits the manifest
                // to those streams when keys are present; HLS gets no such filter.
                return new DashMediaSource.Factory(dataSourceFactory)
                        .setManifestParser(new FilteringManifestParser<>(new DashManifestParser(), getOfflineStreamKeys(uri)))
                        .createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(dataSourceFactory)
                        .setManifestParser(new FilteringManifestParser<>(new SsManifestParser(), getOfflineStreamKeys(uri)))
                        .createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory)
                        .setPlaylistParserFactory(new DefaultHlsPlaylistParserFactory())
                        .createMediaSource(uri);
            case C.TYPE_OTHER:
                // Any uri not recognised as an adaptive format, such as a plain media file, plays
                // as progressive media.
                return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }


    private DataSource.Factory createDataSourceFactory() {
        // Depends on the App singleton; the result only lives until initializePlayer replaces the
        // field.
        return App.getInstance().createCachedDataSourceFactory();
    }


    private List<StreamKey> getOfflineStreamKeys(Uri uri) {
        // The cast requires the application class to be App.
        return ((App) getApplication()).getDownloadTracker().getOfflineStreamKeys(uri);
    }

    private void releasePlayer() {
        // Repeat calls do nothing once player is null. Clearing the fields is what lets onResume
        // notice that a new player must be built.
        if (player != null) {
            player.release();
            player = null;
            mediaSource = null;
            trackSelector = null;
        }
    }

    /**
     * Each extra keeps the current field value when absent. The type extra must be present, since
     * initializePlayer calls streamType.equals and would throw on null.
     */
    private void readIntentExtras() {
        Bundle b = getIntent().getExtras();

        if (b != null && b.containsKey("name")) {
            movieName = b.getString("name", movieName);
        }

        if (b != null && b.containsKey("image")) {
            imageUrl = b.getString("image", imageUrl);
        }
        if (b != null && b.containsKey("link")) {
            link = b.getString("link", link);
        }
        if (b != null && b.containsKey("type")) {
            streamType = b.getString("type", streamType);
        }

        // The player is built right after the extras are read because initializePlayer needs
        // streamType and link; on a first launch this is the only build, since onResume then finds
        // a player already present.
        initializePlayer();
    }

    /**
     * Only error type 0 is examined; the whole cause chain is walked, so a wrapped
     * BehindLiveWindowException still counts.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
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


    private void initializePlayer() {
        // Any existing player is released first, so the null check below always passes and each
        // call yields a fresh player.
        releasePlayer();
        if (player == null) {
            // On-demand items use the link as a full url; other types build the url from the type and
            // link.
            Uri streamUrl = Uri.parse(streamType.equals(AppConfig.onDemandType) ?
                    link : UrlBuilder.buildStreamUrl(streamType, link));
            Log.e("streamUrl", String.valueOf(streamUrl));

            // A new DefaultDataSourceFactory with a user agent derived from "snap" replaces the
            // field, so buildMediaSource below uses this one.
            dataSourceFactory = new DefaultDataSourceFactory(this,
                    Util.getUserAgent(this, "snap"));
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            // EXTENSION_RENDERER_MODE_PREFER makes extension decoders, when present in the build,
            // take precedence over the platform ones.
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this,
                    DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            player = new SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector).build();
            player.addListener(new PlayerEventListener());
            // Setting playWhenReady before prepare means playback starts as soon as enough media
            // is buffered.
            player.setPlayWhenReady(true);


            playerView.setPlayer(player);
            playerView.setKeepScreenOn(true);
            playerView.setErrorMessageProvider(new ErrorMessageProvider());
            // RESIZE_MODE_FILL stretches the video to the view's size, ignoring its aspect ratio.
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);


                player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);

            // The source must be built after dataSourceFactory is replaced above; prepare then
            // starts loading it.
            mediaSource = buildMediaSource(streamUrl);
            player.prepare(mediaSource);
            playerView.showController();
            // Focusing the pause button gives remote-control key navigation a starting point
            // inside the shown controls.
            btnPause.requestFocus();
            movieNameTxtView.setText(movieName);

            try {
                // A missing or failing image shows the no_image drawable instead.
                RequestOptions options = new RequestOptions().fitCenter().placeholder(R.drawable.no_image)
                        .error(R.drawable.no_image);
                Glide.with(this).load(imageUrl).apply(options).into(imageBackground);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.bind, and binding must finish before
        // readIntentExtras, because initializePlayer touches the bound views.
        setContentView(R.layout.activity_vod);
        ButterKnife.bind(this);
        dataSourceFactory = createDataSourceFactory();
        CookieHandler currentHandler = CookieHandler.getDefault();
        // The handler is set only if it is not already this manager, so repeated launches do not
        // reinstall it.
        if (currentHandler != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
        readIntentExtras();
    }

    @Override
    public void onDestroy() {
        // Nothing is released here; the player has already been released in onPause or onStop.
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A player released in onPause or onStop is built again on return.
        if (player == null) {
            initializePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();


        // On API 23 and lower the player is released when the activity pauses; above 23 that
        // happens in onStop instead, so each device releases in just one of the two.
        if (Util.SDK_INT <= 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    /**
     * Seeks back 2 minutes for on-demand items, else 10 seconds, and only when the content position
     * exceeds that step, so the position never goes below zero. Example: with the 120000 ms step
     * and the content position at 90000, nothing happens.
     */
    @OnClick
    public void onRewClicked() {
        long increment = (10 * 1000);
        if (streamType.equals(AppConfig.onDemandType))
            increment = (2 * 1000 * 60);

        if (player.getContentPosition() > increment) {
            // The step is subtracted from the current position; for example, with a 10000 ms step
            // at position 25000, playback jumps to 15000.
            player.seekTo(player.getCurrentPosition() - (streamType.equals(AppConfig.onDemandType)
                    ? (2 * 1000 * 60) : (10 * 1000)));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Above API 23 the view resumes at start; the player itself is rebuilt in onResume, which
        // follows.
        if (Util.SDK_INT > 23) {
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }


    @Override
    public void onStop() {
        super.onStop();

        // Counterpart of the onPause branch for devices above API 23.
        if (Util.SDK_INT > 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    /**
     * Seeks forward without a bound check.
     */
    @OnClick
    public void onffwdClicked() {
        // Example: an on-demand item at 60000 ms moves to 180000 ms, while any other type moves to
        // 70000 ms.
        player.seekTo(player.getCurrentPosition() + (streamType.equals(AppConfig.onDemandType) ? (2 * 1000 * 60) : (10 * 1000)));
    }

    /**
     * Added to each new player in initializePlayer; it only decides when the controller is shown.
     */
    private class PlayerEventListener implements Player.EventListener {
        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // Errors that come from a BehindLiveWindowException cause keep the controls hidden.
            if (!isBehindLiveWindow(e)) {
                playerView.showController();
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // The ended state shows the controls so the user can act when playback ends.
            if (playbackState == Player.STATE_ENDED) {
                playerView.showController();
            }

        }

        @Override
        public void onPositionDiscontinuity(int reason) {

                player.getPlaybackError();
        }
    }

    private class ErrorMessageProvider implements com.google.android.exoplayer2.util.ErrorMessageProvider<ExoPlaybackException> {

        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            // Every error starts with the generic text and is refined only for renderer errors
            // whose cause is a DecoderInitializationException; the integer in the returned pair is
            // always 0.
            String errorString = getString(R.string.error_generic);
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    // A null codecInfo means no decoder was instantiated, so the message explains
                    // why none was found.
                    if (decoderInitializationException.codecInfo == null) {
                        // A failure while querying decoders is checked first and wins over the
                        // secure-decoder and plain no-decoder messages, both of which include the
                        // mime type.
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString = getString(R.string.error_no_secure_decoder,
                                    decoderInitializationException.mimeType);
                        } else {
                            errorString = getString(R.string.error_no_decoder,
                                    decoderInitializationException.mimeType);
                        }
                    } else {
                        // A non-null codecInfo means a decoder was found but failed to start, so
                        // the message names that codec.
                        errorString = getString(R.string.error_instantiating_decoder,
                                decoderInitializationException.codecInfo.name);
                    }
                }
            }
            return Pair.create(0, errorString);
        }
    }
}
