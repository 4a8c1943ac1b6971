/*
 * Shows a non-cancelable billing notice with two actions: opening a WhatsApp chat with the billing
 * contact, or opening another support page inside the app's web view. Each action first starts its
 * target, then reports a fixed event string through the onEvent callback, and then dismisses. The
 * close button only dismisses and reports nothing. The support URL and the WhatsApp number are
 * read from remote config the first time an action needs them.
 */
package com.quamevan.authnossa.ui.billing

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.quamevan.authnossa.NossaApplication
import com.quamevan.authnossa.R
import com.quamevan.authnossa.util.openWebView
import com.quamevan.authnossa.util.toastError

class BillingNoticeDialog(
    val onEvent: (String) -> Unit
) : DialogFragment() {

    companion object {
        const val BILLING_URL = "billing_url"
        const val BILLING_WHATS_NUMBER = "billing_whats_number"

        fun show(activity: FragmentActivity, onEvent: (String) -> Unit) {
            BillingNoticeDialog(onEvent).also {
                it.show(activity.supportFragmentManager, "billing")
            }
        }
    }

    /**
     * Lazy, so remote config is read on the first "other options" click rather than at
     * construction; the built-in default applies only when remoteConfig itself is null.
     */
    private val url: String by lazy {
        NossaApplication.remoteConfig?.getString(BILLING_URL)
            ?: "https://billing.example/cobranca/"
    }
    /**
     * Same lazy rule as url; the value is placed unchanged into the phone query parameter in
     * onClickWhats.
     */
    private val whatsNumber: String by lazy {
        NossaApplication.remoteConfig?.getString(BILLING_WHATS_NUMBER)
            ?: "5500000000000"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = AlertDialog.Builder(requireContext())
            .setView(createView())
            .setCancelable(false)
            .create()
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    private fun createView(): View {
        // With a null root the inflated view is returned unattached, which is what setView
        // expects.
        return LayoutInflater.from(requireContext())
            .inflate(R.layout.fragment_billing_notice, null, true)
            .apply {
                // The action is started before the event is sent and the dialog is dismissed, so
                // the event fires even if the action failed and showed a toast.
                findViewById<TextView>(R.id.btnWhats).setOnClickListener {
                    onClickWhats()
                    sendOnEventClickAndDismiss("Clique – conversar via whatsapp")
                }

                findViewById<TextView>(R.id.otherOptions).setOnClickListener {
                    onClickMore()
                    sendOnEventClickAndDismiss("Clique – outro atendimento ")
                }
                findViewById<ImageView>(R.id.btnClose).setOnClickListener {
                    dismiss()
                }
            }
    }

    /**
     * The callback runs before dismiss, while the fragment is still attached.
     */
    private fun sendOnEventClickAndDismiss(event: String) {
        onEvent.invoke(event)
        dismiss()
    }

    private fun onClickMore() {
        // If the fragment is already detached, activity is null and nothing opens, but the caller
        // still reports the event.
        activity?.openWebView(url, false, true)
    }

    private fun onClickWhats() {
        try {
            val whatsUrl = "https://api.whatsapp.com/send?phone=$whatsNumber"
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(whatsUrl)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            // Restricting the intent to the WhatsApp package makes startActivity throw when that
            // app is absent; the catch below turns that into an error toast instead of offering a
            // browser.
            i.setPackage("com.whatsapp")
            context?.startActivity(i)
        } catch (e: Exception) {
            // WhatsApp is not installed
            context
                ?.getString(R.string.error_not_install_whats)
                ?.let { context?.toastError(it) }
        }
    }
}
