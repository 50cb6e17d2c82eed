/*
 * Shows details for one movie. It fetches the item's info JSON with Volley, fills the text views
 * and rating, and loads the poster with Glide. The shared fields link the steps: onCreate copies
 * the extras into movieId, movieName and link before the request starts. The response sets
 * imageUrl, and the play button reads these fields when it is clicked. A click before the response
 * arrives therefore passes a null image.
 */
package com.britetro.alwan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.britetro.alwan.utils.AppConfig;
import com.britetro.alwan.utils.UrlBuilder;
import com.britetro.alwan.utils2.VolleySingleton;

import org.json.JSONObject;

/**
 * Shows details for one movie, keyed by the "id", "name" and "link" extras, and launches
 * VodActivity to play it.
 */
public class MovieDetails extends AppCompatActivity {

    private TextView nameView;
    private TextView genreView;
    private TextView castView;
    private TextView plotView;
    private TextView directorView;
    private TextView yearView;
    private RatingBar ratingBar;
    private ImageView backgroundImage;
    private Button playButton;
    private String movieId;
    private String movieName;
    private String link;
    private String imageUrl;


    public void initViews(){

        nameView = findViewById(R.id.md_movie_name);
        genreView = findViewById(R.id.md_movie_genre);
        castView = findViewById(R.id.md_movie_cast);
        plotView = findViewById(R.id.md_movie_plot);
        directorView = findViewById(R.id.md_movie_director);
        yearView = findViewById(R.id.md_movie_year);
        ratingBar = findViewById(R.id.md_movie_rating);
        backgroundImage = findViewById(R.id.imageBackground);

    }

    /**
     * Volley calls the listener on the main thread, so the callback can touch the views directly.
     * The request goes through the shared queue and is not cancelled when the activity closes.
     */
    public void loadMovieDetails(String itemId){
        String url = UrlBuilder.buildVodInfoUrl(AppConfig.vodInfoAction, itemId);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                // optJSONObject returns null when "info" is absent, and the next
                                // getString then fails into the outer catch. Each getString also
                                // throws on a missing key, so fields fill in order until the first
                                // missing one. For example, a missing "director" leaves name,
                                // year, genre and cast set, while director, plot, poster and
                                // rating stay empty.
                                JSONObject getResponse = response.optJSONObject("info");
                                nameView.setText(movieName);
                                yearView.setText(getResponse.getString("releasedate"));
                                genreView.setText(getResponse.getString("genre"));
                                castView.setText(String.format("Cast: %s", getResponse.getString("cast")));
                                directorView.setText(getResponse.getString("director"));
                                plotView.setText(String.format("Plot: %s", getResponse.getString("plot")));
                                imageUrl = getResponse.getString("movie_image");

                                // no_image shows while the poster loads and again if loading
                                // fails. DiskCacheStrategy.ALL keeps both the source image and the
                                // resized result on disk.
                                RequestOptions options = new RequestOptions().fitCenter()
                                        .placeholder(R.drawable.no_image)
                                        .error(R.drawable.no_image)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .priority(Priority.HIGH);

                                // With the application context, the load is not tied to this
                                // activity's lifecycle.
                                Glide
                                        .with(getApplicationContext())
                                        .load(imageUrl)
                                        .apply(options)
                                        .into(backgroundImage);

                                try {
                                    // The value is halved before display, so "7.4" becomes 3.7. A
                                    // missing or non-numeric rating resets the bar to 0 instead of
                                    // aborting the other fields.
                                    float rating = Float.parseFloat(getResponse.getString("rating"));
                                    ratingBar.setRating(rating/2);
                                }catch (Exception e){
                                    ratingBar.setRating(0);
                                }


                            } catch (Exception e) {
                                Log.e("App", "Failure", e);
                            }

                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every failure, including the timeout set below, shows the same
                        // not_online message.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_online), Toast.LENGTH_LONG).show();
                    }
                });

        // Sets a 30-second timeout and one retry. With a backoff multiplier of 1.0, the retry also
        // waits 30 seconds, so a call can take about a minute before it fails.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30 * 1000,
                1,
                1.0f));

        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_details);

        initViews();

        Bundle data = getIntent().getExtras();
        // The default is the field's own value, null at this point, so a missing extra leaves the
        // field null.
        if(data !=null && data.containsKey("id")){
            movieId = data.getString("id", movieId);
        }
        if(data !=null && data.containsKey("name")){
            movieName = data.getString("name", movieName);
        }

        if(data !=null && data.containsKey("link")){
            link = data.getString("link", link);
        }

        // Must come after initViews, because the response writes to those views.
        loadMovieDetails(movieId);

        // The button works at once and reads the fields only when it is clicked.
        playButton = findViewById(R.id.md_play_btn);
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent i = new Intent(MovieDetails.this, VodActivity.class);
                i.putExtra("type", AppConfig.movieType);
                i.putExtra("name", movieName);
                i.putExtra("image", imageUrl);
                i.putExtra("link", link);
                startActivity(i);
            }
        });

    }
}
