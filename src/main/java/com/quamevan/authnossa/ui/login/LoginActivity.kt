package com.quamevan.authnossa.ui.login

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.quamevan.authnossa.NossaApplication
import com.quamevan.authnossa.NossaBehavior
import com.quamevan.authnossa.R
import com.quamevan.authnossa.model.Products
import com.quamevan.authnossa.tracking.TrackingManager
import com.quamevan.authnossa.ui.create.CreateActivity
import com.quamevan.authnossa.util.ToastKT
import com.quamevan.authnossa.util.isValidEmail
import com.quamevan.authnossa.util.openWebView
import com.quamevan.authnossa.util.toStringDecimal
import com.quamevan.authnossa.util.toastError
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class LoginActivity : AppCompatActivity() {

    private lateinit var viewModel: LoginViewModel
    private val callbackManager = CallbackManager.Factory.create()

    private val product by lazy {
        intent.getSerializableExtra("product") as? Products ?: NossaApplication.product
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val isSubscript = intent.getBooleanExtra("is_subscript", true)
        TrackingManager.isSubscribe = isSubscript
        TrackingManager.editorial = intent.getStringExtra("editoria")
        TrackingManager.subEditorial = intent.getStringExtra("subeditoria")
        TrackingManager.idNews = intent.getStringExtra("id materia")

        viewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        setupObserver()
        setupListener()
        viewModel.setupInit()
        if (isSubscript) viewModel.getDataPayment()
        TrackingManager.trackNossa(this)
    }

    override fun onStart() {
        super.onStart()
        NossaBehavior.verifyNetwork(this)
    }

    // Back from a later step returns to the e-mail step.
    override fun onBackPressed() {
        if (viewModel.steps().value ?: 0 != 0) viewModel.getSteps().value = 0 else super.onBackPressed()
    }

    private fun email() = findViewById<TextInputEditText>(R.id.email).text.toString().trim()

    private fun setupObserver() {
        viewModel.steps().observe(this, Observer { step ->
            findViewById<View>(R.id.layoutPassword).visibility = if (step == 1) View.VISIBLE else View.GONE
            findViewById<View>(R.id.buttonContinue).visibility = if (step == 1) View.GONE else View.VISIBLE
            findViewById<TextView>(R.id.txtSocial).apply {
                visibility = if (step in 3..5) View.VISIBLE else View.GONE
                when (step) {
                    3 -> setText(R.string.nossa_social_facebook)
                    4 -> setText(R.string.nossa_social_google)
                    5 -> setText(R.string.nossa_social_both)
                }
            }
            if (step == 2) {
                startActivityForResult(
                    Intent(this, CreateActivity::class.java).putExtra("user_email", email()),
                    REQUEST_CREATE
                )
            }
        })

        viewModel.authUserWRS().observe(this, Observer {
            findViewById<TextInputLayout>(R.id.passwordLayout).error = it?.let { getString(it) }
            if (it == null) viewModel.sendCreateUser()
        })

        viewModel.authSocialUser().observe(this, Observer {
            it?.let { toastError(getString(it)) } ?: viewModel.sendCreateUser()
        })

        viewModel.createUser().observe(this, Observer {
            if (it) {
                TrackingManager.trackNossaLogin(this)
                setResult(Activity.RESULT_OK)
                finish()
            }
        })

        viewModel.saveCredential().observe(this, Observer {
            try {
                it.startResolutionForResult(this, REQUEST_SAVE)
            } catch (e: IntentSender.SendIntentException) {
                ToastKT(getString(R.string.nossa_credential_unsave))
            }
        })

        viewModel.showGoogle().observe(this, Observer {
            findViewById<View>(R.id.buttonGoogle).visibility = if (it == true) View.VISIBLE else View.GONE
        })

        viewModel.dataSubscript().observe(this, Observer {
            it?.let {
                TrackingManager.updateDataSubscribe(it)
                findViewById<View>(R.id.layoutOffer).visibility = View.VISIBLE
                findViewById<TextView>(R.id.txtOffer).text =
                    getString(R.string.nossa_offer, it.displayName, it.priceTo.toStringDecimal())
            }
        })

        viewModel.urlEasyCheckout().observe(this, Observer {
            openWebView(it, true, false, null, product)
        })

        viewModel.loading().observe(this, Observer {
            findViewById<ProgressBar>(R.id.progressBar).visibility = if (it) View.VISIBLE else View.GONE
        })

        // An empty message only clears an earlier error.
        viewModel.error().observe(this, Observer {
            if (!it.isNullOrEmpty()) toastError(it)
        })
    }

    private fun setupListener() {
        findViewById<View>(R.id.buttonContinue).setOnClickListener {
            val layout = findViewById<TextInputLayout>(R.id.emailLayout)
            if (email().isValidEmail()) {
                layout.error = null
                viewModel.flowValidEmailFirebase(email())
            } else {
                layout.error = getString(R.string.nossa_email_error)
            }
        }

        findViewById<View>(R.id.buttonLogin).setOnClickListener {
            val password = findViewById<TextInputEditText>(R.id.password).text.toString()
            if (password.isEmpty()) {
                findViewById<TextInputLayout>(R.id.passwordLayout).error = getString(R.string.nossa_pass_error)
            } else {
                viewModel.authWRS(email(), password)
            }
        }

        findViewById<View>(R.id.buttonFacebook).setOnClickListener {
            LoginManager.getInstance().apply {
                registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                    override fun onSuccess(result: LoginResult) {
                        viewModel.handleFacebookAccessToken(result.accessToken)
                    }

                    override fun onCancel() {
                    }

                    override fun onError(error: FacebookException) {
                        toastError(getString(R.string.nossa_error_default))
                    }
                })
                logInWithReadPermissions(this@LoginActivity, listOf("email", "public_profile"))
            }
        }

        findViewById<View>(R.id.buttonGoogle).setOnClickListener {
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()
            startActivityForResult(GoogleSignIn.getClient(this, options).signInIntent, REQUEST_GOOGLE)
        }

        findViewById<View>(R.id.buttonSubscribe).setOnClickListener {
            viewModel.remoteConfigUrlEasy(product)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CREATE -> if (resultCode == Activity.RESULT_OK && data != null) {
                // The new account signs in at once with the data it was created with.
                val email = data.getStringExtra("user_email").orEmpty()
                val password = data.getStringExtra("user_password").orEmpty()
                findViewById<TextInputEditText>(R.id.email).setText(email)
                findViewById<TextInputEditText>(R.id.password).setText(password)
                viewModel.getSteps().value = 1
                viewModel.authWRS(email, password)
            } else {
                viewModel.getSteps().value = 0
            }
            REQUEST_GOOGLE -> try {
                GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
                    ?.let { viewModel.firebaseAuthWithGoogle(it) }
            } catch (e: ApiException) {
                toastError(getString(R.string.nossa_error_default))
            }
            else -> callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        private const val REQUEST_CREATE = 201
        private const val REQUEST_GOOGLE = 202
        private const val REQUEST_SAVE = 203
    }
}
