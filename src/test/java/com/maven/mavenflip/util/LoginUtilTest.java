/*
 * Runs LoginUtil with the app from Catalogue.load. A correct login saves the user as JSON in the
 * config, sets a token cookie for the server address and marks the session as logged in. A wrong
 * password or an unknown user saves nothing. A saved token can be traded once for a new one, after
 * which the old token is refused.
 */
package com.maven.mavenflip.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.maven.mavenflip.Catalogue;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.model.LoginUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LoginUtilTest {

    /**
     * Builds a LoginUtil with the app passed for both constructor arguments, plus the given
     * credentials; the token tests pass null credentials.
     */
    private static LoginUtil util(MavenFlipApp app, String user, String password) {
        LoginUtil util = new LoginUtil(app, app);
        util.setUser(user);
        util.setPassword(password);
        return util;
    }

    @Test
    public void aGoodLoginWithSpacesInItSavesTheUserAndItsCookie() throws Exception {
        MavenFlipApp app = Catalogue.load();
        app.mavenID = "install-7";
        LoginUtil util = util(app, "maria silva", "senha com espaço");

        List<URI> connections = new CopyOnWriteArrayList<>();
        ProxySelector direct = ProxySelector.getDefault();
        // Wraps the default proxy selector to record every URI the HTTP stack opens, so
        // connections can be counted; the finally block restores the default even if login throws.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) { connections.add(uri); return direct.select(uri); }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) {}
        });
        try {
            assertTrue(util.login(false));
        } finally {
            ProxySelector.setDefault(direct);
        }
        // The login must open exactly one connection.
        assertEquals("one connection, the one with the timeouts", 1, connections.size());

        LoginUser saved = LoginUser.getFromJson(app.getDatasourcereadonly().getConfig("LOGIN_USER"));
        assertEquals("maria@exemplo.com.br", util.getEmail());
        assertEquals("ASSINANTE", util.getTipo());
        assertEquals("Maria Silva", saved.getNome());
        // The session cookie for the server address carries the saved user's token.
        assertTrue(CookieManager.getInstance().getCookie(app.getString(R.string.urlServer)).contains("token=" + saved.getToken()));
        assertTrue(new SessionManager(app).isLoggedIn());
    }

    @Test
    public void aBadPasswordFailsAndSavesNothing() throws Exception {
        MavenFlipApp app = Catalogue.load();

        assertFalse(util(app, "leitor", "errada").login(false));
        // A wrong password and an unknown user both return false.
        assertFalse(util(app, "ninguem", "senha123").login(false));

        assertNull(app.getDatasourcereadonly().getConfig("LOGIN_USER"));
        assertFalse(new SessionManager(app).isLoggedIn());
    }

    @Test
    public void aTokenIsTradedOnceForANewOne() throws Exception {
        MavenFlipApp app = Catalogue.load();
        LoginUtil first = util(app, "leitor", "senha123");
        assertTrue(first.login(false));
        String token = first.getUserLogin().getToken();

        LoginUtil byToken = util(app, null, null);
        byToken.setUserLogin(first.getUserLogin());
        // login(true) uses the given user's token instead of a user name and password; the saved
        // user then holds a token different from the old one.
        assertTrue(byToken.login(true));
        String renewed = LoginUser.getFromJson(app.getDatasourcereadonly().getConfig("LOGIN_USER")).getToken();
        assertNotEquals(token, renewed);

        LoginUtil again = util(app, null, null);
        again.setUserLogin(first.getUserLogin());
        // The first user's original token is refused once it has been traded.
        assertFalse(again.login(true));
    }
}
