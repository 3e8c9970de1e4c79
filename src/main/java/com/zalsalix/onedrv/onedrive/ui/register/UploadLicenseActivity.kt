/*
 * Lets the user supply three license photos, one per tag, from the camera or a document picker.
 * Each photo is uploaded and the user then moves on to the next registration screen. Each license
 * has a LiveData of LicenseState that uploadLicenseImage and updateLicenseCard write to; its
 * observer redraws the card and re-checks the submit button, and that is the only path by which
 * cards update. A loaded image moves UPLOADED to DOWNLOADING to DOWNLOAD_FINISH, and
 * normalizeState folds the last two back to UPLOADED before the states go out in an intent. All
 * nine result launchers are registered in onCreate, and isChangeLicense decides where submit and
 * back lead.
 */
package com.zalsalix.onedrv.onedrive.ui.register

import driver.register.ImageUploader
import driver.register.DriverHintFetcher
import driver.register.ExamineUploader
import driver.register.UploadDataResult
import app.license.DriverInfo
import app.license.LicenseState
import app.license.RecommenderInfo
import app.license.UploadLicenseState
import app.license.UploadState
import app.binding.DetailsPanelBinding
import app.state.GlobalState
import app.versioncheck.VersionChecker
import upload.FileUtils
import app.support.BaseActivity
import app.dialog.MessageDialogs
import app.dialog.ErrorDialog
import alert.HelpDialogs
import loading.DialogFactory
import app.net2.PrefsHelper
import app.net2.ResourceUtils
import indicator.LoadingIndicator
import widget.StepIndicator
import com.zalsalix.onedrv.onedrive.R
import com.zalsalix.onedrv.onedrive.LoadPermissionActivity
import com.zalsalix.onedrv.onedrive.MainApplication
import com.zalsalix.onedrv.onedrive.StartPage
import com.zalsalix.onedrv.onedrive.WebViewActivity
import com.zalsalix.onedrv.onedrive.ui.register.selectCarMode.SelectCarModeActivity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.zalsalix.onedrv.onedrive.Utils.LoadingUtils.AVLoadingIndicatorView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Implements the preview dialog's listener, so a preview can hand control back through
 * onLicenseTypeSelected.
 */
class UploadLicenseActivity : BaseActivity(), ImagePreviewDialogFragment.LicenseUploadDialogListener {

    companion object {
        /**
         * Each tag names one license. It selects that license's LiveData in carLicenseStateFor, is
         * the fragment tag of its picker and preview dialogs, and is sent to the uploader as the
         * image type.
         */
        private const val TAG_DRV = "drvLicense"
        private const val TAG_PROF = "profLicense"
        private const val TAG_CAR = "carLicense"
        /**
         * The single temp image in filesDir, shared by camera captures and album copies.
         */
        private const val FILE_NAME = "temp.jpg"

        /**
         * This writes into filesDir/FILE_NAME, the same file the camera writes to through
         * createTempImageUri. Both sources therefore share one temp file, and each new pick
         * overwrites the last one. A null uri still returns that file, whatever it holds at that
         * moment; an IOException returns null.
         */
        private fun copyUriToTempFile(context: Context, uri: Uri?): File? {
            val tempFile = File(context.filesDir, FILE_NAME)
            try {
                uri?.let {
                    // openFileDescriptor may return null; then nothing is copied and the existing
                    // temp file is still returned.
                    context.contentResolver.openFileDescriptor(it, "r")?.use { descriptor ->
                        FileInputStream(descriptor.fileDescriptor).use { inputStream ->
                            FileOutputStream(tempFile).use { outputStream -> inputStream.copyTo(outputStream) }
                        }
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }
            return tempFile
        }
    }

    private lateinit var rootBinding: DetailsPanelBinding
    private var driverInfo: DriverInfo? = null
    private var recommendedInfo: RecommenderInfo? = null
    /**
     * Read only in readIntentExtras, to seed the three LiveData values.
     */
    private var licenseState: UploadLicenseState? = null
    /**
     * True when the intent asks for a license change. Any successful upload clears it, which sends
     * submit to goToSelectCarMode instead of verifyLicenses and sends back to RecommendActivity
     * instead of finish.
     */
    private var isChangeLicense = false

    /**
     * Per license there is a permission, a camera and a document launcher. They are lateinit and
     * assigned in registerLaunchers, so showSourcePicker must not run before onCreate completes.
     */
    private lateinit var drvLicReqCameraPermLauncher: ActivityResultLauncher<String>
    private lateinit var carLicReqCameraPermLauncher: ActivityResultLauncher<String>
    private lateinit var workLicReqCameraPermLauncher: ActivityResultLauncher<String>
    private lateinit var drvLicTakePictureLauncher: ActivityResultLauncher<Uri>
    private lateinit var carLicTakePictureLauncher: ActivityResultLauncher<Uri>
    private lateinit var workLicTakePictureLauncher: ActivityResultLauncher<Uri>
    private lateinit var drvLicOpenAlbumLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var carLicOpenAlbumLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var workLicOpenAlbumLauncher: ActivityResultLauncher<Array<String>>

    /**
     * Lazy, so each dialog is built on its first use and reused afterwards.
     */
    private val loadingDialog by lazy { createLoadingDialog() }
    private val alertDialog by lazy { createAlertDialog() }

    /**
     * Current state per license; the observers added in setupViews redraw the matching card on
     * every change.
     */
    private val driverLicenseState = MutableLiveData<LicenseState?>(null)
    private val profLicenseState = MutableLiveData<LicenseState?>(null)
    private val carLicenseState = MutableLiveData<LicenseState?>(null)

    /**
     * Example image URLs filled by loadLicenseInfo. A null value hides the example link, so the
     * links stay hidden until that fetch succeeds.
     */
    private val driverExample = MutableLiveData<String?>(null)
    private val taxiExample = MutableLiveData<String?>(null)
    private val carExample = MutableLiveData<String?>(null)

    private var reviewMessage = ""

    /**
     * Despite the name, this maps each of the three tags to its own LiveData. Any other string
     * gives null, and callers then skip their state writes.
     */
    private fun carLicenseStateFor(type: String): MutableLiveData<LicenseState?>? = when (type) {
        TAG_DRV -> driverLicenseState
        TAG_PROF -> profLicenseState
        TAG_CAR -> carLicenseState
        else -> null
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rootBinding = DetailsPanelBinding.inflate(layoutInflater)
        setContentView(rootBinding.root)
        // Runs before setupViews, so the LiveData already hold the intent's states when the
        // observers attach; those observers first fire once the activity starts.
        readIntentExtras()
        setupViews()
        rootBinding.toolbar.btnBack.setOnClickListener { onContinueClick() }
        rootBinding.toolbar.btnHelp.setOnClickListener { openAgreement() }
        rootBinding.toolbar.btnHelp.visibility = View.VISIBLE
        rootBinding.btnSubmit.setOnClickListener { onSubmitClick() }
        rootBinding.tvReviewMessage.text = reviewMessage
        // The empty callback consumes the system back press, so the screen is left only through
        // the toolbar button or the navigation methods below.
        onBackPressedDispatcher.addCallback(this) {}
        // Uses the initial states from the intent; later calls come from updateLicenseCard.
        updateSubmitButton()
        // Activity result launchers must be registered before the activity is STARTED, which is
        // why this happens inside onCreate.
        registerLaunchers()
        setupBanner()
        loadLicenseInfo()
    }

    /**
     * Runs on every start, including returns from the camera or picker. With no gprsNo, the user
     * is sent to StartPage and this screen closes.
     */
    override fun onStart() {
        super.onStart()
        if (GlobalState.gprsNo.isNullOrEmpty()) {
            startActivity(Intent(this, StartPage::class.java))
            finish()
        }
    }

    /**
     * The preview dialog calls this; showSourcePicker uses the same tag, so it dismisses that
     * preview before showing the picker.
     */
    override fun onLicenseTypeSelected(type: String) {
        showSourcePicker(type)
    }

    private fun readIntentExtras() {
        driverInfo = intent.getParcelableExtra<DriverInfo>("UPLOAD_DRIVER_INFO")
        recommendedInfo = intent.getParcelableExtra<RecommenderInfo>("UPLOAD_RECOMMENDED_INFO")
        licenseState = intent.getParcelableExtra<UploadLicenseState>("UPLOAD_LICENSE_STATE")
        // A missing state object or missing entry falls back to NON_UPLOAD with an empty URL, so
        // none of the three LiveData start out null.
        driverLicenseState.value = licenseState?.drvLicense ?: LicenseState(UploadState.NON_UPLOAD, "")
        profLicenseState.value = licenseState?.profLicense ?: LicenseState(UploadState.NON_UPLOAD, "")
        carLicenseState.value = licenseState?.carLicense ?: LicenseState(UploadState.NON_UPLOAD, "")
        reviewMessage = intent.getStringExtra("UPLOAD_LICENSE_REVIEW_MSG") ?: ""
        isChangeLicense = intent.getBooleanExtra("UPLOAD_IS_CHANGE_LICENSE", false)
    }

    /**
     * Gives a content URI for filesDir/FILE_NAME under the authority packageName + ".provider",
     * and the camera app writes into it. Every capture overwrites the same file.
     */
    private fun createTempImageUri(): Uri {
        val imagePath = filesDir.toString()
        val tempFile = File(imagePath, FILE_NAME)
        return FileProvider.getUriForFile(this, packageName + ".provider", tempFile)
    }

    private fun setupViews() {
        rootBinding.pbDriverLicenseLoading.setIndicator(LoadingIndicator())
        rootBinding.pbTaxiLicenseLoading.setIndicator(LoadingIndicator())
        rootBinding.pbCarLicenseLoading.setIndicator(LoadingIndicator())

        driverLicenseState.observe(this) { state -> updateDriverLicenseView(state) }
        profLicenseState.observe(this) { state -> updateProfLicenseView(state) }
        carLicenseState.observe(this) { state -> updateCarLicenseView(state) }
        driverExample.observe(this) { url -> updateDriverExample(url) }
        carExample.observe(this) { url -> updateCarExample(url) }
        taxiExample.observe(this) { url -> updateTaxiExample(url) }

        // A click opens the preview when that license already counts as uploaded or downloaded,
        // and the source picker otherwise.
        rootBinding.cardDriverLicense.setOnClickListener { onDriverLicenseClick(it) }
        rootBinding.cardTaxiLicense.setOnClickListener { onProfLicenseClick(it) }
        rootBinding.cardCarLicense.setOnClickListener { onCarLicenseClick(it) }
    }

    private fun registerLaunchers() {
        drvLicTakePictureLauncher = createTakePictureLauncher(TAG_DRV)
        drvLicOpenAlbumLauncher = createAlbumLauncher(TAG_DRV)
        drvLicReqCameraPermLauncher = createPermissionLauncher(TAG_DRV)
        carLicTakePictureLauncher = createTakePictureLauncher(TAG_CAR)
        carLicOpenAlbumLauncher = createAlbumLauncher(TAG_CAR)
        carLicReqCameraPermLauncher = createPermissionLauncher(TAG_CAR)
        workLicTakePictureLauncher = createTakePictureLauncher(TAG_PROF)
        workLicOpenAlbumLauncher = createAlbumLauncher(TAG_PROF)
        workLicReqCameraPermLauncher = createPermissionLauncher(TAG_PROF)
    }

    /**
     * A cancelled pick gives a null URI and stops here, as does a failed copy; only a successful
     * copy starts the upload in lifecycleScope.
     */
    private fun createAlbumLauncher(type: String) = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        copyUriToTempFile(this, uri) ?: return@registerForActivityResult
        FileUtils.getCameraFile(this)
        lifecycleScope.launch { uploadLicenseImage(type) }
    }

    /**
     * Only a granted permission opens the camera on the shared temp URI. A denial, or a tag
     * outside the three, does nothing.
     */
    private fun createPermissionLauncher(type: String) =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                when (type) {
                    TAG_DRV -> drvLicTakePictureLauncher.launch(createTempImageUri())
                    TAG_PROF -> workLicTakePictureLauncher.launch(createTempImageUri())
                    TAG_CAR -> carLicTakePictureLauncher.launch(createTempImageUri())
                }
            }
        }

    /**
     * A cancelled or failed capture reports false and leaves the license state as it was.
     */
    private fun createTakePictureLauncher(type: String) =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { isSuccess ->
            if (isSuccess) lifecycleScope.launch { uploadLicenseImage(type) }
        }

    private suspend fun uploadLicenseImage(type: String) {
        val liveData = carLicenseStateFor(type)
        val previous = liveData?.value
        // UPLOADING is set first: it disables the card, swaps the image for the spinner, and makes
        // onContinueClick refuse to leave until the upload ends.
        liveData?.value = LicenseState(UploadState.UPLOADING, "")
        val imageFile = FileUtils.getCameraFile(this)
        val uuid = PrefsHelper.readString(this, PrefsHelper.dphVarsPrefs, "UUID", "")
        val gprsno = GlobalState.gprsNo
        // Suspends inside lifecycleScope on the main thread; the tag tells the uploader which
        // license the image belongs to.
        val uploadResult = ImageUploader().uploadImage(uuid!!, gprsno, imageFile!!, type, "0")
        uploadResult.getOrNull()?.let {
            // UPLOADED with the returned URL makes the observer start loading that image, which
            // moves the state on to DOWNLOADING.
            liveData?.value = LicenseState(UploadState.UPLOADED, it.url)
            isChangeLicense = false
            (application as? MainApplication)?.stopSocketService()
        }
        // On failure, restore the state that was shown before the upload started
        if (uploadResult.errorOrNull() != null && liveData != null) {
            liveData.value = previous
        }
    }

    /**
     * Folds DOWNLOADING and DOWNLOAD_FINISH, which only updateLicenseCard sets, back to UPLOADED
     * with the same URL. When these states come back in UPLOAD_LICENSE_STATE, the image is
     * therefore loaded again. Null becomes NON_UPLOAD with an empty URL.
     */
    private fun normalizeState(state: LicenseState?): LicenseState {
        if (state == null) return LicenseState(UploadState.NON_UPLOAD, "")
        return when (state.uploadState) {
            UploadState.DOWNLOADING, UploadState.DOWNLOAD_FINISH ->
                LicenseState(UploadState.UPLOADED, state.imageUrl)
            UploadState.NON_UPLOAD, UploadState.UPLOADING, UploadState.UPLOADED ->
                state
        }
    }

    private fun updateDriverLicenseView(state: LicenseState?) {
        updateLicenseCard(
            TAG_DRV,
            rootBinding.cardDriverLicense,
            rootBinding.ivDriverLicense,
            rootBinding.pbDriverLicenseLoading,
            state
        )
    }

    private fun updateProfLicenseView(state: LicenseState?) {
        updateLicenseCard(
            TAG_PROF,
            rootBinding.cardTaxiLicense,
            rootBinding.ivTaxiLicense,
            rootBinding.pbTaxiLicenseLoading,
            state
        )
    }

    private fun updateCarLicenseView(state: LicenseState?) {
        updateLicenseCard(
            TAG_CAR,
            rootBinding.cardCarLicense,
            rootBinding.ivCarLicense,
            rootBinding.pbCarLicenseLoading,
            state
        )
    }

    private fun updateLicenseCard(
        type: String,
        container: CardView,
        imageView: ImageView,
        loadingView: AVLoadingIndicatorView,
        state: LicenseState?
    ) {
        val uploadState = state?.uploadState
        // Only UPLOADING blocks clicks; a card still loading its image stays clickable.
        container.isClickable = uploadState != UploadState.UPLOADING
        // The image and the spinner are opposites; the spinner shows only while uploading or
        // downloading.
        imageView.visibility =
            if (uploadState == UploadState.UPLOADING || uploadState == UploadState.DOWNLOADING)
                View.GONE else View.VISIBLE
        loadingView.visibility =
            if (uploadState == UploadState.UPLOADING || uploadState == UploadState.DOWNLOADING)
                View.VISIBLE else View.GONE

        // Null and NON_UPLOAD show the placeholder. DOWNLOADING, DOWNLOAD_FINISH, and UPLOADED
        // with an empty URL match no branch and leave the image view untouched.
        if (state == null) {
            imageView.setImageDrawable(ResourceUtils.getDrawable(this, R.drawable.empty_pic))
        } else if (state.uploadState == UploadState.NON_UPLOAD) {
            imageView.setImageDrawable(ResourceUtils.getDrawable(this, R.drawable.empty_pic))
        } else if (state.uploadState == UploadState.UPLOADED && state.imageUrl.isNotEmpty()) {
            // Writing DOWNLOADING re-enters this method through the observer and matches no
            // branch, so one load starts per UPLOADED state. Example: an upload returns URL u, the
            // state becomes UPLOADED(u), this writes DOWNLOADING(u), and onResourceReady later
            // writes DOWNLOAD_FINISH(u), which hides the spinner again.
            val holder = carLicenseStateFor(type)
            holder?.value = LicenseState(UploadState.DOWNLOADING, state.imageUrl)
            Glide.with(this)
                .load(state.imageUrl)
                .listener(object : RequestListener<Drawable> {
                    // Returning false lets Glide handle the failure itself; nothing here changes
                    // the state, so it stays at DOWNLOADING.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean = false

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Mark the download as finished once the image is shown
                        holder?.value = LicenseState(UploadState.DOWNLOAD_FINISH, state.imageUrl)
                        // Returning false lets Glide still put the drawable into the image view.
                        return false
                    }
                })
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .into(imageView)
        }
        // Called on every state change, so the submit button follows the latest three states.
        updateSubmitButton()
    }

    private fun updateDriverExample(url: String?) {
        bindExampleText(rootBinding.tvDriverLicenseExample, url)
    }

    private fun updateTaxiExample(url: String?) {
        bindExampleText(rootBinding.tvTaxiLicenseExample, url)
    }

    private fun updateCarExample(url: String?) {
        bindExampleText(rootBinding.tvCarLicenseExample, url)
    }

    /**
     * A shown example opens its URL in the preview dialog when tapped. A null URL hides the text
     * and removes the listener, so an earlier URL can no longer be opened.
     */
    private fun bindExampleText(textView: TextView, url: String?) {
        if (url != null) {
            textView.visibility = View.VISIBLE
            textView.setOnClickListener { showExampleDialog(url) }
        } else {
            textView.visibility = View.GONE
            textView.setOnClickListener(null)
        }
    }

    private fun setupBanner() {
        // The indicator is created with 5 steps and its view is added to the banner before step 2
        // is marked current.
        val bannerLoader = StepIndicator(this, 5)
        rootBinding.bannerContainer.addView(bannerLoader.getView())
        bannerLoader.setCurrentStep(2)
    }

    private fun showExampleDialog(url: String) {
        // The separate "example" tag means only an earlier example dialog is replaced; a license
        // picker or preview stays open.
        val existingDialog = supportFragmentManager.findFragmentByTag("example") as? DialogFragment
        existingDialog?.dismiss()
        ImagePreviewDialogFragment.newInstance(url).show(supportFragmentManager, "example")
    }

    private fun openAgreement() {
        lifecycleScope.launch(Dispatchers.Main) {
            // Opens the help URL in WebViewActivity only when the result is flagged isNew. A
            // success without that flag does nothing, and a failure shows the lazily built help
            // dialog.
            val result = VersionChecker().fetchHelpAndPolicyUrls()
            result.getOrNull()?.takeIf { it.isNew }?.let {
                val intent = Intent(this@UploadLicenseActivity, WebViewActivity::class.java)
                intent.putExtra("url", it.helpUrl)
                startActivity(intent)
            }
            if (result.errorOrNull() != null) alertDialog.show()
        }
    }

    private fun showSourcePicker(type: String) {
        // The picker and the preview for one license use that license's type as the fragment tag.
        // Showing either one first dismisses any fragment under that tag.
        val existing = supportFragmentManager.findFragmentByTag(type) as? DialogFragment
        existing?.dismiss()
        // Each license gets its own three launchers; a tag outside the three leaves the fragment
        // with none set.
        val fragment = ImageSourceDialogFragment.newInstance(type)
        when (type) {
            TAG_DRV -> {
                fragment.setCameraPermissionLauncher(drvLicReqCameraPermLauncher)
                fragment.setCameraLauncher(drvLicTakePictureLauncher)
                fragment.setGalleryLauncher(drvLicOpenAlbumLauncher)
            }
            TAG_PROF -> {
                fragment.setCameraPermissionLauncher(workLicReqCameraPermLauncher)
                fragment.setCameraLauncher(workLicTakePictureLauncher)
                fragment.setGalleryLauncher(workLicOpenAlbumLauncher)
            }
            TAG_CAR -> {
                fragment.setCameraPermissionLauncher(carLicReqCameraPermLauncher)
                fragment.setCameraLauncher(carLicTakePictureLauncher)
                fragment.setGalleryLauncher(carLicOpenAlbumLauncher)
            }
        }
        fragment.show(supportFragmentManager, type)
    }

    private fun showLicensePreview(type: String, state: LicenseState?) {
        // A null state shows nothing. The preview gets this activity as its listener, so choosing
        // a new image comes back through onLicenseTypeSelected.
        if (state == null) return
        val existing = supportFragmentManager.findFragmentByTag(type) as? DialogFragment
        existing?.dismiss()
        val fragment = ImagePreviewDialogFragment.newInstanceWithType(state.imageUrl, type)
        fragment.setListener(this)
        fragment.show(supportFragmentManager, type)
    }

    private fun updateSubmitButton() {
        // Submit is enabled only while all three states report isUploadedOrDownloaded; otherwise
        // the button is disabled and dimmed to 35% opacity.
        val isEnabled = driverLicenseState.value?.isUploadedOrDownloaded == true &&
                profLicenseState.value?.isUploadedOrDownloaded == true &&
                carLicenseState.value?.isUploadedOrDownloaded == true
        rootBinding.btnSubmit.alpha = if (isEnabled) 1.0f else 0.35f
        rootBinding.btnSubmit.isEnabled = isEnabled
    }

    private fun onDriverLicenseClick(v: View) {
        if (driverLicenseState.value?.isUploadedOrDownloaded == true) {
            showLicensePreview(TAG_DRV, driverLicenseState.value)
        } else {
            showSourcePicker(TAG_DRV)
        }
    }

    private fun onProfLicenseClick(v: View) {
        if (profLicenseState.value?.isUploadedOrDownloaded == true) {
            showLicensePreview(TAG_PROF, profLicenseState.value)
        } else {
            showSourcePicker(TAG_PROF)
        }
    }

    private fun onCarLicenseClick(v: View) {
        if (carLicenseState.value?.isUploadedOrDownloaded == true) {
            showLicensePreview(TAG_CAR, carLicenseState.value)
        } else {
            showSourcePicker(TAG_CAR)
        }
    }

    private fun onContinueClick() {
        val isLoading = driverLicenseState.value?.isUploading == true ||
                carLicenseState.value?.isUploading == true ||
                profLicenseState.value?.isUploading == true
        // While any license is uploading, a message dialog is shown and the screen stays.
        if (isLoading) {
            MessageDialogs.showMessage(this, "提示", "圖片上傳中，請稍後").show()
            return
        }
        // In change mode, back only closes this screen.
        if (isChangeLicense) {
            finish()
            return
        }
        // Reuses this activity's own intent, so every extra it arrived with reaches
        // RecommendActivity and only the license state is replaced by the normalized current one.
        // This screen is not finished.
        val intent = getIntent()
        intent.setClass(this, RecommendActivity::class.java)
        intent.putExtra("UPLOAD_LICENSE_STATE", buildLicenseState(driverLicenseState.value, carLicenseState.value, profLicenseState.value))
        startActivity(intent)
    }

    private fun buildLicenseState(
        drv: LicenseState?,
        car: LicenseState?,
        prof: LicenseState?
    ): UploadLicenseState {
        // States go in drv, car, prof order, and both callers pass them in that same order.
        return UploadLicenseState(normalizeState(drv), normalizeState(car), normalizeState(prof))
    }

    private fun onSubmitClick() {
        if (isChangeLicense) {
            verifyLicenses()
            return
        }
        goToSelectCarMode()
    }

    private fun verifyLicenses() {
        lifecycleScope.launch {
            showLoading()
            val uuid = PrefsHelper.readString(this@UploadLicenseActivity, PrefsHelper.dphVarsPrefs, "UUID", "")
            // Sends the stored UUID together with the driver info, recommender info and change
            // flag.
            val result = ExamineUploader().examine(uuid!!, driverInfo, recommendedInfo, isChangeLicense)
            val data = result.getOrNull()
            // A failed request gives null data, and only the loading dialog is dismissed.
            if (data != null) {
                // A server alert is shown as a non-cancelable dialog, and its action navigates
                // only when the code is 0.
                if (data.hasAlert()) {
                    val dialog = data.showAlert(this@UploadLicenseActivity) { onDialogAction(data) }
                    dialog.setCancelable(false)
                    dialog.show()
                } else if (data.code != 0) {
                    ErrorDialog.create(this@UploadLicenseActivity, data.code.toString(), data.msg).show()
                    return@launch
                } else {
                    (application as? MainApplication)?.stopSocketService()
                    navigateAfterVerify(data)
                }
            }
            dismissLoading()
        }
    }

    private fun onDialogAction(data: UploadDataResult) {
        if (data.code == 0) {
            (application as? MainApplication)?.stopSocketService()
            navigateAfterVerify(data)
        }
    }

    private fun navigateAfterVerify(data: UploadDataResult) {
        // The condition reduces to isPassed && !isUpdated. Example: passed and not updated opens
        // LoadPermissionActivity; passed and updated, or not passed, opens WaitVerifyActivity with
        // the change flag. This screen finishes either way.
        val intent = if (data.isPassed && (!data.isPassed || !data.isUpdated)) {
            Intent(this, LoadPermissionActivity::class.java)
        } else {
            Intent(this, WaitVerifyActivity::class.java).apply {
                putExtra("UPLOAD_IS_CHANGE_LICENSE", isChangeLicense)
            }
        }
        startActivity(intent)
        finish()
    }

    private fun goToSelectCarMode() {
        // Carries all state forward; the change flag is written under both
        // "UPLOAD_IS_CHANGE_LICENSE" and "isChangeLicense" with the same value.
        val intent = Intent(this, SelectCarModeActivity::class.java).apply {
            putExtra("UPLOAD_DRIVER_INFO", driverInfo)
            putExtra("UPLOAD_LICENSE_STATE", buildLicenseState(driverLicenseState.value, carLicenseState.value, profLicenseState.value))
            putExtra("UPLOAD_RECOMMENDED_INFO", recommendedInfo)
            putExtra("UPLOAD_LICENSE_REVIEW_MSG", reviewMessage)
            putExtra("UPLOAD_IS_CHANGE_LICENSE", isChangeLicense)
            putExtra("isChangeLicense", isChangeLicense)
        }
        startActivity(intent)
        finish()
    }

    private fun showLoading() {
        // The isFinishing check keeps dialog calls away from an activity that is closing.
        if (!isFinishing) loadingDialog.show()
    }

    private fun dismissLoading() {
        if (!isFinishing) loadingDialog.dismiss()
    }

    private fun createLoadingDialog(): Dialog = DialogFactory.createLoadingDialog(this)

    private fun createAlertDialog(): Dialog {
        // Built only on first use through alertDialog, when the help URL fetch fails.
        val message = ResourceUtils.getString(this, R.string.TO182_2)
        return HelpDialogs.createHelpDialog(
            this,
            getString(R.string.TO74),
            message
        )
    }

    private fun loadLicenseInfo() {
        lifecycleScope.launch(Dispatchers.Main) {
            // Failure is ignored: the hint texts keep whatever they held and the example links
            // stay hidden.
            val result = DriverHintFetcher().fetchHints()
            result.fold(
                { hint ->
                    rootBinding.tvDriverLicenseHint.text = hint.drvLicHint
                    driverExample.value = hint.drvLicImageUrl
                    rootBinding.tvTaxiLicenseHint.text = hint.taxiLicHint
                    taxiExample.value = hint.taxiLicImageUrl
                    rootBinding.tvCarLicenseHint.text = hint.carLicHint
                    carExample.value = hint.carLicImageUrl
                },
                { }
            )
        }
    }
}
