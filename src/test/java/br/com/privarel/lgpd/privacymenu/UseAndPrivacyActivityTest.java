/*
 * Follows the policy row of the use-and-privacy activity once the notice has loaded its link. The
 * row shows a fragment whose WebView loads the shared policy link under the policy title. The
 * fragment's arrow removes it, and the activity's back button then finishes the activity.
 */
package br.com.privarel.lgpd.privacymenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.privarel.lgpd.R;
import br.com.privarel.lgpd.util.widget.PrivacyNoticeBottomSheetDialog;
import br.com.privarel.lgpd.util.widget.PrivacyNoticeBottomSheetDialogTest;
import br.com.privarel.lgpd.webview.PrivacyPolicyWebViewFragment;

@RunWith(RobolectricTestRunner.class)
public class UseAndPrivacyActivityTest {

    @Test
    public void policyRowOpensWebViewWithLinkAndTitleAndBackFinishes() throws Exception {
        // the notice fetches the remote config that the policy row reads
        PrivacyNoticeBottomSheetDialogTest.showNotice(new PrivacyNoticeBottomSheetDialog.PrivacyNoticeListener() {
            @Override public void onClickHiperLink(String url) { }
            @Override public void onClickUnderstand() { }
        });
        // The intent comes from the activity's companion launchIntent, and setup takes the
        // activity through create, start and resume.
        UseAndPrivacyActivity activity = Robolectric.buildActivity(UseAndPrivacyActivity.class,
                UseAndPrivacyActivity.Companion.launchIntent(RuntimeEnvironment.getApplication())).setup().get();

        activity.findViewById(R.id.btnPrivacyPolicy).performClick();
        // Idling the main looper runs the fragment transaction the click posted, so the fragment
        // list is filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        PrivacyPolicyWebViewFragment fragment = (PrivacyPolicyWebViewFragment) activity.getSupportFragmentManager().getFragments().get(0);
        WebView webView = fragment.requireView().findViewById(R.id.webViewLayout);
        assertEquals(PrivacyNoticeBottomSheetDialogTest.POLICY_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.privacy_policy_title),
                ((TextView) fragment.requireView().findViewById(R.id.txtTitle)).getText().toString());

        fragment.requireView().findViewById(R.id.btnArrow).performClick();
        // The removal is posted too, so the looper is idled again before the manager is checked
        // for having no fragments.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
