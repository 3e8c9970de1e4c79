package app.delivery

/**
 * What DphRestoreTask hands to the UI: the work id of the book whose reassign is still in progress.
 */
class ReassignNotice {
    class Payload(val content: String)
}
