package app.delivery

import app.net2.Result
import kotlinx.coroutines.runBlocking
import java.io.IOException

/**
 * Blocking check of a booking's reassignment state, for callers on a plain thread. A failed
 * query throws, so the caller can fall back to asking for a reassign reason.
 */
class ReassignStatusTask(private val wid: String) {

    class Status(val state: String, val content: String)

    @Throws(IOException::class)
    fun fetch(): Status = when (val result = runBlocking { BookStateApi().queryState(wid) }) {
        is Result.Success -> Status(result.data.state, result.data.content)
        is Result.Failure -> throw IOException(result.error)
    }
}
