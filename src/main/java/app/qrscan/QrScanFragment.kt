/*
 * Runs a QR scanning screen: it gets the camera permission, drives the scanner view, passes each
 * decoded text to the shared view model and reacts to the result the view model publishes. On
 * resume the fragment either starts the scanner, explains the permission in a dialog, or asks the
 * system for it. The answers from the permission request and from the settings screen both lead
 * back to starting the scanner or showing the dialog again. The scanning flag is shared by
 * onPause, onResume, startScanner and onScanResult so the camera is stopped and restarted in step
 * with the lifecycle. A result with a non-empty pin12 moves to the next fragment, and any other
 * result shows an error dialog whose button scans again.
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
import app.net2.Result
import com.zalsalix.onedrv.onedrive.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class QrScanFragment : Fragment() {

    /**
     * Both launchers are registered in onCreate because the Activity Result API needs registration
     * before the fragment is started; launching one before onCreate would touch an uninitialized
     * lateinit.
     */
    private lateinit var requestCameraPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var goSettingPermissionLauncher: ActivityResultLauncher<Intent>
    lateinit var rootBinding: ScannerFormBinding

    private var flashPending = false
    /**
     * True from startScanner until onPause or a decoded result; onResume checks it so the camera
     * is not started twice.
     */
    private var scanning = false

    /**
     * Scoped to the activity, so the results can outlive this fragment; onViewCreated resets it
     * before observing.
     */
    private val viewModel: VehicleCheckViewModel by activityViewModels()
    /**
     * Kept so showPermissionDialog can dismiss a dialog that is still visible before it shows a
     * new one.
     */
    private var permissionDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestCameraPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            onPermissionGranted(isGranted)
        }

        goSettingPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onCameraPermissionResult(result)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootBinding = ScannerFormBinding.inflate(inflater, container, false)
        return rootBinding.root
    }

    override fun onPause() {
        super.onPause()
        // The flash and camera are only released if scanning is running, and clearing the flag
        // lets onResume start them again.
        if (scanning) {
            rootBinding.scannerView.setFlash(false)
            rootBinding.scannerView.stopCamera()
            scanning = false
            flashPending = true
        }

        (activity as? MainActivity)?.showBottomBar()
    }

    override fun onResume() {
        super.onResume()
        if (hasCameraPermission()) {
            if (!scanning) startScanner()
        } else if (shouldShowCameraRationale() && !hasCameraPermission()) {
            showPermissionDialog()
        } else {
            requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
        (activity as? MainActivity)?.hideBottomBar()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rootBinding.header.titleText.text = "解除司機QR碼"

        rootBinding.header.backButton.setOnClickListener {
            onCloseClick(it)
        }

        rootBinding.optionsContainer.visibility = View.GONE

        rootBinding.toggleSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onFlashToggled(buttonView, isChecked)
        }

        // Called before the observer is attached, so the observer starts from the reset state.
        viewModel.reset()

        viewModel.results
            .observe(viewLifecycleOwner) { result: Result<UserData>? ->
                onScanResultChanged(result)
            }
    }

    private fun startScanner() {
        rootBinding.scannerView.startCamera()
        // Every decoded code goes to onScanResult, which stops the camera, so one scan yields one
        // fetch.
        rootBinding.scannerView.setResultHandler { onScanResult(it!!) }
        scanning = true

        // The flash is set after a 500 ms wait so the camera has time to open, and it follows the
        // switch, so a flash that was on before a pause comes back; errors are swallowed.
        lifecycleScope.launch (Dispatchers.Main){
            delay(500L)
            try {
                rootBinding.scannerView.setFlash(rootBinding.toggleSwitch.isChecked)
            } catch (e: Exception) {
                // failures while setting the flash are ignored
            }
        }
    }

    /**
     * A detached fragment has no context, so the comparison is against null and the result is
     * false.
     */
    private fun hasCameraPermission(): Boolean =
        context?.let { ContextCompat.checkSelfPermission(it, Manifest.permission.CAMERA) } == PackageManager.PERMISSION_GRANTED

    //相機權限狀態變化
    private fun onPermissionGranted(isGranted: Boolean) {
        if (isGranted) {
            startScanner()
        } else {
            showPermissionDialog()
        }
    }

    private fun shouldShowCameraRationale(): Boolean =
        activity?.let { ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.CAMERA) } ?: true

    //權限設定dialog
    private fun showPermissionDialog() {
        // Dismissing the earlier dialog keeps repeated denials from stacking dialogs.
        permissionDialog?.takeIf { it.isShowing }?.dismiss()
        permissionDialog = MessageDialogs.showDialog(
            context,
            "相機權限",
            "如果需要掃QR碼，需要相機權限",
            "前往設定",
            {openAppSettings()},
            "返回",
            { returnToPrevious() }
        )
        permissionDialog?.show()
    }

    private fun openAppSettings() {
        val intent = Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            data = Uri.fromParts("package", "com.example.onedrive", null)
        }
        // The settings screen reports no permission outcome, so onCameraPermissionResult checks
        // the permission again and ignores the result.
        goSettingPermissionLauncher.launch(intent)
    }

    private fun returnToPrevious() {
        closeScanner()
    }

    private fun onCameraPermissionResult(result: ActivityResult) {
        if (hasCameraPermission()) {
            startScanner()
        } else {
            showPermissionDialog()
        }
    }

    //QR掃成功
    private fun onScanResult(result: com.google.zxing.Result) {
        Log.d("QR_SCANNER", result.text)
        // The camera is stopped before the fetch so no more decodes arrive while it runs.
        rootBinding.scannerView.setFlash(false)
        rootBinding.scannerView.stopCamera()
        scanning = false

        lifecycleScope.launch (Dispatchers.Main){
            // The outcome of the fetch reaches this fragment only through the results observer.
            viewModel.fetchCarStatus(result.text)
        }
    }

    private fun observeScanResult(result: Result<UserData>?) {

        if (result == null) return
        // The first lambda gets the UserData on success and the second gets the error text.
        result.fold( { onScanSuccess(it)}, {onScanError(it)})

    }

    private fun onScanSuccess(it: UserData) {

        // An empty pin12 counts as unpaired: the error is shown and the view model is reset so the
        // next scan starts fresh.
        if (it.pin12.length > 0) {
            val activity = activity as? MainActivity
            activity?.replaceFragment(TeamEditFragment())
        } else {
            showErrorDialog("QR碼未配對")
            viewModel.reset()
        }
    }

    private fun onScanError(it: String) {
        showErrorDialog(it)
    }

    //qr錯誤提示
    private fun showErrorDialog(message: String) {
        // The only button calls retryScan, which restarts the camera.
        MessageDialogs.showMessageWithButton(context,
            "錯誤提示",
            message,
            "確定",
             { retryScan() }
        ).show()
    }

    private fun retryScan() {
        startScanner()
    }

    //關閉掃描
    private fun closeScanner() {
        val activity = activity as? MainActivity
        activity?.goBack()
    }

    private fun onCloseClick(view: View){
        closeScanner()
    }

    private fun onFlashToggled(buttonView: CompoundButton?, isChecked: Boolean){
        // The switch is also read by startScanner, so this state is applied again after each
        // restart.
        rootBinding.scannerView.setFlash(isChecked)
    }

    private fun onScanResultChanged(result: Result<UserData>?){
        observeScanResult(result)
    }
}
