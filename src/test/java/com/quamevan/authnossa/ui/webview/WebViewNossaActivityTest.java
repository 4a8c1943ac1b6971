package com.quamevan.authnossa.ui.webview;

import static com.quamevan.authnossa.NossaTestSupport.setUpModule;
import static com.quamevan.authnossa.NossaTestSupport.signIn;
import static com.quamevan.authnossa.NossaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.quamevan.authnossa.InteractionNossa;
import com.quamevan.authnossa.R;
import com.quamevan.authnossa.model.Products;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebViewNossaActivityTest {

    @Before
    public void start() throws Exception {
        setUpModule();
    }

    @Test
    public void offerTemplateIsFilledFromRemoteConfigAndTheTokenGoesInTheCookie() throws Exception {
        signIn("leitor@exemplo.com.br", "senha123");
        String before = InteractionNossa.INSTANCE.getUser().getToken();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewNossaActivity.class)
                .putExtra("url", "http://127.0.0.1:8089/pages/oferta/null/identifique-se")
                .putExtra("product", Products.APP_GREMIO);
        WebViewNossaActivity activity = Robolectric.buildActivity(WebViewNossaActivity.class, intent).setup().get();

        WebView web = activity.findViewById(R.id.webview);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("http://127.0.0.1:8089/pages/oferta/4201/identifique-se", shadowOf(web).getLastLoadedUrl());
        // the token was refreshed before the page opened, and the cookie carries the fresh one
        String cookie = CookieManager.getInstance().getCookie(".newsportal.example");
        assertTrue(cookie, cookie.matches("nossaWebView=[0-9a-f-]{36}") && !cookie.contains(before));
    }
}
