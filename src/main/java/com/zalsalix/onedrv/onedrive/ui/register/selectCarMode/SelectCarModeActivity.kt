/*
 * Runs one step of a driver registration form: it fills the fields from intent extras and stored
 * preferences, loads the business-area city list into a spinner, and validates and submits the
 * form. On submit, the form fields become a DriverInfo and an optional RecommenderInfo, which go
 * to ExamineUploader.examine together with a stored UUID. The server result then decides whether
 * to show an alert, an error dialog, or move to the next activity. The intent extras must be read
 * before the form is filled, because populateForm reads the three fields that readIntentExtras
 * sets. The footer's next button skips the server call and passes the current form values on to
 * UploadLicenseActivity.
 */
package com.zalsalix.onedrv.onedrive.ui.register.selectCarMode

import alert.HelpDialogs
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.activity.addCallback
import androidx.lifecycle.lifecycleScope
import app.support.BaseActivity
import com.zalsalix.onedrv.onedrive.LoadPermissionActivity
import com.zalsalix.onedrv.onedrive.MainApplication
import com.zalsalix.onedrv.onedrive.R
import com.zalsalix.onedrv.onedrive.WebViewActivity
import com.zalsalix.onedrv.onedrive.ui.register.UploadLicenseActivity
import com.zalsalix.onedrv.onedrive.ui.register.WaitVerifyActivity
import app.binding.FormScreenBinding
import app.dialog.ErrorDialog
import app.dialog.MessageDialogs
import kotlinx.coroutines.launch
import app.license.CityRepository
import app.license.DriverInfo
import app.license.RecommenderInfo
import loading.DialogFactory
import driver.register.ExamineUploader
import driver.register.UploadDataResult
import app.net2.PrefsHelper
import app.net2.ResourceUtils
import app.versioncheck.VersionChecker
import widget.StepIndicator

class SelectCarModeActivity : BaseActivity() {
    private lateinit var rootBinding: FormScreenBinding
    /**
     * Read from the intent; when true, the phone field is locked and the flag is passed on to
     * WaitVerifyActivity.
     */
    private var isChangeLicense: Boolean = false
    private var driverInfo:DriverInfo? = null
    private var recommendedInfo: RecommenderInfo? = null
    /**
     * Stays null until loadCityOptions finishes, so buildDriverInfo sends an empty business area
     * until then.
     */
    private var cityAdapter: ArrayAdapter<String>? = null

    private val loadingDialog:Dialog by lazy {
        DialogFactory.createLoadingDialog(this)
    }
    /**
     * Created lazily on the first failed terms lookup and reused after that, so repeated failures
     * show the same dialog instance.
     */
    private val alertDialog:Dialog by lazy {
        HelpDialogs.createHelpDialog(this, getString(R.string.hint), ResourceUtils.getString(this, R.string.engage))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rootBinding = FormScreenBinding.inflate(layoutInflater)
        setContentView(rootBinding.root)
        // Must run before populateForm, which reads isChangeLicense, driverInfo and
        // recommendedInfo.
        readIntentExtras()
        populateForm()
        rootBinding.secondRadio.setOnClickListener { selectTaxiType(it) }
        rootBinding.firstRadio.setOnClickListener { selectTaxiType(it) }
        rootBinding.thirdRadio.setOnClickListener { selectTaxiType(it) }
        rootBinding.submitButton.setOnClickListener { verifyAndSubmit() }
        rootBinding.includeFooter.termsLink.visibility = View.VISIBLE
        rootBinding.includeFooter.termsLink.setOnClickListener { openTermsPage() }
        rootBinding.includeFooter.nextButton.setOnClickListener { goToUploadLicense() }
        addProgressBar()
        loadCityOptions()
        // An empty enabled callback swallows the back press, so this screen can only be left
        // through the navigation methods that call finish.
        onBackPressedDispatcher.addCallback(this) { }
    }
    private fun populateForm() {
        // Pre-fill recommender info
        rootBinding.addressEdit.isEnabled = recommendedInfo?.canEdit ?: true
        rootBinding.addressEdit.alpha = if(recommendedInfo == null || recommendedInfo?.canEdit == true) 1.0f else 0.5f
        rootBinding.addressEdit.setText(recommendedInfo?.recommenderMvpn)
        if(recommendedInfo?.pkgDesc?.isNotEmpty() == true) {
            rootBinding.labelNine.text = recommendedInfo?.pkgDesc
            rootBinding.labelNine.visibility = View.VISIBLE
        }
        highlightMask(rootBinding.labelOne)
        // Pre-fill driver info
        rootBinding.emailEdit.setText(driverInfo?.email)
        highlightMask(rootBinding.labelTwo)
        rootBinding.phoneEdit.alpha = if(isChangeLicense) 0.5f else 1f
        rootBinding.phoneEdit.isEnabled = !isChangeLicense
        // A blank driver phone falls back to the "pin10" value in the recommender preferences, for
        // example "" becomes the stored pin10.
        val driverPhone = driverInfo?.phone ?: ""
        val pin10 = PrefsHelper.readString(this, PrefsHelper.recommenderPrefs, "pin10", "")
        val phone = if(driverPhone.isEmpty()) pin10 else driverPhone
        rootBinding.phoneEdit.setText(phone)
        highlightMask(rootBinding.labelThree)
        highlightMask(rootBinding.labelSix)
        // Each radio maps to one taxiType code, matching getTaxiTypeIndex: 0 is secondRadio, 1 is
        // firstRadio, 2 is thirdRadio; any other value leaves all three unchecked.
        rootBinding.secondRadio.isChecked = driverInfo?.taxiType == 0
        rootBinding.firstRadio.isChecked = driverInfo?.taxiType == 1
        rootBinding.thirdRadio.isChecked = driverInfo?.taxiType == 2
        rootBinding.nameEdit.setText(driverInfo?.name ?: "")
        // Input is forced to upper case; isCarNoFilled only checks that this field is non-empty.
        rootBinding.nameEdit.filters = arrayOf<InputFilter>(InputFilter.AllCaps())
        highlightMask(rootBinding.labelSeven)
    }
    /**
     * Colors only the first asterisk in the label, for example "*Name" gets the span over index 0
     * to 1; labels without an asterisk are left unchanged.
     */
    private fun highlightMask(mask: TextView) {
        val text = mask.text.toString()
        if(text.contains("*")) {
            val start = text.indexOf("*")
            // End index start+1, as this is the color/size of single character
            val end = start + 1
            val spannText = SpannableStringBuilder()
            val greenSpan = ForegroundColorSpan(ResourceUtils.getColor(this, R.color.denied))
            spannText.append(text)
            spannText.setSpan(greenSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

            // Add the text to TextView
            mask.text = spannText
        }
    }

    /**
     * Stops at once if any field check fails; the checks have already shown their error labels by
     * then.
     */
    private fun verifyAndSubmit() {
        if(!isFormValid()) return
        lifecycleScope.launch {
            val uuid = PrefsHelper.readString(this@SelectCarModeActivity, PrefsHelper.dphVarsPrefs, "UUID", "")
            val uploader = ExamineUploader()
            val result = uploader.examine(uuid!!, buildDriverInfo(), buildRecommendedInfo(), isChangeLicense)
            result.getOrNull()?.let {
                // When the result carries an alert, navigation is deferred to the alert's callback
                // and only happens for code 0; the dialog cannot be cancelled, so the user has to
                // answer it.
                if(it.hasAlert()) {
                    it.showAlert(this@SelectCarModeActivity) {
                        if(it.code == 0) {
                            (application as? MainApplication)?.stopSocketService()
                            openNextPage(it)
                        }
                    }.apply {
                        setCancelable(false)
                        show()
                    }
                } else  if(it.code != 0) {
                    ErrorDialog.create(this@SelectCarModeActivity, it.code.toString(), it.msg).show()
                    return@launch
                } else {
                    (application as? MainApplication)?.stopSocketService()
                    openNextPage(it)
                }
            }
            // A failed request shows the error text in a message dialog; the form stays as it is
            // so it can be sent again.
            result.errorOrNull()?.let {
                MessageDialogs.showMessage(this@SelectCarModeActivity, "提示", it).show()
            }
        }
    }
    private fun buildDriverInfo(): DriverInfo {
        return DriverInfo().apply {
            email = rootBinding.emailEdit.text.toString()
            phone = rootBinding.phoneEdit.text.toString()
            // If there was no incoming driver info, the record is treated as new.
            isNew = driverInfo?.isNew ?: true
            taxiType = getTaxiTypeIndex()
            name = rootBinding.nameEdit.text.toString()
            // Reads the adapter item at the spinner's selected position, or an empty string if the
            // city list has not loaded yet.
            businessArea = cityAdapter?.getItem(rootBinding.spinner.selectedItemPosition) ?: ""
        }
    }
    /**
     * Returns null when no recommender came in, and the original object when the field is
     * unchanged. Otherwise it builds a new RecommenderInfo that keeps pin10 and holds the edited
     * value.
     */
    private fun buildRecommendedInfo(): RecommenderInfo? {
        return recommendedInfo?.let {
            if(it.recommenderMvpn == rootBinding.addressEdit.text.toString()) {
                it
            } else {
                RecommenderInfo(it.pin10, recommenderMvpn = rootBinding.addressEdit.text.toString())
            }
        }
    }
    private fun addProgressBar() {
        val bar = StepIndicator(this, 5).apply {
            setCurrentStep(3)
        }
        rootBinding.contentLayout.addView(bar.view)
    }

    // Every check runs so that all error hints are updated
    private fun isFormValid() =
        isNameFilled() and
                isIdNoValid() and
                isTaxiTypeSelected() and
                isCarNoFilled()
    /**
     * Checks nameEdit and toggles labelFour, whatever the method name suggests.
     */
    private fun isCarNoFilled(): Boolean {
        val carStr = rootBinding.nameEdit.text.toString()
        val isCarFilled = carStr.isNotEmpty()
        rootBinding.labelFour.visibility = if(isCarFilled) View.GONE else View.VISIBLE
        return isCarFilled
    }
    private fun isIdNoValid(): Boolean {
        val idStr = rootBinding.phoneEdit.text.toString()
        // Requires one upper-case letter, then 1 or 2, then eight digits: "A123456789" passes,
        // while "a123456789" and "A323456789" fail.
        val isIdValid = idStr.matches(Regex("^[A-Z][1-2][0-9]{8}$"))
        rootBinding.labelFive.visibility = if(isIdValid) View.GONE else View.VISIBLE
        return isIdValid
    }
    private fun isNameFilled(): Boolean {
        // Checks emailEdit and toggles labelEight.
        val nameStr = rootBinding.emailEdit.text.toString()
        val isNameFilled = nameStr.isNotEmpty()
        rootBinding.labelEight.visibility = if(isNameFilled) View.GONE else View.VISIBLE
        return isNameFilled
    }
    private fun isTaxiTypeSelected(): Boolean {
        val taxiSelected = rootBinding.secondRadio.isChecked || rootBinding.firstRadio.isChecked || rootBinding.thirdRadio.isChecked
        rootBinding.labelTwelve.visibility = if(taxiSelected) View.GONE else View.VISIBLE
        return taxiSelected
    }
    /**
     * The loading dialog is dismissed in both the success branch and the error branch.
     */
    private fun loadCityOptions() {
        loadingDialog.show()
        lifecycleScope.launch {
            val cityRepo = CityRepository()
            val result = cityRepo.loadCities()
            result.getOrNull()?.let {
                val cities: Array<String> = it.run {
                    // An empty server list falls back to the built-in names, so the spinner is
                    // never left empty after a successful load.
                    if (isEmpty()) getCityNames() else toTypedArray()
                }
                cityAdapter = ArrayAdapter(this@SelectCarModeActivity, R.layout.city_spinner_item, cities)
                rootBinding.spinner.adapter = cityAdapter
                loadingDialog.dismiss()
            }
            result.errorOrNull()?.let {
                // On error the built-in names are shown with the platform's simple spinner layout
                // instead of the custom item layout.
                val cities: Array<String> = getCityNames()
                cityAdapter = ArrayAdapter(this@SelectCarModeActivity, android.R.layout.simple_spinner_item, cities)
                rootBinding.spinner.adapter = cityAdapter
                loadingDialog.dismiss()
            }
        }
    }
    private fun getCityNames(): Array<String> {
        return arrayOf(
            "臺北市",
            "新北市",
            "基隆市",
            "宜蘭縣",
            "桃園市",
            "新竹縣",
            "新竹市",
            "苗栗縣",
            "臺中市",
            "臺中市",
            "彰化縣",
            "南投縣",
            "雲林縣",
            "嘉義市",
            "嘉義縣",
            "臺南市",
            "臺南市",
            "高雄市",
            "高雄市",
            "屏東縣",
            "台東縣",
            "花蓮縣",
        )
    }
    /**
     * A missing driver extra becomes a blank DriverInfo; a missing recommender extra stays null,
     * and that null is what enables the recommender field.
     */
    private fun readIntentExtras() {
        isChangeLicense = intent.getBooleanExtra("UPLOAD_IS_CHANGE_LICENSE", false)
        driverInfo = intent.getParcelableExtra("UPLOAD_DRIVER_INFO") ?: DriverInfo()
        recommendedInfo = intent.getParcelableExtra("UPLOAD_RECOMMENDED_INFO")
    }
    /**
     * Returns -1 when no radio is checked; submit blocks that case, but goToUploadLicense can pass
     * it on.
     */
    private fun getTaxiTypeIndex(): Int {
        return when {
            rootBinding.secondRadio.isChecked -> { 0 }
            rootBinding.firstRadio.isChecked -> { 1 }
            rootBinding.thirdRadio.isChecked -> { 2 }
            else -> { -1 }
        }
    }

    private fun goToUploadLicense() {
        // Reuses the incoming intent, so its other extras (the change-license flag and the
        // recommender info) are carried forward, and only the driver info is replaced. The form is
        // not validated on this path.
        intent.setClass(this,UploadLicenseActivity::class.java)
        val driverInfo = buildDriverInfo()
        intent.putExtra("UPLOAD_DRIVER_INFO", driverInfo)
        startActivity(intent)
        finish()
    }
    private fun openNextPage(data: UploadDataResult) {
        // The condition reduces to isPassed and not isUpdated: passed and not updated goes to
        // LoadPermissionActivity; passed and updated, or not passed, goes to WaitVerifyActivity.
        val intent = if(data.isPassed && (!data.isPassed || !data.isUpdated) ) {
            Intent(this, LoadPermissionActivity::class.java)
        } else {
            Intent(this, WaitVerifyActivity::class.java).apply {
                putExtra("UPLOAD_IS_CHANGE_LICENSE", isChangeLicense)
            }
        }
        startActivity(intent)
        finish()
    }
    /**
     * Keeps the three radios mutually exclusive by hand: only the clicked view's id stays checked.
     */
    private fun selectTaxiType(it: View) {
        rootBinding.secondRadio.isChecked = it.id == rootBinding.secondRadio.id
        rootBinding.firstRadio.isChecked = it.id == rootBinding.firstRadio.id
        rootBinding.thirdRadio.isChecked = it.id == rootBinding.thirdRadio.id
    }
    private fun openTermsPage() {
        lifecycleScope.launch(kotlinx.coroutines.Dispatchers.Main) {
            val currentVersion = VersionChecker()
            // Opens the help URL in a WebView only when the result reports isNew; otherwise
            // nothing happens.
            val versionResult = currentVersion.fetchHelpAndPolicyUrls()
            versionResult.getOrNull()?.let {
                if(it.isNew) {
                    Intent(this@SelectCarModeActivity, WebViewActivity::class.java).apply {
                        putExtra("url", it.helpUrl)
                    }.also { intent ->
                        startActivity(intent)
                    }
                }
            }
            versionResult.errorOrNull()?.let {
                // Skips the dialog if the activity is already finishing, so it is not shown on a
                // closing window.
                if(!isFinishing) {
                    alertDialog.show()
                }
            }
        }
    }
}
