package app.delivery

import app.state.GlobalState

/**
 * Restores a book reassign: asks the server for the pending book's state (blocking, so run off the
 * main thread) and gives its work id while the reassign is still running ("query"), else null.
 */
class DeliveryTask {
    fun build(): ReassignNotice.Payload? {
        if (!GlobalState.notifyManager.hasBookWid()) return null
        val wid = GlobalState.notifyManager.bookWid
        return if (ReassignStatusTask(wid).fetch().state == "query") ReassignNotice.Payload(wid) else null
    }
}
