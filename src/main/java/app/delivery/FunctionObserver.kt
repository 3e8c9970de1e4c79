/*
 * Adapts a plain function into a LiveData Observer, calling it with every new value.
 */
package app.delivery

import androidx.lifecycle.Observer

internal class FunctionObserver<T>(
    private val function: (T) -> Unit
) : Observer<T> {
    override fun onChanged(value: T) {
        function(value)
    }
}
