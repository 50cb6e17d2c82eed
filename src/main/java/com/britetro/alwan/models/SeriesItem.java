/*
 * Holds the descriptive fields of one series, such as name, cover, plot, cast, director, genre,
 * release date, rating and the series and category ids. Each of these is a string that is returned
 * unchanged. lastModified is also kept as a string, but getLastModified returns it as an int, so
 * callers can compare or sort on it while the setter still takes the raw text.
 */
package com.britetro.alwan.models;

public class SeriesItem {

    private String lastModified;
    private String name;
    private String cover;
    private String plot;
    private String cast;
    private String director;
    private String genre;
    private String releaseDate;
    private String rating;
    private String seriesId;
    private String categoryId;

    /**
     * A null value gives 0. Otherwise the text must be a valid int: "123" gives 123. "3000000000"
     * is larger than Integer.MAX_VALUE (2147483647), and it throws NumberFormatException just as
     * non-numeric text does.
     */
    public int getLastModified() {

        if (lastModified != null) {
            return Integer.parseInt(lastModified);
        }
        return 0;

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getPlot() {
        return plot;
    }

    public void setPlot(String plot) {
        this.plot = plot;
    }

    public String getCast() {
        return cast;
    }

    public void setCast(String cast) {
        this.cast = cast;
    }

    public String getDirector() {
        return director;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

}
