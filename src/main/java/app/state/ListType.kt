package app.state

/**
 * Which dispatch list the driver is being shown; label is the name written to the state log.
 */
enum class ListType(val label: String) {
    LIST_NONE("none"),
    LIST_DPH("dph"),
    LIST_BOOK("book"),
    LIST_MLIST("mlist"),
    LIST_ZLIST("zlist"),
}
