package com.maven.mavenflip.util;

public class ImageFileName {

    /** The address of an image of the catalogue, with the spaces of its file name encoded. */
    public static String getFileNameMavenFlip(String url) {
        if (url == null) {
            return "";
        }
        int slash = url.lastIndexOf('/') + 1;
        return url.substring(0, slash) + url.substring(slash).replace(" ", "%20");
    }
}
