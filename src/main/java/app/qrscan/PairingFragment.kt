/*
 * Runs a two-step pairing form inside one layout. The member step takes an ID in editText, and the
 * confirm step echoes it in hintView and submits it through the activity-scoped
 * VehicleCheckViewModel. showMemberStep and showConfirmStep each rewire the header back button and
 * the shared titleView action button, and toggle which container is visible. PairInputWatcher
 * keeps that button disabled while the input is empty, and an observer on viewModel.results
 * navigates back when the value becomes null. The activity's bottom bar stays hidden while this
 * fragment is resumed.
 */
package app.qrscan

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.binding.EditFormBinding
import app.dialog.MessageDialogs
import app.net2.KeyboardUtils
import app.net2.Result
import com.zalsalix.onedrv.onedrive.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PairingFragment : Fragment() {

    lateinit var rootBinding: EditFormBinding

    /**
     * Scoped to the activity, so results and reset are shared with other fragments using this
     * ViewModel and outlive this fragment.
     */
    private val viewModel: VehicleCheckViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootBinding = EditFormBinding.inflate(inflater, container, false)
        return rootBinding.root
    }

    override fun onPause() {
        // Paired with onResume, so the bottom bar comes back whenever this screen leaves the
        // foreground.
        super.onPause()
        (activity as? MainActivity)?.showBottomBar()
    }

    override fun onResume() {
        super.onResume()
        (activity as? MainActivity)?.hideBottomBar()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 顯示第一步：成員資訊
        showMemberStep()

        // 監聽 EditText 的文字變化
        rootBinding.editText.addTextChangedListener(PairInputWatcher(this))

        // 統一觀察原始結果，只做允許的跳轉
        viewModel.results.observe(viewLifecycleOwner) { result ->
            onPairingResult(result)
        }
    }

    /**
     * Only a null result acts; any non-null value, success or failure, leaves the current step
     * unchanged.
     */
    private fun onPairingResult(result: Result<UserData>?) {
        if (result == null) {
            // 已被 reset → 返回
            (activity as? MainActivity)?.navigateBack()
            return
        }
    }




    private fun showConfirmStep() {
        rootBinding.header.titleText.text = "確認資訊"
        // 返回鍵（重新輸入）
        rootBinding.header.backButton.setOnClickListener { showMemberStep() }
        // 切換到確認配對畫面
        rootBinding.secondContainer.visibility = View.GONE
        rootBinding.firstContainer.visibility = View.VISIBLE
        // hintView copies the typed ID, so the user confirms the same text that will be submitted.
        rootBinding.hintView.text = rootBinding.editText.text
        rootBinding.titleView.text = "確認配對"
        rootBinding.titleView.visibility = View.VISIBLE
        rootBinding.titleView.setOnClickListener {
            lifecycleScope.launch(Dispatchers.Main) {
                // 呼叫 VehicleCheckViewModel
                val id = rootBinding.editText.text.toString()
                // The raw editText content is sent untrimmed, and it is read at click time rather
                // than when this step opened.
                val result = viewModel.checkVehicle(id)
                // Success opens a dialog whose button moves on to VehicleCheckFragment; failure
                // only shows the message and stays on this step.
                result.fold(
                    onSuccess = { success ->
                        MessageDialogs.showMessageWithButton(
                            context,
                            "成功",
                            "登入成功",
                            "完成"
                        ){
                            (activity as? MainActivity)
                                ?.navigateTo(VehicleCheckFragment())
                        }.show()
                    },
                    onFailure = { message ->
                        MessageDialogs.showMessageWithLabel(
                            context,
                            "錯誤",
                            message,
                            "完成"
                        ).show()
                    }
                )
            }
        }
        KeyboardUtils.hideKeyboard(context, rootBinding.editText.windowToken)
    }

    private fun showMemberStep() {
        rootBinding.header.titleText.text = "隊員資訊"
        rootBinding.header.backButton.setOnClickListener {
            val currentResult = viewModel.results.value
            val userData = currentResult?.getOrNull()

            // A null result, a failed result and an empty pin12 all count as not yet paired.
            val hasValidPin = userData?.pin12?.isNotEmpty() == true

            // With a PIN the user leaves directly; otherwise reset is called, and any navigation
            // then comes from the results observer seeing null.
            if (hasValidPin) {
                // 已取得 PIN → 返回
                (activity as? MainActivity)?.navigateBack()
            } else {
                // 未驗證 → 清除狀態，回上一步
                viewModel.reset()
            }
        }
        rootBinding.secondContainer.visibility = View.VISIBLE
        rootBinding.firstContainer.visibility = View.GONE
        rootBinding.titleView.text = "馬上配對"
        rootBinding.titleView.visibility = View.VISIBLE
        rootBinding.titleView.setOnClickListener {
            lifecycleScope.launch(Dispatchers.Main) {
                // 進入第二步驟：顯示配對代號與確認資訊
                showConfirmStep()
            }
        }
        rootBinding.editText.requestFocus()
        KeyboardUtils.showKeyboard(context, rootBinding.editText)
    }

    /**
     * Serves both steps, since titleView is the action button in each. It only reacts to edits, so
     * before the first edit the button state comes from the layout.
     */
    class PairInputWatcher(val fragment: PairingFragment) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(editable: Editable?) {
            val input = editable?.toString().orEmpty()
            val enabled = input.isNotEmpty()

            fragment.rootBinding.titleView.isEnabled = enabled
            // For example, deleting the last character gives enabled false and alpha 0.35, and
            // typing "A" restores 1.0.
            fragment.rootBinding.titleView.alpha = if (enabled) 1.0f else 0.35f
        }
    }
}
