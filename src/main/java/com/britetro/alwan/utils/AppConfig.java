/*
 * Holds global, static state shared by the whole app. This includes the account credentials read
 * by UrlBuilder, the API action and path names it adds to URLs, and the database location used by
 * AppDatabase. It also holds the loaded live, video-on-demand and series groups plus the list of
 * favourites. Every field is public and mutable, so any part of the app can change the values the
 * others see.
 */
package com.britetro.alwan.utils;

import android.content.SharedPreferences;

import com.britetro.alwan.models.MediaGroup;
import com.britetro.alwan.models.StreamItem;

import java.util.ArrayList;

public class AppConfig {

    /**
     * UrlBuilder reads username and password each time it builds a URL, so a change here affects
     * the next URL that is built.
     */
    public static String macAddress;
    public static String username;
    public static String password;
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;

    /**
     * Action names added after "&action=" by UrlBuilder.buildActionUrl.
     */
    public static String liveStreamsAction = "get_live_streams";
    public static String vodStreamsAction = "get_vod_streams";
    public static String seriesAction = "get_series";
    public static String liveCategoriesAction = "get_live_categories";
    public static String vodCategoriesAction = "get_vod_categories";
    public static String seriesCategoriesAction = "get_series_categories";
    public static String seriesInfoAction = "get_series_info";
    public static String vodInfoAction = "get_vod_info";
    public static String simpleDataTableAction = "get_simple_data_table";
    /**
     * Ends with "?" so that buildAuthUrl can add "username=" directly after it.
     */
    public static String playerApiPath = "player_api.php?";
    public static String timeshiftPath = "timeshift/";

    public static String liveType = "live";
    public static String movieType = "movie";
    public static String seriesType = "series";
    public static String onDemandType = "onDemand";

    /**
     * Must be set before the AppDatabase class is first loaded, because that class copies both
     * values into static final fields during class initialisation.
     */
    public static String databasePath;
    public static String databaseName;
    public static AppDatabase dbHelper;

    /**
     * Shared lists created once with the class; callers add to and clear these same instances.
     */
    public static ArrayList<MediaGroup> liveGroups = new ArrayList<>();
    public static ArrayList<MediaGroup> vodGroups = new ArrayList<>();
    public static ArrayList<MediaGroup> seriesGroups = new ArrayList<>();
    public static ArrayList<StreamItem> favourites = new ArrayList<>();

}
