/*
 * Reports whether the device has an active network that uses Wi-Fi, cellular or Ethernet. On
 * Android M and later it checks the network's capabilities, and below M it falls back to the older
 * network-info connected flag.
 */
package com.quamevan.authnossa.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

object ConnectivityHelper {
    fun isConnectedToNetwork(context: Context): Boolean {
        var result = false
        val connectivityManager = context.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If there is no active network or no capabilities for it, the function returns false
            // at once and skips the assignment.
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities =
                connectivityManager.getNetworkCapabilities(network) ?: return false
            // Only these three transports count, so an active network with none of them yields
            // false.
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        } else {
            connectivityManager.activeNetworkInfo?.isConnected == true
        }

        return result
    }

}
