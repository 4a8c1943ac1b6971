package com.quamevan.authnossa.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.quamevan.authnossa.NossaApplication;

import java.net.BindException;
import java.util.function.BooleanSupplier;

/** Test helper: the stand-in server on 8089 (once per JVM), bounded waits, a signed-in account. */
public class StandIn {

    private static boolean started;

    /** The server, and no user left in the module's statics by an earlier test of this JVM. */
    public static synchronized void start() throws Exception {
        NossaApplication.Companion.setDataUser(null);
        if (started) return;
        try {
            stubserver.StubServer.start(8089);
        } catch (BindException alreadyRunning) {
            // another test class of this JVM started it
        }
        started = true;
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static void remoteConfig() throws InterruptedException {
        Task<Boolean> fetch = NossaApplication.Companion.getRemoteConfig().fetchAndActivate();
        until(fetch::isComplete);
    }

    /** Signs in on the sign-in stand-in and waits for the module's user and its token. */
    public static void signIn(String email, String legacyPassword) throws InterruptedException {
        NossaApplication.firebaseAuth.signInWithEmailAndPassword(email, legacyPassword);
        until(() -> NossaApplication.Companion.getDataUser() != null && NossaApplication.Companion.getDataUser().getToken() != null);
    }
}
