/*
 * Takes a page name and an optional param object from the task's params and opens the matching
 * screen, dialog, web page, navigation or callback through manager.uiListener. The zone and spot
 * routes are gated by the service config in GlobalState, and the license route by a feature flag.
 * Bank account, upgrade result and book-id checks run network calls in the injected coroutine
 * scope and show their outcome when the calls finish. checkBookBid can send navigation back out as
 * a jump-tab event on the EventBus. The companion builds that JUMP_TAB event.
 */
package app.dph

import org.greenrobot.eventbus.EventBus

import android.os.Bundle
import android.util.Log
import androidx.core.net.toUri
import app.analytics.CommandFactory
import app.event.EventMessage
import bankaccount.BankAccountRepository
import app.feature.FeatureFlag
import app.feature.FeatureFlagChecker
import app.hsr.HsrFragment
import app.menuconfig.ServiceConfig
import app.net2.CandyCheckApi
import app.net2.CandyAlert
import app.net2.BookIdAvailableResultJumpTab
import app.net2.NavigationHelper
import app.net2.PrefsHelper
import app.pay.model.GeneratorItem
import app.pay.model.RecommendItem
import app.pay.model.SigningItem
import app.profile.LicenseInfoFragment
import app.res.VideoListFragment
import app.settings.SettingsFragment
import app.shift.ui.ZoneMapFragment
import app.signing.PaymentFragment
import app.signing.SigningFragment
import app.state.GlobalState
import app.task.BaseTask
import app.ui.ResultFragment
import app.ui.ScanResultFragment
import app.zone.ui.SpotListFragment
import com.google.android.gms.maps.model.LatLng
import com.zalsalix.onedrv.onedrive.services.DphTaskManager
import driver.register.PakJoinCheck
import app.license.RecommenderInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import wallet.WalletFragment
import reserve.BankAccountFragment
import reserve.WebPageFragment

class PageRouter(
    dphTaskManager: DphTaskManager,
    json: JSONObject,
    private val coroutineScope: CoroutineScope
) : BaseTask(dphTaskManager, json) {

    companion object {

        /**
         * Wraps page and param in the envelope. info.svcid is "system", and data holds cmd
         * JUMP_TAB with the page and param keys, which are the same key names that dispatch reads
         * from params.
         */
        fun buildJumpTab(page: String, param : JSONObject): EventMessage {
            val data = JSONObject()
            val preInfo = JSONObject()
            val bodyMessage = JSONObject()
            preInfo.put("svcid", "system")
            bodyMessage.put("cmd", "JUMP_TAB")
            bodyMessage.put("page", page)
            bodyMessage.put("param", param)
            data.put("info", preInfo)
            data.put("data", bodyMessage)
            return EventMessage(data)
        }
    }

    /**
     * A missing or non-object param becomes an empty JSONObject, so the handlers can call opt
     * methods on it. An empty page, or one not listed in the when, does nothing.
     */
    override fun dispatch() {
        val page = params.optString("page")
        var param = params.optJSONObject("param") ?: JSONObject()
        if (page.isNotEmpty()) {
            when (page) {
                "setting"       -> openSetting(param)
                "dph"           -> openDph()
                "airzone" -> {
                    // The zone state in the global service config decides the result.
                    // FUNCTION_ALERT shows the noFuncAlert notice as a dialog tagged
                    // functionAlert, with empty text if the notice is null. FUNCTION_ENABLED opens
                    // the zone map. Any other state, or a null config, does nothing.
                    val callback  =  GlobalState.getServiceConfig()
                    if (callback?.zone == ServiceConfig.FunctionState.FUNCTION_ALERT) {
                        val noFuncAlert = callback?.noFuncAlert
                        val dialogFragment = ServiceConfig.createNotice(noFuncAlert.orEmpty())
                        manager.uiListener?.showDialogFragment(dialogFragment, "functionAlert")
                    } else if (callback?.zone == ServiceConfig.FunctionState.FUNCTION_ENABLED) {
                        manager.uiListener?.showFragment(ZoneMapFragment())
                    }
                }
                "skills"        -> openSkills()
                "survey" ->{
                    // The survey page is passed to the UI listener as a bulletin command, with the
                    // param unchanged.
                    manager.uiListener?.onCommand("bulletin", param)
                }

                "web" ->{
                    // webMode defaults to "2". Only "0" passes the url to openUri. Every other
                    // value embeds the url in WebPageFragment with method GET and empty postData,
                    // unless param supplies them. getString throws JSONException when url is
                    // missing, and that exception escapes dispatch.
                    val webMode = param.optString("webMode", "2")
                    if(webMode == "0"){
                        manager.uiListener?.openUri(param.getString("url"))
                    }else{
                        val fragment = WebPageFragment().apply {
                            arguments = Bundle().apply {
                                putString("url", param.getString("url") ?: "")
                                putString("method", param.optString("method", "GET"))
                                putString("postData", param.optString("postData", ""))
                            }
                        }
                        manager.uiListener?.showFragment(fragment)
                    }
                }
                "spot"          -> openSpot()
                "checkBookBid"  -> checkBookBid(param)
                "book" -> {
                    // optString returns an empty string for a missing key, so the pair view gets
                    // empty svcId or stGroup values.
                    val svcId = param.optString("svcId") ?: ""
                    val stGroup = param.optString("stGroup") ?: ""
                    manager.uiListener?.onShowPair(svcId, stGroup)
                }
                "navi"          -> openNavi(param)
                "tutorialVideo" -> openTutorialVideo(param)
                "upgradeResult" -> openUpgradeResult(param)
                "spotHsr"       -> openSpotHsr()
                "TopAd"         -> openTopAd(param)
                "middlemanFee"  -> openMiddlemanFee()
                "bankAccount"   -> openBankAccount()
                "licenseInfo"   -> openLicenseInfo()
                "wallet"        -> openWallet()
                "bookDetail" -> {
                    val svcId = param.optString("svcId") ?: ""
                    val stGroup = param.optString("stGroup") ?: ""
                    val updCmd = param.optString("updCmd") ?: ""
                    val view = param.optString("view") ?: ""
                    val wid = param.optString("wid") ?: ""
                    manager.uiListener?.onNotify(svcId, stGroup, updCmd, view, wid)
                }
                "qr" -> {
                    // The cash text is kept as a string under amount. It is also stored as an int
                    // under cash, but only when it parses: "150" gives cash 150, while "15.5" adds
                    // no cash key.
                    val ticketid = param.optString("Id") ?: ""
                    val amount = param.optString("cash") ?: ""
                    val bundle = Bundle()
                    bundle.putString("qrId", ticketid)
                    bundle.putString("amount", amount)
                    amount.toIntOrNull()?.let { bundle.putInt("cash", it) }

                    val item = GlobalState.connectionManager.getItem(ticketid)
                    // The order of the cases matters. The RecommendItem check with type "1" must
                    // come before the plain RecommendItem case, which would otherwise catch it and
                    // show ScanResultFragment. In the else branch, a non-null item of any other
                    // type opens PaymentFragment, and a null item returns from dispatch without
                    // showing anything.
                    val fragment = when {
                        item is GeneratorItem -> PaymentFragment()
                        item is SigningItem -> SigningFragment()
                        item is RecommendItem && param.optString("type") == "1" -> ResultFragment()
                        item is RecommendItem -> ScanResultFragment()
                        else -> {
                            GlobalState.connectionManager.getItem(ticketid)?.let {
                                PaymentFragment()
                            } ?: return
                        }
                    }

                    fragment.arguments = bundle
                    manager.uiListener?.showFragment(fragment)
                }
                "ref_nonyellow", "ref_yellow", "ref_open" -> openPortal(page)
                "ref_mypkg", "ref_upgradepkg" -> openMyPakPortal(page)
                "LWID_ON_RESUME" -> onLwidResume()
                "LWID_NOTIFY" -> notifyLwid()
                else -> {}
            }
        }
    }

    private fun openDph() {
        // Shows the whole task json, not just the param object.
        manager.uiListener?.showJson(json)
    }

    private fun openSetting(param: JSONObject) {
        // The tab value becomes the notice title. Without a tab value, the built-in default title
        // is used.
        val title = param.optString("tab", "設定")
        manager.uiListener?.showNotice(title)
    }

    private fun openSkills() {
        manager.uiListener?.showFragment(SettingsFragment())
    }

    private fun openTutorialVideo(param: JSONObject) {
        // id is required. getString throws JSONException when it is missing, before any fragment
        // is shown.
        val VideoId = param.getString("id")


        manager.uiListener?.showFragment(VideoListFragment().apply {
            arguments = Bundle().apply {
                putString("id", VideoId)
            }
        })
    }

    private fun openSpot() {
        // Uses the same gating as the airzone route but on the spotBtn state. Alert shows the
        // notice dialog, enabled opens the spot list, and anything else is ignored.
        val callback  =  GlobalState.getServiceConfig()
        if (callback?.spotBtn == ServiceConfig.FunctionState.FUNCTION_ALERT) {
            val noFuncAlert = callback?.noFuncAlert
            val dialogFragment =  ServiceConfig.createNotice(noFuncAlert.orEmpty())
            manager.uiListener?.showDialogFragment(dialogFragment, "functionAlert")
        } else if (callback?.spotBtn == ServiceConfig.FunctionState.FUNCTION_ENABLED) {
            manager.uiListener?.showFragment(SpotListFragment())
        }
    }

    private fun openSpotHsr() {
        // The stored list defaults to "[]", so nothing opens if the list was never saved.
        // Malformed JSON is caught below and also opens nothing. fetchPeriod is read from the same
        // preferences, with 10 as its default.
        try {
            // the HSR page is opened for every "HSR" entry in the stored service id list
            val json = PrefsHelper.readString(manager, PrefsHelper.hsrDataPrefs, "svcIds", "[]")
            val array = JSONArray(json)
            for (i in 0 until array.length()) {
                val svc = array.optString(i, "")
                when (svc) {
                    "HSR" -> {
                        manager.uiListener?.showFragment(HsrFragment().apply {
                            arguments = Bundle().apply {
                                putString("svcId", "HSR")
                                putInt("fetchPeriod", PrefsHelper.readInt(manager, PrefsHelper.hsrDataPrefs, "fetchPeriod", 10))
                            }
                        })
                    }
                }
            }
        }catch (ignore: JSONException){}
    }

    private fun openNavi(param: JSONObject) {

        // Only the "gps" and "addr" modes navigate. Any other mode, or a missing one, is ignored.
        val mode = param.optString("mode").orEmpty()
        when (mode) {
            "gps" -> {
                // optDouble returns NaN for a missing or non-numeric value, so the LatLng is still
                // built when a coordinate is absent.
                val lat = param.optDouble("lat")
                val lon = param.optDouble("lon")

                NavigationHelper.navigateToLatLng(manager, LatLng(lat, lon))
            }
            "addr" -> {
                // mode: "addr"	param: { addr: "地址字串" }	用地址導航
                val address = param.optString("addr").orEmpty()
                NavigationHelper.navigateToAddress(manager, address)
            }
            else -> {}
        }


    }

    private fun openTopAd(param: JSONObject) {
    }

    private fun openLicenseInfo() {
        // The license page opens only while the feature flag is enabled. Otherwise the request is
        // dropped without any message.
        if (FeatureFlagChecker.isEnabled(FeatureFlag.USE_DPH_FUNCTION_123_SKILL)) {
            manager.uiListener?.showFragment(LicenseInfoFragment())
        }
    }

    private fun openWallet() {
        manager.uiListener?.showFragment(WalletFragment())
    }

    private fun openBankAccount() {
        // Returns early when no UI listener is attached, so no request is started with nowhere to
        // show its result. Inside the callbacks the listener is read again rather than captured.
        manager.uiListener ?: return
        coroutineScope.launch {
            // fetchState returns a Result. Both outcomes show the account notice. Only a
            // canEditFlag of "R" or "U" also opens BankAccountFragment with the fetched fields.
            // Any other flag, or a failure, stops at the notice.
            BankAccountRepository().fetchState().fold(
                onSuccess = { state ->
                    manager.uiListener?.showNotice("帳號")
                    if (state.canEditFlag == "R"||state.canEditFlag == "U") {
                        manager.uiListener?.showFragment(
                            BankAccountFragment().apply {
                                arguments = Bundle().apply {
                                    putString("state", state.state)
                                    putString("bankCode", state.bankCode)
                                    putString("bankDeptCode", state.bankDeptCode)
                                    putString("bankAccount", state.bankAccount)
                                    putString("bankAccountUser", state.bankAccountUser)
                                    putString("canEditFlag", state.canEditFlag)
                                }
                            }
                        )
                    }
                },
                onFailure = {
                    manager.uiListener?.showNotice("帳號")
                }
            )
        }
    }

    private fun openMiddlemanFee() {
        // The query values come from the GlobalState driver fields and are URL-encoded by
        // appendQueryParameter. A fixed version parameter is appended last.
        val baseUrl = "https://portal.example/drvwalletinvited/portal"
        val uri = baseUrl.toUri().buildUpon()
            .appendQueryParameter("mid", GlobalState.driverMid)
            .appendQueryParameter("pin12", GlobalState.nickname)
            .appendQueryParameter("drvSet", GlobalState.billingCode)
            .appendQueryParameter("version", "20250217")
            .toString()
        val bundle = Bundle().apply {
            putString("url", uri)
            putString("method", "GET")
        }
        manager.uiListener?.showFragment(WebPageFragment().apply{arguments = bundle})
    }

    private fun openMyPakPortal(page: String) {
        // The %%mid%%, %%pin12%% and %%drvSet%% tokens stay literal in the URL, and only page is
        // appended here. The fragment receives them together with the GET_WITH_REPLACE_DATA method
        // value.
        val baseUrl = "https://portal.example/DrvWalletInvited/MyPakPortal?mid=%%mid%%&pin12=%%pin12%%&drvSet=%%drvSet%%"
        val url = baseUrl.toUri().buildUpon().appendQueryParameter("page", page).build().toString()
        val fragment = WebPageFragment().apply {
            arguments = Bundle().apply {
                putString("url", url)
                putString("method", "GET_WITH_REPLACE_DATA")
            }
        }
        manager.uiListener?.showFragment(fragment)
    }

    private fun openPortal(page: String) {
        // Built the same way as openMyPakPortal, but on the portal path with a version parameter.
        // The ref_ page name becomes the page query value, so ref_open gives page=ref_open.
        val baseUrl = "https://portal.example/DrvWalletInvited/portal?mid=%%mid%%&pin12=%%pin12%%&drvSet=%%drvSet%%&version=20250217"
        val url = baseUrl.toUri().buildUpon().appendQueryParameter("page", page).build().toString()
        val fragment = WebPageFragment().apply {
            arguments = Bundle().apply {
                putString("url", url)
                putString("method", "GET_WITH_REPLACE_DATA")
            }
        }
        manager.uiListener?.showFragment(fragment)
    }

    private fun openUpgradeResult(param: JSONObject) {
        // Skips the request when no UI listener is attached. Inside the coroutine, param is parsed
        // into RecommenderInfo and checked together with the raw param. Success shows the result
        // as detail. Failure is logged as a warning and shown as a prompt.
        manager.uiListener ?: return
        coroutineScope.launch {
            RecommenderInfo.fromJson(param).let { info ->
                PakJoinCheck().checkDriverPak(info, param).fold(
                    onSuccess = { result ->
                        manager.uiListener?.showDetail(result)
                    },
                    onFailure = { error ->
                        Log.w("PageRouter", "checkDriverPak failed: $error")
                        manager.uiListener?.showPrompt("提示", error)
                    }
                )
            }
        }
    }

    private fun checkBookBid(param: JSONObject) {
        // book_id and book_wid become empty strings when missing. fetchCandy takes the wid first
        // and the id second.
        val bookId = param.optString("book_id") ?: ""
        val bookWipCode = param.optString("book_wid") ?: ""
        coroutineScope.launch {
            val data = CandyCheckApi().fetchCandy(bookWipCode, bookId)
            // getOrNull drops a failed fetch without any message. A jump-tab result with hasPage
            // set is not opened here; it is posted as a new event on the default EventBus. A
            // CandyAlert shows its message. Other result types do nothing.
            data.getOrNull()?.let {
                when (it) {
                    is BookIdAvailableResultJumpTab -> {
                        if (it.hasPage) {
                            val ev = CommandFactory.buildJumpTab(it.page, it.param)
                            EventBus.getDefault().post(ev)
                        }
                    }
                    is CandyAlert -> {
                        manager.uiListener?.showPrompt("提示", it.message)
                    }
                }
            }
        }
    }

    private fun onLwidResume() {
        // Passes the whole task json to the manager's notification-click handling.
        manager.handleNotificationClick(json)
    }

    private fun notifyLwid() {
        // Only sets the global fence flag to active; nothing is shown.
        GlobalState.setFenceActive(true)
    }
}
