/*
 * Shows a screen where the user must tick both a terms checkbox and a policies checkbox before
 * continuing, then records that consent through TermsAndPoliciesViewModel. The continue button
 * checks the boxes and, if both are ticked, asks the view model to save. The view model's loading,
 * error and success LiveData drive the progress bar, a default error message and the closing of
 * the screen. The two text labels open URLs read from remote config. Back presses do nothing, so
 * success is the only way out shown here.
 */
package com.quamevan.authnossa.ui.terms

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.quamevan.authnossa.NossaApplication
import com.quamevan.authnossa.NossaBehavior
import com.quamevan.authnossa.R
import com.quamevan.authnossa.tracking.TrackingManager
import com.quamevan.authnossa.util.ToastKT
import com.quamevan.authnossa.util.openWebView
import com.quamevan.authnossa.util.privacytools.PrivacyTools

class TermsAndPoliciesActivity : AppCompatActivity() {
    private lateinit var viewModel: TermsAndPoliciesViewModel
    /**
     * Views are looked up lazily on first use, so none of them may be touched before
     * setContentView runs in onCreate.
     */
    private val progressBar by lazy { findViewById<ProgressBar>(R.id.progressBar) }
    private val txtTerms by lazy { findViewById<TextView>(R.id.txtTerms) }
    private val txtPolicies by lazy { findViewById<TextView>(R.id.txtPolicies) }
    private val buttonContinue by lazy { findViewById<View>(R.id.buttonContinue) }
    private val terms by lazy { findViewById<CheckBox>(R.id.terms) }
    private val policies by lazy { findViewById<CheckBox>(R.id.policies) }
    private val termsError by lazy { findViewById<TextView>(R.id.termsError) }
    private val policiesError by lazy { findViewById<TextView>(R.id.policiesError) }

    companion object {
        fun launchIntent(context: Context) =
            Intent(context, TermsAndPoliciesActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_and_policies)
        // ViewModelProvider keeps the same view model, and so the stored credentials, across
        // configuration changes of this activity.
        viewModel = ViewModelProvider(this).get(TermsAndPoliciesViewModel::class.java)

        // setUserCredentials runs only when the user, uid and token are all non-null. Otherwise uid and
        // token stay unset, and a later save fails inside its try and is reported through error.
        NossaApplication.dataUser?.let { user ->
            user.uid?.let { uid ->
                NossaApplication.dataUser?.let { currentUser ->
                    currentUser.token?.let { token ->
                        viewModel.setUserCredentials(uid, token)
                    }
                }

            }
        }

        setupObserver()
        setupListener()
        TrackingManager.trackTermsAndPolicies()
    }

    // Back navigation is ignored on this screen.
    override fun onBackPressed() {
    }

    override fun onStart() {
        super.onStart()
        // Runs each time the screen becomes visible again, not only when it is first created.
        NossaBehavior.verifyNetwork(this)
    }

    private fun setupObserver() {
        viewModel.loading.observe(this, Observer {
            progressBar.visibility = if (it) View.VISIBLE else View.GONE
        })

        viewModel.error.observe(this, Observer {
            // The posted message is not shown; every error passes the same default string to
            // ToastKT.
            ToastKT(getString(R.string.nossa_error_default))
        })

        viewModel.success.observe(this, Observer {
            finish()
        })
    }

    private fun setupListener() {
        txtTerms.setOnClickListener {
            // If remote config is absent, the safe calls skip openWebView and the tap does
            // nothing.
            NossaApplication.remoteConfig?.getString(PrivacyTools.TERMS_URL_KEY)?.let { url ->
                openWebView(url)
            }
        }

        txtPolicies.setOnClickListener {
            NossaApplication.remoteConfig?.getString(PrivacyTools.POLICIES_URL_KEY)?.let { url ->
                openWebView(url)
            }
        }

        buttonContinue.setOnClickListener {
            // validRules refreshes both error labels before it gates the save, so a press with
            // nothing ticked reveals both errors at once rather than one at a time.
            if(validRules()) {
                viewModel.acceptTermsAndPolicies()
            }
        }
    }

    private fun validRules() : Boolean {
        termsError.visibility = if(terms.isChecked) View.GONE else View.VISIBLE
        policiesError.visibility = if(policies.isChecked) View.GONE else View.VISIBLE
        // Example: with terms ticked and policies not, termsError becomes GONE and policiesError
        // VISIBLE, so this returns false and no save starts.
        return ((termsError.visibility == View.GONE) && (policiesError.visibility == View.GONE))
    }
}
