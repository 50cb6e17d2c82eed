/*
 * Shows the details of one series and lets the user pick a season and then an episode to play.
 * onCreate reads the series metadata from the launching intent, binds the views, fills them, then
 * calls loadSeries. loadSeries fetches the episode list with Volley and turns it into seasons of
 * episodes, and showSeasons shows them with the first season selected. Clicking a season refills
 * the shared selectedEpisodes list that the episode adapter is bound to. Clicking an episode opens
 * VodActivity with the series name, cover and the episode's file link.
 */
package com.britetro.alwan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.britetro.alwan.utils2.VolleySingleton;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.britetro.alwan.adapters.GroupAdapter;
import com.britetro.alwan.adapters.LockedGroupAdapter;
import com.britetro.alwan.models.Category;
import com.britetro.alwan.models.MediaGroup;
import com.britetro.alwan.utils.AppConfig;
import com.britetro.alwan.utils.UrlBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesDetailsActivity extends AppCompatActivity {

    private TextView nameText;
    private TextView plotText;
    private TextView castText;
    private TextView genreText;
    private TextView directorText;
    private TextView yearText;
    private RatingBar ratingBar;
    private ImageView backgroundImage;
    /**
     * Both come from the launching intent and are passed with every episode that is opened, as the
     * player title prefix and the image.
     */
    private String seriesName;
    private String imageUrl;

    /**
     * Metadata read from the intent extras by readExtras; each stays null when its extra is
     * absent.
     */
    private String cast;
    private String year;
    private String plot;
    private String rating;
    private String genre;
    private String director;

    private RequestQueue requestQueue;
    private String seriesId;
    /**
     * Rebuilt on each successful load, with one MediaGroup per season key holding that season's
     * episodes.
     */
    private ArrayList<MediaGroup> seasons;
    /**
     * Reassigned for every season key while parsing, so after the loop it holds only the last
     * season's list.
     */
    private List<Category> episodes;
    private GroupAdapter episodesAdapter;
    private LockedGroupAdapter seasonsAdapter;
    private ListView episodesList;
    private ListView seasonsList;
    /**
     * A single list instance for the life of the activity; the episode adapter is bound to it, so
     * it is cleared and refilled in place rather than replaced.
     */
    private List<Category> selectedEpisodes = new ArrayList<>();
    private MediaGroup selectedSeason;


    /**
     * Requests the series info as JSON, builds the seasons and their episodes from the response,
     * then calls showSeasons on success or shows a not_online toast on a network error.
     */
    public void loadSeries(String id) {
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        String url = UrlBuilder.buildSeriesInfoUrl(AppConfig.seriesInfoAction, id);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if(response != null){
                    try {
                        seasons = new ArrayList<>();

                        // The "episodes" object maps each season key to an array of episode
                        // objects; a missing key throws and aborts the parse.
                        JSONObject info_object = response.getJSONObject("episodes");
                        Iterator keys = info_object.keys();

                        while( keys.hasNext() ) {
                            String key = (String)keys.next();
                            // A new list for each key, so each season group keeps its own
                            // episodes.
                            episodes = new ArrayList<>();
                            JSONArray episodes_array = info_object.getJSONArray(key);
                            MediaGroup group = new MediaGroup();
                            group.setId(key);
                            // For example, key "2" gives the title "Season 2".
                            group.setTitle("Season "+key);


                            for (int i = 0; i < episodes_array.length(); i++) {
                                // optJSONObject yields null for an element that is not an object;
                                // the getString calls below then throw, and the catch abandons the
                                // whole parse.
                                JSONObject jsonObject = episodes_array.optJSONObject(i);
                                Category category = new Category();
                                // The id is the 1-based position in the array, e.g. the third
                                // element gets "3"; it is later shown after the series name.
                                category.setId(Integer.toString(i + 1));
                                // For example, title "Episode" at index 0 becomes "Episode 1".
                                category.setName(jsonObject.getString("title") + " "+ Integer.toString(i+1));
                                // The link is the episode id joined to its file extension, e.g. id
                                // 123 with "mp4" gives "123.mp4".
                                category.setLink(jsonObject.getString("id")+"."+jsonObject.getString("container_extension"));

                                episodes.add(category);
                            }

                            group.setCategories(episodes);
                            seasons.add(group);
                        }


                        // Called only after every season has parsed without error.
                        showSeasons();
                    } catch ( Exception e) {
                        // Any JSON or null error lands here, so showSeasons is skipped and the
                        // lists keep what they showed before.
                        Log.e("App", "Failure", e);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_online), Toast.LENGTH_LONG).show();
            }
        });

        requestQueue.add(request);
    }


    /**
     * The first call creates the adapter over the given list; later calls only notify. This works
     * because every caller passes the same selectedEpisodes instance, after refilling it in place.
     */
    public void showEpisodes(List<Category> episodes){
        if(episodesAdapter == null) {
            episodesAdapter = new GroupAdapter(getApplicationContext(), episodes);
            episodesList.setAdapter(episodesAdapter);
        } else {
            episodesAdapter.notifyDataSetChanged();
        }

        // Clearing and requesting focus again moves focus onto the episode list and puts the
        // selection on its first row.
        episodesList.clearFocus();
        episodesList.requestFocus();
        episodesList.requestFocusFromTouch();
        episodesList.setSelection(0);

    }

    /**
     * Shows the seasons and opens the first season's episodes by default.
     */
    public void showSeasons(){
        try {
            // The adapter keeps the seasons list it was created with, so notifying redraws from
            // that list.
            if(seasonsAdapter != null){
                seasonsAdapter.notifyDataSetChanged();
            } else {
                seasonsAdapter = new LockedGroupAdapter(getApplicationContext(), seasons);
                seasonsList.setAdapter(seasonsAdapter);
            }

            // With an empty seasons list get(0) throws, and the empty catch leaves the episode
            // list unchanged.
            selectedSeason = seasons.get(0);
            selectedEpisodes.clear();
            selectedEpisodes.addAll(selectedSeason.getCategories());
            showEpisodes(selectedEpisodes);
        } catch (Exception e){

        }
    }

    /**
     * Must run before populateViews and before any load result reaches showSeasons, since both use
     * the views bound here.
     */
    public void initViews(){
        nameText = findViewById(R.id.md_movie_name);
        genreText = findViewById(R.id.md_movie_genre);
        castText = findViewById(R.id.md_movie_cast);
        plotText = findViewById(R.id.md_movie_plot);
        directorText = findViewById(R.id.md_movie_director);
        yearText = findViewById(R.id.md_movie_year);
        ratingBar = findViewById(R.id.md_movie_rating);
        backgroundImage = findViewById(R.id.imageBackground);
        seasonsList = findViewById(R.id.seasons_list);
        seasonsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The click position indexes seasons directly, because the seasons adapter was
                    // built over that same list.
                    selectedSeason = seasons.get(position);
                    selectedEpisodes.clear();
                    selectedEpisodes.addAll(selectedSeason.getCategories());
                    showEpisodes(selectedEpisodes);
                } catch (Exception ex){

                }
            }
        });

        episodesList = findViewById(R.id.episodes_list);
        episodesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The adapter is backed by selectedEpisodes, so the item is the episode built
                    // in loadSeries.
                    Category category = (Category) episodesAdapter.getItem(position);

                    Intent intent = new Intent(SeriesDetailsActivity.this, VodActivity.class);
                    // For example, series "Show" and episode id "3" give the title "Show   3",
                    // with three spaces.
                    intent.putExtra("name", seriesName + "   " + category.getId());
                    intent.putExtra("type",  AppConfig.seriesType );
                    intent.putExtra("image", imageUrl);
                    intent.putExtra("link", category.getLink());
                    startActivity(intent);

                } catch (Exception ex){

                }
            }
        });
    }

    /**
     * Each field is overwritten only when its key is present; the default passed to getString is
     * the field's current value, so a missing or null bundle leaves the fields as they were.
     */
    public void readExtras(){
        Bundle bundle = getIntent().getExtras();

        if (bundle != null && bundle.containsKey("ID")) {
            seriesId = bundle.getString("ID", seriesId);
        }

        if (bundle != null && bundle.containsKey("NAME")) {
            seriesName = bundle.getString("NAME", seriesName);
        }

        if (bundle != null && bundle.containsKey("COVER")) {
            imageUrl = bundle.getString("COVER", imageUrl);
        }


        if (bundle != null && bundle.containsKey("PLOT")) {
            plot = bundle.getString("PLOT", plot);
        }

        if (bundle != null && bundle.containsKey("CAST")) {
            cast = bundle.getString("CAST", cast);
        }

        if (bundle != null && bundle.containsKey("DIRECTOR")) {
            director = bundle.getString("DIRECTOR", director);
        }

        if (bundle != null && bundle.containsKey("GENRE")) {
            genre = bundle.getString("GENRE", genre);
        }

        if (bundle != null && bundle.containsKey("DATE")) {
            year = bundle.getString("DATE", year);
        }

        if (bundle != null && bundle.containsKey("RATING")) {
            rating = bundle.getString("RATING", rating);
        }
    }

    /**
     * Fills the text views from the extras, loads the cover, and maps the rating onto the rating
     * bar.
     */
    public void populateViews(){

        nameText.setText(seriesName);
        yearText.setText(year);
        genreText.setText(genre);
        castText.setText(cast);
        directorText.setText(director);
        plotText.setText(plot);


        // The no_image drawable shows while the cover loads and also if it fails or the URL is
        // null.
        RequestOptions requestOptions = new RequestOptions()
                .fitCenter()
                .placeholder(R.drawable.no_image)
                .error(R.drawable.no_image)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH);

        Glide.with(this).load(imageUrl).apply(requestOptions).into(backgroundImage);

        try{
            // The rating is halved onto the bar, e.g. "8.4" shows 4.2 stars; a null or non-numeric
            // rating throws and sets 0.
            float ratings = Float.parseFloat(rating);
            ratingBar.setRating(ratings/2);
        } catch (Exception e) {
            ratingBar.setRating(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_details);
        // readExtras must come first, since populateViews and loadSeries read seriesId and the
        // other fields it sets.
        readExtras();
        initViews();
        populateViews();

        loadSeries(seriesId);
    }
}
