/*
 * Opens and closes a lesson session on a server and reports each outcome as a Result. startSession
 * sends a PUT carrying mid, lessonId and startTime and returns the server's id as a string.
 * endSession then POSTs endTime to the session URL with that id appended, so it depends on an
 * earlier successful start. Both calls run on the IO dispatcher and turn every exception into a
 * Result.Failure rather than throwing.
 */
package com.zalsalix.onedrv.onedrive.ui.fragments

import app.net2.DateFormats
import app.net2.HttpUtils
import app.net2.Result
import okhttp3.Response
import app.state.GlobalState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException

class LessonSessionRepository {

    private val sessionUrl = "https://lessons.example/api/v1/lesson/session"

    suspend fun startSession(lessonId: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val client = HttpUtils.getClient()
            val now = DateFormats.formatIsoNow()
            // If formatIsoNow returns null, the !! throws a NullPointerException, which the
            // generic Exception branch turns into a failure.
            val json = buildSessionJson(lessonId, isStart = true, now!!)
            val response = client.newCall(
                HttpUtils.buildJsonPutRequest(sessionUrl, HttpUtils.toJsonBody(json))!!
            ).execute()
            // use closes the response once parsing finishes, including when parsing throws.
            response.use { parseSessionIdResponse(it) }
        } catch (e: IOException) {
            // This catch must stay above the broader Exception catch, or network errors would get
            // the generic message.
            Result.Failure("請確認是否有網路連線能力")
        } catch (e: Exception) {
            Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }

    suspend fun endSession(lessonId: String, sessionId: String): Result<Any> = withContext(Dispatchers.IO) {
        try {
            val client = HttpUtils.getClient()
            val now = DateFormats.formatIsoNow()
            val json = buildSessionJson(lessonId, isStart = false, now!!)

            val request = HttpUtils.buildJsonPostRequest(
                "$sessionUrl/$sessionId",
                HttpUtils.toJsonBody(json)
            )

            val response = client.newCall(request!!).execute()
            response.use { parseStartResponse(it) }
        } catch (e: IOException) {
            Result.Failure("請確認是否有網路連線能力")
        } catch (e: Exception) {
            Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }

    /**
     * The time goes under "startTime" or "endTime" depending on isStart, and mid is read from
     * GlobalState on each call.
     */
    private fun buildSessionJson(
        lessonId: String,
        isStart: Boolean,
        time: String
    ): JSONObject = JSONObject()
        .put("mid", GlobalState.driverMid)
        .put("lessonId", lessonId)
        .put(if (isStart) "startTime" else "endTime", time)

    /**
     * The response body is ignored, so any 2xx status counts as success.
     */
    private fun parseStartResponse(response: Response): Result<Any> {
        return when {
            !response.isSuccessful -> Result.Failure("伺服器發生問題，請稍後再試")
            else -> {
                Result.Success(Any())
            }
        }
    }

    private fun parseSessionIdResponse(response: Response): Result<String> = when {
        // A successful response with a null body still falls through to the failure branch.
        response.isSuccessful -> response.body?.string()?.let { body ->
            val json = JSONObject(body)
            // optInt gives 0 when "id" is missing or not numeric, so {"id":42} yields "42" but {}
            // yields "0".
            val id = json.optInt("id").toString()
            Result.Success(id)
        } ?: Result.Failure("伺服器發生問題，請稍後再試")
        else -> Result.Failure("伺服器發生問題，請稍後再試")
    }

}
