/*
 * Tracks which dispatch list the driver should see, using two time-stamped flags for the dph and
 * book lists, a FIFO queue of MListEntry items and a single pending OrderListData slot. Fetchers
 * flip the flags through the start and end calls, and producers fill the queue and the slot.
 * getCurrentListType chooses one of them by a fixed priority. Each change is also shown as a
 * colored debug message, but only when carpool mode and a test preference are both on.
 */
package app.state

import app.dph.ColoredMessageAction
import app.net2.PrefsHelper
import com.zalsalix.onedrv.onedrive.MainApplication
import java.util.LinkedList
import org.greenrobot.eventbus.EventBus

class DispatchListState {
    private var dphActive = false
    private var dphStartTime = 0L
    private var bookActive = false
    private var bookStartTime = 0L
    private val mlistQueue = LinkedList<MListEntry>()
    /**
     * A single slot: setZList overwrites it and pollZList empties it, while clear leaves it as it
     * is.
     */
    private var zlistData: OrderListData? = null

    fun clear() {
        dphActive = false
        dphStartTime = 0L
        bookActive = false
        bookStartTime = 0L
        mlistQueue.clear()
        // zlistData is NOT cleared
    }

    /**
     * The priority is the dph and book flags first, then the mlist queue, then the zlist slot.
     * When both flags are on, the one started earlier wins: dphStartTime 1000 and bookStartTime
     * 2000 give LIST_DPH, and equal times give LIST_BOOK.
     */
    fun getCurrentListType(): ListType {
        val dph = dphActive
        val book = bookActive
        if (dph && book) {
            return if (bookStartTime > dphStartTime) ListType.LIST_DPH else ListType.LIST_BOOK
        }
        if (dph) return ListType.LIST_DPH
        if (book) return ListType.LIST_BOOK
        if (mlistQueue.isNotEmpty()) return ListType.LIST_MLIST
        if (zlistData != null) return ListType.LIST_ZLIST
        return ListType.LIST_NONE
    }

    fun enqueueMList(data: MListEntry) {
        mlistQueue.add(data)
        logFlagChange(ListType.LIST_MLIST, true)
    }

    fun setZList(data: OrderListData) {
        zlistData = data
    }

    fun endBookList() {
        bookActive = false
        logFlagChange(ListType.LIST_BOOK, false)
    }

    fun endDph() {
        dphActive = false
        logFlagChange(ListType.LIST_DPH, false)
    }

    /**
     * Repeat calls while the flag is on return early, so the start time stays that of the first
     * activation; ending does not reset the time, but the next start overwrites it.
     */
    fun startBookList() {
        if (bookActive) return
        bookActive = true
        bookStartTime = System.currentTimeMillis()
        logFlagChange(ListType.LIST_BOOK, true)
    }

    fun startDph() {
        if (dphActive) return
        dphActive = true
        dphStartTime = System.currentTimeMillis()
        logFlagChange(ListType.LIST_DPH, true)
    }

    /**
     * Returns null on an empty queue and logs an empty value.
     */
    fun pollMList(): MListEntry? {
        val result = mlistQueue.poll()
        logStateChange(ListType.LIST_MLIST, result?.toString() ?: "")
        return result
    }

    fun pollZList(): OrderListData? {
        val result = zlistData
        zlistData = null
        logStateChange(ListType.LIST_ZLIST, result?.toString() ?: "")
        return result
    }

    private fun logFlagChange(type: ListType, enabled: Boolean) {
        logStateChange(type, enabled.toString())
    }

    /**
     * Reads the preference on every call and posts only when both carpool mode and lwidTest are
     * true.
     */
    private fun logStateChange(type: ListType, value: String) {
        val ctx = MainApplication.appContext()
        val testEnabled = PrefsHelper.readBoolean(ctx, PrefsHelper.dphVarsPrefs, "lwidTest", false)
        if (GlobalState.isCarpool() && testEnabled) {
            val msg = "ACT: SET_FLAG\nTYPE: ${type.label}\nVALUE: $value"
            EventBus.getDefault().post(ColoredMessageAction.buildColoredMessage(msg, 2))
        }
    }
}
