/*
 * Writes the whole seconds left until endTime into the controller's countdownSeconds every 200 ms,
 * for a run lasting countDownInterval milliseconds.
 */
package app.delivery

import android.os.CountDownTimer

class ReassignCountdownTimer(
    private val endTime: Long,
    private val controller: ReassignDialogController,
    countDownInterval: Long
) : CountDownTimer(countDownInterval, 200) {

    override fun onTick(millisUntilFinished: Long) {
        val now = System.currentTimeMillis()
        // Integer division floors the value, so 2,500 ms left shows 2.
        val diff = ((endTime - now) / 1000).toInt()
        controller.countdownSeconds.value = diff
    }

    override fun onFinish() {
    }
}
