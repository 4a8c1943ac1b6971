/*
 * Pairs a title and a url fixed at construction; it is Serializable, so it can travel in an Intent
 * or Bundle extra.
 */
package com.maven.noticias.model;

import java.io.Serializable;

public class News implements Serializable {

    private String title;
    private String url;

    public News(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
