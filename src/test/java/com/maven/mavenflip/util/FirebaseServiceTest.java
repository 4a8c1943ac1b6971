package com.maven.mavenflip.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.maven.common.push.PushGCMUtilTest;
import com.maven.mavenflip.Catalogue;
import com.maven.mavenflip.MavenFlipApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class FirebaseServiceTest {

    private MavenFlipApp app;
    private FirebaseService service;

    private int[] count(String action) {
        final int[] received = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0]++;
            }
        }, new IntentFilter(action));
        return received;
    }

    @Before
    public void setUp() throws Exception {
        app = Catalogue.load();
        service = Robolectric.buildService(FirebaseService.class).create().get();
    }

    @Test
    public void aNewTokenIsSavedSentOnceAndBroadcast() throws Exception {
        int[] completed = count("registration_completed");
        String token = "fcm-" + UUID.randomUUID();
        Intent newToken = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token);

        service.handleIntent(newToken);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(token, prefs.getString("token", null));
        assertTrue(prefs.getBoolean("has_token", false));
        assertEquals(token, app.getDatasourcereadonly().getConfig("REG_ID"));
        PushGCMUtilTest.awaitConfig(app, "DEVICE_ID");
        assertEquals(1, completed[0]);
        assertEquals(1, PushGCMUtilTest.registrations(token));

        service.handleIntent(newToken);
        Thread.sleep(200); // a second sending would be on its way by now
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, completed[0]);
        assertEquals(1, PushGCMUtilTest.registrations(token));
    }

    @Test
    public void aDataMessageReloadsTheCatalogue() throws Exception {
        int[] reloaded = count(MavenFlipApp.ACTION_FINISH_PUBLISH);
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "000000000000").putExtra("titulo", "Nova edição"));
        for (int i = 0; i < 300 && reloaded[0] == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, reloaded[0]);
    }
}
