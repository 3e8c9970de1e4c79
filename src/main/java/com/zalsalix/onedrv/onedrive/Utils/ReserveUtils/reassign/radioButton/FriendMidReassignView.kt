/*
 * Presents a reassignment option that needs a friend's ID typed in and checks it against the
 * server as the user types. bind fills the labels from the reason bean and installs a text
 * watcher. Each edit cancels the previous search job and starts a new one, which filters the
 * input, waits one second, then calls DispatchMidRepository and routes the result to
 * onSearchResult or onSearchError. Those paths share midValue and push whether it is non-empty
 * into conditionMet. applyChecked restyles the card and enables the input only while the option is
 * selected.
 */
package com.zalsalix.onedrv.onedrive.Utils.ReserveUtils.reassign.radioButton

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import app.binding.ItemSearchBinding
import com.zalsalix.onedrv.onedrive.R
import app.delivery.DispatchMidRepository
import app.delivery.MidData
import app.delivery.ReassignFeeRequest
import app.net2.Result
import app.net2.ResourceUtils
import app.state.GlobalState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FriendMidReassignView(context: Context) : ReassignItemView(context) {

    /**
     * Assigned only in bind; applyChecked reads it, so bind must run before any checked state
     * reaches this view.
     */
    private lateinit var binding: ItemSearchBinding
    /**
     * Latest search coroutine, kept so the next edit can cancel it before launching another,
     * leaving at most one search pending.
     */
    private var searchJob: Job? = null
    /**
     * Empty whenever the input is filtered out, a lookup is pending or a lookup failed; only
     * onSearchResult writes a server value here.
     */
    private var midValue: String = ""

    /** 目前查到的 MID */
    val fetchMid: String
        get() = midValue

    override fun bind(
        bookWorkId: String,
        data: ReassignFeeRequest.ReassignReasonBean,
        lifecycleCoroutineScope: LifecycleCoroutineScope
    ) {
        // The watcher below launches on this scope, and each search sends this bookWorkId.
        this.bookWorkId = bookWorkId
        this.reassignReasonBean = data
        this.lifecycleCoroutineScope = lifecycleCoroutineScope

        binding = ItemSearchBinding.inflate(
            LayoutInflater.from(context),
            this,
            true
        )

        /* ================= 初始 UI ================= */
        binding.labelThree.text = data.message
        binding.labelOne.text = data.reassignFeeDesc
        binding.labelOne.visibility =
            if (data.reassignFeeDesc.isEmpty()) View.GONE else View.VISIBLE

        /* ================= TextWatcher ================= */
        binding.inputField.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable?) {
                // Cancelling here stops an earlier search still in its one-second delay, so only
                // the last edit made within a second reaches the server.
                searchJob?.cancel()
                searchJob = lifecycleCoroutineScope.launch(Dispatchers.Main) {
                    try {

                        // Input equal to GlobalState.driverMvpn is rejected with a prompt and
                        // clears the ID, so that value can never satisfy the option.
                        if(editable.toString() == GlobalState.driverMvpn){
                            binding.labelTwo.text = "請輸入朋友隊編"
                            midValue = ""
                            conditionMet.setValue(midValue.isNotEmpty())
                            return@launch
                        }

                        val length = editable.toString().length
                        // Only 5 or 6 characters go on to a search. For example, 4 characters
                        // fails as 4 < 5, and 7 fails as 7 >= 7; both clear the label and the ID
                        // without calling the server.
                        if (length < 5 || length >= 7) {
                            binding.labelTwo.text = ""
                            midValue = ""
                            conditionMet.setValue(midValue.isNotEmpty())
                            return@launch
                        }

                        binding.progressBar.show()

                        // Debounce
                        delay(1000)

                        // Cleared after the delay and before the request, so the previous message
                        // and ID are not kept while the new lookup runs.
                        binding.labelTwo.text = ""
                        midValue = ""
                        conditionMet.setValue(midValue.isNotEmpty())

                        // fold sends a MidData to onSearchResult or an error message to
                        // onSearchError; both run on the main dispatcher and update the views
                        // directly.
                        fetchFriend(
                            dpartner = editable.toString(),
                            bookwork = bookWorkId
                        ).fold(
                            ::onSearchResult,
                            ::onSearchError
                        )

                        // Skipped when the job is cancelled; the catch below hides the bar in that
                        // case.
                        binding.progressBar.hide()

                    } catch (e: CancellationException) {

                        // 被下一個輸入取消（正常行為，不顯示錯誤）
                        binding.progressBar.hide()
                        // Resetting to false keeps a cancelled search from leaving the option
                        // looking satisfied; the replacing job then sets its own value.
                        conditionMet.setValue(false)
                    }
                }
            }
        })
    }

    /* ================= API ================= */

    private suspend fun fetchFriend(
        dpartner: String,
        bookwork: String
    ): Result<MidData> {
        return DispatchMidRepository().fetchDispatchMid(dpartner, bookwork)
    }

    /**
     * conditionMet follows the returned mid, so a successful response with an empty mid still
     * leaves the option unsatisfied.
     */
    private fun onSearchResult(data: MidData) {
        binding.labelTwo.text = data.message
        midValue = data.mid
        conditionMet.setValue(midValue.isNotEmpty())
    }

    /**
     * The message is not shown; the label is cleared and the option is marked unsatisfied.
     */
    private fun onSearchError(message: String) {
        binding.labelTwo.text = ""
        midValue = ""
        conditionMet.setValue(false)
    }

    /* ================= Checked UI ================= */

    override fun applyChecked(checked: Boolean) {
        binding.run {
            secondCard.setStrokeColor(
                ResourceUtils.getColor(
                    context,
                    if (checked) R.color.brand_green else R.color.border_gray
                )
            )

            imageView.setImageDrawable(
                ResourceUtils.getDrawable(
                    context,
                    if (checked) R.drawable.ic_radio_checked_24dp
                    else R.drawable.ic_radio_unchecked_24dp
                )
            )

            labelThree.setTextColor(
                ResourceUtils.getColor(
                    context,
                    if (checked) R.color.brand_green_text else R.color.text_primary
                )
            )

            labelOne.setTextColor(
                ResourceUtils.getColor(
                    context,
                    if (checked) R.color.brand_green_text else R.color.text_primary
                )
            )

            labelOne.setCompoundDrawablesWithIntrinsicBounds(
                if (checked) R.drawable.ic_warning_outline_brand_green
                else R.drawable.ic_warning_outline_orange,
                0,
                0,
                0
            )

            // Disabling only blocks editing. The text and midValue are kept, so conditionMet can
            // stay true while the option is unchecked.
            inputField.isEnabled = checked
            inputField.alpha = if (checked) 1f else 0.35f
            labelTwo.alpha = if (checked) 1f else 0.35f
        }
    }

}
