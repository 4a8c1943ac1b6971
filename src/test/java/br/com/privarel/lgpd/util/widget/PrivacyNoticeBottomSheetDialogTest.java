/*
 * Tests the privacy notice bottom sheet hosted on a plain AppCompatActivity against the test
 * server. showNotice shows the sheet and waits until its description carries the policy link. The
 * tests then tap inside and outside that link, press the sheet's buttons, send a back key, and
 * dismiss a sheet before the link arrives. Listener calls are recorded as strings in calls, in
 * order, so one assertEquals checks both which calls were made and how often.
 */
package br.com.privarel.lgpd.util.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import br.com.privarel.lgpd.R;
import br.com.privarel.lgpd.privacymenu.UseAndPrivacyActivity;

@RunWith(RobolectricTestRunner.class)
public class PrivacyNoticeBottomSheetDialogTest {

    /**
     * The policy link the notice must show; UseAndPrivacyActivityTest expects the same one.
     */
    public static final String POLICY_URL = "http://127.0.0.1:8089/pages/privacy-policy.html";

    /**
     * Filled by listener; JUnit builds a new test instance for each test method, so every test
     * starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();
    private final PrivacyNoticeBottomSheetDialog.PrivacyNoticeListener listener =
            new PrivacyNoticeBottomSheetDialog.PrivacyNoticeListener() {
                @Override public void onClickHiperLink(String url) { calls.add("link " + url); }
                @Override public void onClickUnderstand() { calls.add("understand"); }
            };

    /** Shows the notice on a plain activity and waits for the policy link from remote config. */
    public static PrivacyNoticeBottomSheetDialog showNotice(PrivacyNoticeBottomSheetDialog.PrivacyNoticeListener listener) throws Exception {
        stubserver.StubServer.startOnce();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PrivacyNoticeBottomSheetDialog dialog = new PrivacyNoticeBottomSheetDialog();
        dialog.setListener(listener);
        dialog.show(activity.getSupportFragmentManager());
        // linkUrl asserts exactly one URLSpan on every round, so the loop waits for that span's
        // URL to become non-empty. After 100 rounds of about 50 ms, the dialog is returned whether
        // or not that happened.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!linkUrl(dialog.requireView().findViewById(R.id.txtDescription)).isEmpty()) break;
            Thread.sleep(50);
        }
        return dialog;
    }

    private static String linkUrl(TextView text) {
        // Any span count other than one fails the calling test at once.
        URLSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals(1, spans.length);
        return spans[0].getURL();
    }

    /** Touches the first line where it maps to a character in [from, to); answers whether the view took the touch. */
    private static boolean tap(TextView view, int from, int to) {
        Layout layout = view.getLayout();
        // x scans right from 0 until the first line's character at x lies in [from, to). x is in
        // layout coordinates, so the total left padding is added below to make a view coordinate.
        int x = 0;
        while (x < view.getWidth() && (layout.getOffsetForHorizontal(0, x) < from || layout.getOffsetForHorizontal(0, x) >= to)) x++;
        assertTrue(x < view.getWidth());
        float touchX = x + view.getTotalPaddingLeft();
        // One pixel under the top padding lands inside the first line.
        float touchY = view.getTotalPaddingTop() + 1;
        long time = SystemClock.uptimeMillis();
        // Only the DOWN event's answer is returned; the UP that follows completes the tap so a
        // link can act on it.
        boolean taken = view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, touchX, touchY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, touchX, touchY, 0));
        return taken;
    }

    @Test
    public void descriptionLinksPolicyAndHandsTappedLinkToListener() throws Exception {
        TextView text = showNotice(listener).requireView().findViewById(R.id.txtDescription);
        String description = text.getContext().getString(R.string.privacy_notice_description);
        // The link text follows the description after one space, so the link starts at
        // description.length() + 1.
        assertEquals(description + " política de privacidade.", text.getText().toString());
        assertEquals(POLICY_URL, linkUrl(text));

        assertFalse("a touch outside the link is not consumed", tap(text, 0, description.length()));
        assertTrue(calls.isEmpty());
        // The end is text.length() + 1 so that the offset past the last character, which
        // getOffsetForHorizontal can return at the right edge, also counts as inside the link.
        assertTrue(tap(text, description.length() + 1, text.length() + 1));
        assertEquals(List.of("link " + POLICY_URL), calls);
    }

    @Test
    public void understandNotifiesListenerAndDismisses() throws Exception {
        PrivacyNoticeBottomSheetDialog dialog = showNotice(listener);
        dialog.requireView().findViewById(R.id.btnUnderstand).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("understand"), calls);
        assertNull(dialog.getDialog());
    }

    @Test
    public void knowMoreStartsUseAndPrivacy() throws Exception {
        PrivacyNoticeBottomSheetDialog dialog = showNotice(listener);
        dialog.requireView().findViewById(R.id.btnKnowMore).performClick();
        // The start is read right after the click, with no looper idle in between.
        assertEquals(UseAndPrivacyActivity.class.getName(),
                shadowOf(dialog.requireActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backReachesTheActivityOnceAndTheSheetStays() throws Exception {
        PrivacyNoticeBottomSheetDialog dialog = showNotice(listener);
        int[] backs = {0};
        // A callback on the host activity's dispatcher counts the back presses that reach the
        // activity.
        dialog.requireActivity().getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { backs[0]++; }
        });
        dialog.requireDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.requireDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, backs[0]);
        assertTrue(dialog.requireDialog().isShowing());
    }

    @Test
    public void aSheetClosedBeforeThePolicyLinkArrivesIsLeftAlone() throws Exception {
        stubserver.StubServer.startOnce();
        FragmentManager manager = Robolectric.buildActivity(AppCompatActivity.class).setup().get().getSupportFragmentManager();
        PrivacyNoticeBottomSheetDialog dialog = new PrivacyNoticeBottomSheetDialog();
        dialog.show(manager);
        manager.executePendingTransactions(); // the fetch starts; its answer waits for the main looper
        // No listener is set here, and the sheet is dismissed after its fetch starts but before
        // the answer is delivered.
        dialog.dismiss();
        manager.executePendingTransactions();
        assertFalse(dialog.isAdded());
        // About a second of sleeping and idling lets the late answer arrive; the test passes if
        // handling it throws nothing.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
