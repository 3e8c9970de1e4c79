/*
 * Uploads one image file with its identifying form fields as a multipart POST and reports the
 * server's verdict as a Result. The reply's code field decides the outcome: zero yields an
 * UploadResult built from the data field, and any other value turns data into the failure message.
 * All work runs on the IO dispatcher, and thrown exceptions are mapped to failure messages instead
 * of escaping.
 */
package driver.register

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import app.net2.HttpUtils
import app.net2.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.IOException

class ImageUploader {

    private fun parseUploadResponse(response: Response): Result<UploadResult> {
        val resultJson = JSONObject(response.body?.string() ?: return Result.Failure("發生格式錯誤，請稍後再試"))

        // getInt and getString throw when code or data is absent or has the wrong type;
        // uploadImage catches that exception and returns the generic failure.
        if(resultJson.getInt("code") == 0) {
            val uploadResult = UploadResult(resultJson.getString("data"))
            return Result.Success(uploadResult)
        }
        else {
            return Result.Failure(resultJson.getString("data"))
        }
    }

    suspend fun uploadImage(
        id: String,
        ephone: String,
        file: File,
        imagesType: String,
        imagesIndex: String
    ): Result<UploadResult> = withContext(Dispatchers.IO) {
        try {
            // A new client is built per upload, with long connect, write and call limits for large
            // images and a shorter read limit.
            // connect, read, write and call timeouts, in milliseconds
            val client = HttpUtils.createClientWithTimeouts(60000, 10000, 60000, 60000)

            // The file is read from disk only when the request body is written, so it must still
            // exist and be readable when execute runs.
            val requestBody = file.asRequestBody("image/*".toMediaTypeOrNull())

            val formBodyPart = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("", "1.png", requestBody)
                .addFormDataPart("ephone", ephone)
                .addFormDataPart("imagesType", imagesType)
                .addFormDataPart("imagesIndex", imagesIndex)
                .addFormDataPart("openTarget", "")
                .addFormDataPart("id", id)
                .build()

            val request = Request.Builder()
                .url("https://drvreg-api.example/DriverImg/UploadImg.ashx")
                .post(formBodyPart)
                .build()

            val response = client.newCall(request).execute()

            parseUploadResponse(response)
        }
        catch (e: IOException) {
            Result.Failure("請確認是否有網路連線能力")
        }
        catch (e: Exception) {
            Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }
}
