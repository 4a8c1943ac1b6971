package com.quamevan.authnossa.ui.webview;

import static com.quamevan.authnossa.NossaTestSupport.setUpModule;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.quamevan.authnossa.NossaApplication;
import com.quamevan.authnossa.model.DataSubscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebViewClientImplTest {

    @Before
    public void start() throws Exception {
        setUpModule();
    }

    @Test
    public void progressFollowsThePageAndTheReviewStepCountsOnlyItsVisits() {
        ProgressBar progress = new ProgressBar(RuntimeEnvironment.getApplication());
        WebViewClientImpl client = new WebViewClientImpl(progress);
        WebView web = new WebView(RuntimeEnvironment.getApplication());
        client.onPageStarted(web, "http://127.0.0.1:8089/pages/oferta/", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(web, "http://127.0.0.1:8089/pages/oferta/");
        assertEquals(View.GONE, progress.getVisibility());

        DataSubscribe offer = NossaApplication.Companion.getDataSubscribe();
        String base = "https://pagamento.example/oferta/" + offer.getAltId() + "/";
        int reviews = WebViewClientImpl.Companion.getReviewFlag();
        client.doUpdateVisitedHistory(web, base + "dados-pessoais", false);
        client.doUpdateVisitedHistory(web, base + "revisao", false);
        client.doUpdateVisitedHistory(web, base + "revisao", false);
        // an easy-checkout link and the other payment routes are not review visits
        client.doUpdateVisitedHistory(web, base + "revisao?utm_source=x&utm_medium=App", false);
        assertEquals(reviews + 2, WebViewClientImpl.Companion.getReviewFlag());
    }
}
