/*
 * Wraps a TextView as a (CharSequence) -> Unit function that sets its text on each call.
 */
package app.delivery

import android.widget.TextView

internal class TextViewBinder(
    val textView: TextView
) : (CharSequence) -> Unit {
    fun applyText(text: CharSequence) {
        textView.text = text
    }

    override fun invoke(text: CharSequence) {
        applyText(text)
    }
}
