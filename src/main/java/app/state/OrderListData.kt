package app.state

/**
 * A book list the server asked to show, queued as the zlist by DispatchListState; func names it.
 */
data class OrderListData(val func: String)
