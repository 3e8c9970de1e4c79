/*
 * Resolves a driver's activation state and an optional recommender, then forwards both to
 * UploadLicenseActivity and closes itself. On start it shows a loading dialog and loads the
 * license record from LicenseChecker using the stored UUID. It then joins a recommender taken from
 * the intent's "event" bundle and opens the upload page. The ID-number dialogs, QR scanner and
 * camera-permission flow all submit through PakJoinCheck, and every result lands in
 * handleRecommendResult. That method stores the recommender in prefs and updates the radio group
 * and buttons. recommendedInfo is shared state: joins write it and openUploadLicense reads it.
 */
package com.zalsalix.onedrv.onedrive.ui.register

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import widget.StepIndicator
import app.support.BaseActivity
import com.zalsalix.onedrv.onedrive.CornerEditText
import com.zalsalix.onedrv.onedrive.R
import app.net2.LoginConfig
import app.net2.PrefsHelper
import app.net2.ResourceUtils
import app.net2.Result
import app.binding.SettingsFormBinding
import app.dialog.ConfirmDialog
import app.dialog.MessageDialogs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.license.DriverInfo
import app.license.LicenseInfo
import app.license.RecommenderInfo
import loading.DialogFactory
import logging.Logger2
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.json.JSONObject
import driver.register.LicenseChecker
import driver.register.PakJoinCheck
import driver.register.PakJoinInfo
import app.state.GlobalState

class RecommendActivity : BaseActivity() {

    /**
     * Inflated first in onCreate; every other setup step touches views through it.
     */
    private lateinit var rootBinding: SettingsFormBinding

    /**
     * Set from the intent's ordinal in readIntentExtras, so it must not be read before that call.
     */
    private lateinit var loginState: LoginConfig.LoginState
    private var fromStartPage: Boolean = false

    /**
     * Read only in submitScannedCode, where a non-empty idNumber is used instead of the stored
     * pin10.
     */
    private var recommenderInfo: DriverInfo? = null
    /**
     * Written only by successful joins; when set it replaces the license record's own recommender
     * in the forwarded intent, and a non-empty recommender enables firstButton.
     */
    private var recommendedInfo: RecommenderInfo? = null
    /**
     * Comes from the launching intent and is passed on unchanged to the upload page.
     */
    private var isChangeLicense = false

    /**
     * Stays null until the license check succeeds; openUploadLicense does nothing while it is
     * null, so a failed load keeps this screen open.
     */
    private var driverLicenseInfo: LicenseInfo? = null

    /**
     * Built on first use by showLoading or dismissLoading, so the activity is fully created before
     * the dialog exists.
     */
    private val loadingDialog: Dialog by lazy { createLoadingDialog() }

    /**
     * Both launchers are assigned in registerLaunchers during onCreate, because
     * registerForActivityResult must run before the activity is started.
     */
    private lateinit var cameraPermissionLauncher : ActivityResultLauncher<String>
    private lateinit var requestSettingLauncher : ActivityResultLauncher<Intent>

    /**
     * Order matters: the binding must exist before the banner and listeners are attached. The
     * extras must be read before any coroutine uses them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rootBinding = SettingsFormBinding.inflate(layoutInflater)
        setContentView(rootBinding.root)

        // The callback is added disabled, so it never intercepts back presses and the default back
        // handling still applies.
        this.onBackPressedDispatcher.addCallback(this, false) {  }

        registerLaunchers()
        addBannerView()
        readIntentExtras()
        bindRadioListener()

        rootBinding.radioGroup.visibility = View.INVISIBLE
        rootBinding.secondButton.visibility = View.INVISIBLE
        rootBinding.firstButton.visibility = View.INVISIBLE
        rootBinding.actionButton.visibility = View.VISIBLE

        // The license load must finish before the event join, because the join sends the license's
        // ID number. openUploadLicense runs last so the forwarded intent carries both results.
        lifecycleScope.launch(Dispatchers.Main) {
            showLoading()
            loadLicenseInfo()
            loadRecommenderFromEvent()
            openUploadLicense()
            dismissLoading()
        }

    }

    /**
     * A reused instance gets the new event here. The license record from the first load is kept,
     * and no loading dialog is shown during this pass.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Kept, so the event below is read from this intent.
        setIntent(intent)

        lifecycleScope.launch(Dispatchers.Main) {
            loadRecommenderFromEvent()
            openUploadLicense()
        }
    }

    /**
     * On success it only stores the record; on failure it shows a blocking retry dialog and leaves
     * driverLicenseInfo as it was.
     */
    private suspend fun loadLicenseInfo() {
        val checkStatus = fetchRegistrationState()

        checkStatus.getOrNull()?.let {
            driverLicenseInfo = it
        }

        // Not cancellable, so the user can only retry or stay on this screen; retry reloads the
        // license and goes on as onCreate does.
        checkStatus.errorOrNull()?.let {
            val dialog = MessageDialogs.showMessageWithButton(
                this@RecommendActivity,
                "錯誤",
                "無法取得開通資料",
                "重試"
            ){ retryLoadLicense() }

            dialog.setCancelable(false)
            dialog.show()
        }
    }

    /**
     * The UUID defaults to an empty string when it is absent from prefs; the !! throws only if
     * readString itself returns null.
     */
    private suspend fun fetchRegistrationState(): Result<LicenseInfo> {
        val uuid = PrefsHelper.readString(
            this,
            PrefsHelper.dphVarsPrefs,
            "UUID",
            ""
        )
        return LicenseChecker().checkLicense(
            GlobalState.gprsNo,
            uuid!!
        )
    }

    /**
     * Returns without a network call when the intent has no usable event. Failed or unsuccessful
     * joins are dropped silently, leaving recommendedInfo as before.
     */
    private suspend fun loadRecommenderFromEvent() {
        val pakJoinCheck = PakJoinCheck()

        val eventRecommender = parseEventRecommender() ?: return

        val result = pakJoinCheck.joinWithMember(
            GlobalState.gprsNo,
            driverLicenseInfo?.driverInfo?.idNumber
                ?: "",
            eventRecommender
        )

        result.getOrNull()?.let {
            if (it.isSuccess) {
                recommendedInfo = it.recommenderInfo
            }
        }
    }

    /**
     * Repeats the onCreate sequence without the loading dialog; it is reachable only from the
     * failure dialog in loadLicenseInfo.
     */
    private fun retryLoadLicense() {
        lifecycleScope.launch(Dispatchers.Main) {
            loadLicenseInfo()
            loadRecommenderFromEvent()
            openUploadLicense()
        }
    }

    /**
     * Needs a bundle extra "event" holding string keys "page" and "param". Only page
     * "upgradeResult" is parsed, with param as a JSON object. Any missing key or other page yields
     * null.
     */
    private fun parseEventRecommender(): RecommenderInfo? {

        val event = intent.getBundleExtra("event") ?: return null
        val page  = event.getString("page")       ?: return null
        val param = event.getString("param")      ?: return null

        return if (page == "upgradeResult") {

            // onSuccess returns the parsed value straight out of the function. The trailing null
            // is reached only after a parse failure, which also shows an error dialog.
            kotlin.runCatching {  RecommenderInfo.fromJson(JSONObject(param)) }
                .onSuccess { return it }
                .onFailure {
                    it.printStackTrace()
                    MessageDialogs.showMessage(this,
                        "錯誤",
                        "推薦碼解析錯誤"
                    ).show()
                }

            null
        } else null
    }

    private fun readIntentExtras() {
        // A missing extra falls back to WAIT_UPLOAD; an int outside the enum's ordinal range
        // throws an index exception.
        loginState = LoginConfig.LoginState.entries.toTypedArray()[intent.getIntExtra("LOGIN_STATE", LoginConfig.LoginState.WAIT_UPLOAD.ordinal)]
        fromStartPage = intent.getBooleanExtra("FROM_START_PAGE", false)
        isChangeLicense = intent.getBooleanExtra("UPLOAD_IS_CHANGE_LICENSE", false)
    }

    // 帶著開通資料前往上傳證件頁
    private fun openUploadLicense() {
        // Nothing is forwarded until the license record exists.
        val it = driverLicenseInfo ?: return

        val intent = Intent(this, UploadLicenseActivity::class.java).apply {
            putExtra("UPLOAD_LICENSE_STATE", it.licenseState)
            putExtra("UPLOAD_LICENSE_REVIEW_MSG", it.reviewMsg)
            putExtra("UPLOAD_DRIVER_INFO", it.driverInfo)
            // An event or dialog recommender takes precedence; otherwise the one already stored on
            // the license record is sent.
            putExtra("UPLOAD_RECOMMENDED_INFO", recommendedInfo ?: it.recommendedInfo)
            putExtra("UPLOAD_IS_CHANGE_LICENSE", isChangeLicense)
        }
        this.startActivity(intent)
        // Finishing removes this screen from the back stack, so back from the upload page does not
        // return here.
        this.finish()
    }

    /**
     * Handles three outcomes in priority order: success, then a request for more input, then a
     * plain message for everything else.
     */
    private fun handleRecommendResult(result: PakJoinInfo) {
        when {
            result.isSuccess -> {
                rootBinding.radioGroup.check(rootBinding.firstRadio.id)

                rootBinding.actionButton.text = result.displayText
                recommendedInfo =  result.recommenderInfo

                // Saves the recommender to recommenderPrefs with a save time. submitScannedCode
                // later reads the stored pin10 as its fallback identity.
                PrefsHelper.writeString(this@RecommendActivity, PrefsHelper.recommenderPrefs, "pin10", result.recommenderInfo.pin10)
                PrefsHelper.writeString(this@RecommendActivity, PrefsHelper.recommenderPrefs, "recommender", result.recommenderInfo.recommender)
                PrefsHelper.writeString(this@RecommendActivity, PrefsHelper.recommenderPrefs, "pkgcode", result.recommenderInfo.pkgCode)
                PrefsHelper.writeString(this@RecommendActivity, PrefsHelper.recommenderPrefs, "pkggroup", result.recommenderInfo.pkgGroup)
                PrefsHelper.writeString(this@RecommendActivity, PrefsHelper.recommenderPrefs, "msg", result.recommenderInfo.msg)
                PrefsHelper.writeLong(this@RecommendActivity, PrefsHelper.recommenderPrefs, "timestamps", System.currentTimeMillis())

                rootBinding.firstButton.isEnabled = true
                rootBinding.firstButton.alpha = 1f
                rootBinding.radioGroup.visibility =  View.GONE
                rootBinding.secondButton.visibility = View.GONE

            }
            // A member record opens the member ID dialog; failing that, a non-empty refUrl opens
            // the URL dialog. A null or empty URL shows nothing.
            result.isNeedInput -> {

                val member = result.inputRecommenderInfo

                if (member != null) {

                    buildInputRecommenderDialog(member).show()

                } else {
                    val url = result.refUrl

                    if (url != null) {
                        if (url.isEmpty()) {
                            return
                        }

                        buildRefUrlDialog(url).show()
                    }
                }
            }
            else -> {
                MessageDialogs.showMessage(
                    this,
                    "提示",
                    result.message
                ).show()
            }
        }
    }

    /**
     * Collects an ID number and submits it through joinWithMember with the given member. The
     * dialog stays open until the input passes the pattern or the user cancels.
     */
    private fun buildInputRecommenderDialog(info: RecommenderInfo): Dialog {
        val confirmDialog = ConfirmDialog(this)

        confirmDialog.setTitle("請輸入身分證號，檢查可用優惠")

        val editText = CornerEditText(this).apply {
            this.setCornerRadius(10)
            this.setStrokeWidth(3)
            this.setPadding(15, 15, 15, 15)
            this.setTextColor(ResourceUtils.getColor(this@RecommendActivity, R.color.deep_pink))
            this.setBackgroundColor(ResourceUtils.getColor(this@RecommendActivity, R.color.S_F_background))
            this.setPadding(20, 20, 20, 20)
            this.hint = "請在此輸入"
            this.setHintTextColor(ResourceUtils.getColor(this@RecommendActivity, R.color.S_F_bg))
            this.gravity = Gravity.CENTER
        }
        confirmDialog.addContent(editText)

        // "確認" 按鈕：檢查 editText 是否符合身分證號格式
        confirmDialog.addButton(
            ConfirmDialog.createTextView(this, "確認", ResourceUtils.getColor(this, R.color.green)),
        ) { dialog, _ ->
            val input = editText.text.toString()
            // 正規表示式：一個大寫英文字，接著 1 或 2，再 8 碼數字
            val regex = "^[A-Z]{1}[1-2]{1}[0-9]{8}$".toRegex()
            // For example, "A123456789" passes; "a123456789" (lowercase) and "A323456789" (third
            // character not 1 or 2) fail and only turn the border red.
            if (!regex.matches(input)) {
                // 若不符合，則將文字框外框設為紅色
                editText.setStrokeColor(ResourceUtils.getColor(this, R.color.red))
            } else {
                // 符合則關閉 Dialog 並送出
                dialog.dismiss()
                try {
                    // Submission only launches a coroutine. The catch covers exceptions thrown
                    // while launching, not failures inside the network call.
                    submitRecommenderInfo(editText.text!!.toString(), info)
                } catch (e: Exception) {
                    Logger2.logException( e)
                }
            }
        }

        // "取消" 按鈕
        confirmDialog.addButton(
            ConfirmDialog.createTextView(this, "取消", ResourceUtils.getColor(this, R.color.green)),
        ) { dialog, _ ->
            dialog.dismiss()
        }

        // Not cancellable, so only the two buttons can close it.
        confirmDialog.setCancelable(false)

        return confirmDialog.dialog
    }

    /**
     * Same input and validation as buildInputRecommenderDialog, but the ID number is submitted
     * with refUrl through joinByRef.
     */
    private fun buildRefUrlDialog(refUrl: String): Dialog {
        val confirmDialog = ConfirmDialog(this)

        confirmDialog.setTitle("請輸入身分證號，檢查可用優惠")

        val editText = CornerEditText(this).apply {
            this.setCornerRadius(10)
            this.setStrokeWidth(3)
            this.setPadding(15, 15, 15, 15)
            this.setTextColor(ResourceUtils.getColor(this@RecommendActivity, R.color.deep_pink))
            this.setBackgroundColor(ResourceUtils.getColor(this@RecommendActivity, R.color.S_F_background))
            this.setPadding(20, 20, 20, 20)
            this.hint = "請在此輸入"
            this.setHintTextColor(ResourceUtils.getColor(this@RecommendActivity, R.color.S_F_bg))
            this.gravity = Gravity.CENTER
        }
        confirmDialog.addContent(editText)

        // "確認" 按鈕：檢查 editText 是否符合身分證號格式
        confirmDialog.addButton(
            ConfirmDialog.createTextView(this, "確認", ResourceUtils.getColor(this, R.color.green)),
        ) { dialog, _ ->
            val input = editText.text.toString()
            // 正規表示式：一個大寫英文字，接著 1 或 2，再 8 碼數字
            val regex = "^[A-Z]{1}[1-2]{1}[0-9]{8}$".toRegex()
            if (!regex.matches(input)) {
                // 若不符合，則將文字框外框設為紅色
                editText.setStrokeColor(ResourceUtils.getColor(this, R.color.red))
            } else {
                // 符合則關閉 Dialog 並送出
                dialog.dismiss()
                try {
                    submitRecommenderCode(editText.text!!.toString(), refUrl)
                } catch (e: Exception) {
                    Logger2.logException( e)
                }
            }
        }

        // "取消" 按鈕
        confirmDialog.addButton(
            ConfirmDialog.createTextView(this, "取消", ResourceUtils.getColor(this, R.color.green)),
        ) { dialog, _ ->
            dialog.dismiss()
        }

        confirmDialog.setCancelable(false)

        return confirmDialog.dialog
    }

    /**
     * The two radios switch which button is usable. Picking secondRadio disables secondButton,
     * hides actionButton and enables firstButton. Picking firstRadio reverses the first two, and
     * firstButton depends on whether a recommender exists.
     */
    private fun bindRadioListener() {
        rootBinding.radioGroup.setOnCheckedChangeListener { _, checkedId ->

            with(rootBinding) {

                when (checkedId) {
                    secondRadio.id -> {

                        secondButton.alpha = 0.2f
                        secondButton.isEnabled = false

                        actionButton.visibility = View.INVISIBLE

                        firstButton.isEnabled = true
                        firstButton.alpha = 1f
                    }

                    firstRadio.id -> {

                        secondButton.alpha = 1f
                        secondButton.isEnabled = true

                        actionButton.visibility = View.VISIBLE

                        // 尚無推薦人時停用 firstButton
                        val isOrignalRecommender = recommendedInfo == null || recommendedInfo?.recommender?.isEmpty() == true
                        // For example, a recommender of "" or no recommendedInfo leaves
                        // firstButton disabled at alpha 0.2.
                        firstButton.isEnabled = !isOrignalRecommender
                        firstButton.alpha = if (isOrignalRecommender) 0.2f else 1f
                    }
                }
            }
        }
    }

    /**
     * input may be null, as from submitScannedCode. A failed call yields no result and no
     * feedback, and the loading dialog is dismissed either way.
     */
    private fun submitRecommenderCode(input: String?, refUrl: String) {
        lifecycleScope.launch(Dispatchers.Main) {
            showLoading()
            PakJoinCheck().joinByRef(
                GlobalState.gprsNo,
                input, refUrl
            ).run {
                getOrNull()?.let {
                    handleRecommendResult(it)
                }
            }
            dismissLoading()
        }
    }

    private fun submitRecommenderInfo(input: String, member: RecommenderInfo?) {
        // A null member skips the call with no feedback.
        if (member == null) return

        lifecycleScope.launch(Dispatchers.Main) {
            showLoading()
            PakJoinCheck().joinWithMember(
                GlobalState.gprsNo,
                input, member
            ).run {
                getOrNull()?.let {
                    handleRecommendResult(it)
                }
            }
            dismissLoading()
        }
    }

    private fun addBannerView() {
        // A five-step indicator showing step 1, appended to the form's layout.
        val bannerLoader = StepIndicator(this@RecommendActivity, 5)
        bannerLoader.setCurrentStep(1)
        rootBinding.layout.addView(bannerLoader.view)
    }

    /**
     * The scanner is a square 90% of the shorter screen side; on a 1080×2400 display that is (1080
     * × 0.9) = 972 px.
     */
    private fun showQrScanner() {
        val displayMetrics = resources.displayMetrics
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels

        // 取得較小的邊長，並乘上 0.9
        val smallerSide = minOf(width, height)
        val side = (smallerSide * 0.9).toInt()

        // 建立 ConfirmDialog，標題設為 "請掃描推薦QR碼"
        val confirmDialog = ConfirmDialog(this)
        confirmDialog.setTitle("請掃描推薦QR碼")

        // 建立 ZXingScannerView，並依據上面計算的正方形邊長設定LayoutParams
        val scannerView = ZXingScannerView(this).apply {
            // The camera starts before the dialog is shown. On a scan the handler closes the
            // dialog, submits the text and then stops the camera.
            startCamera()
            setResultHandler { result ->
                // 取得掃描結果後，關閉 Dialog
                confirmDialog.dialog.dismiss()
                // 以掃描到的內容送出推薦
                submitScannedCode(result.text)
                stopCamera()
            }
        }
        val layoutParams = LinearLayout.LayoutParams(side, side).apply {
            gravity = Gravity.CENTER
        }
        scannerView.layoutParams = layoutParams

        // 在 Dialog 內部加入 scannerView
        confirmDialog.addContent(scannerView)

        confirmDialog.setCancelable(false)

        // 新增「返回」按鈕
        confirmDialog.addButton(
            ConfirmDialog.createTextView(this, "返回", ResourceUtils.getColor(this, R.color.green)),
        ) { dialog, _ ->
            dialog.dismiss()
            // Stopping here releases the camera when the user leaves without scanning.
            scannerView.stopCamera()
        }

        // 顯示 Dialog
        confirmDialog.dialog.show()
    }

    private var pendingPin: String = ""

    private fun registerLaunchers() {
        // A denied permission shows the rationale, which offers the app settings page.
        cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                showQrScanner()
            } else {
                showCameraPermissionRationale()
            }
        }

        // Coming back from the settings page rechecks the actual permission rather than trusting
        // any result code.
        requestSettingLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // 從設定頁回來，再檢查一次相機權限
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                showQrScanner()
            } else {
                showCameraPermissionRationale()
            }
        }
    }

    // 提示說明為何需要權限
    private fun showCameraPermissionRationale() {
        val rationaleDialog = MessageDialogs.showDialog(
            this,
            "提示",
            "如需掃描QR碼，需要使用者給予相機權限",
            "前往開啟",
            {
                // 使用者選擇「前往開啟」：拉起系統設定畫面
                openAppSettings()
            },
            "返回",
            {}
        )
        // "前往開啟" opens the settings page; "返回" just closes the dialog.
        rationaleDialog.show()
    }

    // 開啟系統設定畫面
    private fun openAppSettings() {
        // The package URI opens this app's own details page, and returning from it triggers the
        // requestSettingLauncher callback.
        val uri = Uri.parse("package:$packageName")
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
        requestSettingLauncher.launch(intent)
    }

    /**
     * The scanned text is used as the ref URL. The ID sent with it is recommenderInfo's idNumber
     * when non-empty, otherwise the stored pin10, which defaults to "".
     */
    private fun submitScannedCode(code: String) {

        val refCode = PrefsHelper.readString(this, PrefsHelper.recommenderPrefs, "pin10", "")
        val condition = if (recommenderInfo?.idNumber?.isNotEmpty() == true) recommenderInfo?.idNumber else refCode

        submitRecommenderCode(condition, code)
    }

    /**
     * Skips dialog work while the activity is finishing, so no window is shown or dismissed during
     * teardown; the returned value is never used.
     */
    private fun showLoading() = if (!isFinishing) loadingDialog.show() else null
    private fun dismissLoading() = if (!isFinishing) loadingDialog.dismiss() else null
    private fun createLoadingDialog(): Dialog = DialogFactory.createLoadingDialog(this@RecommendActivity)

}
