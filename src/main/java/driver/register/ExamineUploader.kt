/*
 * Submits a driver's registration details for review with a blocking HTTP PUT and turns the JSON
 * reply into an UploadDataResult wrapped in Result. examine moves the call onto the IO dispatcher.
 * postExamine checks its inputs and maps exceptions to failure messages. Two helpers build the
 * request body from the arguments and GlobalState's phone number, and read the reply, filling in
 * defaults for absent fields.
 */
package driver.register

import app.license.DriverInfo
import app.license.RecommenderInfo
import app.net2.HttpUtils
import app.net2.Result
import app.state.GlobalState
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ExamineUploader {

    private fun buildExamineJson(id: String, driverInfo: DriverInfo, recInfo: RecommenderInfo, isTeamMemEdit: Boolean): JSONObject {
        return JSONObject()
            .put("Id", id)
            .put("Phone", GlobalState.gprsNo)
            .put("OpenTarget", "")
            .put("OsType", "Android")
            .put("Class", if (driverInfo.kind == 2) "NORMAL" else "X1")
            .put("Meter", if (driverInfo.kind == 0) "01" else "10")
            .put("Name", driverInfo.name)
            .put("Pin10", driverInfo.pin10)
            .put("BoardNumber", driverInfo.boardNumber)
            .put("BusinessArea", driverInfo.businessArea)
            .put("Recommender", recInfo.recommender)
            .put("RecommenderMvpn", recInfo.recommenderMvpn)
            .put("pkgcode", recInfo.pkgCode)
            .put("pkggroup", recInfo.pkgGroup)
            .put("IsTeamMemEdit", if (isTeamMemEdit) "Y" else "")
    }

    private fun postExamine(id: String, driverInfo: DriverInfo?, recInfo: RecommenderInfo?, isTeamMemEdit: Boolean): Result<UploadDataResult> {
        // Null inputs fail with the generic message before any network work is done.
        if (driverInfo == null) return Result.Failure("發生非預期錯誤，請稍後再試")
        if (recInfo == null) return Result.Failure("發生非預期錯誤，請稍後再試")
        return try {
            val json = buildExamineJson(id, driverInfo, recInfo, isTeamMemEdit)
            val body = HttpUtils.toJsonBody(json)
            val request = HttpUtils.buildJsonPutRequest("https://drvreg.example/123Driver/ExamineUpload", body)!!
            val response = HttpUtils.getClient().newCall(request).execute()
            parseExamineResponse(response)
        } catch (e: IOException) {
            Result.Failure("請確認是否有網路連線能力")
        } catch (e: Exception) {
            Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }

    private fun parseExamineResponse(response: okhttp3.Response): Result<UploadDataResult> {
        // Only a missing body fails here, and the HTTP status code is not read.
        val bodyStr = response.body?.string() ?: return Result.Failure("發生格式錯誤，請稍後再試")
        val json = JSONObject(bodyStr)
        val alert = json.optJSONObject("alert")
        return Result.Success(
            UploadDataResult(
                json.optString("status", "-3"),
                json.optInt("code"),
                json.optString("msg"),
                json.optString("isPassed") == "Y",
                json.optString("isUpdated") == "Y",
                json.optString("drvLicense") == "Y",
                json.optString("profLicense") == "Y",
                json.optString("carLicense") == "Y",
                alert?.optString("title") ?: "",
                alert?.optString("msg") ?: "",
                alert?.optString("btnText") ?: ""
            )
        )
    }

    /**
     * Runs on Dispatchers.IO because execute blocks the calling thread.
     */
    suspend fun examine(id: String, driverInfo: DriverInfo?, recInfo: RecommenderInfo?, isTeamMemEdit: Boolean) = withContext(Dispatchers.IO) {
        postExamine(id, driverInfo, recInfo, isTeamMemEdit)
    }
}
