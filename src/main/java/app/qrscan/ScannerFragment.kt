/*
 * Runs a camera QR scanner and sends each decoded text, or a code typed by hand, to an
 * activity-scoped view model, then moves to the next screen based on the result. onResume checks
 * the camera permission and then starts scanning, shows an explanation dialog, or asks the system.
 * The permission and settings launchers come back into startScan or the same dialog. The scanning
 * flag keeps the camera from being started twice and is cleared whenever the camera stops. The
 * view model's results drive navigation or an error dialog, and that dialog's OK button starts the
 * camera again.
 */
package app.qrscan

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.binding.ScannerFormBinding
import app.dialog.MessageDialogs
import com.google.zxing.Result
import com.zalsalix.onedrv.onedrive.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ScannerFragment : Fragment() {
    lateinit var rootBinding: ScannerFormBinding
    private var flashPaused = false
    /**
     * True from startScan until a code is decoded or onPause runs; startScan returns early while
     * it is set, so the camera and handler are never set up twice.
     */
    private var scanning = false
    private lateinit var requestCameraPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var goSettingPermissionLauncher: ActivityResultLauncher<Intent>
    private var permissionDialog: Dialog? = null
    /**
     * Scoped to the host activity, so the same instance outlives this fragment's view and the
     * fragment replacements made in handleScanData.
     */
    private val viewModel: VehicleCheckViewModel by activityViewModels()

    private fun startScan() {
        if (scanning) return
        rootBinding.scannerView.startCamera()
        rootBinding.scannerView.setResultHandler { handleScanResult(it!!) }
        scanning = true

        // The flash follows the switch 500 ms after startCamera, on the main thread. Any exception
        // from setFlash is swallowed, so a flash failure never stops the scanner.
        lifecycleScope.launch(Dispatchers.Main) {
            delay(500)
            try {
                // ✅ 用 flashswitch 來同步初始狀態
                rootBinding.scannerView.setFlash(rootBinding.toggleSwitch.isChecked)
            } catch (e: Exception) {
                // 閃光燈設定失敗時忽略
            }
        }
    }

    private fun handleScanResult(result: Result) {
        onCodeScanned(result)
    }

    private fun showErrorDialog(message: String) {
        // A decoded code has already stopped the camera, so the OK callback is the only path here
        // that starts scanning again.
        MessageDialogs.showMessageWithButton(context, "錯誤提示", message, "確定") {
            // ✅ "確定" 按鈕 callback
            restartScan()
        }.show()
    }

    private fun restartScan() {
        // 重新啟動 scanner
        startScan()
    }

    private fun showCameraPermissionDialog() {  // 新增 相機權限

        // 檢查 permissionDialog 是否存在且正在顯示
        if (permissionDialog != null && permissionDialog!!.isShowing) {
            permissionDialog!!.dismiss()
        }
        // 1. 定義 navigateToSettingsLambda
        val navigateToSettingsLambda: () -> Unit = {
            openAppSettings()
        }
        // 2. 定義 navigateToHomeLambda
        val navigateToHomeLambda: () -> Unit = {
            returnToHome()
        }

        // 創建並顯示當前的主要對話框
        permissionDialog = MessageDialogs.showDialog(
            context,
            "相機權限",
            "如果需要掃QR碼，需要相機權限",
            "前往設定",
            navigateToSettingsLambda,
            "返回",
            navigateToHomeLambda
        )

        permissionDialog?.show()

    }

    // 跳轉到應用程式設定頁面
    private fun openAppSettings() {
        // Opens the app-details settings screen for a fixed package name. When the user comes
        // back, goSettingPermissionLauncher calls onPermissionResult, which checks the permission
        // again.
        val intent = Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            data = Uri.fromParts("package", "org.example.scanapp", null)
        }
        goSettingPermissionLauncher.launch(intent)
    }

    /** 「返回」按鈕 */
    private fun returnToHome() {
        (activity as? MainActivity)?.goBack()
    }

    private fun hasCameraPermission(): Boolean {
        // With no context the left side is null, the comparison is false, and a detached fragment
        // counts as lacking permission.
        return context?.let {
            ContextCompat.checkSelfPermission(it, Manifest.permission.CAMERA)
        } == PackageManager.PERMISSION_GRANTED
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The Activity Result API requires launchers to be registered before the fragment is
        // started, which is why registration happens in onCreate rather than on demand.
        requestCameraPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
                onCameraPermissionResult(isGranted)
            }

        goSettingPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                onPermissionResult(it)
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        group: ViewGroup?,
        bundle: Bundle?
    ): View {
        rootBinding = ScannerFormBinding.inflate(inflater, group, false)
        return rootBinding.root
    }

    /**
     * Turns the flash off and stops the camera before the lookup, and clears scanning so a later
     * startScan can open the camera again.
     */
    private fun onCodeScanned(result: Result) {
        Log.d("QR_SCANNER", result.text)
        rootBinding.scannerView.setFlash(false)
        rootBinding.scannerView.stopCamera()
        scanning = false

        lifecycleScope.launch(Dispatchers.Main) {
            viewModel.fetchCarStatus(result.text)  // 交給 ViewModel 處理掃描到的內容
        }
    }

    override fun onPause() {
        super.onPause()
        // Only tears the camera down if it is running; onResume checks the permission again and
        // restarts it.
        if (scanning) {
            rootBinding.scannerView.setFlash(false)
            rootBinding.scannerView.stopCamera()
            scanning = false
            flashPaused = true
        }
        (activity as? MainActivity)?.showBottomBar()
    }

    override fun onResume() {
        super.onResume()
        // On a first request the rationale is false, so the system prompt appears. After one
        // denial it is true, so the custom dialog appears. After a permanent denial it is false
        // again, and the request returns denied at once, which reaches the dialog through
        // onCameraPermissionResult.
        if (hasCameraPermission()) {
            startScan()
        } else if (shouldShowCameraRationale() && !hasCameraPermission()) {
            showCameraPermissionDialog()
        } else {
            requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
        (activity as? MainActivity)?.hideBottomBar()
    }

    /** 是否應該顯示相機權限的說明對話框 */
    private fun shouldShowCameraRationale(): Boolean {
        val activity = activity
        // Without an activity this returns true, which sends onResume to the explanation dialog
        // instead of a system request.
        return if (activity != null) {
            ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)
        } else {
            true
        }
    }

    // 觀察掃描結果
    private fun observeScanResults(result: app.net2.Result<UserData>?) {

        if (result == null) return // 如果結果為 null，直接返回

        // The failure branch hands its value to showScanError, so a failure carries a String
        // message that is shown as is.
        result.fold(
            onSuccess = { handleScanData(it) },  // 成功處理
            onFailure = { showScanError(it) }  // 錯誤處理
        )
    }

    // 處理掃描成功的業務邏輯
    private fun handleScanData(data: UserData) {
        // Clears the manual input before leaving. An empty pin12 leads to PairingFragment, and any
        // other value leads to VehicleCheckFragment.
        rootBinding.inputField.setText("")
        // 根據資料判斷下一步
        if (data.pin12.isEmpty()) {
            (activity as? MainActivity)?.replaceFragment(PairingFragment())
        } else {
            (activity as? MainActivity)?.replaceFragment(VehicleCheckFragment())
        }
    }

    // 處理掃描失敗的錯誤訊息
    private fun showScanError(message: String) {
        showErrorDialog(message)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        rootBinding.header.titleText.setText("掃司機QR碼")
        rootBinding.header.backButton.setOnClickListener { onBackClicked(it) }

        rootBinding.optionsContainer.visibility = View.VISIBLE
        rootBinding.actionButton.setOnClickListener { onManualSubmitClicked(it) }
        rootBinding.toggleSwitch.setOnCheckedChangeListener { button, isChecked ->
            onFlashChanged(button, isChecked)
        }

        // reset runs each time the view is created, before observing. The observer is tied to
        // viewLifecycleOwner, so it is removed when the view is destroyed.
        viewModel.reset()
        viewModel.results.observe(viewLifecycleOwner) { result -> onScanOutcome(result) }
    }

    /** 攝影機權限回傳 */
    private fun onCameraPermissionResult(isGranted: Boolean) {
        if (isGranted) {
            startScan()
        } else {
            showCameraPermissionDialog()
        }
    }

    /** 設定頁回來 → 再檢查 */
    private fun onPermissionResult(it: ActivityResult) {
        if (hasCameraPermission()) {
            startScan()
        } else {
            showCameraPermissionDialog()
        }
    }

    /** 點擊返回 */
    private fun onBackClicked(view: View) {
        (activity as? MainActivity)?.goBack()
    }

    /** 輸入隊編後確定 */
    private fun onManualSubmitClicked(view: View) {

        lifecycleScope.launch(Dispatchers.Main) {

            // Read inside the coroutine when it runs. Only an empty string is rejected, so
            // whitespace-only input still reaches fetchCarInfo.
            val data = rootBinding.inputField.text.toString()

            // 檢查是否有輸入隊編
            if (data.isEmpty()) {
                MessageDialogs.showMessageWithLabel(activity, "錯誤", "請輸入隊編", "確定")
                    .show()
                return@launch
            }
            viewModel.fetchCarInfo(data)
        }
    }

    /** 手電開關監聽 */
    private fun onFlashChanged(button: CompoundButton, isChecked: Boolean) {
        // Applied at once while the camera runs. startScan also reads the switch to set the flash
        // again on each start.
        rootBinding.scannerView.setFlash(isChecked)
    }

    /** 觀察掃描結果 */
    private fun onScanOutcome(result: app.net2.Result<UserData>?) {
        observeScanResults(result)
    }
}
