package app.api

/**
 * A blocking API call: execute runs the request on the calling thread and returns its parsed
 * result, or throws on a failed call.
 */
abstract class ApiRequest {
    abstract fun execute(): Any?
}
