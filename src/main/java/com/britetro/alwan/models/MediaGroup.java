/*
 * Bundles a group's id and title with four lists: live streams, series, movies and categories. The
 * lists are stored and returned exactly as given, with no copying, and each one stays null until
 * its setter is called. AppDatabase.insertGroup writes only the id and title to the table_groups
 * table, so the lists are never saved by that path.
 */
package com.britetro.alwan.models;

import java.util.List;

public class MediaGroup {


    private String id;
    private String title;
    private List<StreamItem> streams;
    private List<SeriesItem> series;
    private List<Movie> movies;
    private List<Category>categories;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public List<StreamItem> getStreams() {
        return streams;
    }

    public List<Movie> getMovies() {return movies;}

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStreams(List<StreamItem> streams) {
        this.streams = streams;
    }

    public void setMovies(List<Movie> movies) {this.movies=movies;}
    public List<SeriesItem> getSeries() {
        return series;
    }

    public void setSeries(List<SeriesItem> series) {
        this.series = series;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }


}
