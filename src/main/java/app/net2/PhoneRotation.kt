package app.net2

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class PhoneRotation {
    companion object {
        private val phoneList = ArrayList<String>()
        private var index = 0

        // Loads the SMS numbers on first use, then hands them out in turn; falls back to defaultSmsNo.
        fun pickNextPhone(defaultSmsNo: String, callback: AsyncTaskCallback<String>) {
            if (phoneList.isEmpty()) {
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val list = SmsPhoneApi().fetchPhoneList()
                        phoneList.clear()
                        phoneList.addAll(list)
                    } catch (e: Exception) {
                        callback.onSuccess(defaultSmsNo)
                    }
                    // An empty server list leaves phoneList empty, so the next call fetches again.
                    if (phoneList.isEmpty()) {
                        callback.onSuccess(defaultSmsNo)
                    } else {
                        callback.onSuccess(phoneList[0])
                    }
                }
            } else {
                // Advances before reading, so the call after the first fetch returns phoneList[1].
                // With 3 numbers the order runs 0, 1, 2, 0.
                index = (index + 1) % phoneList.size
                callback.onSuccess(phoneList[index])
            }
        }
    }
}
