/*
 * Shared setup for the account module tests. setUpModule brings the module to a known state, and
 * signIn creates a session the way the login screen would. waitFor polls a condition while running
 * the main looper, and dropConnectionsTo refuses requests to chosen paths through a replacement
 * ProxySelector. setUpModule must run before signIn, and the caller must set back every selector
 * that dropConnectionsTo returns.
 */
package com.quamevan.authnossa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.quamevan.authnossa.model.Products;
import com.quamevan.authnossa.util.UtilExtensionKt;
import com.quamevan.authnossa.util.privacytools.PrivacyOptTypeEnum;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the stand-in server once per JVM and sets the account module up as RbsAuthentication.onCreate does. */
public final class NossaTestSupport {

    /**
     * Synchronized so two callers cannot start the server or reset the module at the same time.
     */
    public static synchronized Application setUpModule() throws Exception {
        stubserver.StubServer.startOnce();
        Application app = RuntimeEnvironment.getApplication();
        // The static user and subscription data are cleared first, so the wait below succeeds only
        // once setUpFirebase has loaded them again.
        NossaApplication.Companion.setDataUser(null);
        NossaApplication.Companion.setDataSubscribe(null);
        new NossaApplication(app, Products.ZH_FLIP, "", true).setUpFirebase();
        // Setup counts as ready when the terms hash is known and the subscription data has
        // arrived.
        waitFor(() -> !PrivacyOptTypeEnum.TERMS.getPrivacyHash().isEmpty() && NossaApplication.Companion.getDataSubscribe() != null);
        return app;
    }

    /** Signs in as the login screen does and waits for the session sync (token claims, user info). */
    public static void signIn(String email, String password) throws Exception {
        // Resetting the observer to false keeps an earlier sign-in's sync from satisfying the
        // wait.
        NossaBehavior.INSTANCE.getDataUserObserver().setValue(false);
        NossaApplication.Companion.getFirebaseAuth()
                .signInWithEmailAndPassword(email, UtilExtensionKt.appendCharactersPasswordForLoginLegacy(password));
        // The e-mail check keeps an earlier account's user data from satisfying the wait.
        waitFor(() -> Boolean.TRUE.equals(NossaBehavior.INSTANCE.getDataUserObserver().getValue())
                && NossaApplication.Companion.getDataUser() != null && email.equals(NossaApplication.Companion.getDataUser().getEmail()));
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up with an AssertionError after ten seconds. Each round idles the main looper so
        // posted callbacks run, then sleeps 20 ms so background threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Until the returned selector is set back, connections to paths that end so are refused, as on a dropped network. */
    public static ProxySelector dropConnectionsTo(String pathEnd) {
        ProxySelector online = ProxySelector.getDefault();
        Proxy nowhere = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1));
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                // Only URIs whose path has the given ending get the unreachable proxy; every other
                // URI goes through the previous selector.
                return uri.getPath().endsWith(pathEnd) ? List.of(nowhere) : online.select(uri);
            }
            // Connection failures are ignored here, not passed on to the previous selector.
            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) {}
        });
        // The caller restores this with ProxySelector.setDefault, as NossaBehaviorTest does in a
        // finally block.
        return online;
    }
}
