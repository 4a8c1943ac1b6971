/*
 * Exposes one Firebase Remote Config instance that other code reads settings from.
 */
package br.com.privarel.lgpd

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object LGPDApplication {
    val remoteConfig: FirebaseRemoteConfig? = FirebaseRemoteConfig.getInstance()
}
