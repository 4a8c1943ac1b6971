/*
 * Immutable holder for the page number and full-screen flag that ZemMetrics.record adds to
 * page-level events.
 */
package com.maven.mavenflip.util;

public class ZemMetricsContent {

    private int page;
    private boolean fullScreen;

    public ZemMetricsContent(int page, boolean fullScreen) {
        this.page = page;
        this.fullScreen = fullScreen;
    }

    public int getPage() {
        return page;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }
}
