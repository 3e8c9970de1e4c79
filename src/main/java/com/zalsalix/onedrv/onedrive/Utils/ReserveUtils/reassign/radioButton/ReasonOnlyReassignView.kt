/*
 * Presents a reassignment option that needs no input: bind fills the card's two text views from
 * the reason bean and marks the condition met at once, and applyChecked recolors the card, icon
 * and texts for the selected or unselected state.
 */
package com.zalsalix.onedrv.onedrive.Utils.ReserveUtils.reassign.radioButton

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import app.binding.CardItemBinding
import com.zalsalix.onedrv.onedrive.R
import app.delivery.ReassignFeeRequest
import app.net2.ResourceUtils

class ReasonOnlyReassignView(context: Context) : ReassignItemView(context) {

    private lateinit var binding: CardItemBinding

    override fun bind(
        bookWorkId: String,
        data: ReassignFeeRequest.ReassignReasonBean,
        lifecycleCoroutineScope: LifecycleCoroutineScope
    ) {

        // Only reassignReasonBean is stored; bookWorkId and lifecycleCoroutineScope stay
        // uninitialized for this subclass, so reading them here would throw.
        this.reassignReasonBean = data

        binding = CardItemBinding.inflate(
            LayoutInflater.from(context),
            this,
            true
        )

        /* ================= UI ================= */
        binding.subtitleView.text = data.message
        binding.titleView.text = data.reassignFeeDesc
        // An empty reassignFeeDesc collapses the title, leaving only the message line visible.
        binding.titleView.visibility =
            if (data.reassignFeeDesc.isEmpty()) View.GONE else View.VISIBLE

        /* ================= 條件 ================= */
        // 這型一定通過，不需要輸入
        conditionMet.setValue(true)
    }

    /**
     * Uses the same colors and icons as FriendMidReassignView.applyChecked, but has no input to
     * enable or fade.
     */
    override fun applyChecked(checked: Boolean) {
        binding.run {
            cardContainer.setStrokeColor(
                ResourceUtils.getColor(
                    context,
                    if (checked) R.color.brand_green else R.color.border_gray
                )
            )
            icon.setImageDrawable(
                ResourceUtils.getDrawable(
                    context,
                    if (checked) R.drawable.ic_radio_checked_24dp else R.drawable.ic_radio_unchecked_24dp
                )
            )
            subtitleView.setTextColor(
                ResourceUtils.getColor(
                    context,
                    if (checked) R.color.brand_green_text else R.color.text_primary
                )
            )
            titleView.setTextColor(
                ResourceUtils.getColor(
                    context,
                    if (checked) R.color.brand_green_text else R.color.text_primary
                )
            )
            // The warning icon goes in the start slot; the zeros leave the other three slots
            // without a drawable.
            titleView.setCompoundDrawablesWithIntrinsicBounds(
                if (checked) R.drawable.ic_warning_outline_brand_green
                else R.drawable.ic_warning_outline_orange,
                0,
                0,
                0
            )
        }
    }
}
