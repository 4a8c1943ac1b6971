/*
 * Opens the store page of the application's current publish in a full-screen WebView with
 * JavaScript on.
 */
package com.maven.mavenflip;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/** The web store of the publish being bought (MavenFlipApp.actualPublish). */
public class WebStoreActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(((MavenFlipApp) getApplication()).actualPublish.getLojaProdutoUrl());
    }
}
