/*
 * Shows the page given to newInstance in a WebView with JavaScript on, and exposes a
 * MavenAppExportAuth object to the page's scripts. When a load finishes, it tells an
 * IssueDetailActivity host to stop its progress indicator.
 */
package com.maven.mavenflip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.maven.mavenflip.util.MavenAppExportAuth;

/** A page over the issue detail (the subscription site); the detail's progress closes once it is loaded. */
public class WebviewFragment extends Fragment {

    public static WebviewFragment newInstance(String url) {
        WebviewFragment fragment = new WebviewFragment();
        Bundle args = new Bundle();
        // Keeping the URL in the arguments bundle lets the fragment rebuild the same page after
        // the system recreates it.
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new MavenAppExportAuth(getActivity()), "MavenAppExportAuth");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Under any other host, or once getActivity returns null after detaching, the
                // finish event is ignored.
                if (getActivity() instanceof IssueDetailActivity) {
                    ((IssueDetailActivity) getActivity()).stopProgress();
                }
            }
        });
        webView.loadUrl(getArguments().getString("url"));
        return webView;
    }
}
