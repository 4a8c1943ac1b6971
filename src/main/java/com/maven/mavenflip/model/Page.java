/*
 * Holds one stored page of an issue: its database ids, its 1-based number, the issue's cd and ed,
 * the relative file of its image, its size, and four overlay lists. The lists start empty, so
 * their getters return a list unless a setter was given null.
 */
package com.maven.mavenflip.model;

import java.util.ArrayList;
import java.util.List;

public class Page {
    private int dbId;
    private int idIssue;
    /**
     * 1-based position in the issue; the downloader sets it to index + 1.
     */
    private int nr;
    private String cd;
    private String ed;
    /**
     * A relative path such as pages/3, which the downloader resolves against files/<cd>/<ed> in
     * the app's files directory.
     */
    private String file;
    private int width;
    private int height;
    private List<Link> links = new ArrayList<>();
    private List<Video> videos = new ArrayList<>();
    private List<Gallery> galleries = new ArrayList<>();
    /**
     * The setters store the list they are given in place of the current one, without copying
     * entries.
     */
    private List<Sound> sounds = new ArrayList<>();

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public int getIdIssue() {
        return idIssue;
    }

    public void setIdIssue(int idIssue) {
        this.idIssue = idIssue;
    }

    public int getNr() {
        return nr;
    }

    public void setNr(int nr) {
        this.nr = nr;
    }

    public String getCd() {
        return cd;
    }

    public void setCd(String cd) {
        this.cd = cd;
    }

    public String getEd() {
        return ed;
    }

    public void setEd(String ed) {
        this.ed = ed;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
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

    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public List<Video> getVideos() {
        return videos;
    }

    public void setVideos(List<Video> videos) {
        this.videos = videos;
    }

    public List<Gallery> getGalleries() {
        return galleries;
    }

    public void setGalleries(List<Gallery> galleries) {
        this.galleries = galleries;
    }

    public List<Sound> getSounds() {
        return sounds;
    }

    public void setSounds(List<Sound> sounds) {
        this.sounds = sounds;
    }
}
