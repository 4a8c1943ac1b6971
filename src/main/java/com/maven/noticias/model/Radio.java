/*
 * Exposes a name, a description and a selected flag through getters; the class never assigns them.
 */
package com.maven.noticias.model;

public class Radio {

    private String name;
    private String description;
    private boolean selected;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSelected() {
        return selected;
    }
}
