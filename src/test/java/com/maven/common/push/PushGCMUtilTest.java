/*
 * Tests the app's GCM push handling, with MavenFlipApp loaded through Catalogue and a test server.
 * setUp clears the PushGCMUtil and GCMManager singletons. Registration is run by hand and checked
 * both in the app's config database and in the server's own registration count. A push URL given
 * to the list activity must be opened once, and not again when the activity restarts.
 */
package com.maven.common.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.maven.mavenflip.Catalogue;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.util.ListPublishActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import co.mobiwise.fastgcm.GCMManager;
import co.mobiwise.fastgcm.RegistrationService;

@RunWith(RobolectricTestRunner.class)
public class PushGCMUtilTest {

    private MavenFlipApp app;

    /** How many times the stand-in server's device registration got this token. */
    public static int registrations(String token) throws Exception {
        // Reads the whole answer as UTF-8 JSON and returns its registrations field; the token goes
        // into the query as given.
        try (InputStream in = new URL("http://127.0.0.1:8089/push/register?token=" + token).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getInt("registrations");
        }
    }

    /** Waits (bounded) until the app's database holds a value for key. */
    public static String awaitConfig(MavenFlipApp app, String key) throws Exception {
        // Up to 300 rounds of 10 ms, about three seconds, each idling the main looper; returns
        // null if the key never shows up.
        for (int i = 0; i < 300 && app.getDatasourcereadonly().getConfig(key) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return app.getDatasourcereadonly().getConfig(key);
    }

    @Before
    public void setUp() throws Exception {
        // process-wide singletons: each test starts from a fresh process
        for (Class<?> type : new Class<?>[]{PushGCMUtil.class, GCMManager.class}) {
            // PushGCMUtil keeps its singleton in a static field named App, and GCMManager keeps
            // its singleton in one named instance.
            Field field = type.getDeclaredField(type == PushGCMUtil.class ? "App" : "instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        app = Catalogue.load();
    }

    /** Runs the registration that the launcher's start asked for, as the system would. */
    private void runRegistration() throws Exception {
        Intent started = shadowOf(app).getNextStartedService();
        while (started.getComponent() == null) { // the app's own services go first
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(RegistrationService.class.getName(), started.getComponent().getClassName());
        // Runs the service as the system would; callers wait on the config afterwards rather than
        // here.
        Robolectric.buildService(RegistrationService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void aGcmRegistrationReachesTheServerOnce() throws Exception {
        ListPublishActivity activity = Robolectric.buildActivity(ListPublishActivity.class).setup().get();
        runRegistration();
        // REG_ID holds the token once registration has gone through, and DEVICE_ID must follow.
        String token = awaitConfig(app, "REG_ID");
        assertNotNull(awaitConfig(app, "DEVICE_ID"));
        assertEquals(1, registrations(token));

        GCMManager.getInstance(app).registerListener(activity); // registers again: same install, same token
        runRegistration();
        // REG_ID is already set, so there is nothing to wait on; the loop just gives the second
        // registration about half a second before the checks.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(token, app.getDatasourcereadonly().getConfig("REG_ID"));
        assertEquals(1, registrations(token));
    }

    @Test
    public void aTappedPushUrlOpensOnceThenTheListGoesOnAsUsual() throws Exception {
        Intent push = new Intent(app, ListPublishActivity.class).putExtra("url", "http://127.0.0.1:8089/push/edicao");
        ListPublishActivity list = Robolectric.buildActivity(ListPublishActivity.class, push).setup().get();
        Intent opened = shadowOf(list).getNextStartedActivity();
        // The url extra comes back as an ACTION_VIEW intent whose data is that address.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1:8089/push/edicao", opened.getDataString());

        list.restartActivity(); // the same start again, as a language change does
        // restartActivity starts the list again, and the new instance built from that start must
        // open nothing, so the url is handled only once.
        ListPublishActivity again = Robolectric.buildActivity(ListPublishActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
