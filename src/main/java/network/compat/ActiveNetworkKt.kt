package network.compat

import android.net.ConnectivityManager
import android.net.Network

internal inline fun ConnectivityManager.getActiveNetwork(): Network? =
    activeNetwork
