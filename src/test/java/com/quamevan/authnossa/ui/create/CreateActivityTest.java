/*
 * Exercises CreateActivity, the account creation form, against the local server. A valid person
 * gets an account, stored consents and a result carrying the e-mail and password; a CPF that fails
 * validation, or unchecked rules, sends nothing; a CPF already in use is reported on its field.
 * open starts the form with the e-mail passed in, and send fills every field and presses continue.
 * hasAccount asks Firebase Auth whether the e-mail now has any sign-in method, which is how the
 * tests tell whether an account was created.
 */
package com.quamevan.authnossa.ui.create;

import static com.quamevan.authnossa.NossaTestSupport.setUpModule;
import static com.quamevan.authnossa.NossaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.SignInMethodQueryResult;
import com.quamevan.authnossa.NossaApplication;
import com.quamevan.authnossa.R;
import com.quamevan.authnossa.util.privacytools.PrivacyOptStateEnum;
import com.quamevan.authnossa.util.privacytools.PrivacyOptTypeEnum;
import com.quamevan.authnossa.util.privacytools.PrivacyToolsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CreateActivityTest {

    @Before
    public void start() throws Exception {
        setUpModule();
    }

    private CreateActivity open(String email) throws Exception {
        // The e-mail comes in through the user_email extra, the same key the result later uses.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateActivity.class).putExtra("user_email", email);
        return Robolectric.buildActivity(CreateActivity.class, intent).setup().get();
    }

    /**
     * Phone and password are fixed, and the rules flag checks or unchecks terms and policies
     * together.
     */
    private void send(CreateActivity activity, String name, String cpf, boolean rules) {
        ((EditText) activity.findViewById(R.id.name)).setText(name);
        ((EditText) activity.findViewById(R.id.cpf)).setText(cpf);
        ((EditText) activity.findViewById(R.id.phone)).setText("51999998888");
        ((EditText) activity.findViewById(R.id.password)).setText("segredo1");
        ((CheckBox) activity.findViewById(R.id.terms)).setChecked(rules);
        ((CheckBox) activity.findViewById(R.id.policies)).setChecked(rules);
        activity.findViewById(R.id.buttonContinue).performClick();
    }

    /**
     * An empty list of sign-in methods means no account exists for the e-mail.
     */
    private boolean hasAccount(String email) throws Exception {
        Task<SignInMethodQueryResult> methods = NossaApplication.firebaseAuth.fetchSignInMethodsForEmail(email);
        waitFor(methods::isComplete);
        return !methods.getResult().getSignInMethods().isEmpty();
    }

    @Test
    public void validPersonCreatesTheAccountAndReturnsItsData() throws Exception {
        CreateActivity activity = open("maria.nova@exemplo.com.br");
        send(activity, "Maria Nova", "39053344705", true);
        // The CPF field formats the eleven digits with dots and a dash as they are entered.
        assertEquals("390.533.447-05", ((EditText) activity.findViewById(R.id.cpf)).getText().toString());

        // The finish dialog appears only after creation completes, and by then the policies
        // consent is stored as accepted.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(PrivacyOptStateEnum.ACCEPTED,
                PrivacyToolsHelper.INSTANCE.checkConsentStateByHash(PrivacyOptTypeEnum.POLICIES.getPrivacyHash()));
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonFinish).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result carries the e-mail and the password as typed, not in the stored form.
        assertEquals("maria.nova@exemplo.com.br", result.getStringExtra("user_email"));
        assertEquals("segredo1", result.getStringExtra("user_password"));
        // the server holds the legacy form of the password
        Task<AuthResult> signIn = NossaApplication.firebaseAuth.signInWithEmailAndPassword("maria.nova@exemplo.com.br", "SEGREDO1");
        waitFor(signIn::isComplete);
        // Signing in with that form succeeds, which shows the account now exists on the server.
        assertTrue(signIn.isSuccessful());
    }

    @Test
    public void invalidCpfOrUncheckedRulesSendNothing() throws Exception {
        CreateActivity activity = open("joao.invalido@exemplo.com.br");
        send(activity, "Joao Invalido", "12345678900", true);
        // A CPF that fails validation sets the field error and shows the create-error toast, and
        // nothing is sent.
        assertEquals(activity.getString(R.string.nossa_cpf_error),
                ((TextInputLayout) activity.findViewById(R.id.cpfLayout)).getError().toString());
        assertEquals(activity.getString(R.string.nossa_error_create), ShadowToast.getTextOfLatestToast());

        // With a CPF that passes, the field error is cleared, but unchecked terms and policies
        // each show their own error and block sending.
        send(activity, "Joao Invalido", "28461357973", false);
        assertNull(((TextInputLayout) activity.findViewById(R.id.cpfLayout)).getError());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.termsError).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.policiesError).getVisibility());

        // Neither attempt created an account, and no finish dialog was shown.
        assertFalse(hasAccount("joao.invalido@exemplo.com.br"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void duplicateCpfIsShownOnItsField() throws Exception {
        CreateActivity activity = open("outra.pessoa@exemplo.com.br");
        send(activity, "Outra Pessoa", "52998224725", true);

        TextInputLayout cpf = activity.findViewById(R.id.cpfLayout);
        // The duplicate is known only from the server's answer, so the test waits for the error to
        // appear.
        waitFor(() -> cpf.getError() != null);
        assertEquals(activity.getString(R.string.nossa_account_exist_cpf), cpf.getError().toString());
        // The extra document action is offered alongside the error, and no account is created for
        // the new e-mail.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actionExtraDocument).getVisibility());
        assertFalse(hasAccount("outra.pessoa@exemplo.com.br"));
    }
}
