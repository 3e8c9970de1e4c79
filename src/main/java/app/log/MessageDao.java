/*
 * Stores chat messages as Gson JSON in a "message" SQLite table, with topic, timestamp and an
 * isScrolling flag beside the JSON. open() must be called first: it creates the helper and sets
 * database, which insertMessage and getLastMessage use directly, and close() closes that helper.
 * Reads rebuild a ChatMessage from the raw JSON column.
 */
package app.log;

import com.google.gson.Gson;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import chat2.ChatMessage;

public class MessageDao {
    private Context context;
    private MessageDbHelper dbHelper;

    /**
     * Null until open() succeeds; if getWritableDatabase throws there, it keeps its previous
     * value.
     */
    protected SQLiteDatabase database;
    private static final String[] columnNames = new String[]{
            "sn",
            "raw",
            "topic",
            "time",
            "isScrolling"
    };

    public MessageDao(Context context) {
        this.context = context;
    }

    public void close(){
        dbHelper.close();
    }

    public boolean insertMessage(String topic, ChatMessage message){
        ContentValues values = new ContentValues();
        values.put("raw", new Gson().toJson(message));
        values.put("topic", topic);
        values.put("time", message.getTimestamp());

        int isScrolling = 0;
        // Messages of type 3 are flagged with isScrolling 1; every other type gets 0.
        if(message.getType() == 3){
            isScrolling = 1;
        }
        values.put("isScrolling", isScrolling);

        // The insert returns the new row id, or -1 on failure; with an autoincrement key starting
        // at 1, success is always greater than 0.
        return database.insert("message",null,values)>0;
    }

    /**
     * The newest message stored under the topic (by its time), or null when there is none; a null
     * topic has none.
     */
    public ChatMessage getLastMessage(String topic) {
        if (topic == null) return null;
        Cursor cursor = database.query("message", columnNames, "topic=?", new String[]{topic}, null, null, "time desc", "1");
        try {
            // Column 1 is "raw" in columnNames, the stored JSON.
            return cursor.moveToFirst() ? new Gson().fromJson(cursor.getString(1), ChatMessage.class) : null;
        } finally {
            cursor.close();
        }
    }

    public synchronized MessageDao open() {
        dbHelper = new MessageDbHelper(context);
        try {
            database = dbHelper.getWritableDatabase();
        }catch(Exception e){
            e.printStackTrace();
        }

        return this;
    }

    private static class MessageDbHelper extends SQLiteOpenHelper {
        public MessageDbHelper(Context context) {
            // Version 1 with an empty onUpgrade: a later version change would leave the table as
            // it is.
            super(context, "178dispatch.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder sb = new StringBuilder();
            sb.append("create table if not exists message(");
            sb.append("sn").append(" INTEGER primary key autoincrement,");
            sb.append("raw").append(" TEXT not null,");
            sb.append("topic").append(" TEXT not null,");
            sb.append("time").append(" INTEGER not null,");
            sb.append("isScrolling").append(" INTEGER default 0 not null");

            sb.append(");");
            db.execSQL(sb.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
