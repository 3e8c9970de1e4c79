package network.compat

import android.net.NetworkRequest
import android.os.Build

internal fun NetworkRequest.getCapabilities(): IntArray {
	return if (Build.VERSION.SDK_INT >= 31) {
		Api31Impl.getCapabilities(this)
	} else {
		intArrayOf(17, 5, 2, 10, 29, 19, 3, 32, 7, 4, 12, 23, 0, 33, 20, 11, 13, 18, 21, 15, 35, 34, 8, 1, 25, 14, 16, 6, 9)
			.filter { NetworkRequestChecks.hasCapability(this, it) }
			.toIntArray()
	}
}

internal fun NetworkRequest.getTransports(): IntArray {
	return if (Build.VERSION.SDK_INT >= 31) {
		Api31Impl.getTransports(this)
	} else {
		intArrayOf(2, 0, 3, 6, 9, 8, 4, 1, 5)
			.filter { NetworkRequestChecks.hasTransport(this, it) }
			.toIntArray()
	}
}
