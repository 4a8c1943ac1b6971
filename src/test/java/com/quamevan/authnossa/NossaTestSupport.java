package com.quamevan.authnossa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.quamevan.authnossa.model.Products;
import com.quamevan.authnossa.util.UtilExtensionKt;
import com.quamevan.authnossa.util.privacytools.PrivacyOptTypeEnum;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Starts the stand-in server once per JVM and sets the account module up as RbsAuthentication.onCreate does. */
public final class NossaTestSupport {

    public static synchronized Application setUpModule() throws Exception {
        stubserver.StubServer.startOnce();
        Application app = RuntimeEnvironment.getApplication();
        NossaApplication.Companion.setDataUser(null);
        NossaApplication.Companion.setDataSubscribe(null);
        new NossaApplication(app, Products.ZH_FLIP, "", true).setUpFirebase();
        waitFor(() -> !PrivacyOptTypeEnum.TERMS.getPrivacyHash().isEmpty() && NossaApplication.Companion.getDataSubscribe() != null);
        return app;
    }

    /** Signs in as the login screen does and waits for the session sync (token claims, user info). */
    public static void signIn(String email, String password) throws Exception {
        NossaBehavior.INSTANCE.getDataUserObserver().setValue(false);
        NossaApplication.Companion.getFirebaseAuth()
                .signInWithEmailAndPassword(email, UtilExtensionKt.appendCharactersPasswordForLoginLegacy(password));
        waitFor(() -> Boolean.TRUE.equals(NossaBehavior.INSTANCE.getDataUserObserver().getValue())
                && NossaApplication.Companion.getDataUser() != null && email.equals(NossaApplication.Companion.getDataUser().getEmail()));
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
