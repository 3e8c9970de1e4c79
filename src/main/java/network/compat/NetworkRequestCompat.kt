package network.compat

import android.net.NetworkRequest
import logging.TagUtil

class NetworkRequestCompat(
    private val wrapped: Any? = null,
) {
    fun getNetworkRequest(): NetworkRequest? {
        return wrapped as NetworkRequest?
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NetworkRequestCompat) return false
        return wrapped == other.wrapped
    }

    override fun hashCode(): Int {
        return wrapped?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "NetworkRequestCompat(wrapped=$wrapped)"
    }

    companion object {
        val TAG: String = TagUtil.tagWithPrefix("NetworkRequestCompat")
    }
}
