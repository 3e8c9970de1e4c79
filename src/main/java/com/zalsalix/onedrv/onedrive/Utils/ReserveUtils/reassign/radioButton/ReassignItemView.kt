/*
 * Base card for one reassignment reason. Subclasses inflate their layout and set conditionMet in
 * bind, and restyle themselves in applyChecked. Selection lives in checkedState, and
 * setLifecycleOwner observes it to call applyChecked, so setChecked changes the UI only after an
 * owner is attached.
 */
package com.zalsalix.onedrv.onedrive.Utils.ReserveUtils.reassign.radioButton

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.delivery.ReassignFeeRequest

abstract class ReassignItemView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    protected lateinit var bookWorkId: String

    protected lateinit var reassignReasonBean: ReassignFeeRequest.ReassignReasonBean

    protected lateinit var lifecycleCoroutineScope: LifecycleCoroutineScope

    /**
     * Throws if read before a subclass's bind has assigned reassignReasonBean.
     */
    val reassignBean: ReassignFeeRequest.ReassignReasonBean
        get() = reassignReasonBean

    /** ===== checked 狀態（UI 用） ===== */
    private val checkedState = MutableLiveData(false)

    /** ===== 條件狀態 ===== */
    protected val conditionMet = MutableLiveData<Boolean>(false)

    /**
     * Read-only view of conditionMet, so only subclasses can change whether the option is
     * satisfied.
     */
    val conditionMetLiveData: LiveData<Boolean>
        get() = conditionMet

    fun setChecked(checked: Boolean) {
        // setValue must be called on the main thread.
        checkedState.setValue(checked)
    }

    /** ===== Activity ===== */
    fun setLifecycleOwner(activity: AppCompatActivity) {
        // Each call adds another observer. The current value, false at first, is delivered once
        // the activity is active, so bind must already have run by then.
        checkedState.observe(activity) {checked ->
            applyChecked(checked)
        }
    }

    /** ===== 初始化 ===== */
    abstract fun bind(
        bookWorkId: String,
        data: ReassignFeeRequest.ReassignReasonBean,
        lifecycleCoroutineScope: LifecycleCoroutineScope
    )

    /** ===== Checked UI ===== */
    abstract fun applyChecked(checked: Boolean)
}
