/*
 * Drives GCMManager's registration and push delivery under Robolectric against a test server. The
 * manager starts RegistrationService, and the test runs that service itself, then polls a Recorder
 * listener. A refresh through IDListenerService must yield the same token. Pushes through
 * GCMListenerService reach the listener only while it is registered.
 */
package co.mobiwise.fastgcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GCMManagerTest {

    /**
     * Keeps the last token, message and bundle and counts play-service errors, so the tests can
     * poll and check them.
     */
    static final class Recorder implements GCMListener {
        String token;
        String message;
        Bundle bundle;
        int errors;

        public void onDeviceRegisted(String token) { this.token = token; }
        public void onMessage(String message, Bundle bundle) { this.message = message; this.bundle = bundle; }
        public void onPlayServiceError() { errors++; }
    }

    private Application app;

    static void startServer() throws Exception {
        stubserver.StubServer.startOnce();
    }

    @Before
    public void setUp() throws Exception {
        startServer();
        Field instance = GCMManager.class.getDeclaredField("instance"); // a process-wide singleton
        instance.setAccessible(true);
        // The static field is set to null, so getInstance builds a new manager for each test.
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs the RegistrationService that was started, as the system would, until the listener hears back. */
    private void runRegistration(Recorder listener) throws Exception {
        // The next service start on the application must be the RegistrationService that the
        // manager asked for.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RegistrationService.class, started).create().startCommand(0, 1);
        // Polls up to 500 rounds of 10 ms, about five seconds, idling the main looper, and stops
        // as soon as a token or an error is seen.
        for (int i = 0; i < 500 && listener.token == null && listener.errors == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void registrationGetsATokenFromThePushServiceAndMessagesReachTheListener() throws Exception {
        Recorder listener = new Recorder();
        GCMManager.getInstance(app).registerListener(listener);
        runRegistration(listener);
        assertEquals(0, listener.errors);
        // The token is also the failure message, so a wrong prefix shows the token.
        assertTrue(listener.token, listener.token.startsWith("gcm-"));

        // a token refresh registers again: the same install keeps its token
        String first = listener.token;
        listener.token = null;
        // IDListenerService must start RegistrationService again; runRegistration then takes that
        // start.
        Robolectric.buildService(IDListenerService.class).create().startCommand(0, 1);
        runRegistration(listener);
        assertEquals(first, listener.token);

        Intent push = new Intent().putExtra("message", "Nova edição").putExtra("url", "http://127.0.0.1:8089/x");
        // The push extras reach onMessage: the message arrives as text, and the bundle keeps the
        // url extra.
        Robolectric.buildService(GCMListenerService.class, push).create().startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Nova edição", listener.message);
        assertEquals("http://127.0.0.1:8089/x", listener.bundle.getString("url"));

        GCMManager.getInstance(app).unRegisterListener();
        listener.message = null;
        // A new start id with the listener gone must leave message null.
        Robolectric.buildService(GCMListenerService.class, push).create().startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(listener.message);
    }
}
