/*
 * Keeps the url and token as Bundle arguments, so the platform hands them back when it recreates
 * the fragment. onCreateView reads them back, sets up a WebView with JavaScript and a script
 * bridge, and loads the url. goBack lets the host send the back key into the page history before
 * leaving the screen.
 */
package com.maven.noticias.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.maven.mavenflip.util.MavenAppExportAuth;
import com.quamevan.pio.R;
import com.maven.noticias.model.News;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a news item's page, or a url, in a WebView; the token goes along as a bearer
 * Authorization header when there is one.
 */
public class WebViewFragment extends Fragment {

    private static final String ARG_URL = "url";
    private static final String ARG_TOKEN = "acess-token";

    private WebView webView;

    /**
     * Only the news item's url is used; its title is not passed on.
     */
    public static WebViewFragment newInstance(News news, String token) {
        return newInstance(news.getUrl(), token);
    }

    public static WebViewFragment newInstance(String url, String token) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_TOKEN, token);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view_noticias, container, false);
        webView = view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to an
        // external browser.
        webView.setWebViewClient(new WebViewClient());
        // Page scripts reach the bridge under the global name MavenAppExportAuth, which needs the
        // JavaScript setting enabled above.
        webView.addJavascriptInterface(new MavenAppExportAuth(getActivity()), "MavenAppExportAuth");

        String url = getArguments().getString(ARG_URL);
        String token = getArguments().getString(ARG_TOKEN);
        Map<String, String> headers = new HashMap<>();
        // The header goes only with this first request; pages reached later by links are loaded
        // without it.
        if (token != null) {
            headers.put("Authorization", "Bearer " + token);
        }
        // A null url leaves the view blank.
        if (url != null) {
            webView.loadUrl(url, headers);
        }
        return view;
    }

    /**
     * Goes one page back in the web view's history; false when there is none to go back to.
     */
    public boolean goBack() {
        // webView is null until onCreateView has run; the back press is then left to the caller.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
