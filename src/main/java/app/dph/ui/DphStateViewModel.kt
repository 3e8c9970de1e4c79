/*
 * Merges two integer state streams and a locally set list into one Triple LiveData for observers.
 * The mediator starts with the sources' current values, or -5, 9 and an empty list. Each source
 * callback rewrites only its own slot of the Triple, and setList feeds the third slot by going
 * through stsStateView. As with any MediatorLiveData, the sources are observed only while
 * combinedState has an active observer.
 */
package app.dph.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class DphStateViewModel(
    stsDphState: LiveData<Int>,
    stsMeterState: LiveData<Int>
) : ViewModel() {

    // 提供單獨的 stsStateView
    private val _stsState = MutableLiveData<ArrayList<Any>>(ArrayList())
    val stsStateView: LiveData<ArrayList<Any>> = _stsState

    // 直接將默認值和初始數據傳遞給 MediatorLiveData
    private val _combinedState = MediatorLiveData<Triple<Int, Int, ArrayList<Any>>>(
        Triple(
            stsDphState.value ?: -5,
            stsMeterState.value ?: 9,
            stsStateView.value ?: ArrayList() // 正確獲取 LiveData 的值
        )
    )
    val combinedState: LiveData<Triple<Int, Int, ArrayList<Any>>> = _combinedState

    init {
        // 監聽 stsDphState
        _combinedState.addSource(stsDphState) { value ->
            updateDphState(value)
        }
        // 監聽 stsMeterState
        _combinedState.addSource(stsMeterState) { value ->
            updateMeterState(value)
        }
        // 監聽 stsStateView
        _combinedState.addSource(stsStateView) { list ->
            updateList(list)
        }
    }

    // 更新狀態時的方法，確保更新狀態並通知
    private fun updateDphState(dphState: Int) {
        // The elvis return cannot trigger once the initial Triple is set; e.g. a dph value of 3
        // arriving over (-5, 9, []) yields (3, 9, []).
        val currentState = _combinedState.value ?: return
        _combinedState.value = Triple(dphState, currentState.second, currentState.third)
    }

    private fun updateMeterState(meterState: Int) {
        val currentState = _combinedState.value ?: return
        _combinedState.value = Triple(currentState.first, meterState, currentState.third)
    }

    private fun updateList(list: ArrayList<Any>?) {
        if (list == null) return
        val currentState = _combinedState.value ?: return
        _combinedState.value = Triple(currentState.first, currentState.second, list)
    }

    // 用於設置 stsStateView 的值
    fun setList(list: ArrayList<Any>) {
        // Uses setValue, so this must be called on the main thread.
        _stsState.value = list
    }

    // ViewModel 的 Factory 類
    class Factory(
        private val stsDphState: LiveData<Int>,
        private val stsMeterState: LiveData<Int>
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Only DphStateViewModel and its supertypes pass this check, and the new instance
            // shares the factory's two LiveData sources.
            if (modelClass.isAssignableFrom(DphStateViewModel::class.java)) {
                return DphStateViewModel(stsDphState, stsMeterState) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
