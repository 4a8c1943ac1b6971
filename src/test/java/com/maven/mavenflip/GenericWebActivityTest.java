/*
 * Opens GenericWebActivity on the subscribe URL and checks how its WebView is set up. It then
 * calls the game bridge to make sure the activity can close itself. The WebView is reached as the
 * first child of the content frame, and Robolectric's ShadowWebView exposes what was loaded and
 * which JavaScript interfaces were added.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.maven.mavenflip.util.GameInterface;
import com.maven.mavenflip.util.MavenAppExportAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GenericWebActivityTest {

    @Test
    public void loadsTheUrlWithTheBridgesAndTheGameCanLeave() throws Exception {
        MavenFlipApp app = Catalogue.load();
        String url = app.getString(R.string.urlWebserviceAssine);
        GenericWebActivity activity = Robolectric.buildActivity(GenericWebActivity.class,
                new Intent(app, GenericWebActivity.class).putExtra("url", url)).setup().get();
        // The WebView is the first child of android.R.id.content, which is why the lookup goes
        // through the content frame.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView web = shadowOf(webView);

        assertEquals(url, web.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Nothing in this test logs in, so the auth bridge must report that no one is logged in.
        assertFalse(((MavenAppExportAuth) web.getJavascriptInterface("MavenAppExportAuth")).isLogged());

        ((GameInterface) web.getJavascriptInterface("GameInterface")).callGameOut();
        // The effect of callGameOut is only seen once the main looper has run its queued work, so
        // the looper is idled before checking that the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
