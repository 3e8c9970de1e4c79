package app.net2

sealed class Result {

    data class Failure(val error: Any?) : Result()

    data class Success(val data: Any?) : Result()

    val isSuccess: Boolean get() = this is Success

    val isFailure: Boolean get() = this is Failure

    /**
     * Returns null both for Failure and for a Success holding null, so null alone does not tell
     * them apart.
     */
    fun getOrNull(): Any? = when (this) {
        is Success -> data
        is Failure -> null
    }

    fun errorOrNull(): Any? = when (this) {
        is Success -> null
        is Failure -> error
    }

    fun <R> fold(
        onSuccess: (Any?) -> R,
        onFailure: (Any?) -> R
    ): R = when (this) {
        is Success -> onSuccess(data)
        is Failure -> onFailure(error)
    }

    companion object
}
