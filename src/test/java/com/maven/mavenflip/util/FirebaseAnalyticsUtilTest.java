/*
 * Runs the analytics helper under Robolectric and reads what it writes to the log. One test checks
 * that an event name and a label come out with spaces and dashes turned into single underscores.
 * The other checks that a missing label is logged under an error tag and does not reach the caller
 * as an exception.
 */
package com.maven.mavenflip.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FirebaseAnalyticsUtilTest {

    @Test
    public void addEntryCleansTheLabelAndTheEventName() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(FirebaseAnalyticsUtil.useFirebaseAnalytics(app));
        FirebaseAnalyticsUtil.addEntry(app, "abriu edicao", "Pioneiro - Edição  de hoje", "menu lateral");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FIREBASE_ANALYTICS");
        // Only the last line logged under the tag is read, so earlier entries don't matter; the
        // dash with its spaces and the double space each collapse to one underscore, while the
        // accented letter stays.
        assertEquals("abriu_edicao - Label Pioneiro_Edição_de_hoje", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void anEntryWithoutLabelIsReportedNotThrown() {
        // what the system does at process start (Robolectric does not start the manifest's providers)
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.quamevan.pio.firebaseinitprovider");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.quamevan.pio.FacebookInitProvider");
        FirebaseAnalyticsUtil.addEntry(RuntimeEnvironment.getApplication(), "abriu edicao", null, null);
        // With a null label and a null third argument, addEntry must return normally and leave
        // exactly one line under the error tag.
        assertEquals(1, ShadowLog.getLogsForTag("FIREBASE_ANALYTICS_ERRO").size());
    }
}
