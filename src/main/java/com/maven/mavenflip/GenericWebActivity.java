/*
 * Full-screen WebView with JavaScript on, loading the page in-app and exposing two bridge objects
 * to it. JavaScript bridge calls arrive on a WebView background thread, so the GameComm callbacks
 * move to the UI thread before touching the activity or the view.
 */
package com.maven.mavenflip;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.maven.mavenflip.util.GameInterface;
import com.maven.mavenflip.util.MavenAppExportAuth;

/** Shows the page of the "url" extra: account pages and games, which reach the app through their bridges. */
public class GenericWebActivity extends AppCompatActivity implements GameInterface.GameComm {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Without a WebViewClient, link taps would open an external browser; this client keeps
        // navigation inside the view.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new GameInterface(this), "GameInterface");
        webView.addJavascriptInterface(new MavenAppExportAuth(this), "MavenAppExportAuth");
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and closes the screen only when no earlier page
        // remains.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /** The game asks to leave: back to the screen that opened it. */
    @Override
    public void callGameOut() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void zoom(final boolean zoomIn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each call zooms one step, and the WebView's own limits bound how far repeated
                // calls go.
                if (zoomIn) {
                    webView.zoomIn();
                } else {
                    webView.zoomOut();
                }
            }
        });
    }
}
