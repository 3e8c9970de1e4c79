/*
 * Immutable queue item for DispatchListState's mlist, printed under the label MListData when
 * logged.
 */
package app.state

data class MListEntry(
    val bookId: String,
    val workId: String,
    val expiredTimestamps: Long
) {
    override fun toString(): String {
        return "MListData(bookId=$bookId, workId=$workId, expiredTimestamps=$expiredTimestamps)"
    }
}
