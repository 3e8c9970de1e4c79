/*
 * Fetches a driver's identity for an mvpn with a blocking GET and wraps the parsed JSON reply, or
 * null when there is no body, in a DriverIdentity. Any exception, bad JSON included, is logged and
 * rethrown as ApiErrorException, so callers must run it off the main thread and catch that one
 * type.
 */
package app.wallet

import app.driver.DriverIdentity
import logging.Logger2
import app.net2.HttpUtils
import com.zalsalix.onedrv.onedrive.Exception.ApiErrorException
import org.json.JSONObject

class DriverIdentityFetcher(private val mvpn: String) {

    fun fetchDriverIdentity(): DriverIdentity {
        val url = "https://driverapi.dispatch.example/api/v1/driverinformation?mvpn=" + mvpn
        return try {
            val client = HttpUtils.getClient()
            val request = HttpUtils.buildGetRequest(url)!!
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string()

            val root = responseBody?.let { JSONObject(it) }
            DriverIdentity(mvpn, root)
        } catch (exception: Exception) {
            Logger2.error("Exception When Executing Get Driver Identity Api.")
            Logger2.exception(exception)
            throw ApiErrorException(message = "未找到對應司機")
        }
    }
}
