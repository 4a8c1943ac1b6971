/*
 * Used as a short chain: getInstance picks the event, addIssue attaches the issue, and
 * registerEvent sends one hit. addIssue must come first, since registerEvent builds the label from
 * the issue.
 */
package com.maven.mavenflip.util;

import com.google.android.gms.analytics.HitBuilders;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.model.Issue;

/**
 * Records the app's events ("fez download"...) with the issue they concern on the client tracker.
 */
public class KissmetricsUtil {

    public enum EVENTS {
        /**
         * This label string is what gets sent as the event's action.
         */
        FEZDOWNLOAD("fez download");

        private final String label;

        EVENTS(String label) {
            this.label = label;
        }
    }

    private final EVENTS event;
    private final MavenFlipApp app;
    private Issue issue;

    private KissmetricsUtil(EVENTS event, MavenFlipApp app) {
        this.event = event;
        this.app = app;
    }

    public static KissmetricsUtil getInstance(EVENTS event, MavenFlipApp app) {
        return new KissmetricsUtil(event, app);
    }

    public KissmetricsUtil addIssue(Issue issue) {
        this.issue = issue;
        return this;
    }

    public void registerEvent() {
        // Sends one event hit with a fixed category, the event label as action and "<titulo> | Ed.
        // <numero>" as label, so title X with number 12 gives "X | Ed. 12".
        app.getTracker(MavenFlipApp.TrackerName.CLIENT_TRACKER).send(new HitBuilders.EventBuilder()
                .setCategory("Kissmetrics")
                .setAction(event.label)
                .setLabel(issue.getTitulo() + " | Ed. " + issue.getNumero()).build());
    }
}
