/*
 * Drives SubscribeFragment from the "assinar" button of issue 201's detail, with StoreScreen
 * standing in for the billing screen. subscriptions() loads the catalogue, opens the detail and
 * returns the fragment in R.id.container. subscribe() checks a row and presses the subscribe
 * button. StoreScreen.answer then delivers the store's reply, paid or unpaid as set by
 * StoreScreen.paid, and the tests check the issue's buy flag, the next started activity and
 * hasActiveSubscription. The site link replaces the list with a WebView and a progress dialog that
 * closes when the page finishes.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.android.vending.billing.StoreScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SubscribeFragmentTest {

    /**
     * Both fields are filled by subscriptions(), so every test must call it before using them.
     */
    private MavenFlipApp app;
    private IssueDetailActivity activity;

    @After
    public void unpaid() {
        // The paid flag is static in StoreScreen, so it is reset after each test to keep one
        // test's answer out of the next.
        StoreScreen.paid(false);
    }

    /** The detail of issue 201 (subscribers, the only one with SKU pio.assinatura.anual) with the subscriptions opened from "assinar". */
    private SubscribeFragment subscriptions() throws Exception {
        app = IssueDetailActivityTest.load();
        activity = Robolectric.buildActivity(IssueDetailActivity.class, new Intent(app, IssueDetailActivity.class)
                .putExtra("id_issue", IssueDetailActivityTest.dbId(app, "201"))).setup().get();
        activity.findViewById(R.id.assinar).performClick();
        // Idling lets the fragment transaction commit, so the fragment can be found in the
        // container.
        shadowOf(Looper.getMainLooper()).idle();
        return (SubscribeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private ListView subscribe(SubscribeFragment fragment, int row) {
        ListView list = fragment.getView().findViewById(R.id.listSubs);
        // Single-choice selection: the checked row decides which SKU is bought.
        list.setItemChecked(row, true);
        fragment.getView().findViewById(R.id.btnSubscribe).performClick();
        return list;
    }

    @Test
    public void theStoreAnswersUnpaidAndTheIssueStaysUnbought() throws Exception {
        SubscribeFragment fragment = subscriptions();
        ListView list = fragment.getView().findViewById(R.id.listSubs);
        assertEquals(2, list.getAdapter().getCount());
        // Each row joins the plan title, the price and the period on two lines.
        assertEquals("Assinatura mensal\nR$ 19.90 / 1 mês", list.getAdapter().getItem(0));

        // Pressing subscribe with no row checked must only show the toast and must not open the
        // store.
        fragment.getView().findViewById(R.id.btnSubscribe).performClick();
        assertEquals(app.getString(R.string.billing_select_message), ShadowToast.getTextOfLatestToast());
        assertNull(StoreScreen.request(activity));

        subscribe(fragment, 1);
        // Row 1 is the annual plan, and its SKU is passed to the store screen.
        assertEquals("pio.assinatura.anual", StoreScreen.request(activity).getStringExtra("sku"));
        StoreScreen.answer(activity);

        assertEquals(0, app.getDatasourcereadonly().getIssue(IssueDetailActivityTest.dbId(app, "201")).getBuy());
        // the store screen was the last one opened: no reader
        assertEquals(StoreScreen.request(activity).getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());
        assertFalse(app.hasActiveSubscription());
    }

    @Test
    public void aPaidSubscriptionMarksTheIssueBoughtAndOpensIt() throws Exception {
        // Set before the purchase, so the store's answer reports a payment.
        StoreScreen.paid(true);
        subscribe(subscriptions(), 1);
        StoreScreen.answer(activity);

        int id = IssueDetailActivityTest.dbId(app, "201");
        assertEquals(1, app.getDatasourcereadonly().getIssue(id).getBuy());
        // Only issue 201 carries the annual SKU, so the payment marks 201 bought and leaves
        // subscribers' issue 102 at 0.
        assertEquals(0, app.getDatasourcereadonly().getIssue(IssueDetailActivityTest.dbId(app, "102")).getBuy());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getIntExtra("id_issue", -1));
        assertTrue(app.hasActiveSubscription());
    }

    @Test
    public void theSiteLinkShowsThePageOverTheDetailUntilItLoads() throws Exception {
        subscriptions().getView().findViewById(R.id.txtSite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The site link puts a fragment whose view is a WebView into the same container.
        WebView page = (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        ShadowWebView web = shadowOf(page);
        assertEquals(app.getString(R.string.urlWebserviceAssine), web.getLastLoadedUrl());
        // The shadow WebView never finishes loading by itself, so the client's onPageFinished is
        // called by hand to close the dialog.
        web.getWebViewClient().onPageFinished(page, web.getLastLoadedUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
