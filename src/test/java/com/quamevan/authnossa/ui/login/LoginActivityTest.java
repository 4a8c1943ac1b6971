package com.quamevan.authnossa.ui.login;

import static com.quamevan.authnossa.NossaTestSupport.dropConnectionsTo;
import static com.quamevan.authnossa.NossaTestSupport.setUpModule;
import static com.quamevan.authnossa.NossaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.textfield.TextInputLayout;
import com.quamevan.authnossa.InteractionNossa;
import com.quamevan.authnossa.NossaApplication;
import com.quamevan.authnossa.R;
import com.quamevan.authnossa.model.Products;
import com.quamevan.authnossa.ui.create.CreateActivity;
import com.quamevan.authnossa.ui.webview.WebViewNossaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ProxySelector;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginActivityTest {

    @Before
    public void start() throws Exception {
        setUpModule();
    }

    /** LoginActivity as the app opens it: InteractionNossa.newInstance from a caller screen. */
    private LoginActivity open(boolean isSubscript) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        InteractionNossa.INSTANCE.newInstance(caller, 9999, isSubscript, null, null, null, Products.ZH_FLIP);
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).getNextStartedActivity(); // the same start, in the plain list
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private void enterEmail(LoginActivity activity, String email) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        activity.findViewById(R.id.buttonContinue).performClick();
    }

    private void passwordStep(LoginActivity activity, String email) throws Exception {
        enterEmail(activity, email);
        waitFor(() -> activity.findViewById(R.id.layoutPassword).getVisibility() == View.VISIBLE);
    }

    @Test
    public void knownEmailGoesToPasswordAndSignsIn() throws Exception {
        LoginActivity activity = open(false);
        passwordStep(activity, "leitor@exemplo.com.br");
        // the legacy form (upper case, at least six) is what the sign-in service holds
        ((EditText) activity.findViewById(R.id.password)).setText("senha123");
        activity.findViewById(R.id.buttonLogin).performClick();

        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(InteractionNossa.INSTANCE.userLogged());
        assertEquals("leitor@exemplo.com.br", NossaApplication.firebaseAuth.getCurrentUser().getEmail());
    }

    @Test
    public void wrongPasswordShowsTheCredentialError() throws Exception {
        LoginActivity activity = open(false);
        passwordStep(activity, "leitor@exemplo.com.br");
        ((EditText) activity.findViewById(R.id.password)).setText("errada");
        activity.findViewById(R.id.buttonLogin).performClick();

        TextInputLayout layout = activity.findViewById(R.id.passwordLayout);
        waitFor(() -> layout.getError() != null);
        assertEquals(activity.getString(R.string.nossa_pass_error_credential), layout.getError().toString());
        assertFalse(activity.isFinishing());
        assertFalse(InteractionNossa.INSTANCE.userLogged());
    }

    @Test
    public void unknownEmailOpensAccountCreationAndSignsInWithItsResult() throws Exception {
        LoginActivity activity = open(false);
        enterEmail(activity, "desconhecido@exemplo.com.br");

        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CreateActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("desconhecido@exemplo.com.br", create.getStringExtra("user_email"));

        // the created account comes back and signs in
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent()
                .putExtra("user_email", "leitor@exemplo.com.br").putExtra("user_password", "senha123"));
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void socialMethodsAndInvalidEmailAreShown() throws Exception {
        LoginActivity activity = open(false);
        enterEmail(activity, "social@");
        assertEquals(activity.getString(R.string.nossa_email_error),
                ((TextInputLayout) activity.findViewById(R.id.emailLayout)).getError().toString());

        enterEmail(activity, "social@exemplo.com.br");
        TextView social = activity.findViewById(R.id.txtSocial);
        waitFor(() -> social.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.nossa_social_both), social.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutPassword).getVisibility());
    }

    @Test
    public void facebookFirstSignInRegistersTheUserAndReturnsOk() throws Exception {
        LoginActivity activity = open(false);
        AccessToken token = new AccessToken("fb-token-eva", "app", "eva", null, null, null, null, null, null, null);
        new ViewModelProvider(activity).get(LoginViewModel.class).handleFacebookAccessToken(token);

        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("eva.nova@exemplo.com.br", NossaApplication.firebaseAuth.getCurrentUser().getEmail());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    private static String toastShown() throws Exception {
        waitFor(() -> ShadowToast.getLatestToast() != null);
        String text = ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtTitle)).getText().toString();
        ShadowToast.reset();
        return text;
    }

    @Test
    public void aSocialCollisionShowsItsMessageWhenTheMethodLookupFails() throws Exception {
        LoginActivity activity = open(false);
        LoginViewModel model = new ViewModelProvider(activity).get(LoginViewModel.class);
        ProxySelector online = dropConnectionsTo("/signInMethods");
        try {
            // both tokens belong to an account that signs in with a password only
            model.handleFacebookAccessToken(new AccessToken("fb-token-ana", "app", "ana", null, null, null, null, null, null, null));
            assertEquals(activity.getString(R.string.nossa_pass_error_with_different_only_google), toastShown());
            model.firebaseAuthWithGoogle(GoogleSignInAccount.zab(
                    "{\"tokenId\":\"google-token-ana\",\"expirationTime\":\"0\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"ana\"}"));
            assertEquals(activity.getString(R.string.nossa_pass_error_with_different_only_facebook), toastShown());
        } finally {
            ProxySelector.setDefault(online);
        }
        assertFalse(InteractionNossa.INSTANCE.userLogged());
    }

    @Test
    public void facebookAndGoogleButtonsStartTheSdkScreens() throws Exception {
        LoginActivity activity = open(true);
        activity.findViewById(R.id.buttonFacebook).performClick();
        assertEquals("com.facebook.FacebookActivity",
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        activity.findViewById(R.id.buttonGoogle).performClick();
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void subscriberFlowShowsOfferGoogleAndOpensEasyCheckout() throws Exception {
        LoginActivity activity = open(true);
        TextView offer = activity.findViewById(R.id.txtOffer);
        waitFor(() -> offer.getText().length() > 0
                && activity.findViewById(R.id.buttonGoogle).getVisibility() == View.VISIBLE);
        assertTrue(offer.getText().toString().startsWith("Jornal Digital"));

        activity.findViewById(R.id.buttonSubscribe).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewNossaActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8089/pages/oferta/4301?utm_source=jornal_digital&utm_medium=App",
                web.getStringExtra("url"));
        assertTrue(web.getBooleanExtra("payment", false));
    }
}
