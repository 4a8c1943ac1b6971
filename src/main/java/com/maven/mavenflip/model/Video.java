/*
 * Describes a video hotspot on a page as an integer rectangle plus link data. It converts that
 * rectangle into pixel, density-scaled or screen-fraction forms, and extracts a video id from its
 * link.
 */
package com.maven.mavenflip.model;

import android.graphics.Rect;
import android.graphics.RectF;

public class Video {
    private int dbId;
    private int x;
    private int y;
    private int width;
    private int height;
    private String label;
    private String href;
    private int idPage;
    private int nrPage;
    private int online;
    private String icon;
    private String video_id;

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
     * Right and bottom are x+width and y+height; e.g. x 10 and width 20 give right 30.
     */
    public Rect getRect(){
        return new Rect(x,y,x+width,y+height);
    }
    /**
     * Uses integer division before conversion to float, so results truncate, e.g. (10+5)/2 gives
     * 7. A density of 0 throws ArithmeticException.
     */
    public RectF getRectF(int density, int proporcao){
        return new RectF((x+ (proporcao))/density,y/density,(x+width+(proporcao))/density,(y+height)/density);
    }

    /**
     * Float division gives fractions of the screen size, e.g. x 540 on a 1080-wide screen gives
     * left 0.5; a screen size of 0 yields Infinity or NaN rather than an exception.
     */
    public RectF getRectPer(int screenWidth,int screenHeight){
        return new RectF((float)x/screenWidth,(float)y/screenHeight,(float)(x+width)/screenWidth,(float)(y+height)/screenHeight);
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public int getIdPage() {
        return idPage;
    }

    public void setIdPage(int idPage) {
        this.idPage = idPage;
    }

    public int getNrPage() {
        return nrPage;
    }

    public void setNrPage(int nrPage) {
        this.nrPage = nrPage;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    /**
     * Returns the text after the first "v=" up to the first '&', or an empty string when href has
     * no "v="; e.g. "watch?v=abc&t=5" gives "abc".
     */
    public String getVideo_id() {
        String result = "";
        if (href.contains("v=")){
            result = href.split("v=")[1];
            int ampersandPosition = result.indexOf('&');
            if (ampersandPosition != -1) {
                result = result.substring(0, ampersandPosition);
            }
        }
        return result;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
