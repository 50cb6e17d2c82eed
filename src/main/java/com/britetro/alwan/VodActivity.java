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

import com.bumptech.glide.c_2;
import com.bumptech.glide.f.e;
import com.google.android.exoplayer2.ag;
import com.google.android.exoplayer2.h.h;
import com.google.android.exoplayer2.h.m;
import com.google.android.exoplayer2.h_2;
import com.google.android.exoplayer2.i.b_2;
import com.google.android.exoplayer2.i.c.d;
import com.google.android.exoplayer2.i.d.j;
import com.google.android.exoplayer2.i.k;
import com.google.android.exoplayer2.i_2;
import com.google.android.exoplayer2.k.c;
import com.google.android.exoplayer2.k_2;
import com.google.android.exoplayer2.l.i;
import com.google.android.exoplayer2.l.p;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.z;
import com.britetro.alwan.utils.AppConfig;
import com.britetro.alwan.utils.UrlBuilder;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;

/**
 * Plays one stream chosen by intent extras; the player is rebuilt on each initialize and released
 * on pause (API 23 and below) or stop (above 23).
 */
public class VodActivity extends AppCompatActivity{
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Show the controls on any key event.
        playerView.a_5();
        // If the event was not handled then see if the player view can handle it as a media key event.
        return super.dispatchKeyEvent(event) || playerView.a(event);
    }

    private ag player;
    private k mediaSource;
    private c trackSelector;

    private static final CookieManager cookieManager = new CookieManager();
    @BindView(R.id.player_view)
    PlayerView playerView;
    i.a dataSourceFactory;

    @BindView(R.id.exo_pause)
    Button btnPause;

    @BindView(R.id.imageBackground)
    ImageView imageBackground;

    @BindView(R.id.md_movie_name)
    TextView movieNameTxtView;

    private String movieName;
    private String imageUrl;
    private String link;
    private String movie;

    static {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }


    // Internal methods

    private k buildMediaSource(Uri uri) {
        // The inferred type picks the source factory; any value outside 0 to 3 throws rather than
        // guessing a format.
        int type = com.google.android.exoplayer2.m.ag.a(uri);
        switch (type) {
            case 0:
                return new d.c(dataSourceFactory)
                        .a(new h(new com.google.android.exoplayer2.i.c.a.c(), getExtraMediaSources(uri)))
                        .a(uri);
            case 1:
                return new com.google.android.exoplayer2.i.e.d.a(dataSourceFactory)
                        .a(new h(new com.google.android.exoplayer2.i.e.a.b(), getExtraMediaSources(uri)))
                        .a(uri);
            case 2:
                return new j.a(dataSourceFactory)
                        .a(new com.google.android.exoplayer2.i.d.b.a())
                        .a(uri);
            case 3:
                return new com.google.android.exoplayer2.i.i.a(dataSourceFactory).a(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }


    /**
     * Replaced in initializePlayer, so this factory only lasts until the player is first built.
     */
    private i.a createDataSourceFactory() {
        return App.getInstance().buildDataSourceFactory();
    }


    /**
     * Stream keys from the download tracker let a downloaded copy of the same uri be used.
     */
    private List<m> getExtraMediaSources(Uri uri) {
        return ((App) getApplication()).getDownloadTracker().getOfflineStreamKeys(uri);
    }

    /**
     * Nulling all three fields lets initializePlayer rebuild from scratch; calling it with no
     * player does nothing.
     */
    private void releasePlayer() {
        if (player != null) {
            player.a_16();
            player = null;
            mediaSource = null;
            trackSelector = null;
        }
    }

    /**
     * Each extra keeps the current field value when absent. The movie extra must be present, since
     * initializePlayer calls movie.equals and would throw on null.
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
        if (b != null && b.containsKey("movie")) {
            movie = b.getString("movie", movie);
        }

        initializePlayer();
    }

    /**
     * Only error type 0 is examined; the whole cause chain is walked, so a wrapped b_2 still
     * counts.
     */
    private static boolean isBehindLiveWindow(i_2 e) {
        if (e.a_4 != 0) {
            return false;
        }
        Throwable cause = e.a();
        while (cause != null) {
            if (cause instanceof b_2) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }


    /**
     * releasePlayer runs first, so player is always null here and a fresh player is always built.
     */
    private void initializePlayer() {
        releasePlayer();
        if (player == null) {
            // On-demand items use the link as a full url; other types build the url from movie and
            // link.
            Uri streamUrl = Uri.parse(movie.equals(AppConfig.onDemandType) ?
                    link : UrlBuilder.buildStreamUrl(movie, link));
            com.google.android.exoplayer2.m.m.d("streamUrl", String.valueOf(streamUrl));

            // Overwrites the factory made in onCreate; every source built below uses this one.
            dataSourceFactory = new p(this,
                    com.google.android.exoplayer2.m.ag.a(this, "snap"));
            com.google.android.exoplayer2.k.a.a_2 videoTrackSelectionFactory = new com.google.android.exoplayer2.k.a.a_2();
            h_2 renderersFactory = new h_2(this, 2);
            trackSelector = new c(videoTrackSelectionFactory);
            player = k_2.a(this, renderersFactory, trackSelector);
            player.a(new PlayerEventListener());
            player.a(true);


            playerView.setPlayer(player);
            playerView.setKeepScreenOn(true);
            playerView.setErrorMessageProvider(new ErrorMessageProvider());
            playerView.setResizeMode(3);


                player.b(1);

            // The source is built after the player view is wired, so controls and error text apply
            // to the first load.
            mediaSource = buildMediaSource(streamUrl);
            player.a(mediaSource);
            playerView.a_5();
            btnPause.requestFocus();
            movieNameTxtView.setText(movieName);

            // An image load failure is swallowed so playback still starts without a backdrop.
            try {
                e options = new e().d_3().a_9(R.drawable.no_image)
                        .b(R.drawable.no_image);
                c_2.a(this).a(imageUrl).a(options).a(imageBackground);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod);
        ButterKnife.a(this);
        dataSourceFactory = createDataSourceFactory();
        // The shared cookie manager is installed process-wide, only if it is not already the
        // default.
        CookieHandler currentHandler = CookieHandler.getDefault();
        if (currentHandler != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
        readIntentExtras();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();


        // On API 23 and below the player is freed on pause; onStop handles newer versions, so
        // release happens exactly once per cycle.
        if (com.google.android.exoplayer2.m.ag.a_4 <= 23) {
            if (playerView != null) {
                playerView.d();
            }
            releasePlayer();
        }
    }

    /**
     * Seeks back 2 minutes for on-demand items, else 10 seconds, and only when e_4 exceeds that
     * step, so the position never goes below zero. Example: with the 120000 ms step and e_4 at
     * 90000, nothing happens.
     */
    @OnClick
    public void onRewClicked() {
        long increment = (10 * 1000);
        if (movie.equals(AppConfig.onDemandType))
            increment = (2 * 1000 * 60);

        if (player.e_4() > increment) {
            player.a(player.c_5() - (movie.equals(AppConfig.onDemandType)
                    ? (2 * 1000 * 60) : (10 * 1000)));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (com.google.android.exoplayer2.m.ag.a_4 > 23) {
            if (playerView != null) {
                playerView.c_3();
            }
        }
    }


    @Override
    public void onStop() {
        super.onStop();

        if (com.google.android.exoplayer2.m.ag.a_4 > 23) {
            if (playerView != null) {
                playerView.d();
            }
            releasePlayer();
        }
    }

    /**
     * Seeks forward without a bound check; throws if the player was released and not rebuilt.
     */
    @OnClick
    public void onffwdClicked() {
        player.a(player.c_5() + (movie.equals(AppConfig.onDemandType) ? (2 * 1000 * 60) : (10 * 1000)));
    }

    private class PlayerEventListener implements z.a {
        @Override
        public void a(i_2 e) {
            // Errors that come from the b_2 cause (behind the live window) keep the controls
            // hidden.
            if (!isBehindLiveWindow(e)) {
                playerView.a_5();
            }
        }

        @Override
        public void a(boolean playWhenReady, int playbackState) {
            // State 4 shows the controls so the user can act when playback ends.
            if (playbackState == 4) {
                playerView.a_5();
            }

        }

        @Override
        public void b(int reason) {

                player.a_11();
        }
    }

    /**
     * Only error type 1 with a decoder init exception gets a specific message; everything else
     * shows the generic text.
     */
    private class ErrorMessageProvider implements com.google.android.exoplayer2.m.h<i_2> {

        @Override
        public Pair<Integer, String> a(i_2 e) {
            String errorString = getString(R.string.error_generic);
            if (e.a_4 == 1) {
                Exception cause = e.a_5();
                if (cause instanceof com.google.android.exoplayer2.f.b.a) {
                    com.google.android.exoplayer2.f.b.a decoderInitializationException =
                            (com.google.android.exoplayer2.f.b.a) cause;
                    // A null b means no decoder was instantiated, so the message explains why none
                    // was found.
                    if (decoderInitializationException.b == null) {
                        if (decoderInitializationException.getCause() instanceof com.google.android.exoplayer2.f.d.b) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.a_5) {
                            errorString = getString(R.string.error_no_secure_decoder,
                                    decoderInitializationException.a);
                        } else {
                            errorString = getString(R.string.error_no_decoder,
                                    decoderInitializationException.a);
                        }
                    } else {
                        errorString = getString(R.string.error_instantiating_decoder,
                                decoderInitializationException.b);
                    }
                }
            }
            return Pair.create(0, errorString);
        }
    }
}
