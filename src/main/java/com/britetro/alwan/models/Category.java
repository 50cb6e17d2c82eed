/*
 * Holds a category's id, link and name as plain strings, which are stored and returned without any
 * checks or conversion.
 */
package com.britetro.alwan.models;

public class Category
{
    private String id;

    private String link, name;

    public String getId ()
    {
        return id;
    }

    public void setId (String id)
    {
        this.id = id;
    }

    public String getLink() {return link;}

    public void setLink(String link) {this.link = link;}

    public String getName ()
    {
        return name;
    }

    public void setName (String name)
    {
        this.name = name;
    }

}
