/*
 * Holds one drawer menu entry behind getters only; the class never assigns its fields. subMenus
 * holds entries of the same type, so the menu can nest to any depth, and the colors and icon are
 * kept as plain strings.
 */
package com.maven.noticias.model;

import java.util.List;

public class DrawerItem {

    private int id;
    private int parentId;
    private String name;
    private String environment;
    private List<DrawerItem> subMenus;
    private String iconeMenuapp;
    private String bgcolor;
    private String color;

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public String getEnvironment() {
        return environment;
    }

    public List<DrawerItem> getSubMenus() {
        return subMenus;
    }

    public String getIconeMenuapp() {
        return iconeMenuapp;
    }

    public String getBgcolor() {
        return bgcolor;
    }

    public String getColor() {
        return color;
    }
}
