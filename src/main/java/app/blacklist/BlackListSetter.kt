/*
 * Sends one blacklist change for a trip and either returns true or throws
 * ApiException.ServerError. setBlack builds a GET query from the driver mid, trip id, customer id
 * and the wanted blackSet value, then runs it synchronously. It reads the JSON reply, and on a
 * non-200 reply errorMessage turns the server's Error_code into readable text.
 */
package app.blacklist

import android.net.Uri
import app.net2.HttpUtils
import app.state.GlobalState
import com.zalsalix.onedrv.onedrive.Exception.ApiException
import org.json.JSONObject

internal class BlackListSetter {
    private val url = "https://driver-api.example/BlackListAction/SetBlackFromDriver.ashx"

    /**
     * Unlisted codes, including the "-1" used when Error_code is missing, fall to the else text.
     */
    private fun errorMessage(errorCode: String): String {
        return when (errorCode) {
            "200" -> "伺服器錯誤,資料庫連線異常"
            "101" -> "無此工單"
            "102" -> "無此乘客"
            "110" -> "此大樓,社區,店家不可設定為黑名單"
            "300" -> "超過設定數量上限 (1000)"
            "301" -> "查無此工單，請稍後在嘗試"
            "302" -> "資料異動失敗"
            else -> "未知錯誤"
        }
    }

    fun setBlack(trip: Trip): Boolean {
        val client = HttpUtils.createDefaultClient()
        val builder = HttpUtils.buildGetRequest(
            Uri.parse(url).buildUpon()
                .appendQueryParameter("mid", GlobalState.driverMid)
                .appendQueryParameter("wid", trip.tripId)
                .appendQueryParameter("custid", trip.customerId)
                .appendQueryParameter("blackset", trip.blackSet)
                .toString()
        )
        val response = HttpUtils.executeSync(client, builder, true);
        if (response.code == 200) {
            val obj = JSONObject(response.body?.string() ?: "{}")
            // A 200 reply counts as success only when Status equals "OK"; any other Status throws,
            // so this method never returns false.
            if (obj.getString("Status") == "OK") {
                return true
            } else {
                throw ApiException.ServerError(true, "更新失敗，請稍後嘗試。")
            }
        } else {
            val obj = JSONObject(response.body?.string() ?: "{}")
            // For example, a non-200 reply with Error_code "300" throws the limit-exceeded text
            // followed by "(錯誤代碼: 300 )".
            val errorCode = obj.optString("Error_code", "-1")
            throw ApiException.ServerError(
                true,
                "設定黑名單時發生錯誤\n" + this.errorMessage(errorCode) + " (錯誤代碼: " + errorCode + " )"
            )
        }
    }
}
