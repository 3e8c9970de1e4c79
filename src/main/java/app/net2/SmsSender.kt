package app.net2

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

abstract class SmsSender {
    companion object {
        @JvmStatic
        fun sendSmsIntent(activity: Activity, phone: String, msg: String, smsResultCode: Int) {
            val smsIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${phone}"))
            smsIntent.putExtra("sms_body", msg)
            val smsIntentHandler = activity.packageManager.queryIntentActivities(
                smsIntent,
                PackageManager.MATCH_DEFAULT_ONLY
            )
            // Starts the SMS app only if one can handle smsto. Otherwise nothing opens and no
            // result comes back for smsResultCode.
            if (smsIntentHandler.isNotEmpty()) {
                activity.startActivityForResult(smsIntent, smsResultCode)
            }
        }
    }
}
