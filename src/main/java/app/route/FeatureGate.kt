package app.route

import app.state.GlobalState

/**
 * Tracks, for the current work, whether the car has come within the pickup range and then left it.
 * WorkTracker feeds it each position; RideStatusCard asks whether the arrival was already seen.
 * The range is the one RideStatusCard uses: getReadTimeoutMs with sound, getConnectTimeoutMs
 * without. A new work id starts over.
 */
object FeatureGate {
    private var workId = ""
    private var arrived = false
    private var alerted = false
    private var pending = false

    @JvmStatic
    @Synchronized
    fun update(workId: String, soundEnabled: Boolean, distM: Int) {
        if (workId != this.workId) {
            this.workId = workId
            arrived = false
            alerted = false
            pending = false
        }
        val range = if (soundEnabled) GlobalState.getReadTimeoutMs() else GlobalState.getConnectTimeoutMs()
        if (distM < range) {
            arrived = true
        } else if (arrived && !alerted) {
            // Left the pickup range after arriving: ask once whether the passenger boarded.
            pending = true
        }
    }

    /** True once per work, on the first update after the car left the pickup range. */
    @JvmStatic
    @Synchronized
    fun shouldAlert(): Boolean {
        if (!pending) return false
        pending = false
        alerted = true
        return true
    }

    /** True once the car has been within the pickup range for the current work. */
    @JvmStatic
    @Synchronized
    fun isOnDutyNotice(): Boolean = arrived && workId == GlobalState.activeWorkId
}
