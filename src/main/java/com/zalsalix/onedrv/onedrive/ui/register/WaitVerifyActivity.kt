/*
 * Shows a waiting-for-verification screen that polls the login endpoint while it is in the
 * foreground and redraws itself from the state each poll reports. onResume launches
 * pollVerifyStatus, which calls login and passes the result to handleLoginState; that picks
 * showOpenOk, showOpenFailed or showWaitVerify. Each of those sets verifyState, the step indicator
 * and the two buttons, then calls showResultMessage, which loads server text for the state and
 * falls back to local text. onPause cancels the polling Job and clears isResumed, so an EventBus
 * event can only restart polling while the screen is resumed.
 */
package com.zalsalix.onedrv.onedrive.ui.register

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.util.Linkify
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.support.BaseActivity
import com.zalsalix.onedrv.onedrive.LoadPermissionActivity
import com.zalsalix.onedrv.onedrive.MainActivity
import com.zalsalix.onedrv.onedrive.MainApplication
import com.zalsalix.onedrv.onedrive.R
import com.zalsalix.onedrv.onedrive.StartPage
import com.zalsalix.onedrv.onedrive.WebViewActivity
import app.analytics.CommandFactory
import common.LoginApi
import app.net2.LoginConfig.LoginState
import app.net2.LoginResult
import app.net2.LoginState as LoginStatus
import app.net2.PrefsHelper
import app.net2.ResourceUtils
import app.net2.Result
import driver.register.ContentFetcher
import driver.register.StaticContentMsg
import app.binding.InfoPanelBinding
import alert.HelpDialogs
import app.event.EventMessage
import app.state.GlobalState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import loading.DialogFactory
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.versioncheck.VersionChecker
import widget.StepIndicator
import java.util.regex.Pattern
import kotlin.system.exitProcess

class WaitVerifyActivity : BaseActivity() {

    // ############################################################ Companion ###

    companion object {
        private val TAG = WaitVerifyActivity::class.java.simpleName
    }

    // ############################################################ Fields ###

    /** Root view binding of the screen. */
    private lateinit var rootBinding: InfoPanelBinding

    /** Polling coroutine: launched when screen is visible, cancelled when hidden. */
    private var inspectJob: Job? = null
    /**
     * Built in onCreate with 5 steps and set to step 4. It stays at 4 while waiting or failed and
     * moves to 5 on success; the nullable type is why every call goes through ?.
     */
    private var bannerLoader: StepIndicator? = null
    /**
     * Read once in onCreate from the "UPLOAD_IS_CHANGE_LICENSE" extra. When true, the success
     * button runs logoutAndFinish and shows a hard-coded message instead of routing onward.
     */
    private var isChangeLicense = false

    // ############################################################ Resume tracking ###

    /**
     * Tracks whether onResume() has fired without a matching onPause().
     *
     * The EventBus task handler only restarts polling while this is true.
     */
    private var isResumed = false

    // ############################################################ Dialogs ###

    private val loadingDialog: Dialog by lazy { DialogFactory.createLoadingDialog(this) }

    /**
     * Built lazily on the first failed help-URL fetch and reused on every later failure.
     */
    private val errorDialog: Dialog by lazy {
        HelpDialogs.createHelpDialog(
            this,
            getString(R.string.dialog_upload_title),
            ResourceUtils.getString(this, R.string.verify_error_msg),
        )
    }

    // ############################################################ State ###

    private var verifyState: LoginState = LoginState.WAIT_VERIFY

    // ############################################################ Helpers ###

    private fun exitApp() {
        finishAndRemoveTask()
        // finishAndRemoveTask runs first so the task leaves the recents list, then the process
        // ends with status 0.
        exitProcess(0)
    }

    /**
     * Skipped once the activity is finishing, the same guard showLoadingDialog uses.
     */
    private fun hideLoadingDialog() {
        if (!isFinishing) loadingDialog.dismiss()
    }

    private fun showResultMessage(state: String, fallback: StaticContentMsg) {
        lifecycleScope.launch(Dispatchers.Main) {
            showLoadingDialog()
            // Each call runs in its own coroutine, so two quick state changes can overlap;
            // whichever fetch finishes last sets the visible text.
            val fetchedContent = ContentFetcher().fetchContent(
                mainCategory = "login_state",
                subCategory  = state,
            )
            // A fetch that succeeds uses the server title and message; one that fails uses the
            // fallback. If the result is neither, the text set earlier stays.
            fetchedContent.getOrNull()?.let { res ->
                    rootBinding.textThree.text = res.title
                    rootBinding.textFour.text  = res.msg
                }
            fetchedContent.errorOrNull()?.let {
                    rootBinding.textThree.text = fallback.title
                    rootBinding.textFour.text  = fallback.msg
                }
            // Links are added only in the failure state, and only after the text is final, so any
            // addresses in loginFailedMessage become mailto links too.
            if (state == "openFail") {
                // Linkify email addresses in the message text.
                val emailPattern = Pattern.compile("([a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+\\.[a-zA-Z0-9_-]+)")
                Linkify.addLinks(rootBinding.textFour, emailPattern, "mailto:")
            }
            hideLoadingDialog()
        }
    }

    // ############################################################ Navigation ###

    private fun routeToNextScreen() {
        // Posts a pop-to-root command before this screen starts the next one.
        EventBus.getDefault().post(CommandFactory.buildPopToRoot())

        val app = applicationContext as MainApplication
        // There are three routes, and each one finishes this screen. With no task or no
        // notification, it goes to LoadPermissionActivity. If both exist but fine location is not
        // granted, it also goes there. Otherwise it goes to MainActivity.
        if (app.task == null || app.notification == null) {
                    Log.d(TAG , "Start to load service")
                    startActivity(Intent(this, LoadPermissionActivity::class.java))
                    finish()
        } else {
            val locationOk = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            if (!locationOk) {
                Log.d(TAG,"Start to load service")
                val permissionIntent = Intent(this, LoadPermissionActivity::class.java)
                startActivity(permissionIntent)
                finish()
            } else {
                Log.d(TAG,"Service is started")
                Log.d(TAG,"Start MainActivity Directly")
                val mainIntent = Intent(this, MainActivity::class.java)
                // REORDER_TO_FRONT brings an existing MainActivity in this task to the front
                // instead of stacking a new copy.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(mainIntent)
                finish()
            }
        }

    }

    private fun goToRecommend() {
        startActivity(Intent(this, RecommendActivity::class.java).apply {
            // Sends the enum ordinal, so the receiver must map it back; changing the order of
            // LoginState constants changes what it receives.
            putExtra("LOGIN_STATE", verifyState.ordinal)
        })
        finish()
    }

    // ############################################################ Polling loop ###

    /**
     * pollVerifyStatus: asks the backend for the login state, then waits 30 seconds
     * before asking again.
     *
     * Runs as a coroutine on the lifecycle scope so it can coordinate the loading
     * dialog directly. delay() suspends the coroutine (does not block the thread).
     *
     * The loop exits once the backend reports LoginStatus.OK or LoginStatus.OPEN_OK.
     * It is cancelled by onPause() when the screen is hidden.
     */
    private suspend fun pollVerifyStatus() {
        // Only handleLoginState can set this to true; a null response or a failed state check
        // keeps the loop going.
        var isDone = false
        while (!isDone) {
            showLoadingDialog()
            try {
                val loginApi = LoginApi()
                // UUID and ca_file_name are read fresh from prefs on every pass and default to "",
                // so a value saved elsewhere during polling is picked up on the next request.
                val uuid = PrefsHelper.readString(this, PrefsHelper.dphVarsPrefs, "UUID", "")
                val caFileName = PrefsHelper.readString(this, PrefsHelper.dphVarsPrefs, "ca_file_name", "")
                val fcmToken = GlobalState.fcmToken
                val response = loginApi.login(uuid, caFileName = caFileName, fcmToken = fcmToken).getOrNull()
                if (response != null) {
                    // Stores the raw response before its state is checked, so StartPage keeps the
                    // latest answer even when the check fails.
                    StartPage.keepLoginAnswer(response)
                    isDone = handleLoginState(loginApi.checkLoginState(this, response))
                }
            } finally {
                // Runs on exceptions and on cancellation too, so a cancelled poll never leaves the
                // dialog up. showResultMessage may show it again in its own coroutine.
                hideLoadingDialog()
            }

            // Also runs after isDone turns true, so the coroutine lingers 30 s after success
            // before it returns. Cancelling during the delay ends the loop at once.
            delay(30_000)
        }
    }

    /** Updates the screen for the reported state; returns true when polling can stop. */
    private fun handleLoginState(result: Result<LoginResult>): Boolean {
        // A failed check returns false, so polling continues.
        val loginResult = result.getOrNull() ?: return false
        StartPage.updateLoginStatus(loginResult.loginState)
        return when (loginResult.loginState) {
            LoginStatus.OK, LoginStatus.OPEN_OK -> {
                // Set only on OK or OPEN_OK; the other states leave it unchanged.
                GlobalState.verifyStatus = 1
                showOpenOk("openOk")
                true
            }
            LoginStatus.OPEN_FAIL -> {
                // Returns false, so polling goes on and the screen can still switch if the backend
                // later reports OK.
                showOpenFailed("openFail")
                false
            }
            else -> {
                showWaitVerify("waitVerify")
                false
            }
        }
    }

    private fun showOpenOk(state: String) {
        // This is the LoginConfig.LoginState enum, not the aliased LoginStatus reported by the
        // backend. goToRecommend forwards its ordinal.
        verifyState = LoginState.LOGIN_OK

        if (isChangeLicense) {
            rootBinding.textOne.setOnClickListener { logoutAndFinish() }
            showResultMessage(state, StaticContentMsg(
                title = "資料送出成功",
                msg   = ("您的資料已送出，審查通過後APP上的資料才會更新，請耐心等待。\n" +
                        "\n" +
                        "等待期間您仍可繼續接單，請點擊下方按鈕繼續。").trimIndent()
            ))
        } else {
            rootBinding.textOne.setOnClickListener { routeToNextScreen() }
            showResultMessage(state, StaticContentMsg(
                title = ResourceUtils.getString(this, R.string.verify_success_title),
                msg   = ResourceUtils.getString(this, R.string.verify_success_msg),
            ))
        }

        // Step 5 is the last of the 5 steps created in onCreate.
        bannerLoader?.setCurrentStep(5)
        rootBinding.textOne.visibility = View.VISIBLE
        rootBinding.textOne.text       = "下一步"
        rootBinding.textTwo.visibility = View.GONE
    }

    private fun logoutAndFinish() {
        (application as MainApplication).startSocketService()
        finish()
    }

    private fun showOpenFailed(state: String) {
        verifyState = LoginState.OPEN_FAILED

        bannerLoader?.setCurrentStep(4)
        rootBinding.textOne.visibility = View.VISIBLE
        rootBinding.textOne.text       = "更新資料"
        rootBinding.textOne.setOnClickListener {
            // Unlike goToRecommend, this intent carries no LOGIN_STATE extra.
            startActivity(Intent(this, RecommendActivity::class.java))
            finish()
        }
        rootBinding.textTwo.visibility = View.GONE

        val defaultMsg = ResourceUtils.getString(this, R.string.verify_fail_msg)
        // Holds the whole fallback message: the resource text, with GlobalState.loginFailedMessage
        // appended when it is not empty.
        val phone = if (GlobalState.loginFailedMessage.isNotEmpty())
            "$defaultMsg${GlobalState.loginFailedMessage}"
        else
            defaultMsg

        showResultMessage(state, StaticContentMsg(
            title = ResourceUtils.getString(this, R.string.verify_fail_title),
            msg   = phone,
        ))
    }

    private fun showWaitVerify(state: String) {
        verifyState = LoginState.WAIT_VERIFY

        // Set defaults immediately; showResultMessage may overwrite them asynchronously.
        rootBinding.textThree.setText(R.string.verify_wait_title)
        rootBinding.textFour.setText(R.string.verify_wait_msg)

        bannerLoader?.setCurrentStep(4)

        rootBinding.textOne.visibility = View.VISIBLE
        rootBinding.textOne.text       = "離開APP"
        rootBinding.textOne.setOnClickListener { exitApp() }

        rootBinding.textTwo.visibility = View.VISIBLE
        rootBinding.textTwo.text       = "更新資料"
        rootBinding.textTwo.setOnClickListener { goToRecommend() }
        // The fallback matches the defaults set above, so a failed fetch leaves the screen
        // unchanged.
        val defaultTitle = ResourceUtils.getString(this, R.string.verify_wait_title)
        val defaultMsg = ResourceUtils.getString(this, R.string.verify_wait_msg)
        showResultMessage(state, StaticContentMsg(title =defaultTitle,
            msg=defaultMsg))
    }

    // ############################################################ Help dialog ###

    /**
     * openWebViewFromServer: fetches the help URL and opens it in a WebView when
     * flagged; shows the error dialog when the request fails.
     */
    private fun openWebViewFromServer() {
        lifecycleScope.launch(Dispatchers.Main) {
            val result = VersionChecker().fetchHelpAndPolicyUrls()
            // A successful fetch opens the WebView only when isNew is set; otherwise the button
            // does nothing.
            result.getOrNull()?.let { urls ->
                    if (urls.isNew) {
                        val webIntent =Intent(this@WaitVerifyActivity, WebViewActivity::class.java)
                        webIntent.putExtra("url",urls.helpUrl)
                        startActivity(webIntent)
                    }
                }
            // Reuses the lazy errorDialog built on the first failure.
            if (result.errorOrNull() != null) errorDialog.show()
        }
    }

    // ############################################################ Lifecycle ###

    private fun showLoadingDialog() {
        if (!isFinishing) loadingDialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        rootBinding = InfoPanelBinding.inflate(layoutInflater)

        setContentView(rootBinding.layoutFirst)
        rootBinding.headerBar.title.setText(R.string.header_status_wait)
        rootBinding.headerBar.actionButton.visibility = View.VISIBLE
        rootBinding.headerBar.actionButton.setOnClickListener { openWebViewFromServer() }
        rootBinding.headerBar.rightButton.visibility  = View.GONE

        // Starts at step 4 of 5, the same step showWaitVerify sets.
        bannerLoader = StepIndicator(this, 5).apply { setCurrentStep(4) }

        // Back presses are consumed and ignored on this screen.
        onBackPressedDispatcher.addCallback(this) { }

        // The !! throws if the layout has no banner_layout view.
        findViewById<LinearLayout>(R.id.banner_layout)!!.addView(bannerLoader?.view)

        // The field starts at WAIT_VERIFY, so this only changes a value outside WAIT_VERIFY and
        // OPEN_FAILED back to WAIT_VERIFY.
        if (verifyState != LoginState.WAIT_VERIFY && verifyState != LoginState.OPEN_FAILED) {
            verifyState = LoginState.WAIT_VERIFY
        }
        isChangeLicense = intent.getBooleanExtra("UPLOAD_IS_CHANGE_LICENSE", false)
        // Paired with unregister in onDestroy; registering the same subscriber twice throws in
        // EventBus.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)

    }

    /**
     * onPause: cancels the polling Job when the screen is no longer in the foreground.
     * isResumed=false keeps the EventBus task handler from restarting it.
     */
    override fun onPause() {
        super.onPause()
        isResumed = false
        // Cancelling triggers the finally in pollVerifyStatus, which hides the loading dialog.
        inspectJob?.cancel()
    }

    /**
     * onResume: starts the polling loop whenever this screen is visible.
     * pollVerifyStatus() fires immediately, then delays 30s before the next poll.
     */
    override fun onResume() {
        super.onResume()
        isResumed = true
        // Cancels any earlier loop first so only one poll loop runs. Each resume polls at once
        // instead of waiting out the rest of a 30 s delay.
        inspectJob?.cancel()
        inspectJob = lifecycleScope.launch { pollVerifyStatus() }
    }
    override fun onStart() {
        super.onStart()
        // Resets the layout to the waiting state each time the screen becomes visible, even if
        // success was shown before; the poll started in onResume then redraws it.
        showWaitVerify("waitVerify")

        // A null or empty gprsNo sends the user to StartPage and closes this screen. The wait
        // layout above has already been drawn.
        if (GlobalState.gprsNo == null || GlobalState.gprsNo == "") {
            startActivity(Intent(this, StartPage::class.java))
                finish()

        }
    }


    // ############################################################ EventBus ###

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTaskEvent(eventMessage: EventMessage) {
        // The !! throws if the payload has no "data" object.
        val data = eventMessage.payload.optJSONObject("data")!!
        // Only a "wait_inspect" event on a resumed screen restarts polling; the restarted loop
        // polls at once.
        if (data.optString("page") == "wait_inspect" && isResumed) {
            inspectJob?.cancel()
            inspectJob = lifecycleScope.launch { pollVerifyStatus() }
        }
    }
}
