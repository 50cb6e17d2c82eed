package com.britetro.alwan.models;

public class Movie {

    public enum MediaType {
        MOVIE, MENU
    }

    private String id;
    private String title;
    private String streamUrl;
    private String image;
    private String rating;
    private MediaType type;
    private String position;

    public int getNumber() {
        if (this.position != null) {
            return Integer.parseInt(this.position);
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

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }
    public void setPosition(String position) {
        this.position = position;
    }

}
