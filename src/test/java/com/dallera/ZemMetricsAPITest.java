/*
 * Checks ZemMetricsAPI and its archiver under Robolectric. Records are queued as query strings and
 * saved to a file, once-only conditions drop repeats, identify can queue an alias from a generic
 * identity, and tracking can be switched off. start clears both singletons and builds them again,
 * so calling it mid-test plays a restart from what was saved.
 */
package com.dallera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;

import com.dallera.archiver.ArchiverImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the metrics library needs no app of its own
public class ZemMetricsAPITest {

    private Application app;
    private ZemMetricsAPI api;
    private ArchiverImpl archiver;

    @Before
    public void setUp() throws Exception {
        start(); // a fresh install
    }

    /** Both are process-wide singletons: dropping them starts the app again from its saved files. */
    private void start() throws Exception {
        // Each of the two classes holds its singleton in a static field named sharedInstance,
        // which is cleared by reflection.
        for (Class<?> type : new Class<?>[]{ArchiverImpl.class, ZemMetricsAPI.class}) {
            Field field = type.getDeclaredField("sharedInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        api = ZemMetricsAPI.Companion.sharedAPI(app, "http://127.0.0.1:8089/trk");
        // The base URL handed to sharedAPI is what getBaseUrl reports later.
        archiver = ArchiverImpl.Companion.sharedArchiver();
    }

    @Test
    public void recordedEventIsQueuedAndSaved() throws Exception {
        api.record("abriu edicao", Collections.singletonMap("pagina", "3"));

        assertEquals(1, archiver.getQueueCount());
        String query = archiver.getQueryString(0);
        // The event name is URL-encoded as _n with + for a space, each property appears as
        // key=value, and _p holds the install UUID.
        assertTrue(query, query.contains("_n=abriu+edicao") && query.contains("pagina=3")
                && query.contains("_p=" + archiver.getInstallUuid()));
        // The queue is also written to the app file ZemMetricsActions as a serialized list of
        // those query strings.
        try (ObjectInputStream in = new ObjectInputStream(app.openFileInput("ZemMetricsActions"))) {
            assertEquals(Collections.singletonList(query), (List<?>) in.readObject());
        }
        assertEquals("http://127.0.0.1:8089/trk", archiver.getBaseUrl());
    }

    @Test
    public void onceOnlyConditionsDropRepeatsAndEmptyNamesAreIgnored() {
        api.record("install", null, ZemMetricsAPI.RecordCondition.RECORD_ONCE_PER_INSTALL);
        api.record("install", null, ZemMetricsAPI.RecordCondition.RECORD_ONCE_PER_INSTALL);
        api.record("login", null, ZemMetricsAPI.RecordCondition.RECORD_ONCE_PER_IDENTITY);
        api.record("login", null, ZemMetricsAPI.RecordCondition.RECORD_ONCE_PER_IDENTITY);
        api.record("", null);
        // One install and one login are queued; the repeats and the empty name add nothing.
        assertEquals(2, archiver.getQueueCount());

        api.identify("user-1"); // the repeat was per identity: it counts again for the next one
        api.identify("user-2");
        api.record("login", null, ZemMetricsAPI.RecordCondition.RECORD_ONCE_PER_IDENTITY);
        // The login after the identity change is one of the two new entries.
        assertEquals(4, archiver.getQueueCount());
    }

    @Test
    public void identifyAfterRestartOnGenericIdentityQueuesAliasOnce() throws Exception {
        // The generic identity from the fresh install, kept to check the alias below.
        String generic = archiver.getIdentity();
        start(); // quit before signing in, then start again
        assertTrue(archiver.hasGenericIdentity());

        api.identify("user-1");
        assertEquals(1, archiver.getQueueCount());
        // The alias entry names the new identity as _n and the old generic one as _p.
        assertTrue(archiver.getQueryString(0).contains("_n=user-1&_p=" + generic));
        assertFalse(archiver.hasGenericIdentity());

        api.identify("user-2");
        // Once the identity is no longer generic, identify queues nothing and only switches the
        // identity.
        assertEquals(1, archiver.getQueueCount());
        assertEquals("user-2", archiver.getIdentity());
    }

    @Test
    public void whetherTheIdentityIsGenericSurvivesARestart() throws Exception {
        api.identify("user-1");
        start();
        // The non-generic state is read back from what was saved before the restart.
        assertFalse(archiver.hasGenericIdentity());
        api.identify("user-2"); // another account, no alias of the first
        assertEquals(1, archiver.getQueueCount());

        api.clearIdentity(); // signed out: a new generic identity, then the app is closed
        start();
        assertTrue(archiver.hasGenericIdentity());
    }

    @Test
    public void nothingIsQueuedWhileTrackingIsOff() {
        archiver.archiveDoTrack(false);
        api.record("abriu edicao", null);
        api.identify("user-1");
        // archiveDoTrack(false) is set on the archiver, yet it also keeps the API's record and
        // identify from queuing.
        assertEquals(0, archiver.getQueueCount());
    }
}
