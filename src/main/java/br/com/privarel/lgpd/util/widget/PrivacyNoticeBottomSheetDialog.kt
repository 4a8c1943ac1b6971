/*
 * Shows a privacy notice as a bottom sheet that the user can leave only through its buttons. Its
 * description ends in a link whose target starts empty and is replaced by the remote config value
 * "url_privacy_policy" once a fetch succeeds. Taps on that link go to the listener as
 * onClickHiperLink. "Understand" notifies the listener and then closes the sheet, while "know
 * more" opens UseAndPrivacyActivity. onCreateView must set binding before onViewCreated, because
 * both bindListener and the fetch callback write to it.
 */
package br.com.privarel.lgpd.util.widget

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import br.com.privarel.lgpd.LGPDApplication
import br.com.privarel.lgpd.R
import br.com.privarel.lgpd.databinding.DialogPrivacyNoticeBinding
import br.com.privarel.lgpd.privacymenu.UseAndPrivacyActivity
import br.com.privarel.lgpd.util.LinkMovementMethodExt
import br.com.privarel.lgpd.util.extensions.setUnderlineText
import br.com.privarel.lgpd.util.extensions.spannable
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class PrivacyNoticeBottomSheetDialog : BottomSheetDialogFragment() {

    private lateinit var binding: DialogPrivacyNoticeBinding

    /**
     * Optional: when it is null, link taps do nothing and Understand still dismisses the sheet
     * without notifying anyone.
     */
    var listener: PrivacyNoticeListener? = null

    /**
     * Read once, when the fragment is constructed; a null here means the link keeps its empty
     * target.
     */
    private val remoteConfig: FirebaseRemoteConfig? = LGPDApplication.remoteConfig

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = DialogPrivacyNoticeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindListener()
        getRemoteConfigURL()
        // Turning off cancelation stops taps outside the sheet and the dialog's own back handling
        // from closing it.
        isCancelable = false

        dialog?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back is consumed and passed to the host activity once, on its key up, so the
                // sheet itself stays open.
                if (event.action == KeyEvent.ACTION_UP) activity?.onBackPressed()
                true
            } else {
                false
            }
        }
    }

    private fun getRemoteConfigURL(){
        // With no remote config instance nothing is fetched, and the text keeps its initial link
        // target; a sheet already dismissed when the fetch completes is left alone.
        remoteConfig?.fetchAndActivate()?.addOnCompleteListener { task ->
            if (task.isSuccessful && isAdded) {
                val url = remoteConfig.getString("url_privacy_policy")
                updateTextLink(url)
            }
        }
    }

    private fun bindListener(){
        // Draws the text at once with an empty link target, so the description shows before the
        // fetch completes. A later call replaces the whole text.
        updateTextLink("")
        // Link spans become clickable, and the tapped URL is handed to the listener instead of
        // being opened here.
        binding.txtDescription.movementMethod = LinkMovementMethodExt { url ->
            listener?.onClickHiperLink(url)
        }
        binding.btnKnowMore.setUnderlineText()

        binding.btnUnderstand.setOnClickListener {
            listener?.onClickUnderstand()
            // The listener runs first, while the fragment is still attached, and only then is the
            // sheet closed.
            this.dismiss()
        }

        binding.btnKnowMore.setOnClickListener {
            startActivity(UseAndPrivacyActivity.launchIntent(requireContext()))
        }
    }

    private fun updateTextLink(sourceURL: String) {
        binding.txtDescription.text = spannable {
            // Only the appended " política de privacidade." span carries sourceURL. The string
            // resource before it is plain text.
            normal(getString(R.string.privacy_notice_description)) + url(" política de privacidade.", sourceURL)
        }
    }

    fun show(manager: FragmentManager) {
        // Uses the class name as the tag, so the manager can find this sheet by that tag.
        super.show(manager, PrivacyNoticeBottomSheetDialog::class.java.name)
    }

    interface PrivacyNoticeListener {
        fun onClickHiperLink(url: String)
        fun onClickUnderstand()
    }

}
