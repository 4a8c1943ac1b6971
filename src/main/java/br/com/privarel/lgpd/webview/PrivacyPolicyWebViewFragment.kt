/*
 * Shows a web document under a title bar. newInstance stores the link and title as arguments, and
 * the fragment reads them lazily. The WebView is configured and loaded once the view exists. When
 * the view is torn down, its data is cleared and it is destroyed before the superclass cleanup
 * runs.
 */
package br.com.privarel.lgpd.webview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import br.com.privarel.lgpd.databinding.FragmentPrivacyPolicyWebviewBinding

class PrivacyPolicyWebViewFragment : Fragment() {

    companion object {

        const val EXTRA_LINK = "link"
        const val EXTRA_TITLE = "title"

        fun newInstance(link: String, title: String) : Fragment {
            return PrivacyPolicyWebViewFragment().also {
                it.arguments = Bundle().apply {
                    putString(EXTRA_LINK, link)
                    putString(EXTRA_TITLE, title)
                }
            }
        }

    }

    private lateinit var binding : FragmentPrivacyPolicyWebviewBinding
    /**
     * With no arguments or no link this is an empty string, and that empty string is what gets
     * loaded.
     */
    private val urlDocument by lazy { arguments?.getString(EXTRA_LINK, "") ?: "" }
    /**
     * Can be null, in which case the title text view shows nothing.
     */
    private val title by lazy { arguments?.getString(EXTRA_TITLE, "") }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        binding = FragmentPrivacyPolicyWebviewBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        with(binding.webViewLayout) {
            settings.javaScriptEnabled = true
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            // Together with the wide viewport, this zooms the page out to fit its full width on
            // screen.
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            //load the url parameter in the WebView
            loadUrl(urlDocument)
        }

        binding.txtTitle.text = title
        binding.btnArrow.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    override fun onDestroyView() {
        with(binding.webViewLayout) {
            clearSslPreferences()
            clearFormData()
            clearCache(true)
            clearHistory()
            clearMatches()
            // Swaps in a blank page to stop the current document before the view is destroyed.
            loadUrl("about:blank")
            removeAllViews()
            destroyDrawingCache()
            destroy()
        }

        // Called last because the cleanup above still needs binding and the WebView.
        super.onDestroyView()
    }
}
