package app.dph.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import app.binding.CardItemBinding2
import app.net2.ResourceUtils
import com.zalsalix.onedrv.onedrive.R

/**
 * 回報項目
 */
class ReassignView(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

  /**
   * Reading reassignBean before bind throws UninitializedPropertyAccessException.
   */
  private lateinit var bean: MissionReportBean
  val reassignBean: MissionReportBean
    get() = bean
  private lateinit var binding: CardItemBinding2
  private val checkedState = MutableLiveData(false)

  /**
   * Binds all views in the [CardItemBinding2], and attaches it to [ReassignView].
   */
  fun bind(text: String, bean: MissionReportBean) {
    this.bean = bean
    // Inflates into this view and attaches it. bind must run before setLifecycleOwner, because the
    // observer calls updateIcon at once with the initial false, and that needs binding.
    binding = CardItemBinding2.inflate(LayoutInflater.from(context), this, true)
    binding.textView.setTextColor(ResourceUtils.getColor(context, R.color.colorTextWhite))
    binding.textView.text = text
  }

  /**
   * Update icon state based on [checked].
   */
  private fun updateIcon(checked: Boolean) {
    binding.imageView.setImageDrawable(
        ResourceUtils.getDrawable(
            context,
            if (checked) R.drawable.ic_checkbox_selected else R.drawable.ic_checkbox_normal
        )
    )
  }

  /**
   * Updates check state as [checked].
   */
  fun setChecked(checked: Boolean) {
    // LiveData.setValue must be called on the main thread. The icon changes only after
    // setLifecycleOwner and while the owner is active.
    checkedState.value = checked
  }

  /**
   * Registers lifecycle owner to [checkedState], so it will automatically update UI when
   * data is changed.
   */
  fun setLifecycleOwner(activity: AppCompatActivity) {
    checkedState.observe(activity, ::updateIcon)
  }

}
