package app.net2

/**
 * What a link or a candy check resolves to: a tab to jump to, or an alert to show.
 */
sealed class LinkResult

/** An alert text the server sent instead of a page. */
data class CandyAlert(val message: String) : LinkResult()
