package com.maven.mavenflip;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

/** Test helper: the stand-in server on 8089 (once per JVM) and the app with its catalogue loaded. */
public class Catalogue {

    public static synchronized MavenFlipApp load() throws Exception {
        stubserver.StubServer.startOnce();
        MavenFlipApp app = (MavenFlipApp) RuntimeEnvironment.getApplication();
        waitWhileLoading(app); // the load the app started, maybe before the server was up
        app.refreshIssues();
        waitWhileLoading(app);
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    private static void waitWhileLoading(MavenFlipApp app) throws InterruptedException {
        for (int i = 0; i < 200 && app.loadingPublishs; i++) {
            Thread.sleep(50);
        }
    }
}
