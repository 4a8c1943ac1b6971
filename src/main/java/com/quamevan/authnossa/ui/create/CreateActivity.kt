/*
 * Runs a sign-up form that switches between a personal variant (name, CPF) and a company variant
 * (company name, CNPJ, social name), both sharing email, phone and password fields. Field
 * validators run when a field loses focus and again, all together, when the continue button is
 * pressed; only a fully valid form is passed to CreateViewModel. The activity reacts to the view
 * model's LiveData by showing loading, server-side duplicate errors, toasts and finally a success
 * dialog. Closing that dialog returns the entered email and password to the caller as the activity
 * result.
 */
package com.quamevan.authnossa.ui.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.quamevan.authnossa.NossaApplication
import com.quamevan.authnossa.NossaBehavior
import com.quamevan.authnossa.R
import com.quamevan.authnossa.tracking.TrackingManager
import com.quamevan.authnossa.util.DocumentUtil
import com.quamevan.authnossa.util.ToastKT
import com.quamevan.authnossa.util.addMask
import com.quamevan.authnossa.util.isValidEmail
import com.quamevan.authnossa.util.openWebView
import com.quamevan.authnossa.util.privacytools.PrivacyTools
import com.quamevan.authnossa.util.toText
import com.quamevan.authnossa.util.urlLost
import com.quamevan.authnossa.util.validEmpty
import com.quamevan.authnossa.util.validNames
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Reads and writes all state through the views, so every validator re-reads the current field text
 * instead of caching it.
 */
internal class CreateActivity : AppCompatActivity() {

    private lateinit var viewModel: CreateViewModel

    /**
     * Order matters: viewModel must be assigned before setupObserver, because the observers read
     * the lateinit field.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_user)

        // Prefills the email field when the caller supplies it; finishCreateUser writes the same
        // "user_email" key into the result.
        intent.getStringExtra("user_email")?.let {
            findViewById<TextInputEditText>(R.id.email).setText(it)
        }

        viewModel = ViewModelProvider(this).get(CreateViewModel::class.java)

        setupMask()
        setupObserver()
        setupGroup()
        setupListener()
        TrackingManager.trackCreate(this)
    }

    override fun onStart() {
        super.onStart()
        NossaBehavior.verifyNetwork(this)
    }

    /**
     * Each mask fixes the shape of its field: 11 digit slots for CPF and phone, 14 for CNPJ.
     */
    private fun setupMask() {
        findViewById<TextInputEditText>(R.id.cpf).addMask("###.###.###-##")
        findViewById<TextInputEditText>(R.id.phone).addMask("(##) #####-####")
        findViewById<TextInputEditText>(R.id.cnpj).addMask("##.###.###/####-##")
    }

    /**
     * Observers are bound to this activity's lifecycle, so they stop delivering after it is
     * destroyed.
     */
    private fun setupObserver() {
        viewModel.createUser().observe(this, Observer {
            if (it) showSuccessDialog()
        })

        // A false value marks the email as already taken: it sets the email error and shows the
        // actionExtra link. A true value only hides the link; the error is cleared by the next
        // validEmail call.
        viewModel.actionExtra().observe(this, Observer {
            if (!it) {
                findViewById<TextInputLayout>(R.id.emailLayout).error = getString(R.string.nossa_account_exist_error)
            }
            findViewById<TextView>(R.id.actionExtra).visibility = if (!it) View.VISIBLE else View.GONE
        })

        // A null value is ignored. True flags the CPF field and false flags the CNPJ field, and
        // both cases show the actionExtraDocument link.
        viewModel.actionExtraDocument().observe(this, Observer {
            it?.let {
                if (it) {
                    findViewById<TextInputLayout>(R.id.cpfLayout).error = getString(R.string.nossa_account_exist_cpf)
                } else {
                    findViewById<TextInputLayout>(R.id.cnpjLayout).error = getString(R.string.nossa_account_exist_cnpj)
                }
                findViewById<TextView>(R.id.actionExtraDocument).visibility = View.VISIBLE
            }
        })

        viewModel.loading().observe(this, Observer {
            findViewById<ProgressBar>(R.id.progressBar).visibility = if (it) View.VISIBLE else View.GONE
        })

        viewModel.error().observe(this, Observer { message ->
            ToastKT(message ?: getString(R.string.nossa_error_default))
        })
    }

    /**
     * Both listeners drive the same flag: physic checked, or juridic unchecked, means the personal
     * variant. Setting physic as checked after the listeners are attached fires the listener when
     * it was not already checked, which applies the matching initial visibility.
     */
    private fun setupGroup() {
        findViewById<AppCompatRadioButton>(R.id.people_physic).setOnCheckedChangeListener { _, isChecked ->
            togglePeople(isChecked)
        }
        findViewById<AppCompatRadioButton>(R.id.peopleJuridic).setOnCheckedChangeListener { _, isChecked ->
            togglePeople(!isChecked)
        }
        findViewById<AppCompatRadioButton>(R.id.people_physic).isChecked = true
    }

    private fun setupListener() {
        findViewById<TextView>(R.id.buttonContinue).setOnClickListener {
            createUser()
        }

        // Each field is checked as soon as it loses focus, so errors show up before submit. The
        // email check can also start a server lookup.
        findViewById<TextInputEditText>(R.id.email).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) validEmailExist()
        }

        findViewById<TextInputEditText>(R.id.name).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) validName()
        }

        findViewById<TextInputEditText>(R.id.nameJuridic).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) validNameJuridic()
        }

        findViewById<TextInputEditText>(R.id.cpf).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) validCPF()
        }

        findViewById<TextInputEditText>(R.id.cnpj).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) validCNPJ()
        }

        findViewById<TextInputEditText>(R.id.socialJuridic).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) validSocialJuridic()
        }

        findViewById<TextInputEditText>(R.id.phone).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) validPhone()
        }

        findViewById<TextInputEditText>(R.id.password).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) validPass()
        }

        // If remoteConfig is null, or it returns null for the key, the click does nothing.
        findViewById<TextView>(R.id.txtPolicies).setOnClickListener {
            NossaApplication.remoteConfig?.getString(PrivacyTools.POLICIES_URL_KEY)?.let {
                openWebView(it)
            }
        }

        findViewById<TextView>(R.id.txtTerms).setOnClickListener {
            NossaApplication.remoteConfig?.getString(PrivacyTools.TERMS_URL_KEY)?.let {
                openWebView(it)
            }
        }

        // Both duplicate-account links call urlLost(0) and then close this screen without setting
        // a result.
        findViewById<TextView>(R.id.actionExtra).setOnClickListener {
            urlLost(0)
            finish()
        }
        findViewById<TextView>(R.id.actionExtraDocument).setOnClickListener {
            urlLost(0)
            finish()
        }
    }

    /**
     * The personal and company fields are shown or hidden as opposite groups, so only one variant
     * is visible at a time.
     */
    private fun togglePeople(isPhysic: Boolean) {
        findViewById<TextInputLayout>(R.id.nameLayout).visibility = if (isPhysic) View.VISIBLE else View.GONE
        findViewById<TextInputLayout>(R.id.cpfLayout).visibility = if (isPhysic) View.VISIBLE else View.GONE

        findViewById<TextInputLayout>(R.id.nameJuridicLayout).visibility = if (!isPhysic) View.VISIBLE else View.GONE
        findViewById<TextInputLayout>(R.id.cnpjLayout).visibility = if (!isPhysic) View.VISIBLE else View.GONE
        findViewById<TextInputLayout>(R.id.socialJuridicLayout).visibility = if (isPhysic) View.GONE else View.VISIBLE
    }

    /**
     * The checks are chained with &&, so they stop at the first failure. Fields after the failing
     * one keep their old error state until they are checked themselves. The phone, password and
     * terms checks are shared by both branches.
     */
    private fun createUser() {
        if (findViewById<AppCompatRadioButton>(R.id.people_physic).isChecked) {
            if (validEmail() && validName() && validCPF() && validPhone() && validPass() && validRules()) {
                createUserPhysical()
            } else {
                ToastKT(getString(R.string.nossa_error_create))
            }
        } else {
            if (validEmail() && validNameJuridic() && validCNPJ() && validPhone() && validSocialJuridic() &&
                validPass() && validRules()
            ) {
                createUserJuridic()
            } else {
                ToastKT(getString(R.string.nossa_error_create))
            }
        }
    }

    /**
     * Name, password and email are passed as raw text. Phone and CPF go through toText, the same
     * conversion that validPhone and validCPF checked.
     */
    private fun createUserPhysical() {
        val name = findViewById<TextInputEditText>(R.id.name).text.toString()
        val pass = findViewById<TextInputEditText>(R.id.password).text.toString()
        val email = findViewById<TextInputEditText>(R.id.email).text.toString()
        val phone = findViewById<TextInputEditText>(R.id.phone).toText()
        val cpf = findViewById<TextInputEditText>(R.id.cpf).toText()
        viewModel.createUserPhysical(name, email, pass, phone, cpf)
    }

    private fun createUserJuridic() {
        val nameJuridic = findViewById<TextInputEditText>(R.id.nameJuridic).text.toString()
        val social = findViewById<TextInputEditText>(R.id.socialJuridic).text.toString()
        val pass = findViewById<TextInputEditText>(R.id.password).text.toString()
        val email = findViewById<TextInputEditText>(R.id.email).text.toString()
        val phone = findViewById<TextInputEditText>(R.id.phone).toText()
        val cnpj = findViewById<TextInputEditText>(R.id.cnpj).toText()
        viewModel.createUserJuridic(
            nameJuridic = nameJuridic,
            socialJuridic = social,
            email = email,
            phone = phone,
            password = pass,
            cnpj = cnpj
        )
    }

    /**
     * Queries the view model only when the format is valid, so a malformed address never causes a
     * lookup.
     */
    private fun validEmailExist() {
        if (validEmail()) {
            viewModel.checkEmailExist(findViewById<TextInputEditText>(R.id.email).text.toString())
        }
    }

    /**
     * Clears the old error first, so a now-valid address drops a message that an earlier check or
     * the duplicate observer had set.
     */
    private fun validEmail(): Boolean {
        findViewById<TextInputLayout>(R.id.emailLayout).error = null
        val text = findViewById<TextInputEditText>(R.id.email).text.toString()
        return if (!text.isValidEmail()) {
            findViewById<TextInputLayout>(R.id.emailLayout).error = getString(R.string.nossa_email_error)
            false
        } else true
    }

    /**
     * In this code a true result from validEmpty means the check failed and is handled that way.
     * For example, a 5-character password passes the empty check and then fails the length check.
     */
    private fun validPass(): Boolean {
        if (validEmpty(
                findViewById<TextInputLayout>(R.id.passwordLayout),
                findViewById<TextInputEditText>(R.id.password),
                R.string.nossa_pass_error
            )
        ) return false
        val password = findViewById<TextInputEditText>(R.id.password).text.toString()
        return if (password.length < 6) {
            findViewById<TextInputLayout>(R.id.passwordLayout).error = getString(R.string.nossa_pass_size_error)
            false
        } else true
    }

    /**
     * A blank field or a failed DocumentUtil check sets the error, and a pass clears it. The
     * digits are checked on the toText value, not on the masked text.
     */
    private fun validCPF(): Boolean {
        val cpf = findViewById<TextInputEditText>(R.id.cpf)
        return if (cpf.text.isNullOrBlank() || !DocumentUtil.isValidCpf(cpf.toText())) {
            findViewById<TextInputLayout>(R.id.cpfLayout).error = getString(R.string.nossa_cpf_error)
            false
        } else {
            findViewById<TextInputLayout>(R.id.cpfLayout).error = null
            true
        }
    }

    private fun validCNPJ(): Boolean {
        val cnpj = findViewById<TextInputEditText>(R.id.cnpj)
        return if (cnpj.text.isNullOrBlank() || !DocumentUtil.isValidCNPJ(cnpj.toText())) {
            findViewById<TextInputLayout>(R.id.cnpjLayout).error = getString(R.string.nossa_cnpj_error)
            false
        } else {
            findViewById<TextInputLayout>(R.id.cnpjLayout).error = null
            true
        }
    }

    /**
     * Both variants share validNames and differ only in their views and in the two message
     * resources. validName uses the same message for both of its messages.
     */
    private fun validNameJuridic(): Boolean {
        return validNames(
            findViewById<TextInputLayout>(R.id.nameJuridicLayout),
            findViewById<TextInputEditText>(R.id.nameJuridic),
            R.string.nossa_name_juridic_error,
            R.string.nossa_name_juridic_full_error
        )
    }

    private fun validName(): Boolean {
        return validNames(
            findViewById<TextInputLayout>(R.id.nameLayout),
            findViewById<TextInputEditText>(R.id.name),
            R.string.nossa_name_error,
            R.string.nossa_name_error
        )
    }

    private fun validSocialJuridic(): Boolean {
        return validNames(
            findViewById<TextInputLayout>(R.id.socialJuridicLayout),
            findViewById<TextInputEditText>(R.id.socialJuridic),
            R.string.nossa_social_juridic_error,
            R.string.nossa_name_juridic_full_error
        )
    }

    /**
     * Passes only when the field is not empty and toText yields at least 10 characters; for
     * example, 9 characters fails. Every failure, including empty, ends with the same phone error
     * message.
     */
    private fun validPhone(): Boolean {
        val phoneLayout = findViewById<TextInputLayout>(R.id.phoneLayout)
        val phone = findViewById<TextInputEditText>(R.id.phone)
        if (!validEmpty(phoneLayout, phone, R.string.nossa_phone_error) && phone.toText().length >= 10) {
            return true
        }
        phoneLayout.error = getString(R.string.nossa_phone_error)
        return false
    }

    /**
     * Sets both error labels before returning, so a user who leaves both boxes unchecked sees both
     * errors at once. The result is derived from the visibility just set.
     */
    private fun validRules(): Boolean {
        val termsError = findViewById<TextView>(R.id.termsError)
        val policiesError = findViewById<TextView>(R.id.policiesError)
        termsError.visibility = if (!findViewById<CheckBox>(R.id.terms).isChecked) View.VISIBLE else View.GONE
        policiesError.visibility = if (!findViewById<CheckBox>(R.id.policies).isChecked) View.VISIBLE else View.GONE
        return termsError.visibility == View.GONE && policiesError.visibility == View.GONE
    }

    /**
     * Shown only when createUser emits true. The dialog cannot be dismissed by cancel, so
     * buttonFinish is the way to leave, and it produces the activity result.
     */
    private fun showSuccessDialog() {
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.view_finish, null)

        view.findViewById<TextView>(R.id.buttonFinish).setOnClickListener {
            finishCreateUser()
        }
        builder.setView(view)
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        builder.show()
        TrackingManager.trackCreateSuccess(this)
    }

    /**
     * Reads email and password from the fields as they are at close time and returns them with
     * RESULT_OK, then closes this screen.
     */
    private fun finishCreateUser() {
        val intent = Intent()
        intent.putExtra("user_email", findViewById<TextInputEditText>(R.id.email).text.toString())
        intent.putExtra("user_password", findViewById<TextInputEditText>(R.id.password).text.toString())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
