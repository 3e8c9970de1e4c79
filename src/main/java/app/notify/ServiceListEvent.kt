package app.notify

/** Posted on the EventBus once the service lists are loaded (from the server or the store). */
class ServiceListEvent private constructor() {
    companion object {
        fun create() = ServiceListEvent()
    }
}
