/*
 * Holds a link overlay: its stored id, its box on the page, its icon URL, its href and an optional
 * type; getRectF maps the box to a scaled rectangle.
 */
package com.maven.mavenflip.model;

import android.graphics.RectF;

public class Link {
    private int dbId;
    private int x;
    private int y;
    private int width;
    private int height;
    private String icon;
    private String href;
    /**
     * The downloader leaves this null when the page JSON has no type or a JSON null.
     */
    private String type;

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * The same mapping as Gallery.getRectF. Both divisions are integer, so x 150, width 75,
     * proporcao 0 and density 2 give left 75 and right 225 / 2 = 112.
     */
    public RectF getRectF(int density, int proporcao) {
        return new RectF((x + (proporcao)) / density, y / density, (x + width + (proporcao)) / density, (y + height) / density);
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
