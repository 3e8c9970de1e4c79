/*
 * Attaches a suppressed exception to its cause with addSuppressed when the SDK level is 19 or
 * higher, otherwise deferring to PlatformCompat. The level is read reflectively once, on first use
 * of the holder object.
 */
package app.exception

import app.platform.PlatformCompat

open class SuppressingExceptionHandler : PlatformCompat() {
    private object SdkVersionHolder {
        // SDK_INT looked up reflectively; null if the lookup fails or gives no positive value
        val sdkInt: Int? = run {
            try {
                val versionClass = Class.forName("android.os.Build\$VERSION")
                val sdkField = versionClass.getField("SDK_INT")
                sdkField.get(null) as? Int
            } catch (e: Throwable) {
                null
            }
        }.let { sdk ->
            sdk.takeIf { it != null && it > 0 }
        }
    }

    private fun isAtLeastSdk(sdk: Int): Boolean {
        val currentSdk = SdkVersionHolder.sdkInt
        // An unknown level counts as new enough, so addSuppressed is used, while a level of 18
        // falls back to super.
        return currentSdk == null || currentSdk >= sdk
    }

    override fun suppress(cause: Throwable, exception: Throwable) {
        if (isAtLeastSdk(19)) {
            cause.addSuppressed(exception)
        } else {
            super.suppress(cause, exception)
        }
    }
}
