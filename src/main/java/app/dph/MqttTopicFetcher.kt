package app.dph

import app.analytics.CommandFactory
import org.greenrobot.eventbus.EventBus
import chat.ChatUtils
import chat.MqttManager
import chat.store.ChatDatabase
import com.zalsalix.onedrv.onedrive.chatting.item.ChatFileItem
import com.zalsalix.onedrv.onedrive.chatting.utils.ChatManager
import com.zalsalix.onedrv.onedrive.services.DphTaskManager
import app.event.EventMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.Logger2
import org.json.JSONObject
import app.task.BaseTask

class MqttTopicFetcher(
    private val taskManager: DphTaskManager,
    private val json: JSONObject,
    private val serviceScope: CoroutineScope
) : BaseTask(taskManager, json) {

    companion object{
        /**
         * Builds {info: {svcid: "system"}, data: {cmd: "GetMqttTopic", workId, address, svcType}}.
         */
        fun buildTopicRequest(workId: String,address: String,svcType: String): EventMessage {

            val root = JSONObject()
            val infoObj = JSONObject()
            val dataObj = JSONObject()

            infoObj.put("svcid", "system")
            dataObj.put("cmd", "GetMqttTopic")
            dataObj.put("workId", workId)
            dataObj.put("address", address)  // 叫車地址
            dataObj.put("svcType", svcType)  // Book || Dispatch

            root.put("info", infoObj)
            root.put("data", dataObj)

            return EventMessage(root)
        }
    }

    override fun startFetch() {
        val workId = params.optString("workId")
        val address = params.optString("address")
        val svcType = params.optString("svcType")

        serviceScope.launch {
            fetchTopicWithRetry(workId = workId!!, address = address!!, svcType = svcType!!)
        }
    }

    private suspend fun requestTopic(workId: String) {
        val fetcher = PickupApi()
        val result = fetcher.fetchPickupInfo(workId)

        result.getOrNull()?.let { data ->
            if (data.isEmpty()) return
            val db = ChatDatabase(taskManager).apply { open() }
            db.setRoomAddress(workId, false, data)
            db.close()
        }
        result.errorOrNull()?.let{
        }

    }

    /**
     * 嘗試抓 MQTT Topic，最多重試 maxRetries 次
     */
    private suspend fun fetchTopicWithRetry(
        workId: String,
        address: String,
        svcType: String
    ) {
        var attempt = 0
        var success = false
        val maxRetries = 5

        // Only error results count toward the five attempts. A success ends the loop after the
        // trailing delay.
        while (!success && attempt < maxRetries) {
            val fetcher = WorkTopicApi()
            val result = fetcher.fetchChatTopic(workId)

            result.getOrNull()?.let { topic ->
                openChattingRoom(topic, workId, address, svcType)
                success = true
                // This runs after openChattingRoom, so the room row for workId is already saved
                // before its address is set.
                requestTopic(workId)

                logTopics(true,topic.pubTopic,topic.subTopic)
            }

            result.errorOrNull()?.let{
                attempt++
                if (attempt >= maxRetries) {
                    android.util.Log.e("MqttTopic", "Failed to fetch MQTT topic after $maxRetries retries.")
                }
                // Each failed attempt logs a failure event with empty pub and sub lists.
                logTopics(false, mutableListOf(), mutableListOf())
            }

            // Runs after every attempt, including a success, so attempts are spaced 5 s apart.
            delay(5000L)
        }
    }

    /**
     * 開啟聊天室 & 建立聊天室資料
     */
    private fun openChattingRoom(
        topic: TopicResult,
        workId: String,
        address: String,
        svcType: String
    ) {
        ChatManager.getInstance().startChattingRoom(taskManager, topic.topicWorkId, false)
        MqttManager.getInstance().subscribeAll(topic.subTopic)

        val db = ChatDatabase(taskManager).apply { open() }
        val roomByWorkId = db.getRoomByWorkId(topic.topicWorkId, false)
        val roomSubTopic = roomByWorkId.url

        // An empty subTopic counts as no stored room, so a new one is built. Otherwise the
        // existing row is kept, and only its work id is moved if it differs.
        if (roomSubTopic.isEmpty()) {
            val newRoom = ChatFileItem().apply {
                localPath = workId
                isSelected = false
                description = address
                size = System.currentTimeMillis()
                // Topic lists are stored as one comma-joined string.
                remoteId = ChatUtils.joinWithComma(topic.pubTopic)
                cachePath = "2"
                url = ChatUtils.joinWithComma(topic.subTopic)
                name = "2"
                setType(4)
                fileName = svcType
                if (svcType == "Dispatch") {
                    // Dispatch rooms get now + 86,400,000 ms (24 h) and Book rooms get now +
                    // 2,592,000,000 ms (30 days). Any other svcType keeps the item's default
                    // timestamp.
                    timestamp = System.currentTimeMillis() + 86400000L
                } else if (svcType == "Book") {
                    timestamp = System.currentTimeMillis() + 2592000000L
                }
            }
            db.saveRoom(newRoom)
        } else {
            if (roomByWorkId.localPath != workId) {
                db.setWorkId2(roomByWorkId.localPath, workId, roomByWorkId.isSelected)
            }
        }
        db.close()

    }
    private fun logTopics(success: Boolean, pubTopic: List<String>, subTopic: List<String>) {
        try {
            val _data = JSONObject()
            _data.put("pub", pubTopic)
            _data.put("sub", subTopic)
            // Build the JSON command
            val event = CommandFactory.buildDebugJson(
                "dbg",
                "ggs",
                if (success) "fetch_mqtt_topic_success" else "fetch_mqtt_topic_failed",
                _data,
                false,
                false
            )
            EventBus.getDefault().post(event)
        } catch (e: Exception) {
            // Logging errors are swallowed. Only the topic lists and the caught exception
            // are logged.
            Logger2.log("pubTopic: $pubTopic")
            Logger2.log("subTopic: $subTopic")
            Logger2.logError(e)
        }
    }
}
