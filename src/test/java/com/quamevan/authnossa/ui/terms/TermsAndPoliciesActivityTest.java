package com.quamevan.authnossa.ui.terms;

import static com.quamevan.authnossa.NossaTestSupport.setUpModule;
import static com.quamevan.authnossa.NossaTestSupport.signIn;
import static com.quamevan.authnossa.NossaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.CheckBox;

import com.quamevan.authnossa.InteractionNossa;
import com.quamevan.authnossa.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TermsAndPoliciesActivityTest {

    @Before
    public void start() throws Exception {
        setUpModule();
    }

    private TermsAndPoliciesActivity acceptBoth() {
        TermsAndPoliciesActivity activity = Robolectric.buildActivity(TermsAndPoliciesActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.terms)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.policies)).setChecked(true);
        activity.findViewById(R.id.buttonContinue).performClick();
        return activity;
    }

    @Test
    public void bothBoxesRequiredThenConsentsSavedAndScreenFinishes() throws Exception {
        signIn("leitor@exemplo.com.br", "senha123");
        assertTrue(InteractionNossa.INSTANCE.shouldDisplayTermsAndPoliciesScreen());
        TermsAndPoliciesActivity activity = Robolectric.buildActivity(TermsAndPoliciesActivity.class).setup().get();

        ((CheckBox) activity.findViewById(R.id.terms)).setChecked(true);
        activity.findViewById(R.id.buttonContinue).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.termsError).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.policiesError).getVisibility());
        assertFalse(activity.isFinishing());

        ((CheckBox) activity.findViewById(R.id.policies)).setChecked(true);
        activity.findViewById(R.id.buttonContinue).performClick();
        waitFor(() -> activity.isFinishing() && !InteractionNossa.INSTANCE.shouldDisplayTermsAndPoliciesScreen());
    }

    @Test
    public void failedSaveShowsTheDefaultErrorAndStays() throws Exception {
        // no signed-in user: the remote save cannot be made
        TermsAndPoliciesActivity activity = acceptBoth();
        waitFor(() -> activity.getString(R.string.nossa_error_default).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }
}
