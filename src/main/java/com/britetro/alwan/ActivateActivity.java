/*
 * Logs a subscriber into a streaming API and, once the account is active, loads the whole live,
 * movie and series catalogue into the static AppConfig lists before opening MainActivity. onCreate
 * builds the views and reads a device MAC address. On API 23 and up it waits for the permission
 * callback before calling loadSavedCredentials, which opens the shared preferences and, if a
 * username is saved, logs in by itself. An active account starts a fixed chain, loadChannels,
 * loadLiveCategories, loadMovies, loadMovieCategories, loadSeries, loadSeriesCategories, where
 * each step is started from the previous response handler and the channels, movies and series
 * fields carry data from a stream request to its category request. A network error or a refused
 * account shows the activation layout again with a message, and a separate path checks for an app
 * update and installs the downloaded APK from an AsyncTask.
 */
package com.britetro.alwan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.britetro.alwan.utils.AppConfig;
import com.britetro.alwan.utils.AppDatabase;
import com.britetro.alwan.utils.UrlBuilder;
import com.britetro.alwan.models.MediaGroup;
import com.britetro.alwan.models.Movie;
import com.britetro.alwan.models.SeriesItem;
import com.britetro.alwan.models.StreamItem;
import com.britetro.alwan.utils2.VolleySingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.idik.lib.cipher.so.CipherClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivateActivity extends AppCompatActivity {
    TextView messageView;
    TextView macAddressView;
    Button activateButton;
    Button updateButton;
    LinearLayout activationLayout;
    EditText usernameInput;
    EditText passwordInput;
    /**
     * Holds the last update-check reply so the dialog's yes button can still read the download
     * address from its "message" field after the handler has returned.
     */
    JSONObject updateResponse;
    private CheckBox macCheckBox;
    /**
     * Replaced with a new list by handleChannelsResponse, then read by filterLiveChannels and by
     * the live category handler, so loadLiveCategories must only run after channels has been
     * filled.
     */
    private List<StreamItem> channels;
    /**
     * Filled by the movie stream handler and sorted and grouped by loadMovieCategories, which runs
     * only after it.
     */
    private List<Movie> movies;
    /**
     * Filled by the series handler and sorted and grouped by loadSeriesCategories, which runs only
     * after it.
     */
    private List<SeriesItem> series;
    /**
     * Shared by requestMagCredentials and checkForUpdate; each call overwrites it with its own new
     * request.
     */
    private StringRequest request;
    private RequestQueue requestQueue;
    /**
     * Set in initViews and sent as the "version" form field of the update check.
     */
    private String version;
    /**
     * Kept so UpdateDownloader can reach the activity's files and package manager from its worker
     * thread.
     */
    final Context activityContext = this;

    /**
     * Looks for the interface named "wlan0" (any case) and formats its hardware address as
     * lowercase two-digit hex pairs joined by colons. It returns an empty string when that
     * interface has no hardware address. It returns the "Please activate your Wifi" text when no
     * such interface exists or the lookup throws, and that text then becomes AppConfig.macAddress.
     */
    public static String getWlanMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) {
                    return "";
                }
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Masking with 0xFF turns the signed byte into 0 to 255, so the byte -1
                    // becomes "ff" and not "ffffffff".
                    String hex = Integer.toHexString(aMac & 0xFF);
                    // Pads single digits so every byte takes two characters, for example 0x0a
                    // gives "a" and then "0a".
                    if (hex.length() == 1) hex = '0' + hex;
                    buf.append(hex).append(":");
                }
                // Removes the colon left after the last byte, so the bytes 0a and ff give "0a:ff".
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) {
            Log.e("TAG", ex.getMessage());
        }
        return "Please activate your Wifi and try again";
    }

    /*
     * Loading channels
     * */
    public void loadChannels() {
        // Cleared first because loadLiveCategories only appends groups; without this a second
        // login would stack the groups twice.
        AppConfig.liveGroups.clear();
        messageView.setText(this.getResources().getString(R.string.loading_channels));
        final String url = UrlBuilder.buildActionUrl(AppConfig.liveStreamsAction);
        JsonArrayRequest req = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {

            // Builds one StreamItem per array element, then runs filterLiveChannels and
            // loadLiveCategories in that order. Any exception is only logged, so the chain stops
            // there and the activation layout stays hidden.
            public void handleChannelsResponse(JSONArray response) {
                try {
                    channels = new ArrayList<>();
                    for (int i = 0; i < response.length(); i++) {
                        StreamItem streamItem = new StreamItem();
                        JSONObject object = response.optJSONObject(i);
                        streamItem.setId(object.optString("stream_id"));
                        streamItem.setTitle(object.optString("name"));
                        streamItem.setImage(object.optString("stream_icon"));
                        // The playable path is the stream id with ".ts" added, so stream_id "123"
                        // gives "123.ts"; UrlBuilder or the player has to add the server part.
                        streamItem.setUrl(object.optString("stream_id") + ".ts");
                        streamItem.setCategory(object.optString("category_id"));

                        // Kept as text; filterLiveChannels treats only "1" as a match.
                        streamItem.setTvArchive(object.optString("tv_archive"));
                        channels.add(streamItem);
                    }
                    filterLiveChannels();
                    loadLiveCategories();
                } catch (Exception ex) {
                    Log.e("TAG", ex.getMessage());
                    Log.e("App", "Failure", ex);
                }


            }

            @Override
            public void onResponse(JSONArray response) {
                handleChannelsResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every error listener in the chain shows the not_online text and shows the
                // activation layout again, so the user can start over from the activate button.
                messageView.setText(getResources().getString(R.string.not_online));
                activationLayout.setVisibility(View.VISIBLE);
            }
        });
        // 30 second timeout, one retry and a backoff multiplier of 1, so the retry also waits 30
        // seconds and a dead server costs about a minute before the error listener runs.
        req.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        VolleySingleton.getInstance(this).addToRequestQueue(req);
    }

    /*
     * Loading live categories
     * */
    public void loadLiveCategories() {
        final String url = UrlBuilder.buildActionUrl(AppConfig.liveCategoriesAction);
        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {

            // Puts an empty FAVOURITE group with id "0" at index 0, then adds one group per
            // category in server order. Each group takes the channels whose category id equals the
            // category's id, which costs categories times channels comparisons. A category with no
            // matching channels is skipped, so groups never hold an empty list, except FAVOURITE.
            public void handleCategoriesResponse(JSONArray response) {
                try {
                    // Fav Group
                    MediaGroup favGroup = new MediaGroup();
                    favGroup.setTitle("FAVOURITE");
                    favGroup.setId("0");
                    favGroup.setStreams(new ArrayList<StreamItem>());
                    AppConfig.liveGroups.add(favGroup);

                    // Live Groups
                    for (int i = 0; i < response.length(); i++) {
                        MediaGroup group = new MediaGroup();
                        JSONObject object = response.optJSONObject(i);

                        group.setTitle(object.optString("category_name"));
                        group.setId(object.optString("category_id"));
                        List<StreamItem> streams = new ArrayList<>();

                        // Channels keep the order of the streams response inside each group, and a
                        // channel whose category matches no category ends up in no group.
                        for (int j = 0; j < channels.size(); j++) {
                            if (object.optString("category_id").equals(channels.get(j).getCategory()))
                                streams.add(channels.get(j));
                        }
                        if (streams.size() > 0) {
                            group.setStreams(streams);
                            AppConfig.liveGroups.add(group);
                        }
                    }
                    // Movies load only after live groups are built, so the three catalogues are
                    // fetched one after another.
                    loadMovies();
                } catch (Exception e) {
                    Log.e("TAG", e.getMessage());
                    Log.e("App", "Failure", e);
                }


            }

            @Override
            public void onResponse(JSONArray response) {
                handleCategoriesResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                messageView.setText(getResources().getString(R.string.not_online));
                activationLayout.setVisibility(View.VISIBLE);
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /*
     * Loading movies from the api
     * */
    public void loadMovies() {
        // Cleared here rather than in loadMovieCategories, which only appends.
        AppConfig.vodGroups.clear();
        messageView.setText(this.getResources().getString(R.string.loading_movies));
        final String url = UrlBuilder.buildActionUrl(AppConfig.vodStreamsAction);
        JsonArrayRequest req = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            // Like the channel handler, but the stream path joins the id and container_extension
            // with a dot, so id "55" and "mkv" give "55.mkv", and a missing extension gives "55."
            // because optString returns an empty string.
            public void handleMoviesResponse(JSONArray response) {
                try {
                    movies = new ArrayList<>();
                    for (int i = 0; i < response.length(); i++) {
                        Movie movie = new Movie();
                        JSONObject object = response.optJSONObject(i);
                        movie.setId(object.optString("stream_id"));
                        movie.setTitle(object.optString("name"));
                        movie.setType(Movie.MediaType.MOVIE);
                        movie.setImage(object.optString("stream_icon"));
                        movie.setStreamUrl(object.optString("stream_id") + "." + object.optString("container_extension"));
                        movie.setCategoryId(object.optString("category_id"));
                        // Read through getAdded by MovieComparator to sort newest first.
                        movie.setAdded(object.optString("added"));

                        movies.add(movie);
                    }
                    loadMovieCategories();
                } catch (Exception e) {
                    Log.e("TAG", e.getMessage());
                    Log.e("App", "Failure", e);
                }


            }

            @Override
            public void onResponse(JSONArray response) {
                handleMoviesResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                messageView.setText(getResources().getString(R.string.not_online));
                activationLayout.setVisibility(View.VISIBLE);
            }
        });
        req.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        VolleySingleton.getInstance(this).addToRequestQueue(req);
    }

    /*
     * Loading movie categories
     * */
    public void loadMovieCategories() {
        final String url = UrlBuilder.buildActionUrl(AppConfig.vodCategoriesAction);
        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {

            public void handleCategoriesResponse(JSONArray response) {
                try {
                    // Sorting before grouping makes every group's list newest-first, because the
                    // inner loop keeps list order. No favourite group is added for movies.
                    MovieComparator comparator = new MovieComparator();
                    Collections.sort(movies, comparator);
                    for (int i = 0; i < response.length(); i++) {
                        MediaGroup group = new MediaGroup();
                        JSONObject object = response.optJSONObject(i);

                        group.setTitle(object.optString("category_name"));
                        group.setId(object.optString("category_id"));
                        List<Movie> vod = new ArrayList<>();

                        for (int j = 0; j < movies.size(); j++) {
                            if (object.optString("category_id").equals(movies.get(j).getCategoryId()))
                                vod.add(movies.get(j));
                        }
                        if (vod.size() > 0) {
                            group.setMovies(vod);
                            AppConfig.vodGroups.add(group);
                        }
                    }
                    loadSeries();
                } catch (Exception e) {
                    Log.e("TAG", e.getMessage());
                    Log.e("App", "Failure", e);
                }
            }

            @Override
            public void onResponse(JSONArray response) {
                handleCategoriesResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                messageView.setText(getResources().getString(R.string.not_online));
                activationLayout.setVisibility(View.VISIBLE);
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /*
     * Loading series from the api
     * */

    public void loadSeries() {
        // Cleared because the series category handler only appends groups.
        AppConfig.seriesGroups.clear();
        messageView.setText(this.getResources().getString(R.string.loading_series));
        final String url = UrlBuilder.buildActionUrl(AppConfig.seriesAction);
        JsonArrayRequest req = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            // Copies the series metadata fields as strings. Note the release date is read from the
            // key "releaseDate" while the other keys use underscores.
            public void handleSeriesResponse(JSONArray response) {
                try {
                    series = new ArrayList<>();

                    for (int i = 0; i < response.length(); i++) {
                        SeriesItem seriesItem = new SeriesItem();
                        JSONObject object = response.optJSONObject(i);
                        seriesItem.setSeriesId(object.optString("series_id"));
                        seriesItem.setName(object.optString("name"));
                        seriesItem.setCover(object.optString("cover"));
                        seriesItem.setPlot(object.optString("plot"));
                        seriesItem.setCast(object.optString("cast"));
                        seriesItem.setDirector(object.optString("director"));
                        seriesItem.setGenre(object.optString("genre"));
                        seriesItem.setReleaseDate(object.optString("releaseDate"));
                        seriesItem.setRating(object.optString("rating"));
                        seriesItem.setCategoryId(object.optString("category_id"));
                        // Read through getLastModified by SeriesComparator to order series
                        // newest-first.
                        seriesItem.setLastModified(object.optString("last_modified"));


                        series.add(seriesItem);

                    }
                    loadSeriesCategories();
                } catch (Exception e) {
                    Log.e("TAG", e.getMessage());
                    Log.e("App", "Failure", e);
                }

            }

            @Override
            public void onResponse(JSONArray response) {
                handleSeriesResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                messageView.setText(getResources().getString(R.string.not_online));
                activationLayout.setVisibility(View.VISIBLE);
            }
        });
        req.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        VolleySingleton.getInstance(this).addToRequestQueue(req);
    }

    /*
     * Loading series categories
     * */

    public void loadSeriesCategories() {
        final String url = UrlBuilder.buildActionUrl(AppConfig.seriesCategoriesAction);
        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {

            public void handleCategoriesResponse(JSONArray response) {
                try {

                    // Same order-then-group pattern as movies: series sorted by last modification,
                    // newest first, then split by category, and empty categories skipped.
                    SeriesComparator comparator = new SeriesComparator();
                    Collections.sort(series, comparator);
                    for (int i = 0; i < response.length(); i++) {
                        MediaGroup group = new MediaGroup();
                        JSONObject object = response.optJSONObject(i);

                        group.setTitle(object.optString("category_name"));
                        group.setId(object.optString("category_id"));
                        List<SeriesItem> sr = new ArrayList<>();

                        for (int j = 0; j < series.size(); j++) {
                            if (object.optString("category_id").equals(series.get(j).getCategoryId()))
                                sr.add(series.get(j));
                        }
                        if (sr.size() > 0) {
                            group.setSeries(sr);
                            AppConfig.seriesGroups.add(group);
                        }
                    }
                    /*
                     * Go to main activity
                     * */
                    Intent i = new Intent(ActivateActivity.this, MainActivity.class);
                    // MainActivity opens only after all six requests have succeeded, and finish
                    // removes the activation screen so Back does not return to it.
                    startActivity(i);
                    finish();
                } catch (Exception e) {
                    Log.e("TAG", e.getMessage());
                    Log.e("App", "Failure", e);
                }
            }

            @Override
            public void onResponse(JSONArray response) {
                handleCategoriesResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                messageView.setText(getResources().getString(R.string.not_online));
                activationLayout.setVisibility(View.VISIBLE);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /*
    * handling the json response of the api call
    * and then activate the app
    * */
    private void handleActivationResponse(String url, JSONObject response) {
        // A null response changes nothing, so the loading text stays and the layout stays hidden.
        if (response != null) {
            JSONObject object;
            try {
                // A missing user_info, auth or status throws, and the catch below shows the layout
                // again without a new message.
                object = response.getJSONObject("user_info");
                if (object.getInt("auth") == 1) {
                    // The status match is exact and case-sensitive; a value outside the four cases
                    // falls to default and leaves the screen on the loading text.
                    switch (object.getString("status")) {
                        case "Active":
                            // Stores the server's copy of the account, so the saved username and
                            // password are what loadSavedCredentials uses next time.
                            AppConfig.prefsEditor.putString("status", object.getString("status"));
                            AppConfig.prefsEditor.putString("username", object.getString("username"));
                            AppConfig.prefsEditor.putString("password", object.getString("password"));
                            AppConfig.prefsEditor.putString("message", object.getString("message"));
                            // A JSON null expiry is saved as "Forever" and exp_date_long is not
                            // written, so readers of exp_date_long must allow it to be absent.
                            if (object.isNull("exp_date"))
                                AppConfig.prefsEditor.putString("exp_date", "Forever");
                            else {
                                AppConfig.prefsEditor.putString("exp_date_long", object.getString("exp_date"));
                                // The server gives seconds since the epoch; times 1000 gives the
                                // milliseconds formatDate expects. getLong also accepts a numeric
                                // string here.
                                AppConfig.prefsEditor.putString("exp_date", formatDate(object.getLong("exp_date") * 1000, "yyyy/MM/dd"));
                            }
                            AppConfig.prefsEditor.putString("created_at", formatDate(object.getLong("created_at") * 1000, "yyyy/MM/dd"));
                            // Only the exact string "0" counts as not a trial; any other value,
                            // including a number 1 read as a string, is saved as "yes".
                            if (object.getString("is_trial").equals("0"))
                                AppConfig.prefsEditor.putString("is_trial", "no");
                            else
                                AppConfig.prefsEditor.putString("is_trial", "yes");
                            // commit writes at once, so the account is saved before the catalogue
                            // loading starts.
                            AppConfig.prefsEditor.commit();
                            loadChannels();
                            break;
                        case "Banned":
                            messageView.setText(this.getResources().getString(R.string.activate_banned));
                            activationLayout.setVisibility(View.VISIBLE);
                            break;
                        case "Disabled":
                            messageView.setText(this.getResources().getString(R.string.activate_disabled));
                            activationLayout.setVisibility(View.VISIBLE);
                            break;
                        case "Expired":
                            messageView.setText(this.getResources().getString(R.string.activate_expired));
                            activationLayout.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }
                } else {
                    messageView.setText(this.getResources().getString(R.string.account_notexist));
                    activationLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                Log.e("TAG", ex.getMessage());
                Log.e("App", "Failure", ex);
                // Shows the form again so the user can retry; the message still reads loading.
                activationLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /*
     * checking the api host
     * */
    public static boolean isServerListed() {
        // True when the current server URL contains the text from CipherClient.url3() anywhere, as
        // a plain substring test.
        String main = UrlBuilder.getServerUrl();
        String sub = CipherClient.url3();

        if (main.contains(sub)) {
            return true;
        }
        return false;
    }

    /*
     * Download the update apk
     * */

    private void downloadUpdate(String url) {
        // The download and install run on the AsyncTask's worker thread, and its progress dialog
        // appears first.
        new UpdateDownloader().execute(url);
    }


    /*
     * Initialise UI of the activity
     * */

    private void initViews() {
        // Sent with the update check and compared by the server; change it together with the app's
        // release version.
        version = "2.6";
        // Must come before any request is built, because UrlBuilder builds every action and auth
        // URL from this server address.
        UrlBuilder.setServerUrl(CipherClient.url());

        messageView = findViewById(R.id.activation_message);
        macAddressView = findViewById(R.id.mac_address);
        usernameInput = findViewById(R.id.username_editText);
        passwordInput = findViewById(R.id.password_editText);
        activationLayout = findViewById(R.id.activation_layout);
        macCheckBox = findViewById(R.id.mac_activation_checkbox);
        updateButton = findViewById(R.id.update_btn);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                checkForUpdate();
            }
        });

        activateButton = findViewById(R.id.activate_btn);
        // Starts focus on the activate button, so a key or remote press on launch goes to it.
        activateButton.requestFocus();

        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageView.setText(getResources().getString(R.string.loading));

                // MAC activation saves activation_type false and turns runOnStartUp off, then
                // posts to the URL from CipherClient.url4() with the MAC address added. If the MAC
                // lookup failed, the added text is the Wifi warning or an empty string.
                if (macCheckBox.isChecked()) {
                    AppConfig.prefsEditor.putBoolean("activation_type", false);
                    AppConfig.prefsEditor.putBoolean("runOnStartUp", false);
                    AppConfig.prefsEditor.commit();
                    requestMagCredentials(CipherClient.url4() + AppConfig.macAddress);

                } else {
                    // Credentials are trimmed and kept in AppConfig for UrlBuilder; they reach the
                    // preferences only once the server confirms the account as Active.
                    AppConfig.username = usernameInput.getText().toString().trim();
                    AppConfig.password = passwordInput.getText().toString().trim();
                    AppConfig.prefsEditor.putBoolean("activation_type", true);
                    AppConfig.prefsEditor.commit();
                    requestUserInfo(UrlBuilder.buildAuthUrl(AppConfig.playerApiPath));
                }
                // Hidden while the request runs; every error path and refusal shows it again.
                activationLayout.setVisibility(View.GONE);
            }
        });

        // Checked hides the credential fields and shows the MAC address in the message view;
        // unchecked shows them again and moves focus to the username.
        macCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    usernameInput.setVisibility(View.GONE);
                    passwordInput.setVisibility(View.GONE);
                    messageView.setText(AppConfig.macAddress);
                    activateButton.requestFocus();
                } else {
                    usernameInput.setVisibility(View.VISIBLE);
                    passwordInput.setVisibility(View.VISIBLE);
                    usernameInput.requestFocus();
                }
            }
        });

        /*
         * set mac checkbox unchecked by default
         * */
        macCheckBox.setChecked(false);
    }

    /*
     * Request Permissions
     * */

    private void requestPermissions() {
        // Request code 1 is the one onRequestPermissionsResult checks, and only the first entry,
        // INTERNET, decides whether startup goes on.
        ActivityCompat.requestPermissions(this,
                new String[]{
                        "android.permission.INTERNET",
                        "android.permission.RECEIVE_BOOT_COMPLETED",
                        "android.permission.READ_PHONE_STATE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                },
                1);
    }

    /*
     * Filter Favourites from available channels based on the
     * tv_archive value
     * */

    private void filterLiveChannels() {
        // Rebuilt from scratch on each load from channels whose tv_archive is exactly "1". The
        // copies carry only title, id and image, so stream path, category and archive flag are not
        // set on them.
        AppConfig.favourites.clear();
        for (StreamItem ch : channels) {
            if (ch.getTvArchive().equals("1")) {
                StreamItem fav = new StreamItem();
                fav.setTitle(ch.getTitle());
                fav.setId(ch.getId());
                fav.setImage(ch.getImage());
                AppConfig.favourites.add(fav);
            }
        }
    }

    /*
     * Series item Sort comparator
     * */
    class SeriesComparator implements Comparator {
        /**
         * Raw Comparator that casts both arguments, so it only works on lists of SeriesItem;
         * anything else throws ClassCastException.
         */
        @Override
        public int compare(Object obj1, Object obj2) {
            return compareSeries((SeriesItem) obj1, (SeriesItem) obj2);
        }

        public int compareSeries(SeriesItem s1,
                                 SeriesItem s2) {
            // Subtracting s1 from s2 sorts in descending order: values 200 for s1 and 100 for s2
            // give -100, so s1 comes first.
            return s2.getLastModified() - s1.getLastModified();
        }
    }

    /*
     * Movie item Sort comparator
     * */
    class MovieComparator implements Comparator {
        @Override
        public int compare(Object obj1, Object obj2) {
            return compareMovies((Movie) obj1, (Movie) obj2);
        }

        public int compareMovies(Movie m1,
                                 Movie m2) {
            // Descending by added time: m1 added 300 and m2 added 500 give 200, so m2, the newer
            // one, sorts first.
            return m2.getAdded() - m1.getAdded();
        }

    }


    /**
     * Turns epoch milliseconds into text in the device's default time zone, with English month and
     * day names for patterns that use them.
     */
    public String formatDate(long timeStamp, String dateFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        Calendar cl = Calendar.getInstance();
        cl.setTimeInMillis(timeStamp);
        return sdf.format(cl.getTime());
    }

    /**
     * Must run after initViews because it fills the views, and before any activation, because it
     * creates AppConfig.prefsEditor, which handleActivationResponse and the activate button write
     * to. It is called again after MAC activation to log in with the newly saved credentials.
     */
    public void loadSavedCredentials() {
        macAddressView.setText(AppConfig.macAddress);
        // Mode 0 is Context.MODE_PRIVATE.
        AppConfig.prefs = getSharedPreferences("user_info", 0);
        AppConfig.prefsEditor = AppConfig.prefs.edit();

        usernameInput.setText(AppConfig.prefs.getString("username", ""));
        passwordInput.setText(AppConfig.prefs.getString("password", ""));

        AppConfig.databaseName = this.getResources().getString(R.string.app_name);
        // The path is the package name joined directly to the app name, with no separator between
        // them.
        AppConfig.databasePath = this.getApplicationContext().getPackageName() + AppConfig.databaseName;

        AppConfig.dbHelper = new AppDatabase(this);

        try {
            // A saved non-empty username means automatic login: the form is hidden and
            // requestUserInfo is posted to the main thread after 100 ms.
            if (AppConfig.prefs.getString("username", "").length() != 0) {

                AppConfig.username = AppConfig.prefs.getString("username", "");
                AppConfig.password = AppConfig.prefs.getString("password", "");

                activationLayout.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestUserInfo(UrlBuilder.buildAuthUrl(AppConfig.playerApiPath));
                    }
                }, 100);

            } else {
                // No saved account, so the user is asked to choose an activation type and the form
                // is shown.
                messageView.setText(this.getResources().getString(R.string.activation_type));
                activationLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }

    /*
 * Request to get json reqponse for login
 * */
    public void requestUserInfo(String url) {
        // GET whose JSON reply goes to handleActivationResponse. The overridden getHeaders
        // supplies only a fixed User-Agent.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                handleActivationResponse(url, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                messageView.setText(getResources().getString(R.string.not_online));
                activationLayout.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("User-Agent", "Example-Player");
                return params;
            }
        };

        // Same 30 second, one retry policy as the catalogue requests.
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Used below Android 6. It returns the WifiManager address or the Wifi warning text when that
     * address is null.
     */
    public String getWifiMacAddress() {
        WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        String macAddress = wifiMan.getConnectionInfo().getMacAddress();
        if (macAddress != null) return macAddress;
        else
            return "Please activate your Wifi and try again";
    }


    /*
     * requesting the server for mag device credentials if
     * type is to activate with mac address
     * */
    public void requestMagCredentials(String magUrl) {
        // Uses Volley's default retry policy, since none is set on this request.
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        request = new StringRequest(Request.Method.POST, magUrl, new Response.Listener<String>() {

            public void handleMagResponse(String response) {
                if (response != null) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        // optString returns "null" for a JSON null, which is treated as an unknown
                        // device. A missing key returns an empty string and goes on to the pattern
                        // match.
                        if (!obj.optString("message").equals("null")) {
                            Matcher matcher;
                            // The greedy group takes everything between "live:80/" and the last
                            // slash, so a message ending in "live:80/user1/pass1/" yields
                            // "user1/pass1". When nothing matches, nothing is saved and the
                            // message is left unchanged.
                            Pattern pattern = Pattern.compile("^*.live:80/(.*)/");
                            matcher = pattern.matcher(obj.optString("message"));
                            if (matcher.find()) {
                                String group = matcher.group(1);
                                // The first two path parts are taken as username and password, in
                                // that order.
                                String[] users = group.split("/");
                                AppConfig.prefsEditor.putString("username", users[0]);
                                AppConfig.prefsEditor.putString("password", users[1]);
                                Log.d("user", users[0]);
                                AppConfig.prefsEditor.commit();
                                // Reloads the form from the new preferences, which sees a saved
                                // username and starts requestUserInfo.
                                loadSavedCredentials();
                            }
                        } else
                            messageView.setText(getResources().getString(R.string.mag_notexist));
                    } catch (JSONException e) {
                        Log.e("TAG", e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onResponse(String response) {
                handleMagResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                messageView.setText(getResources().getString(R.string.not_online));
                activationLayout.setVisibility(View.VISIBLE);
            }
        });
        requestQueue.add(request);
    }

    /*
    * Checking for the existence of a new update
    * */

    public void checkForUpdate() {
        // POSTs the form fields name and version to the URL from CipherClient.url2(). A reply with
        // status "success" carries the APK address in "message"; any other reply has its message
        // shown as a toast.
        String url = CipherClient.url2();
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            public void handleUpdateResponse(String response) {
                try {
                    updateResponse = new JSONObject(response);
                    if (updateResponse.optString("status").equals("success")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivateActivity.this);
                        // Inflated with a null parent because the dialog builder supplies the
                        // window it is shown in.
                        View view = ActivateActivity.this.getLayoutInflater().inflate(R.layout.dialog_message, null);

                        final Button yes_btn = view.findViewById(R.id.yes_button);
                        Button no_btn = view.findViewById(R.id.cancel_button);
                        TextView title = view.findViewById(R.id.dialog_title);
                        TextView message_tv = view.findViewById(R.id.dialog_text);
                        yes_btn.setText(getResources().getString(R.string.update));
                        message_tv.setText(getResources().getString(R.string.update_message));
                        title.setText(getResources().getString(R.string.update_message_title));

                        builder.setView(view);
                        final AlertDialog dialog = builder.create();
                        dialog.show();
                        yes_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // The dialog is dismissed before the download starts, so only the
                                // progress dialog stays on screen.
                                downloadUpdate(updateResponse.optString("message"));
                            }
                        });

                        no_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    } else
                        Toast.makeText(getApplicationContext(), updateResponse.optString("message"), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    Log.e("TAG", e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(String response) {
                handleUpdateResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_online), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("name", "alwan");
                params.put("version", version);
                return params;
            }
        };
        requestQueue.add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate);
        initViews();
        // From Android 6 WifiManager no longer reports the real hardware address, so the interface
        // list is read instead, and loading waits for the permission callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppConfig.macAddress = getWlanMacAddress();
            requestPermissions();
        } else {
            AppConfig.macAddress = getWifiMacAddress();
            loadSavedCredentials();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // An empty result array, which happens when the request is interrupted, or a denied
            // first permission closes the activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadSavedCredentials();
            } else
                finish();
        }

    }

    /*
    * Downloading and installing the update file
    * */
    private class UpdateDownloader extends AsyncTask<String, Integer, Void> {
        /**
         * Created when the task object is built on the UI thread, before execute calls
         * onPreExecute.
         */
        ProgressDialog dialog = new ProgressDialog(ActivateActivity.this);

        /**
         * Runs on the worker thread. It streams the file to disk in 1 KB chunks, publishes
         * progress as a percentage, then starts the package installer for the file and finishes
         * the activity.
         */
        protected Void downloadApk(String... url) {
            try {
                URL downloadUrl = new URL(url[0]);
                HttpURLConnection c = (HttpURLConnection) downloadUrl.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();
                // getContentLength returns -1 when the server sends no length; the check below
                // then skips progress and the bar stays at 0.
                int fileLength = c.getContentLength();
                FileOutputStream f;

                // check android version
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File file = new File(activityContext.getExternalFilesDir(null), "update.apk");
                    f = new FileOutputStream(file);
                } else
                    f = activityContext.openFileOutput("update.apk",
                            Context.MODE_WORLD_READABLE);

                InputStream in = c.getInputStream();
                byte[] buffer = new byte[1024];

                long total = 0;
                int len1;
                while ((len1 = in.read(buffer)) != -1) {
                    total += len1;
                    if (fileLength > 0)
                        publishProgress((int) ((total * 100) / fileLength));
                    f.write(buffer, 0, len1);
                }
                // Closing before building the intent makes sure the installer reads the complete
                // file.
                f.flush();
                f.close();
                in.close();
                final Intent intent;

                // check for android version
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    File file1 = new File(activityContext.getExternalFilesDir(null), "update.apk");
                    // The authority is the package name plus ".provider", and getUriForFile throws
                    // unless a FileProvider with that authority covers the external files
                    // directory.
                    Uri fileUri = FileProvider.getUriForFile(activityContext,
                            activityContext.getApplicationContext()
                                    .getPackageName() + ".provider", file1);

                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(fileUri, "application/vnd.android.package-archive");

                    // Grants read access on the content URI to every activity that can open the
                    // install intent, as well as the flag on the intent itself.
                    List<ResolveInfo> resInfoList = activityContext.getPackageManager()
                            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo info : resInfoList) {
                        String packageName = info.activityInfo.packageName;
                        activityContext.grantUriPermission(packageName, fileUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                } else {
                    File file = new File(activityContext.getFilesDir(), "update.apk");
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                }
                // FLAG_ACTIVITY_NEW_TASK is set in both branches, so the installer starts as its
                // own task.
                activityContext.startActivity(intent);
                finish();
            } catch (Exception ex) {
                Log.e("TAG", String.valueOf(ex.getMessage()));
                Log.e("Error", String.valueOf(ex.getMessage()));
                ex.printStackTrace();
                // The toast is posted to the UI thread because this code runs on the worker
                // thread.
                runOnUiThread(() -> Toast.makeText(activityContext, R.string.update_failed, Toast.LENGTH_LONG).show());
            }
            return null;
        }

        /**
         * Runs on the UI thread through onProgressUpdate and moves the bar to the given
         * percentage.
         */
        protected void updateProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            dialog.setProgress(progress[0]);
        }

        @Override
        protected Void doInBackground(String... url) {
            return downloadApk(url);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Loading...");
            dialog.setIndeterminate(false);
            dialog.setMax(100);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Always dismisses the dialog, whether the download worked or failed.
            dialog.dismiss();
        }

    }
}
