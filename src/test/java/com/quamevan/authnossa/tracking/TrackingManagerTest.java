/*
 * Checks what the module's tracking sends by reading the query strings queued in the metrics
 * archiver behind ConfigTracking. The archiver helper reaches that archiver through reflection:
 * first the Kotlin lazy delegate field on ConfigTracking, then the archiver field on
 * ZemMetricsAPI. Each test records the queue count before acting and reads the query at that
 * index, so events queued earlier do not matter.
 */
package com.quamevan.authnossa.tracking;

import static com.quamevan.authnossa.NossaTestSupport.setUpModule;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.ProgressBar;

import com.dallera.ZemMetricsAPI;
import com.dallera.archiver.ArchiverImpl;
import com.quamevan.authnossa.ui.webview.WebViewClientImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import kotlin.Lazy;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackingManagerTest {

    /** The archiver behind ConfigTracking's metrics client (made once per process). */
    private static ArchiverImpl archiver() throws Exception {
        // zemMetrics$delegate is the static backing field Kotlin generates for a by-lazy property,
        // so it is read with a null receiver, and getValue creates the client on first use.
        Field client = ConfigTracking.class.getDeclaredField("zemMetrics$delegate");
        client.setAccessible(true);
        Field archiver = ZemMetricsAPI.class.getDeclaredField("archiver");
        archiver.setAccessible(true);
        return (ArchiverImpl) archiver.get(((Lazy<?>) client.get(null)).getValue());
    }

    @Test
    public void trackedEventCarriesTheCommonPropertiesLowercased() throws Exception {
        setUpModule();
        ArchiverImpl archiver = archiver();
        archiver.archiveDoTrack(true); // as on a fresh install
        // The count before tracking is the index of the event this test adds.
        int queued = archiver.getQueueCount();
        // The editorial is set only for this event and cleared in finally, so it cannot reach
        // other tests through the singleton.
        TrackingManager.INSTANCE.setEditorial("Esportes");
        try {
            // also the screen and event sent to Firebase Analytics
            TrackingManager.INSTANCE.trackNossa(Robolectric.buildActivity(Activity.class).setup().get());
        } finally {
            TrackingManager.INSTANCE.setEditorial(null);
        }

        String query = archiver.getQueryString(queued);
        // Values arrive form-encoded and lowercased, with spaces as plus signs and non-ASCII
        // letters percent-escaped, so Esportes appears as esportes.
        for (String expected : new String[]{"_n=identificacao+-+nossa", "editoria=esportes", "produto=jornal_digital",
                "versao+app=2046", "tipo+usuario=nao+identificado", "checkout=nao", "id+da+oferta=4301", "pre%C3%A7o=29.9",
                "modalidade=digital-total"}) {
            assertTrue(expected + " in " + query, query.contains(expected));
        }
    }

    @Test
    public void theCpfRecoverySuccessPageSendsItsEvent() throws Exception {
        Application app = setUpModule();
        ArchiverImpl archiver = archiver();
        archiver.archiveDoTrack(true);
        int queued = archiver.getQueueCount();
        // Passing the CPF recovery success URL to the client's history callback is enough to queue
        // the event; the WebView argument can be null here.
        new WebViewClientImpl(new ProgressBar(app)).doUpdateVisitedHistory(null,
                "https://identificacao.example/jornal/4301/identifique-se/recuperar-cpf/sucesso#mobileEmbed", false);
        String query = archiver.getQueryString(queued);
        assertTrue(query, query.contains("_n=recuperar+via+cpf%3A+senha+alterada+com+sucesso+-+nossa"));
    }
}
