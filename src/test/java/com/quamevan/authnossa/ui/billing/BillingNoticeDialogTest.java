/*
 * Checks the billing notice dialog that InteractionNossa.showBillingNotice adds to an activity
 * under the tag billing. Every button closes the dialog, the two contact buttons also start their
 * targets and report an event through the callback, and close reports none. show opens a fresh
 * dialog and click presses one button on it, so each click in the test acts on a new dialog.
 */
package com.quamevan.authnossa.ui.billing;

import static com.quamevan.authnossa.NossaTestSupport.setUpModule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.quamevan.authnossa.InteractionNossa;
import com.quamevan.authnossa.R;
import com.quamevan.authnossa.ui.webview.WebViewNossaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingNoticeDialogTest {

    @Before
    public void start() throws Exception {
        setUpModule();
    }

    /**
     * Collects, in order, the event names the dialog passes to its callback across all clicks of a
     * test.
     */
    private final List<String> events = new ArrayList<>();

    private DialogFragment show(AppCompatActivity activity) {
        InteractionNossa.INSTANCE.showBillingNotice(activity, event -> {
            events.add(event);
            return Unit.INSTANCE;
        });
        // The dialog fragment is committed asynchronously, so the main looper must be idled before
        // the fragment can be found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("billing");
    }

    private void click(AppCompatActivity activity, int id) {
        show(activity).getDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Every button must dismiss the dialog and so remove its fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("billing"));
    }

    @Test
    public void buttonsReportTheirEventsAndClose() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        click(activity, R.id.btnWhats);
        // The first contact button's intent names a fixed app package and carries a send link with
        // a phone number.
        Intent whats = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", whats.getPackage());
        assertEquals("https://api.whatsapp.com/send?phone=5551999999999", whats.getDataString());

        click(activity, R.id.otherOptions);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewNossaActivity.class.getName(), web.getComponent().getClassName());
        // The other-options page opens in the module's WebView activity, flagged with isBilling.
        assertEquals("http://127.0.0.1:8089/pages/cobranca.html", web.getStringExtra("url"));
        assertTrue(web.getBooleanExtra("isBilling", false));

        click(activity, R.id.btnClose);
        // Close adds no event, so the list holds only the two contact events, in click order.
        assertEquals(List.of("Clique – conversar via whatsapp", "Clique – outro atendimento "), events);
    }
}
