/*
 * Sends one of three join-check requests for a driver package to a fixed endpoint, using a
 * blocking PUT on the IO dispatcher, and wraps the reply in a PakJoinInfo. Each public entry
 * stores pin10 in an instance field, and two of them also store a recommender or referral value.
 * Each then builds a parameter JSON and calls postJoinCheck, which maps exceptions to failure
 * messages and hands the response to parseJoinResponse. The parser reads those fields back to pick
 * which PakJoinInfo form to build, so the fields carry over between calls on the same instance.
 */
package driver.register

import app.license.RecommenderInfo
import app.net2.HttpUtils
import app.net2.PrefsHelper
import app.net2.Result
import app.state.GlobalState
import com.zalsalix.onedrv.onedrive.MainApplication
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

internal class PakJoinCheck {

    private val joinCheckUrl = "https://wallet.example/api/v1/driver/join/chk-drv-pak"
    private var refUrl: String? = null
    private var memberInfo: RecommenderInfo? = null
    /**
     * Every public entry assigns this before sending the request, so the parser never reads it
     * uninitialized.
     */
    private lateinit var pin10: String

    // Sends the full app info together with the caller's parameters
    suspend fun checkDriverPak(recInfo: RecommenderInfo, paraJson: JSONObject) = withContext(Dispatchers.IO) {
        // Takes pin10 from GlobalState rather than from a parameter, and leaves memberInfo and
        // refUrl as earlier calls set them.
        pin10 = GlobalState.shiftId
        val params = buildFullJoinParams(recInfo, paraJson)
        postJoinCheck(params)
    }

    suspend fun joinWithMember(mobile: String, pin10: String?, recInfo: RecommenderInfo) = withContext(Dispatchers.IO) {
        // A null pin10 becomes an empty string, and the field rather than the parameter is passed
        // on, so the request and the result hold the same value.
        this@PakJoinCheck.pin10 = pin10 ?: ""
        memberInfo = recInfo
        val params = buildJoinParams(mobile, this@PakJoinCheck.pin10, "", recInfo)
        postJoinCheck(params)
    }

    suspend fun joinByRef(mobile: String, pin10: String?, refCN: String) = withContext(Dispatchers.IO) {
        refUrl = refCN
        this@PakJoinCheck.pin10 = pin10 ?: ""
        val params = buildRefParams(mobile, this@PakJoinCheck.pin10, "", refCN)
        postJoinCheck(params)
    }

    private fun postJoinCheck(params: JSONObject): Result<PakJoinInfo> {
        return try {
            val body = HttpUtils.toJsonBody(params)
            val request = HttpUtils.buildJsonPutRequest(joinCheckUrl, body)!!
            val response = HttpUtils.getClient().newCall(request).execute()
            parseJoinResponse(response)
        } catch (e: IOException) {
            Result.Failure("請確認是否有網路連線能力")
        } catch (e: Exception) {
            Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }

    // The result carries the recommender or referral URL of the last join call, if any
    private fun parseJoinResponse(response: okhttp3.Response): Result<PakJoinInfo> {
        val bodyStr = response.body?.string() ?: return Result.Failure("發生格式錯誤，請稍後再試")
        val json = JSONObject(bodyStr)
        // Any status other than exactly OK, including a missing one, is reported as a format
        // failure. A body that is not JSON throws and becomes the generic failure in
        // postJoinCheck.
        if (json.optString("status") != "OK") return Result.Failure("發生格式錯誤，請稍後再試")
        // memberInfo wins once it is set, since nothing here clears it. refUrl is used only when
        // memberInfo is null and refUrl is non-empty, so joinByRef with an empty refCN gets the
        // pin10-only form.
        return when {
            memberInfo != null -> Result.Success(PakJoinInfo(memberInfo!!, pin10, json))
            refUrl?.isNotEmpty() == true -> Result.Success(PakJoinInfo(refUrl!!, pin10, json))
            else -> Result.Success(PakJoinInfo(pin10, json))
        }
    }

    private fun buildFullJoinParams(recInfo: RecommenderInfo, paraJson: JSONObject): JSONObject {
        val params = JSONObject()
        val pak = JSONObject()
        val appInfo = JSONObject()
        // A JSONException is only printed, so the method returns whatever was put before it, which
        // may be an incomplete body.
        try {
            params.put("uuid", PrefsHelper.readString(MainApplication.appContext(), PrefsHelper.dphVarsPrefs, "UUID", ""))
            params.put("phone", GlobalState.gprsNo)
            params.put("p10", GlobalState.shiftId)
            params.put("p12", GlobalState.nickname)
            params.put("midRef", recInfo.recommender)
            pak.put("fleetId", recInfo.pkgGroup)
            pak.put("id", recInfo.pkgCode)
            params.put("pak", pak)
            // appInfo
            appInfo.put("openTarget", "")
            appInfo.put("appId", "178driver")
            appInfo.put("vOpenTarget", GlobalState.virtualOpenTarget)
            appInfo.put("vAppId", GlobalState.virtualAppId)
            appInfo.put("drvRole", GlobalState.driverRole)
            appInfo.put("mid", GlobalState.driverMid)
            appInfo.put("gprsno", GlobalState.gprsNo)
            appInfo.put("mvpn", GlobalState.driverMvpn)
            appInfo.put("carNo", GlobalState.carNo)
            appInfo.put("fleet", GlobalState.fleetId)
            appInfo.put("pin10", GlobalState.shiftId)
            appInfo.put("pin12", GlobalState.nickname)
            appInfo.put("teamRole", GlobalState.contactName)
            appInfo.put("drvSet", GlobalState.billingCode)
            appInfo.put("os", "android")
            appInfo.put("applicant", GlobalState.accountName)
            appInfo.put("appVer", "1.11.52")
            appInfo.put("appCode", "1115213")
            appInfo.put("noMeter", GlobalState.newOrderFlag)
            params.put("appInfo", appInfo)
            params.put("paraJson", paraJson)
        } catch (e: JSONException) { e.printStackTrace() }
        return params
    }

    /**
     * Unlike the full form, this sends the caller's mobile and the recommender's mvpn, with no
     * appInfo or paraJson.
     */
    private fun buildJoinParams(mobile: String, pin10: String?, p12: String?, recInfo: RecommenderInfo): JSONObject {
        val params = JSONObject()
        val pak = JSONObject()
        try {
            params.put("uuid", PrefsHelper.readString(MainApplication.appContext(), PrefsHelper.dphVarsPrefs, "UUID", ""))
            params.put("phone", mobile)
            params.put("p10", pin10)
            params.put("p12", p12)
            params.put("midRef", recInfo.recommender)
            params.put("mvpnRef", recInfo.recommenderMvpn)
            pak.put("fleetId", recInfo.pkgGroup)
            pak.put("id", recInfo.pkgCode)
            params.put("pak", pak)
        } catch (e: JSONException) { e.printStackTrace() }
        return params
    }

    /**
     * Carries only identity fields and the referral value, with no package or recommender fields.
     */
    private fun buildRefParams(mobile: String, pin10: String?, p12: String?, refCN: String): JSONObject {
        val params = JSONObject()
        try {
            params.put("uuid", PrefsHelper.readString(MainApplication.appContext(), PrefsHelper.dphVarsPrefs, "UUID", ""))
            params.put("phone", mobile)
            params.put("p10", pin10)
            params.put("refUrl", refCN)
        } catch (e: JSONException) { e.printStackTrace() }
        return params
    }
}
