/*
 * Exercises the account module's InteractionNossa singleton against the local server. The tests
 * cover sign-in and sign-out effects on the user object and the data_user preferences, fallback
 * when the user-info call fails, token refresh when the network drops, saving the favourite team,
 * the paywall and product offers, and credential sign-in. Each test starts from setUpModule, which
 * resets the module's user and subscription data and waits for its setup, and tests that need a
 * session sign in through NossaTestSupport.signIn. The module's state is static, so each test
 * signs in, acts, waits and only then asserts.
 */
package com.quamevan.authnossa;

import static com.quamevan.authnossa.NossaTestSupport.dropConnectionsTo;
import static com.quamevan.authnossa.NossaTestSupport.setUpModule;
import static com.quamevan.authnossa.NossaTestSupport.signIn;
import static com.quamevan.authnossa.NossaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.credentials.Credential;
import com.quamevan.authnossa.model.DataSubscribe;
import com.quamevan.authnossa.model.DataUser;
import com.quamevan.authnossa.model.Modality;
import com.quamevan.authnossa.model.Products;
import com.quamevan.authnossa.model.TeamSelectedType;
import com.quamevan.authnossa.ui.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.ProxySelector;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the module is set up as RbsAuthentication.onCreate does
public class NossaBehaviorTest {

    /**
     * The module singleton shared by every test; setUpModule resets its data before each one.
     */
    private final InteractionNossa nossa = InteractionNossa.INSTANCE;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = setUpModule();
        // The preferences file where the module mirrors the signed-in user's flags and team.
        prefs = app.getSharedPreferences("data_user", Context.MODE_PRIVATE);
    }

    @Test
    public void signInAppliesTokenClaimsAndUserInfoAndSignOutClearsThem() throws Exception {
        signIn("basica@exemplo.com.br", "senha123");

        DataUser user = nossa.getUser();
        // claim ZH_BASICA counts for the GZH app only
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(user.getSubscribeGZH(), user.getSubscribeJD(), user.getSubscribeGrenal()));
        assertEquals(Arrays.asList(false, true), Arrays.asList(user.isNonOverdue(), user.getSubscribeAcervo()));
        assertEquals(TeamSelectedType.COLORADO, user.getHeartTeamEnum());
        // Reading each key with the opposite default shows it was actually written: subscribe_gzh
        // as true and isNonOverdue as false.
        assertTrue(prefs.getBoolean("subscribe_gzh", false) && !prefs.getBoolean("isNonOverdue", true));
        assertEquals("COLORADO", prefs.getString("team_selected_type_data", null));

        nossa.singOut();
        nossa.clearDataUser();
        assertFalse(nossa.userLogged());
        assertNull(nossa.getUser());
        // After clearing, the keys hold reset values: subscribe_gzh is false, isNonOverdue is
        // true, and dateTimesDay is -1 rather than the default 0.
        assertFalse(prefs.getBoolean("subscribe_gzh", true));
        assertTrue(prefs.getBoolean("isNonOverdue", false));
        assertEquals(-1, prefs.getInt("dateTimesDay", 0));
    }

    @Test
    public void failingUserInfoKeepsTheClaimsAndFallsBack() throws Exception {
        // With the base URL on a failing path, the user-info call fails and the user is built from
        // the token claims alone.
        NossaApplication.Companion.setBaseUrl("http://127.0.0.1:8089/fora-do-ar/");
        signIn("assinante@exemplo.com.br", "senha123");

        DataUser user = nossa.getUser();
        assertEquals(true, user.getSubscribeJD());
        // the server holds TRICOLOR, rival news and ZH paper for this account
        assertEquals(TeamSelectedType.NEITHER, user.getHeartTeamEnum());
        // None of those server-held values reach the user: the team falls back to NEITHER, and the
        // rival news and paper flags stay false.
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(user.getRivalNews(), user.isNonOverdue(), user.getHasZHpaper()));
    }

    @Test
    public void aFailedTokenRefreshHandsOnTheCachedToken() throws Exception {
        signIn("leitor@exemplo.com.br", "senha123");
        String cached = nossa.getUser().getToken();
        AtomicReference<String> token = new AtomicReference<>();
        // Only requests whose path ends in /auth/token are refused, and the finally block restores
        // the previous selector so later tests keep the network.
        ProxySelector online = dropConnectionsTo("/auth/token");
        try {
            // The Kotlin callback must return Unit, and the wait lets the asynchronous refresh
            // call back.
            nossa.getRefreshToken(t -> { token.set(t); return Unit.INSTANCE; });
            waitFor(() -> token.get() != null);
        } finally {
            ProxySelector.setDefault(online);
        }
        // A refresh that cannot reach the server still calls back, with the token cached at
        // sign-in.
        assertEquals(cached, token.get());
    }

    @Test
    public void favoriteTeamIsSavedOnTheServerThenLocally() throws Exception {
        signIn("leitor@exemplo.com.br", "senha123");
        AtomicReference<String> result = new AtomicReference<>();
        // The success callback is expected. The team is then stored on the user and in
        // preferences, and the true argument appears as rivalNotice.
        nossa.sendSelectedFavoriteTeam(TeamSelectedType.TRICOLOR, true,
                () -> { result.set("ok"); return Unit.INSTANCE; }, () -> { result.set("failure"); return Unit.INSTANCE; });
        waitFor(() -> result.get() != null);

        assertEquals("ok", result.get());
        assertEquals(TeamSelectedType.TRICOLOR, nossa.getUser().getHeartTeamEnum());
        assertEquals("TRICOLOR", prefs.getString("team_selected_type_data", null));
        assertTrue(prefs.getBoolean("rivalNotice", false));
    }

    @Test
    public void offerComesByProduct() throws Exception {
        // The paywall info is available as soon as setUpModule has waited for the subscription
        // data, while the product offer arrives through a separate asynchronous call.
        assertEquals(4301, nossa.getInfoPaywall().getAltId());
        AtomicReference<DataSubscribe> offer = new AtomicReference<>();
        nossa.getDataOfferByProduct(Products.APP_GZH, data -> { offer.set(data); return Unit.INSTANCE; }, () -> Unit.INSTANCE);
        waitFor(() -> offer.get() != null);

        assertEquals(4101, offer.get().getAltId());
        assertEquals(Modality.DIG_BASICA, offer.get().getModality());
    }

    @Test
    public void smartLockPasswordCredentialSignsInThenOpensLogin() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // A wrong password shows the unsaved-credential toast and leaves no session.
        nossa.onCredentialRetrieved(activity, CallbackManager.Factory.create(),
                new Credential.Builder("leitor@exemplo.com.br").setPassword("errada").build());
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.nossa_credential_unsave), ShadowToast.getTextOfLatestToast());
        assertFalse(nossa.userLogged());

        // Resetting the toasts makes the next wait see only the toast from the second attempt.
        ShadowToast.reset();
        nossa.onCredentialRetrieved(activity, CallbackManager.Factory.create(),
                new Credential.Builder("leitor@exemplo.com.br").setPassword("senha123").build());
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.nossa_credential_save), ShadowToast.getTextOfLatestToast());
        assertTrue(nossa.userLogged());
        waitFor(() -> Boolean.TRUE.equals(NossaBehavior.INSTANCE.getDataUserObserver().getValue())); // the session sync it started
        // After the sync, the credential flow starts the login screen from the given activity.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
