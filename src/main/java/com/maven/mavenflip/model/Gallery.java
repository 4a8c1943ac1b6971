package com.maven.mavenflip.model;

import android.graphics.RectF;

public class Gallery {
    private int dbId;
    private int x;
    private int y;
    private int width;
    private int height;
    private String icon;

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

    public RectF getRectF(int denseit, int proporcao) {
        return new RectF((x + (proporcao)) / denseit, y / denseit, (x + width + (proporcao)) / denseit, (y + height) / denseit);
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
