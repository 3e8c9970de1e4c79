/*
 * Holds a status, code and message, pass, update and per-licence flags, and alert texts that can
 * be shown as a one-button dialog.
 */
package driver.register

import app.dialog.MessageDialogs

data class UploadDataResult(val status:String,
                            val code:Int,
                            val msg:String,
                            val isPassed:Boolean,
                            val isUpdated:Boolean,
                            val drvLicense:Boolean,
                            val profLicense:Boolean,
                            val carLicense:Boolean,
                            val alertTitle: String,
                            val alertMessage: String,
                            val alertButton: String) {

    fun showAlert(context: android.content.Context, onCallbacks: () -> Unit): android.app.Dialog {
        return MessageDialogs.showMessageWithButton(context, alertTitle, alertMessage, alertButton) {
            onCallbacks.invoke()
        }
    }

    fun hasAlert(): Boolean {
        // True when title and message are both set, or when the button text alone is set. For
        // example, an empty title and message with the button "OK" still counts as an alert.
        return ((alertTitle.isNotEmpty() && alertMessage.isNotEmpty()) || alertButton.isNotEmpty())
    }
}
