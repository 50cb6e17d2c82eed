/*
 * Represents one playable stream entry, with every field held as a string. AppDatabase saves the
 * id, title, image and url as a favourite, and getFavourites rebuilds items from those same four
 * columns, so category and tvArchive are not restored from the database.
 */
package com.britetro.alwan.models;

public class StreamItem {

    private String id;
    private String title;
    private String image;
    private String url;
    private String category;
    private String tvArchive;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTvArchive() {
        return tvArchive;
    }

    public void setTvArchive(String tvArchive) {
        this.tvArchive = tvArchive;
    }

}
