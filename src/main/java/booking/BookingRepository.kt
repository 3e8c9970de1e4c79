package booking

import app.net2.HttpUtils
import app.net2.Result
import app.state.GlobalState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException

class BookingRepository {
    suspend fun submitBooking(url: String, actionId: String): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val client = HttpUtils.getClient()
            val jsonOfBookOrder = buildBookingJson(actionId)
            val rB = HttpUtils.toJsonBody(jsonOfBookOrder)
            val request = HttpUtils.buildJsonPutRequest(url, rB)
            client.newCall(request!!).execute()
            Result.Success(true)
        } catch (e: IOException) {
            Result.Failure("請確認是否有網路連線能力")
        } catch (e: Exception) {
            Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }

    private fun buildBookingJson(actionId: String): JSONObject = JSONObject()
        .put("mid", GlobalState.driverMid)
        .put("book_wid", actionId)
}
