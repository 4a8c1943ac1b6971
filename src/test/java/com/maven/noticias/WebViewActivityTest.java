/*
 * Checks how WebViewActivity loads its page and how it reacts to back presses and login
 * broadcasts, by reading the WebView's Robolectric shadow and the fragment manager. start points
 * any intent at the activity and runs it through setup, so each test only chooses extras. web and
 * fragment then read the loaded URL, the headers and the fragment tagged details from the running
 * activity.
 */
package com.maven.noticias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.maven.noticias.model.News;
import com.quamevan.pio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static final String PAGE = "http://127.0.0.1:8089/noticias/1";

    private ActivityController<WebViewActivity> start(Intent intent) {
        // setClass lets callers pass a bare intent that carries only extras.
        intent.setClass(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
    }

    private static Fragment fragment(WebViewActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("details");
    }

    private static ShadowWebView web(WebViewActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view));
    }

    @Test
    public void urlIsLoadedWithTokenAndBackWalksHistoryThenFinishes() {
        WebViewActivity activity = start(new Intent().putExtra("url", PAGE).putExtra("acess-token", "tk")).get();

        ShadowWebView web = web(activity);
        assertEquals(PAGE, web.getLastLoadedUrl());
        // The acess-token extra is sent with the load as a bearer Authorization header.
        assertEquals("Bearer tk", web.getLastAdditionalHttpHeaders().get("Authorization"));

        // Two history entries let the WebView go back, so the first back press steps back in the
        // page instead of closing the activity.
        web.pushEntryToHistory(PAGE);
        web.pushEntryToHistory(PAGE + "/link");
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // After one step back the history holds a single entry, so the next press finishes the
        // activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newsWinsOverUrlAndNoTokenSendsNoHeader() {
        // A news extra decides the page even when a url extra is also present, and without a token
        // the header map stays empty.
        WebViewActivity activity = start(new Intent().putExtra("url", "http://127.0.0.1:8089/other")
                .putExtra("news", new News("Title", PAGE))).get();

        ShadowWebView web = web(activity);
        assertEquals(PAGE, web.getLastLoadedUrl());
        assertTrue(web.getLastAdditionalHttpHeaders().isEmpty());
    }

    @Test
    public void loginBroadcastRebuildsFragmentOnlyWhileStarted() {
        ActivityController<WebViewActivity> controller = start(new Intent().putExtra("url", PAGE));
        WebViewActivity activity = controller.get();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(activity);

        Fragment first = fragment(activity);
        // The broadcast goes through the local broadcast manager, and idling the main looper lets
        // the fragment transaction run before the fragment is read.
        lbm.sendBroadcast(new Intent("login-done"));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment rebuilt = fragment(activity);
        assertNotSame(first, rebuilt);

        // Once the activity is paused and stopped, the same broadcast leaves the rebuilt fragment
        // in place.
        controller.pause().stop();
        lbm.sendBroadcast(new Intent("login-done"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(rebuilt, fragment(activity));
    }
}
