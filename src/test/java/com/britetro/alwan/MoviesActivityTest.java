/*
 * Exercises the content browser that the home screen's Movies, Series and On-demand buttons open,
 * against the local IptvServer, whose request log shows what the player fetched. open checks which
 * fragment fills R.id.content and lays it out, and item reads a bound cell of the poster grid, so
 * each test first goes home, clicks a button and drains the looper before touching items. Tests
 * follow a poster to its details screen and on to VodActivity, checking text, ratings, the
 * player's seek step and the server requests. Others cover recreation, focus handling and a
 * failing series lookup.
 */
package com.britetro.alwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import com.britetro.alwan.fragment.MoviesFragment;
import com.britetro.alwan.fragment.OnDemandFragment;
import com.britetro.alwan.fragment.SeriesFragment;
import com.britetro.alwan.models.Category;
import com.britetro.alwan.models.MediaGroup;
import com.britetro.alwan.utils2.DimensionConverter;
import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.IptvServer;

/**
 * The qualifiers give a landscape television screen of 960 by 540 dp, so the grid lays out as it
 * would on that kind of device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class MoviesActivityTest {

    /** Opens the home screen's button, checks the fragment MoviesActivity chose, and lays it out. */
    static MoviesActivity open(int button, Class<? extends Fragment> fragment) throws Exception {
        MainActivity home = Screens.home();
        home.findViewById(button).performClick();
        MoviesActivity movies = (MoviesActivity) Screens.next(home);
        // The fragment transaction and the grid's layout run on the main looper, so the looper is
        // drained before the fragment is looked up and before any cell exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(fragment, movies.getSupportFragmentManager().findFragmentById(R.id.content).getClass());
        return movies;
    }

    static View item(Activity activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.movies_list_recycler);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // callers drain the looper first. Position 1 needs at least two bound cells.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aPosterOpensItsDetailsAndPlayPlaysTheMovie() throws Exception {
        MoviesActivity movies = open(R.id.btn_movies, MoviesFragment.class);
        // The side list holds two groups, and the grid starts on the first of them, whose first
        // poster is Night Train.
        assertEquals(2, ((ListView) movies.findViewById(R.id.group_list)).getAdapter().getCount());
        assertEquals("Night Train", Screens.text(item(movies, 0), R.id.movie_name));

        // The second poster opens MovieDetails for it. Its details arrive from the server after
        // launch, so the test waits for the plot to fill before reading any field.
        item(movies, 1).performClick();
        MovieDetails details = (MovieDetails) Screens.next(movies);
        Screens.waitUntil(() -> Screens.text(details, R.id.md_movie_plot).length() > 0);
        assertEquals("Desert Run", Screens.text(details, R.id.md_movie_name));
        assertEquals("2019-05-01", Screens.text(details, R.id.md_movie_year));
        assertEquals("Action", Screens.text(details, R.id.md_movie_genre));
        assertEquals("Cast: Ana Reyes, Tom Hale", Screens.text(details, R.id.md_movie_cast));
        assertEquals("Lee Park", Screens.text(details, R.id.md_movie_director));
        assertEquals("Plot: Two drivers cross the desert.", Screens.text(details, R.id.md_movie_plot));
        assertEquals(3.7f, ((RatingBar) details.findViewById(R.id.md_movie_rating)).getRating(), 0.01f);

        details.findViewById(R.id.md_play_btn).performClick();
        // VodActivity keeps the title, and the server must log both the .mp4 stream request and
        // the image request, each under the movie's id 201.
        VodActivity vod = (VodActivity) Screens.next(details);
        assertEquals("Desert Run", Screens.text(vod, R.id.md_movie_name));
        Screens.waitUntil(() -> IptvServer.requests().contains("GET /movie/demo/1234/201.mp4")
                && IptvServer.requests().contains("GET /images/201.png"));
        // The shutter lets the backdrop behind the player show until frames cover it.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) vod.findViewById(R.id.exo_shutter).getBackground()).getColor());

        // A movie steps 10 s.
        Player player = vod.playerView.getPlayer();
        // Fast-forward on a movie moves 10 000 ms. The 200 ms delta allows for playback moving on
        // between the two reads, so a start at 1 500 must land near 11 500.
        long position = player.getCurrentPosition();
        vod.findViewById(R.id.exo_ffwd).performClick();
        assertEquals(position + 10_000, player.getCurrentPosition(), 200);
        Screens.idle();

        // Back from another app, the movie plays again and the buttons work.
        IptvServer.clearRequests();
        // Pause, stop, restart and resume mimic leaving for another app and coming back. Clearing
        // the log first shows that the stream is requested again after the return, not just left
        // over from before.
        Screens.lifecycle(vod).pause().stop().restart().resume();
        Screens.waitUntil(() -> IptvServer.requests().contains("GET /movie/demo/1234/201.mp4"));
        // A click after the return must run without throwing, which shows the controls are still
        // wired to a working player.
        vod.findViewById(R.id.exo_ffwd).performClick();
        Screens.idle();
    }

    @Test
    public void theGridComesBackOnceAfterRecreationAndWithARecreatedView() throws Exception {
        ActivityController<? extends Activity> lifecycle =
                Screens.lifecycle(open(R.id.btn_movies, MoviesFragment.class));
        // recreate destroys and rebuilds the activity, so the new instance must come from
        // lifecycle.get() and not from the reference held before.
        lifecycle.recreate();
        MoviesActivity movies = (MoviesActivity) lifecycle.get();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fragments = movies.getSupportFragmentManager();
        // Exactly one fragment may sit in R.id.content, so the grid was not added a second time on
        // top of the one restored from saved state.
        assertEquals(1, fragments.getFragments().stream().filter(f -> f.getId() == R.id.content).count());

        Fragment grid = fragments.findFragmentById(R.id.content);
        // Detaching and attaching with commitNow destroys and rebuilds the fragment's view while
        // keeping the fragment, so the grid must be filled again in the new view.
        fragments.beginTransaction().detach(grid).commitNow();
        fragments.beginTransaction().attach(grid).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Night Train", Screens.text(item(movies, 0), R.id.movie_name));
    }

    @Test
    public void aGroupClickSwapsTheGridAndDetailsWithoutInfoShowOnlyTheName() throws Exception {
        MoviesActivity movies = open(R.id.btn_movies, MoviesFragment.class);
        // Clicking the second group replaces the grid's items, whose first poster becomes Quiet
        // Harbour.
        shadowOf((ListView) movies.findViewById(R.id.group_list)).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Quiet Harbour", Screens.text(item(movies, 0), R.id.movie_name));

        item(movies, 0).performClick();
        MovieDetails details = (MovieDetails) Screens.next(movies);
        // The name is waited for because the details load after launch. This movie's info lacks a
        // year and a plot, and both fields end up empty rather than holding leftover text.
        Screens.waitUntil(() -> Screens.text(details, R.id.md_movie_name).equals("Quiet Harbour"));
        assertEquals("", Screens.text(details, R.id.md_movie_year));
        assertEquals("", Screens.text(details, R.id.md_movie_plot));
    }

    @Test
    public void theFocusBorderScalesTheFocusedPosterAndHidesWhenFocusLeavesTheGrid() throws Exception {
        MoviesActivity movies = open(R.id.btn_movies, MoviesFragment.class);
        // The focus manager is treated as a View, so its alpha and layout width can be read as the
        // focus moves.
        View border = (View) movies.getFocusManager();
        View poster = item(movies, 1);
        // The focused poster's corner radius is given in dp.
        assertEquals(5 * movies.getResources().getDisplayMetrics().density,
                DimensionConverter.getInstance().dpToPx(5f), 0.01f);

        poster.requestFocus();
        // idleFor moves the looper clock 2 s ahead, so the focus animations have finished before
        // scale and alpha are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The focused poster grows to 1.1 times its size, and the border becomes fully opaque and
        // wider than the poster's unscaled width.
        assertEquals(1.1f, poster.getScaleX(), 0.001f);
        assertEquals(1f, border.getAlpha(), 0.001f);
        assertTrue(border.getLayoutParams().width > poster.getWidth());

        // When focus moves to the group list, the poster returns to scale 1 and the border fades
        // to alpha 0.
        movies.findViewById(R.id.group_list).requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1f, poster.getScaleX(), 0.001f);
        assertEquals(0f, border.getAlpha(), 0.001f);
    }

    @Test
    public void aSeriesOpensWithItsSeasonsAndAnEpisodePlays() throws Exception {
        MoviesActivity series = open(R.id.btn_series, SeriesFragment.class);
        assertEquals("Old Town", Screens.text(item(series, 0), R.id.movie_name));

        item(series, 1).performClick();
        // SeriesDetailsActivity shows title, date, cast and rating as soon as it launches, but the
        // seasons load afterwards, hence the wait for the season adapter.
        SeriesDetailsActivity details = (SeriesDetailsActivity) Screens.next(series);
        assertEquals("Harbour Lights", Screens.text(details, R.id.md_movie_name));
        assertEquals("2018-03-04", Screens.text(details, R.id.md_movie_year));
        assertEquals("Mia Stone", Screens.text(details, R.id.md_movie_cast));
        assertEquals(4.1f, ((RatingBar) details.findViewById(R.id.md_movie_rating)).getRating(), 0.01f);

        ListView seasons = details.findViewById(R.id.seasons_list);
        ListView episodes = details.findViewById(R.id.episodes_list);
        Screens.waitUntil(() -> seasons.getAdapter() != null);
        // Season items are MediaGroup and episode items are Category. Before any season is
        // clicked, the episode list already holds Storm 2 at position 1.
        assertEquals("Season 2", ((MediaGroup) seasons.getAdapter().getItem(1)).getTitle());
        assertEquals("Storm 2", ((Category) episodes.getAdapter().getItem(1)).getName());

        // Clicking the second season replaces the episodes with that season's single episode, and
        // clicking it opens the player.
        shadowOf(seasons).performItemClick(1);
        assertEquals(1, episodes.getAdapter().getCount());
        shadowOf(episodes).performItemClick(0);
        VodActivity vod = (VodActivity) Screens.next(details);
        // The player's title is the series name followed by three spaces and 1 for this episode.
        assertEquals("Harbour Lights   1", Screens.text(vod, R.id.md_movie_name));
        // The stream request must carry the episode's id 3021 and its .mkv extension.
        Screens.waitUntil(() -> IptvServer.requests().contains("GET /series/demo/1234/3021.mkv"));
    }

    /**
     * Counts Volley's NetworkDispatcher threads by exact class name. Starting a new RequestQueue
     * starts dispatchers of its own, so the count rises if a screen creates one.
     */
    private static long networkThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().equals("com.android.volley.NetworkDispatcher")).count();
    }

    @Test
    public void seriesInfoThatFailsToLoadSaysSoOnTheSharedRequestQueue() throws Exception {
        MoviesActivity series = open(R.id.btn_series, SeriesFragment.class);
        // The server fails the get_series_info action, so the details screen takes its error path.
        IptvServer.fail("get_series_info");
        long threads = networkThreads();

        item(series, 1).performClick();
        SeriesDetailsActivity details = (SeriesDetailsActivity) Screens.next(series);
        String expected = details.getString(R.string.not_online);
        Screens.waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // An unchanged count shows that the failing request went through a queue that was already
        // running and that no new one was started.
        assertEquals(threads, networkThreads());
    }

    @Test
    public void aCatchUpChannelPlaysItsTimeshiftFromTwentyHoursBack() throws Exception {
        MoviesActivity onDemand = open(R.id.btn_onDemand, OnDemandFragment.class);
        assertEquals("Sport One", Screens.text(item(onDemand, 1), R.id.movie_name));

        item(onDemand, 1).performClick();
        VodActivity vod = (VodActivity) Screens.next(onDemand);
        String link = vod.getIntent().getStringExtra("link");
        // The link carries the timeshift path with 1200, then a start time in the form
        // yyyy-MM-dd:HH-mm, then the stream id 103 with .m3u8.
        assertTrue(link, link.matches("http://media\\.example:31000/timeshift/demo/1234/1200/"
                + "\\d{4}-\\d{2}-\\d{2}:\\d{2}-\\d{2}/103\\.m3u8"));
        // Splitting on slashes gives http:, an empty piece, the host, timeshift, demo, 1234, 1200,
        // the start time and 103.m3u8, so index 7 is the start time.
        String start = link.split("/")[7];
        // The server must log a .ts request under the same start time, which shows that playback
        // really started from the link.
        Screens.waitUntil(() -> IptvServer.requests().contains("GET /timeshift/demo/1234/1200/" + start + "/103.ts"));

        // On-demand steps 2 minutes, and rewinds only from past that step. A click lets the
        // player's pending updates in, so positions may move on by a few milliseconds.
        Player player = vod.playerView.getPlayer();
        // Playback has to move past zero first, so the rewind check starts from a real position.
        Screens.waitUntil(() -> player.getCurrentPosition() > 0);
        long position = player.getCurrentPosition();
        vod.findViewById(R.id.exo_rew).performClick();
        // While the position is still under the 120 000 ms step, rewind leaves it in place. The >=
        // allows for playback moving on during the click.
        assertTrue(player.getCurrentPosition() >= position);
        Screens.idle();
        position = player.getCurrentPosition();
        vod.findViewById(R.id.exo_ffwd).performClick();
        // On-demand fast-forward moves 120 000 ms, so 3 000 becomes about 123 000, and the
        // following rewind takes the same step back.
        assertEquals(position + 120_000, player.getCurrentPosition(), 200);
        Screens.idle();
        position = player.getCurrentPosition();
        vod.findViewById(R.id.exo_rew).performClick();
        assertEquals(position - 120_000, player.getCurrentPosition(), 200);
        Screens.idle();
    }
}
