package com.maven.mavenflip.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        assertEquals("abriu_edicao - Label Pioneiro_Edição_de_hoje", logs.get(logs.size() - 1).msg);
    }
}
