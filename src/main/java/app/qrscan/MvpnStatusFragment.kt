/*
 * Gates the vehicle-check screen on a remote inspector status. Each time the fragment resumes, it
 * shows a loading dialog and asks FleetInspector about GlobalState.driverMvpn and
 * GlobalState.gprsNo. It then either reveals two navigation buttons or falls back to a
 * CarCheckService lookup shown as text. Both requests run in lifecycleScope on the main thread and
 * share the single loadingDialog reference, which showLoadingDialog and dismissLoadingDialog keep
 * in step. Failures open a dialog whose retry runs loadStatus and whose other button navigates
 * back.
 */
package app.qrscan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.binding.ButtonBarBinding
import app.dialog.MessageDialogs
import app.state.GlobalState
import com.zalsalix.onedrv.onedrive.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ui.LoadingDialog

class MvpnStatusFragment : Fragment() {

    lateinit var rootBinding: ButtonBarBinding
    /**
     * Null whenever no dialog is tracked; dismissLoadingDialog clears it, so the next show builds
     * a fresh instance.
     */
    private var loadingDialog: LoadingDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootBinding = ButtonBarBinding.inflate(inflater)
        return rootBinding.root
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so returning to this screen repeats the inspector check.
        lifecycleScope.launch(Dispatchers.Main) {
            showLoadingDialog()
            val inspector = FleetInspector()
            val result = inspector.fetchInspectorStatus(
                GlobalState.driverMvpn,
                GlobalState.gprsNo
            )
            // On failure, the retry button goes to loadStatus rather than repeating the inspector
            // call.
            result.fold(
                onSuccess = { passed ->
                    // 通過時顯示選項，否則改為查詢隊編資訊
                    if (passed) {
                        showContent()
                    } else {
                        // loadStatus launches a separate coroutine, and Dispatchers.Main queues
                        // it, so the dismiss below runs first and the new coroutine then shows its
                        // own loading dialog.
                        loadStatus()
                    }
                },
                onFailure = {
                    MessageDialogs.showDialog(
                        context,
                        "錯誤提示",
                        it,
                        "再試一次",
                        { loadStatus() },
                        "返回",
                        {
                            (activity as? MainActivity)?.navigateBack()
                        }
                    ).show()
                }
            )
            dismissLoadingDialog()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootBinding.header.titleText.text = "驗車"
        rootBinding.header.backButton.setOnClickListener {
            (activity as? MainActivity)?.navigateBack()
        }
    }

    private fun dismissLoadingDialog() {
        // Only a dialog that is still added gets dismissed, but the reference is dropped either
        // way.
        if (loadingDialog?.isAdded == true) {
            loadingDialog?.dismiss()
        }
        loadingDialog = null
    }

    private fun showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog()
        }
        // Skips show when this instance is already added, so back-to-back calls do not stack two
        // dialogs under the same tag.
        if (loadingDialog?.isAdded == false) {
            loadingDialog?.show(parentFragmentManager, "LoadingDialogFragment")
        }
    }

    private fun loadStatus() {
        // Switches the screen to text mode before the request starts, so messageView is already
        // visible while the lookup loads.
        rootBinding.primaryButton.visibility = View.GONE
        rootBinding.secondaryButton.visibility = View.GONE
        rootBinding.messageView.visibility = View.VISIBLE
        lifecycleScope.launch(Dispatchers.Main) {
            showLoadingDialog()
            val carCheck = CarCheckService()
            val result = carCheck.checkCar(
                GlobalState.nickname,
                GlobalState.driverMvpn
            )
            // For example, info with mvpn "A7" shows two lines: the team number first, then
            // info.result.
            result.fold(
                onSuccess = { info ->
                    rootBinding.messageView.text = "隊編: ${info.mvpn}\n${info.result}"
                },
                onFailure = {
                    MessageDialogs.showDialog(
                        context,
                        "錯誤提示",
                        it,
                        "再試一次",
                        { loadStatus() },
                        "返回",
                        {
                            (activity as? MainActivity)?.navigateBack()
                        }
                    ).show()
                }
            )
            dismissLoadingDialog()
        }
    }

    private fun showContent() {
        // This is the opposite of loadStatus: both buttons are shown and the message is hidden.
        // The primary button leads to ScannerFragment and the secondary to QrScanFragment.
        rootBinding.primaryButton.visibility = View.VISIBLE
        rootBinding.secondaryButton.visibility = View.VISIBLE
        rootBinding.messageView.visibility = View.GONE
        rootBinding.primaryButton.setOnClickListener {
            (activity as? MainActivity)?.navigateTo(ScannerFragment())
        }
        rootBinding.secondaryButton.setOnClickListener {
            (activity as? MainActivity)?.navigateTo(QrScanFragment())
        }
    }

}
