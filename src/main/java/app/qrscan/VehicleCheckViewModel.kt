/*
 * Holds one activity-shared lookup result in LiveData. fetchCarInfo or fetchCarStatus fills it,
 * and checkCar, checkVehicle and loadCurrentCar read it as input for their services. All work runs
 * on Dispatchers.IO, and writes use postValue, so a read straight after a post can still see the
 * old value. If nothing has been fetched, the readers return a Failure.
 */
package app.qrscan

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import logging.Logger2
import app.net2.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 驗車流程共用 ViewModel（Activity 級別共享）
 * 用於掃描流程
 */
class VehicleCheckViewModel : ViewModel() {

    // 使用 MutableLiveData 來管理流程狀態
    private val _results = MutableLiveData<Result<UserData>?>(null)
    /**
     * Exposed read-only so only this class changes the flow state; null means nothing has been
     * fetched or it was reset.
     */
    val results: LiveData<Result<UserData>?> = _results

    /**
     * 重置結果
     */
    fun reset() {
        _results.postValue(null)
    }

    /**
     * 驗車動作
     */
    suspend fun checkCar(): Result<InspectionResult> = withContext(Dispatchers.IO) {
        val inspectionData = _results.value?.getOrNull() as UserData?
            ?: return@withContext Result.Failure("發生非預期錯誤，請稍後再試")

        // The block's value is checkResult, since apply returns its receiver, so callers get the
        // service result unchanged.
        val checkResult = CarCheckService().checkCar(inspectionData.pin12, inspectionData.mvpn)

        checkResult.apply {
            if (isSuccess){
                val inspectionResult = getOrNull() as InspectionResult?
                inspectionResult?.also {
                    // Changes the shared UserData in place without posting, so observers are not
                    // notified of the new carId.
                    inspectionData.carId = it.carId
                    QrVerifier().verify(inspectionData)
                }
            }
        }
    }

    /**
     * 拿qrcode去抓資料
     */
    suspend fun fetchCarInfo(qrcode: String) {
        withContext(Dispatchers.IO) {
            val result = QrPinLookup().queryPinAsync(qrcode)
            // postValue is used because this runs off the main thread.
            _results.postValue(result)
        }
    }
    suspend fun fetchCarStatus(qrCode: String) {
        withContext(Dispatchers.IO) {
            val result = QrBindLookup().lookupBind(qrCode)
            _results.postValue(result)
        }
    }
    // 綁定到車
    suspend fun checkVehicle(licensePlate: String): Result<*> = withContext(Dispatchers.IO) {
        val currentResult = _results.value?.getOrNull() as UserData?
            ?: return@withContext Result.Failure("資料來源有誤")
        val bindResult = app.qrscan.QrBindService2().executeAction(licensePlate, currentResult)
        // Success is judged only by a non-null value; a null without an error message falls back
        // to the generic text.
        when (bindResult.getOrNull()) {
            null -> return@withContext Result.Failure(bindResult.errorOrNull() ?: "資料來源有誤")
            else -> {
                // 綁定成功，重新查詢 QR Code 與車牌綁定狀態
                fetchCarStatus(currentResult.qrcode)
                return@withContext Result.Success(true)
            }
        }

    }
    suspend fun loadCurrentCar() : Result<String> = withContext(Dispatchers.IO) {
        val service = QrBindService()
        val data = _results.value?.getOrNull() as UserData?
        if (data == null) {
            Logger2.logException(IllegalArgumentException())
            return@withContext Result.Failure("資料來源有誤")
        }
        // A non-null process result is returned as is. Null is logged and turned into a Failure.
        service.process(data) ?: run {
            Logger2.logException(IllegalArgumentException())
            return@withContext Result.Failure("資料來源有誤")
        }
    }
}
