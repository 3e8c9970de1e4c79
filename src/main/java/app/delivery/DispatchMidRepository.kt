/*
 * Fetches dispatch mid info for an MVPN and a work id with a GET request and returns it as a
 * Result of MidData. The query is built with Uri's builder, so both values are URL-encoded. The
 * blocking call runs on the IO dispatcher, and parseDispatchMid turns the body into MidData.
 */
package app.delivery

import android.net.Uri
import app.net2.HttpUtils
import app.net2.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class DispatchMidRepository {

    suspend fun fetchDispatchMid(mvpn: String, wid: String): Result<MidData> {
        return withContext(Dispatchers.IO) {
            return@withContext try {
                val client = HttpUtils.getClient()
                val url = Uri.parse("https://service.example/api/driver/v1/Reassign/GetDispatchMidInfo")
                    .buildUpon()
                    .appendQueryParameter("MVPN", mvpn)
                    .appendQueryParameter("Wid", wid)
                    .toString()
                val request = HttpUtils.buildGetRequest(url)
                val response = client.newCall(request!!)
                parseDispatchMid(response.execute())
            } catch (ioE: IOException) {
                Result.Failure("請確認是否有網路連線能力")
            } catch (parseE: JSONException) {
                Result.Failure("發生格式錯誤，請稍後再試")
            } catch (e: Exception) {
                Result.Failure("發生非預期錯誤，請稍後再試")
            }
        }
    }

    private fun parseDispatchMid(response: Response): Result<MidData> {
        return response.body?.string()?.let {
            Result.Success(MidData(JSONObject(it)))
        } ?: Result.Failure("發生格式錯誤，請稍後再試")
    }
}
