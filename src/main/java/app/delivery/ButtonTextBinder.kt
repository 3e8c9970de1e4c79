/*
 * Wraps a MaterialButton as a (CharSequence) -> Unit function that sets the button's text on each
 * call.
 */
package app.delivery

import com.google.android.material.button.MaterialButton

internal class ButtonTextBinder(
    val button: MaterialButton
) : (CharSequence) -> Unit {
    fun applyText(text: CharSequence) {
        button.text = text
    }

    override fun invoke(text: CharSequence) {
        applyText(text)
    }
}
