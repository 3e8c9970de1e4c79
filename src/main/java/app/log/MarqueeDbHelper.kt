/*
 * Stores marquee messages in one SQLite table and reads back those not yet expired. MarqueeBean
 * carries one row, and its short constructor derives the receive and expire times from the current
 * clock. MarqueeDao opens the helper's writable database on each call. It saves with replace keyed
 * on id, deletes by id, and lists unexpired rows, newest server send value first.
 */
package app.log

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import logging.Logger2
import org.json.JSONObject

class MarqueeDbHelper(context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, DB_VER) {
    companion object {
        const val DB_NAME = "marquee.db"
        const val DB_VER = 4

        const val TABLE_NAME = "marquee_table"
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE_NAME (\n" +
                    "    id TEXT PRIMARY KEY,\n" +
                    "    server_send_t TEXT NOT NULL,\n" +
                    "    receive_t INTEGER NOT NULL,\n" +
                    "    expire_t INTEGER NOT NULL,\n" +
                    "    text TEXT,\n" +
                    "    svc_id TEXT,\n" +
                    "    zone_id TEXT,\n" +
                    "    page TEXT NOT NULL,\n" +
                    "    param TEXT,\n" +
                    "    button_text TEXT\n" +
                    ")"
        )
    }

    /**
     * Any version change drops the table and recreates it empty, so every stored message is lost
     * rather than migrated.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(
            "DROP TABLE IF EXISTS $TABLE_NAME"
        )
        onCreate(db)
    }

    /**
     * deleteById and save close the database after their single statement.
     */
    class MarqueeDao(private val dbHelper: MarqueeDbHelper) {

        fun deleteById(id: String) {
            val sqlDB = dbHelper.writableDatabase
            sqlDB.delete(
                TABLE_NAME,
                "id = ?",
                arrayOf(id)
            )
            sqlDB.close()
        }

        fun save(dataBean: MarqueeBean) {
            val sqlDB = dbHelper.writableDatabase
            val data = ContentValues()
            data.put("id", dataBean.id)
            data.put("text", dataBean.text)
            data.put("svc_id", dataBean.svcId)
            data.put("zone_id", dataBean.zoneId)
            // server_send_t is a TEXT column, so the DESC order in queryUnexpired compares
            // characters: "9" sorts above "10".
            data.put("server_send_t", dataBean.serverSendTimestamps)
            data.put("receive_t", dataBean.receiveTimestamps)
            data.put("expire_t", dataBean.expireTimestamps)
            data.put("page", dataBean.page)
            // param is kept as JSON text and is parsed back in queryUnexpired.
            data.put("param", dataBean.param.toString())
            data.put("button_text", dataBean.buttonText)
            // replace inserts the row or overwrites one with the same id, so saving a message
            // twice keeps one row; it returns -1 on failure.
            val stat = sqlDB.replace(TABLE_NAME, null, data)
            if (stat == -1L) println("MARQUEE DATA REPLACE FAILED.")

            sqlDB.close()
        }

        fun queryUnexpired(): ArrayList<MarqueeBean> {
            val sqlDB = dbHelper.writableDatabase
            // Milliseconds, the same unit the bean constructor uses for expire_t, so a row counts
            // as expired once its expire time is at or before now.
            val now = System.currentTimeMillis()
            val result = sqlDB.query(
                TABLE_NAME,
                arrayOf("id", "text", "svc_id", "zone_id", "server_send_t", "receive_t", "expire_t", "page", "param", "button_text"),
                "expire_t > ?",
                arrayOf(now.toString()),
                null, null,
                "server_send_t DESC"
            )
            val list = ArrayList<MarqueeBean>()
            while (result.moveToNext()) {
                // A row that fails to read is logged and skipped, and the remaining rows are still
                // returned.
                try {
                    val id = result.getString(result.getColumnIndexOrThrow("id"))
                    // A null in text, svc_id, zone_id or button_text reaches a non-null String
                    // constructor parameter and throws, so that row is dropped by the outer catch.
                    val text = result.getString(result.getColumnIndexOrThrow("text"))
                    val svcId = result.getString(result.getColumnIndexOrThrow("svc_id"))
                    val zoneId = result.getString(result.getColumnIndexOrThrow("zone_id"))
                    val serverSendTimestamps = result.getString(result.getColumnIndexOrThrow("server_send_t"))
                    val receiveTimestamps = result.getLong(result.getColumnIndexOrThrow("receive_t"))
                    val expireTimestamps = result.getLong(result.getColumnIndexOrThrow("expire_t"))
                    val page = result.getString(result.getColumnIndexOrThrow("page"))
                    // A missing or unparsable param leaves an empty JSONObject instead of dropping
                    // the row.
                    var param = JSONObject()
                    try {
                        val paramText = result.getString(result.getColumnIndexOrThrow("param"))
                        param = JSONObject(paramText)
                    } catch (ex: Exception) {}
                    val buttonText = result.getString(result.getColumnIndexOrThrow("button_text"))
                    val dataBean = MarqueeBean(id, text, svcId, zoneId, serverSendTimestamps, receiveTimestamps, expireTimestamps, page, param, buttonText)
                    list.add(dataBean)
                } catch (ex: Exception) {
                    Logger2.log("Get Marquee Data From Sqlite Error.")
                    Logger2.logException(ex)
                }
            }

            // With no unexpired rows, the loop never runs and an empty list is returned.
            result.close()
            return list
        }
    }

    data class MarqueeBean(val id: String, val text: String, val svcId: String, val zoneId: String, val serverSendTimestamps: String,
                           val receiveTimestamps: Long,
                           val expireTimestamps: Long,
                           val page: String, val param: JSONObject, val buttonText: String) {
        /**
         * keepTime is in minutes; for example, keepTime 5 gives expire = now + 5 × 60 × 1000 = now
         * + 300000 ms.
         */
        constructor(id: String, text: String, svcId: String, zoneId: String, serverSendTimestamps: String, keepTime: Int, page: String, param: JSONObject, buttonText: String): this(id, text, svcId, zoneId, serverSendTimestamps, System.currentTimeMillis(), System.currentTimeMillis() + (keepTime * 60 * 1000L), page, param, buttonText)
    }

}
