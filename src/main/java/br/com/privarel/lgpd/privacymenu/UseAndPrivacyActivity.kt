/*
 * Shows a screen whose back button closes it and whose privacy-policy button lays a web view
 * fragment over the whole window, loading the address read from Remote Config.
 */
package br.com.privarel.lgpd.privacymenu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import br.com.privarel.lgpd.LGPDApplication
import br.com.privarel.lgpd.R
import br.com.privarel.lgpd.databinding.ActivityUseAndPrivacyBinding
import br.com.privarel.lgpd.webview.PrivacyPolicyWebViewFragment

class UseAndPrivacyActivity : AppCompatActivity() {

    companion object {
        fun launchIntent(context: Context) = Intent(context, UseAndPrivacyActivity::class.java)
    }

    private lateinit var binding: ActivityUseAndPrivacyBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUseAndPrivacyBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnPrivacyPolicy.setOnClickListener {
            // A null remoteConfig ends here with an empty link, which is passed to the fragment as
            // is.
            val link = LGPDApplication.remoteConfig?.getString("url_privacy_policy") ?: ""
            // Added to android.R.id.content, the fragment covers the activity's own layout, and
            // the back-stack entry lets Back remove it before the activity itself finishes.
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, PrivacyPolicyWebViewFragment.newInstance(link, getString(R.string.privacy_policy_title)))
                .addToBackStack(null)
                .commit()
        }
    }
}
