/*
 * Describes one movie or menu entry, with its text fields stored as strings. MovieAdapter2 reads
 * the title and image, and it reads the MediaType to decide whether an image is loaded at all.
 */
package com.britetro.alwan.models;

public class Movie {

    /**
     * MOVIE rows get an image loaded by MovieAdapter2; MENU rows keep the placeholder icon.
     */
    public enum MediaType {
        MOVIE, MENU
    }

    private String id;
    private String title;
    private String streamUrl;
    private String image;
    private String categoryId;
    private MediaType type;
    private String added;

    /**
     * Parses the stored text as an int, so "1500" gives 1500 and a null value gives 0. Text that
     * is not a valid int, including an empty string or a number beyond the int range, makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int getAdded() {
        if (this.added != null) {
            return Integer.parseInt(this.added);
        }
        return 0;
    }
    public MediaType getType() {
        return type;
    }

    public String getTitle ()
    {
        return title;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    public void setTitle (String title)
    {
        this.title = title;
    }

    public String getId ()
    {
        return id;
    }

    public void setId (String id)
    {
        this.id = id;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }
    public void setAdded(String added) {
        this.added = added;
    }

}
