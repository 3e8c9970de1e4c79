package chat.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalsalix.onedrv.onedrive.chatting.item.SpotMessage;

import java.util.ArrayList;

/**
 * Local store of a spot's chat messages (SpotMessage), kept until each one's expiry time.
 */
public class ChatStore extends SQLiteOpenHelper {
    private static ChatStore instance;

    public static synchronized ChatStore getInstance(Context context) {
        if (instance == null) {
            instance = new ChatStore(context.getApplicationContext());
        }
        return instance;
    }

    private ChatStore(Context context) {
        super(context, "spot_chat.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE SpotMsg (MsgId TEXT PRIMARY KEY, Topic TEXT, Wid TEXT, ClientId TEXT,"
                + " Username TEXT, Type INTEGER, Content TEXT, Timestamp INTEGER, ExpireTime INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addMessage(SpotMessage msg) {
        ContentValues values = new ContentValues();
        values.put("MsgId", msg.getMsgId());
        values.put("Topic", msg.getTopic());
        values.put("Wid", msg.getWid());
        values.put("ClientId", msg.getClientId());
        values.put("Username", msg.getUsername());
        values.put("Type", msg.getType());
        values.put("Content", msg.getContent());
        values.put("Timestamp", msg.getTimeStamp());
        values.put("ExpireTime", msg.getExpireTime());
        getWritableDatabase().insertWithOnConflict("SpotMsg", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The unexpired messages of one spot, oldest first. */
    public ArrayList<SpotMessage> loadMessages(String wid) {
        ArrayList<SpotMessage> messages = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("SpotMsg",
                new String[] {"Topic", "Wid", "ClientId", "Username", "MsgId", "Type", "Content", "Timestamp", "ExpireTime"},
                "Wid=? AND ExpireTime>?", new String[] {wid, String.valueOf(System.currentTimeMillis())},
                null, null, "Timestamp")) {
            while (c.moveToNext()) {
                messages.add(new SpotMessage(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getInt(5), c.getString(6), c.getLong(7), c.getLong(8)));
            }
        }
        return messages;
    }
}
