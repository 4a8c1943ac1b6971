package com.quamevan.authnossa.util.privacytools;

import static com.quamevan.authnossa.NossaTestSupport.setUpModule;
import static com.quamevan.authnossa.NossaTestSupport.signIn;
import static com.quamevan.authnossa.NossaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quamevan.authnossa.InteractionNossa;
import com.quamevan.authnossa.NossaApplication;
import com.quamevan.authnossa.model.DataUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrivacyToolsHelperTest {

    private final InteractionNossa nossa = InteractionNossa.INSTANCE;

    private static PrivacyOptStateEnum state(PrivacyOptTypeEnum type) {
        return PrivacyToolsHelper.INSTANCE.checkConsentStateByHash(type.getPrivacyHash());
    }

    @Test
    public void localConsentsMergeByTemplateAndGiveStates() throws Exception {
        setUpModule();
        assertEquals(PrivacyOptStateEnum.NOT_SELECTED, state(PrivacyOptTypeEnum.MARKETING));

        nossa.updateAnalysisShareStatus(true);
        nossa.updateMarketingShareStatus(false);
        assertTrue(nossa.isSharingAnalysis());
        assertEquals(PrivacyOptStateEnum.NOT_ACCEPTED, state(PrivacyOptTypeEnum.MARKETING));

        nossa.updateMarketingAndAnalysisShareStatus(false);
        assertEquals(Arrays.asList(PrivacyOptStateEnum.NOT_ACCEPTED, PrivacyOptStateEnum.NOT_ACCEPTED),
                Arrays.asList(state(PrivacyOptTypeEnum.ANALYSIS), state(PrivacyOptTypeEnum.MARKETING)));
        String saved = NossaApplication.Companion.getCommonPreferences().getString("privacy_opt_list_user", "");
        assertEquals(saved, 2, saved.split("hashTemplate").length - 1);
        // no terms consent, but nobody is signed in
        assertFalse(nossa.shouldDisplayTermsAndPoliciesScreen());

        assertFalse(nossa.displayedPrivacyBanner());
        nossa.updatePrivacyBannerStatus();
        assertTrue(nossa.displayedPrivacyBanner());
    }

    @Test
    public void dailyRemoteCheckMergesAndLocalChangesAreSaved() throws Exception {
        setUpModule();
        signIn("assinante@exemplo.com.br", "senha123");
        assertTrue(nossa.shouldDisplayTermsAndPoliciesScreen());

        AtomicReference<Boolean> update = new AtomicReference<>();
        nossa.checkUserPrivacyConsents(isUpdate -> { update.set(isUpdate); return Unit.INSTANCE; });
        waitFor(() -> update.get() != null);
        assertTrue(update.get()); // the server holds an analysis consent this device did not have
        waitFor(() -> !nossa.shouldDisplayTermsAndPoliciesScreen());
        assertTrue(nossa.isSharingAnalysis());
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR),
                NossaApplication.Companion.getCommonPreferences().getInt("dateTimesDayPrivacy", -1));

        nossa.updateMarketingShareStatus(true);
        waitFor(() -> remoteConsents().contains("{\"hashTemplate\":\"hash-marketing-2020\",\"consent\":true}"));
    }

    private static String remoteConsents() {
        DataUser user = NossaApplication.Companion.getDataUser();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    "http://127.0.0.1:8089/lgpdConsent/public_api/consent/getConsentsUser/" + user.getUid()).openConnection();
            connection.setRequestProperty("Authorization", user.getToken());
            connection.setRequestProperty("publicAuthorization", NossaApplication.Companion.getRemoteConfig().getString("token_privacytools"));
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
