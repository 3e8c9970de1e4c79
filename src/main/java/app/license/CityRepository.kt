package app.license

import app.net2.HttpUtils
import app.net2.Result
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Loads the business areas (city names) a registering driver picks on SelectCarModeActivity. */
class CityRepository {

    suspend fun loadCities(): Result<List<String>> = withContext(Dispatchers.IO) {
        try {
            // The reply's "data" holds the city names.
            val request = HttpUtils.buildGetRequest("https://drvreg.example/123Driver/BusinessArea")!!
            val response = HttpUtils.getClient().newCall(request).execute()
            val body = response.body?.string() ?: return@withContext Result.Failure("發生格式錯誤，請稍後再試")
            val array = JSONObject(body).optJSONArray("data")
            Result.Success(List(array?.length() ?: 0) { array!!.getString(it) })
        } catch (e: IOException) {
            Result.Failure("請確認是否有網路連線能力")
        } catch (e: Exception) {
            Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }
}
