/*
 * Holds either a success value or an error message string, with helpers to test which case it is,
 * read either side as nullable, or fold both into one value.
 */
package app.net2

sealed class Result<out T> {

    data class Failure(val error: String) : Result<Nothing>()

    data class Success<out T>(val data: T) : Result<T>()

    val isSuccess: Boolean get() = this is Success

    val isFailure: Boolean get() = this is Failure

    fun getOrNull(): T? = when (this) {
        is Success -> data
        is Failure -> null
    }

    fun errorOrNull(): String? = when (this) {
        is Success -> null
        is Failure -> error
    }

    fun <R> fold(
        onSuccess: (T) -> R,
        onFailure: (String) -> R
    ): R = when (this) {
        is Success -> onSuccess(data)
        is Failure -> onFailure(error)
    }

    companion object
}
