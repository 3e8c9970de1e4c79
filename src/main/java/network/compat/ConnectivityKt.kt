package network.compat

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

internal inline fun ConnectivityManager.getNetworkCapabilities(network: Network?): NetworkCapabilities? =
    getNetworkCapabilities(network)

internal inline fun NetworkCapabilities.hasCapability(capability: Int): Boolean =
    hasCapability(capability)

internal inline fun ConnectivityManager.unregisterCallback(networkCallback: ConnectivityManager.NetworkCallback) =
    unregisterNetworkCallback(networkCallback)
