/*
 * Persists chat rooms and their messages in a local SQLite file so the rest of the app can list,
 * update and expire conversations between sessions. A caller builds a ChatDatabase with a Context,
 * calls open() to get a writable connection through the inner DatabaseHelper, and then uses the
 * room and message methods, which all share that one connection. Room rows travel in and out as
 * ChatFileItem objects whose generic getters carry the room columns, and message rows as
 * ChatMessage objects. Most room lookups match either WorkId or the alias WorkId2, so a room can
 * be reached through a second id once setWorkId2 has linked it. deleteExpiredData removes rooms
 * and their messages by age, based on the timestamps that saveRoom, finishRoom and
 * updateRoomStatus write.
 */
package chat.store;

import app.state.GlobalState;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalsalix.onedrv.onedrive.chatting.item.ChatFileItem;
import com.zalsalix.onedrv.onedrive.chatting.item.ChatMessage;

import java.util.ArrayList;

/**
 * This class is a SQLite store for chat rooms (ChatRoomInfo, keyed by WorkId and IsAgent) and
 * messages (ChatMsg, keyed by MsgId, WorkId and IsAgent). The boolean isAgent parameters are
 * bound as "1" or "0". open() must run before any other method,
 * since every query uses the database field it sets.
 */
public class ChatDatabase {
    /**
     * Created anew by every open() call; close() closes it and with it the connection.
     */
    private DatabaseHelper helper;
    /**
     * Writable connection that every query and update method uses; it stays null until open()
     * succeeds.
     */
    private SQLiteDatabase database;
    /**
     * Only used to build the helper, so the database file lives in this context's storage.
     */
    Context context;
    /**
     * Stores the context and touches no database; the file is opened or created only when open()
     * runs.
     */
    public ChatDatabase(Context context) {
        this.context = context;
    }

    // Sequence numbers wrap around at 500
    private int getNextSeqNo(String workId, boolean isAgent){
        // Takes the SeqNo of the room's newest message, ordered by Timestamps and limited to one
        // row, so an old row with a higher SeqNo does not matter.
        Cursor cursor = this.database.query(
                "ChatMsg",
                new String[]{"SeqNo"},
                "WorkId=? and isAgent=?",
                new String[]{
                    workId,
                    String.valueOf(isAgent?1:0)
                }, 
                null, 
                null, 
                "Timestamps DESC",
                "1"
        );
        // With the limit of one row, moveToLast lands on that single newest row.
        if(cursor.getCount() > 0){
            cursor.moveToLast();
            int lastNum = cursor.getInt(0);
            cursor.close();
            // A last number of 41 gives 42, and 499 gives (499 + 1) % 500 = 0, so values stay in
            // 0..499.
            return (lastNum + 1) % 500;
        }
        // A room with no messages yet starts its numbering at 0.
        cursor.close();
        return 0;
    }

    /**
     * Prints each field under the tag CHAT_DB_ plus the action. The work id is read from
     * localPath, the state from type, the pub topic from remoteId and the sub topic from url,
     * which is the mapping saveRoom also uses.
     */
    private void logRoomInfo(String action, ChatFileItem item){
        Log.d("CHAT_DB_" + action, "   ");
        Log.d("CHAT_DB_" + action, "chat info wid: " + item.getLocalPath());
        Log.d("CHAT_DB_" + action, "chat info state: " + statusName(item.getType()));
        Log.d("CHAT_DB_" + action, "chat info pub topic: " + item.getRemoteId());
        Log.d("CHAT_DB_" + action, "chat info sub topic: " + item.getUrl());
    }

    /**
     * Turns a RoomStatus of 0..6 into a readable label for the logs; the leading space separates
     * it from the "state:" text, and any other value gives "not define".
     */
    private String statusName(int state) {
        if(state == 0)    return " CHAT_STATUS_NONE";
        if(state == 1)    return " CHAT_STATUS_DIALING";
        if(state == 2)    return " CHAT_STATUS_RINGING";
        if(state == 3)    return " CHAT_STATUS_ANSWER";
        if(state == 4)    return " CHAT_STATUS_TALKING";
        if(state == 5)    return " CHAT_STATUS_FINISH";
        if(state == 6)    return " CHAT_STATUS_RESUBSCRIBE";
        return "not define";
    }

    /**
     * Sets IsRead on the room found by either WorkId or WorkId2, so a caller that only knows the
     * alias id still clears the flag.
     */
    public void markRoomRead(String workId, boolean isAgent){
        ContentValues cv = new ContentValues();

        Log.d("CHAT_DB_UPDATE", "workId: " + workId + "  is msg read.");        
        // The Boolean true is bound as 1, matching the IsRead=0 and == 1 checks used elsewhere in
        // this class.
        cv.put("IsRead",true);
        
        // The return value is ignored, so an id that matches no room changes nothing and reports
        // nothing.
        this.database.update(
                "ChatRoomInfo",
                cv,
                "(WorkId=? or WorkId2=?) and IsAgent=?",
                    new String[]{workId, workId, String.valueOf(isAgent?1:0)}
                );
    }

    /**
     * Stores a new RoomStatus and also stamps A6Timestamp with the current time.
     */
    public void updateRoomStatus(String workId, boolean isAgent, int state){
        // Only the seven states known to statusName (0..6) are written; a value such as 7 or -1
        // returns at once with no update.
        if(state > 6 || state < 0) return;
        ContentValues cv = new ContentValues();

        Log.d("CHAT_DB_UPDATE", "workId: " + workId + "  is finish.");        
        // A6Timestamp is stamped on every accepted state change, and deleteExpiredData treats any
        // non-zero A6Timestamp as the room's finish time.
        cv.put("A6Timestamp",System.currentTimeMillis());
        cv.put("RoomStatus",state);
        
        this.database.update(
                "ChatRoomInfo",
                cv,
                "(WorkId=? or WorkId2=?) and IsAgent=?",
                    new String[]{workId, workId, String.valueOf(isAgent?1:0)}
                );
    }

    /**
     * Links an alias id to a room so later lookups on "(WorkId=? or WorkId2=?)" find it by either
     * id; the room is matched on its primary WorkId only.
     */
    public void setWorkId2(String workId, String workId2, boolean isAgent){
        ContentValues cv = new ContentValues();
        
        cv.put("WorkId2",workId2);

        Log.d("CHAT_DB_UPDATE", "workId: " + workId);
        Log.d("CHAT_DB_UPDATE", "workId2: " + workId2);    
        // Calling it again replaces the earlier alias, because a room holds a single WorkId2.
        this.database.update(
                "ChatRoomInfo",
                cv,
                "WorkId=? and IsAgent=?",
                new String[]{workId, String.valueOf(isAgent?1:0)}
                );
    }

    /**
     * Sets IsChinese to 1 or 0 on a single message; getMessages and getMessage pass this flag to
     * setVisible when reading it back.
     */
    public void updateMsgChinese(String workId, boolean isAgent, String msgId, boolean isChinese){
        // Any database exception is swallowed, so a failed update leaves the old value in place
        // without telling the caller.
        try{
            ContentValues cv = new ContentValues();
            
            cv.put("IsChinese",isChinese?1:0);

            this.database.update(
                    "ChatMsg",
                    cv,
                    "MsgId=? and WorkId=? and IsAgent=?",
                    new String[]{msgId, workId, String.valueOf(isAgent?1:0)}
                    );
        }catch(Exception e){}
    }
    
    /**
     * Stores the translated text in TranslateText; getMessages and getMessage hand it back through
     * setNote.
     */
    public void updateMsgTranslate(String workId, boolean isAgent, String msgId, String note){
        try{
            ContentValues cv = new ContentValues();
            
            cv.put("TranslateText",note);

            this.database.update(
                    "ChatMsg",
                    cv,
                    "MsgId=? and WorkId=? and IsAgent=?",
                    new String[]{msgId, workId, String.valueOf(isAgent?1:0)}
                    );
        }catch(Exception e){}
    }

    /**
     * Closes the connection through the helper; a new open() is needed before the other methods
     * can be used again.
     */
    public void close() {
        this.helper.close();
    }

    /**
     * Takes the database as a parameter because it is called from DatabaseHelper.onCreate, before
     * the database field has been set.
     */
    public void createTables(SQLiteDatabase db) {
        // New ChatMsg rows get IsChinese 1 and TranslateText '' unless a later update sets them.
        // Column order here does not matter, since every read names its columns.
        db.execSQL("create table if not exists ChatMsg ( SeqNo INTEGER,WorkId TEXT,IsAgent INTEGER,MsgType INTEGER,MsgState INTEGER,Text TEXT,File TEXT,IsChinese INTEGER default 1,TranslateText TEXT default '',Timestamps INTEGER,MsgId TEXT,IsMine INTEGER,UserName TEXT,ClientId TEXT,ReadClientId TEXT );");
        // ChatRoomInfo has no key or unique constraint, so saveRoom's update-then-insert is the
        // only thing that keeps one row per WorkId and IsAgent.
        db.execSQL("create table if not exists ChatRoomInfo ( WorkId TEXT,WorkId2 TEXT,SvcType TEXT,IsAgent INTEGER,RoomStatus INTEGER,LastMsg TEXT,LastMsgTime TEXT,IsRead INTEGER,OnCarAddr TEXT,SubTopic TEXT,SubQos TEXT,SubId TEXT,PubTopic TEXT,PubQos TEXT,PubId TEXT,CreateTimestamp INTEGER,A6Timestamp INTEGER,DeleteTimeStamp INTEGER,Visible INTEGER );");
    }

    /**
     * Deletes only the room row and matches only the primary WorkId; the room's ChatMsg rows are
     * not removed here, unlike in deleteExpiredData.
     */
    public void deleteRoom(String workId, boolean isAgent) {
        Log.d("CHAT_DB", "delete Msg: [" + workId + "," + isAgent +"]");
        this.database.delete(
            "ChatRoomInfo",
            "WorkId=? and isAgent=?",
            new String[]{workId, String.valueOf(isAgent?1:0)}
        );
    }

    // Removes finished rooms past the configured expiry and unfinished rooms older than 30 days
    public void deleteExpiredData() {
        // Reads every room with its creation and finish times so each row can be judged separately
        // in the loop below.
        Cursor cursor = this.database.query(
                "ChatRoomInfo",
                new String[]{"WorkId","IsAgent","CreateTimestamp","A6Timestamp"},
                null,
                null,
                null,
                null,
                null
        );
   
        // Thirty days is 1000 × 60 × 60 × 24 × 30 = 2,592,000,000 ms, which is more than
        // Integer.MAX_VALUE (2,147,483,647). The L suffixes keep the product in long arithmetic.
        long unfinishedMaxAge = 1000L * 60L * 60L * 24L * 30L;

        // An empty table skips the loop, and the cursor is still closed after it.
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int deletedMsg = 0;
                int deletedRoom = 0;
                String workId = cursor.getString(0);
                // Turns the stored flag back into the "1"/"0" text used as a bound argument in the
                // deletes.
                String isAgent = (cursor.getInt(1) == 1) ? "1": "0";
                long createTime = cursor.getLong(2);
                long finishTime = cursor.getLong(3);
                // Finished case: with an expiry of 3600 seconds, the cutoff is now minus 3,600,000
                // ms, and a room whose A6Timestamp is older than that is removed. The seconds
                // value is multiplied by 1000L so the result is a long.
                if (finishTime != 0L && finishTime < (System.currentTimeMillis() - GlobalState.getMqttInfo().getOff_car_expire_secs() * 1000L)) {
                    // Deletes the messages of the room's primary WorkId, then the room row,
                    // returning row counts only for the log.
                    deletedMsg = this.database.delete(
                        "ChatMsg",
                        "WorkId=? AND IsAgent=?", 
                        new String[]{workId, isAgent}
                    );

                    deletedRoom = this.database.delete(
                        "ChatRoomInfo", 
                        "WorkId=? AND IsAgent=?", 
                        new String[]{workId, isAgent}
                    );
                    
                    Log.d("CHAT_DB", "delete Msg: [" + workId + "," + isAgent +"," + createTime +"]" + "    (" + deletedMsg + "," + deletedRoom + ")" );
                } else if (finishTime == 0L && (createTime + unfinishedMaxAge) < System.currentTimeMillis()) {
                    // Unfinished case: A6Timestamp is 0 and CreateTimestamp plus 30 days is
                    // already in the past. A room created 31 days ago qualifies, one created 29
                    // days ago is kept.
                    deletedMsg = this.database.delete(
                        "ChatMsg",
                        "WorkId=? AND IsAgent=?",
                        new String[]{workId, isAgent}
                    );

                    deletedRoom = this.database.delete(
                        "ChatRoomInfo",
                        "WorkId=? AND IsAgent=?", 
                        new String[]{workId, isAgent}
                    );

                    Log.d("CHAT_DB", "delete Msg: [" + workId + "," + isAgent +"," + createTime +"]"  + "    (" + deletedMsg + "," + deletedRoom + ")" );
                }
            }
        }
        cursor.close();
    }

    /**
     * Returns the stored room matched by WorkId or WorkId2. If there is no match, it returns a
     * bare item holding only the given id and agent flag, so callers never get null.
     */
    public ChatFileItem getRoom(String workId, boolean isAgent){
        // This placeholder is only replaced when a row is found.
        ChatFileItem room = new ChatFileItem();
        room.setLocalPath(workId);//workId
        room.setSelected(isAgent);

        // Rows are sorted by LastMsgTime ascending, and the loop keeps the last one it builds.
        // When both ids match different rows, the row that sorts last wins.
        Cursor cursor = this.database.query(
            "ChatRoomInfo",
            new String[]{
                "RoomStatus",
                "SvcType",
                "LastMsg",
                "LastMsgTime",
                "OnCarAddr",
                "SubTopic",
                "SubQos",
                "SubId",
                "PubTopic",
                "PubQos",
                "PubId",
                "CreateTimestamp",
                "A6Timestamp",
                "DeleteTimeStamp",
                "Visible",
                "IsRead",
                "WorkId"
            },
            "(WorkId=? or WorkId2=?) and isAgent=?",
            new String[]{workId, workId, String.valueOf(isAgent?1:0)}, 
            null, 
            null, 
            "LastMsgTime ASC",
            null
        );

        // Cursor columns are read by position, so the indexes below must follow the projection
        // order above.
        if(cursor.getCount() > 0){
            while(cursor.moveToNext()){
                int roomStatus = cursor.getInt(0);
                String svcType = cursor.getString(1);
                String lastMsg = cursor.getString(2);
                String lastMsgTime = cursor.getString(3);
                String onCarAddr = cursor.getString(4);
                String subTopic = cursor.getString(5);
                String subQos = cursor.getString(6);
                String subId = cursor.getString(7);
                String pubTopic = cursor.getString(8);
                String pubQos = cursor.getString(9);
                String pubId = cursor.getString(10);
                long createTimestamp = cursor.getLong(11);
                long finishTimestamp = cursor.getLong(12);
                long deleteTimeStamp = cursor.getLong(13);
                boolean visible = cursor.getInt(14) == 1;
                boolean isread = cursor.getInt(15) == 1;
                String wid = cursor.getString(16);
                // WorkId comes from the row, so a lookup through an alias id returns the room's
                // primary WorkId, while the agent flag is taken from the argument.
                room = new ChatFileItem(
                    wid, 
                    svcType, 
                    isAgent, 
                    roomStatus, 
                    lastMsg,
                    lastMsgTime, 
                    isread, 
                    onCarAddr, 
                    subTopic, 
                    subQos, 
                    subId, 
                    pubTopic, 
                    pubQos, 
                    pubId, 
                    createTimestamp,
                    finishTimestamp,
                    deleteTimeStamp,
                    visible
                );
            }
        }

        cursor.close();

        // Also logs the placeholder when nothing matched, which shows up as its id with a state
        // label for its default type.
        logRoomInfo("QUERY", room);
        return room;
    }

    /**
     * Upserts a room keyed by localPath (WorkId) and selected (IsAgent): it tries an update first
     * and inserts only when no row matched.
     */
    public void saveRoom(ChatFileItem room) {
        ContentValues cv = new ContentValues();
        
        cv.put("WorkId",room.getLocalPath());
        // The Boolean is stored as 1 or 0, the same encoding the lookups bind as "1"/"0".
        cv.put("IsAgent",room.isSelected());
        cv.put("SvcType",room.getFileName());
        cv.put("RoomStatus", room.getType());
        cv.put("LastMsg", room.getCaption());
        cv.put("LastMsgTime", room.getOwner());
        cv.put("IsRead", room.isDone());
        // OnCarAddr is only written when non-empty, so saving a room without an address keeps the
        // one already stored through setRoomAddress.
        if(room.getDescription() != null && !room.getDescription().isEmpty()){
            cv.put("OnCarAddr", room.getDescription());
        }
        cv.put("SubTopic", room.getUrl());
        cv.put("SubQos", room.getName());
        cv.put("SubId", room.getExtension());
        cv.put("PubTopic", room.getRemoteId());
        cv.put("PubQos", room.getCachePath());
        cv.put("PubId", room.getChecksum());
        // Writes the item's timestamp into A6Timestamp, so saving a room with a non-zero value
        // moves it into the finished branch of deleteExpiredData.
        cv.put("A6Timestamp", room.getTimestamp());
        cv.put("DeleteTimeStamp", room.getDuration());
        cv.put("Visible", room.isCached());


        logRoomInfo("INSERT", room);

        // Matches only the primary WorkId, not WorkId2, so a room saved under its alias id becomes
        // a second row instead of updating the first.
        int effectedRow = this.database.update(
                "ChatRoomInfo",
                cv,
                "WorkId=? and IsAgent=?",
                new String[]{room.getLocalPath(), String.valueOf((room.isSelected()?1:0))}
        );

        Log.d("CHAT_DB", "update chat info amount: " + effectedRow);

        // CreateTimestamp is added only on insert, so later saves keep the original creation time
        // that the 30-day cleanup depends on.
        if(effectedRow == 0){
            Log.d("CHAT_DB", "insert chat info: " + room.getLocalPath());
            // This mutates cv after it was used for the update; it has to come after the update so
            // that the update does not overwrite the existing creation time.
            cv.put("CreateTimestamp",System.currentTimeMillis());
            this.database.insert("ChatRoomInfo", null, cv);
        }

    }

    /**
     * Stores a message keyed by MsgId, WorkId and IsAgent. It returns true only when a new row is
     * inserted, and false when an existing message was updated or an exception was thrown.
     */
    public boolean saveMessage(String workId, boolean isAgent, ChatMessage msg) {
        Log.d("CHAT_DB_INSERT", "id:" + msg.getMsgId());
       try {
           // The sequence number is computed before the message is stored, so a new row gets the
           // successor of the newest existing message.
           int seqNo = getNextSeqNo(workId, isAgent);
           ContentValues cv = new ContentValues();
           cv.put("WorkId", workId);
           cv.put("IsAgent", isAgent?1:0);
           cv.put("MsgType", msg.getType());
           cv.put("MsgState", msg.getReadCount());
           cv.put("Text", msg.getText());
           cv.put("File", msg.getFilePath());
           cv.put("Timestamps", msg.getTime());
           cv.put("MsgId", msg.getMsgId());
           cv.put("IsMine", msg.isMine() ? 1 : 0);
           cv.put("UserName", msg.getUsername());
           cv.put("ClientId", msg.getClientId());
         
           // Updating first makes a repeated delivery of the same MsgId refresh the row instead of
           // duplicating it. SeqNo, IsChinese and TranslateText are not in cv, so an update keeps
           // their stored values.
           int effectedRow = this.database.update(
               "ChatMsg",
               cv,
               "MsgId=? and WorkId=? and IsAgent=?",
               new String[]{msg.getMsgId(), workId, String.valueOf(isAgent?1:0)}
            );
           
           // Only a brand-new message gets a SeqNo; the insert's result is not checked before
           // returning true.
           if(effectedRow == 0){
               cv.put("SeqNo", seqNo);
               this.database.insert("ChatMsg", null, cv);
               return true;
           }
       } catch (Exception e) {
           e.fillInStackTrace();
       }
       // Reached when the message already existed or when an exception was caught.
       return false;
    }

    /**
     * Synchronized so two threads calling open() at the same time do not interleave creating the
     * helper and fetching the connection. It returns this so construction and opening can be
     * chained.
     */
    public synchronized ChatDatabase open() {
        // A new helper is made on each call, and the previous one is not closed here.
        this.helper = new DatabaseHelper(this.context);
        try {
            // Getting the connection runs DatabaseHelper.onCreate or onUpgrade first when the file
            // is new or was created with a version below 5.
            this.database = this.helper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If opening failed, the trace is printed and database keeps its previous value, null on a
        // first call, so later queries will fail.
        return this;
    }

    /**
     * Returns the whole conversation of one room, oldest first by Timestamps, as ChatMessage
     * objects in a raw ArrayList.
     */
    public ArrayList getMessages(String workId, boolean isAgent) {
        ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
        // The columns are one comma-joined string in a one-element array. SQLite expands it into
        // the select list, so the cursor indexes below follow this string's order.
        Cursor cursor = this.database.query(
                "ChatMsg",
                new String[]{"MsgType, MsgState, Text, File, Timestamps, MsgId, IsMine, UserName, ClientId, IsChinese, TranslateText, ReadClientId"}, 
                "WorkId=? and isAgent=?",
                new String[]{workId,String.valueOf(isAgent?1:0)}, 
                null, 
                null, 
                "Timestamps ASC",
                null
                );
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                  int type = cursor.getInt(0);
                  int readCount = cursor.getInt(1);
                  String text = cursor.getString(2);
                  String filePath = cursor.getString(3);
                  long time = cursor.getLong(4);
                  String msgId = cursor.getString(5);
                  int isMine = cursor.getInt(6);
                  String username = cursor.getString(7);
                  String clientId = cursor.getString(8);
                  boolean isChinese = cursor.getInt(9) == 1;
                  String translateTxt = cursor.getString(10);
                  String answerId = cursor.getString(11);
                  // The body is Text for MsgType 0 and the File path for any other type.
                  // ReadClientId is passed in the answerId slot.
                  ChatMessage msg = new ChatMessage(type, readCount, answerId, isMine == 1, (type == 0) ? text : filePath, username, clientId, msgId, time);
                  // The stored IsChinese flag drives visibility, and TranslateText becomes the
                  // note on the next line.
                  msg.setVisible(isChinese);
                  msg.setNote(translateTxt);
                  messages.add(msg);
            }
        }
        cursor.close();

        return messages;
    }
    
    /**
     * Looks up one message by room and MsgId; if none exists, it returns a default ChatMessage
     * instead of null.
     */
    public ChatMessage getMessage(String workId, boolean isAgent, String msgId) {
        // Default value returned when no row matches.
        ChatMessage msg = new ChatMessage();
        Cursor cursor = this.database.query(
                "ChatMsg",
                new String[]{"MsgType, MsgState, Text, File, Timestamps, MsgId, IsMine, UserName, ClientId, IsChinese, TranslateText, ReadClientId"}, 
                "WorkId=? and isAgent=? and MsgId=?",
                new String[]{workId,String.valueOf(isAgent?1:0), msgId}, 
                null, 
                null, 
                "Timestamps ASC",
                "1"
                );
        // With the limit of one row, only the first match is read even if the same MsgId was
        // stored more than once.
        if (cursor.getCount() > 0 && cursor.moveToNext()) {
              int type = cursor.getInt(0);
              int readCount = cursor.getInt(1);
              String text = cursor.getString(2);
              String filePath = cursor.getString(3);
              long time = cursor.getLong(4);
              int isMine = cursor.getInt(6);
              String username = cursor.getString(7);
              String clientId = cursor.getString(8);
              boolean isChinese = cursor.getInt(9) == 1;
              String translateTxt = cursor.getString(10);
              String answerId = cursor.getString(11);
              // Uses the msgId argument rather than the column; both are equal because the query
              // filters on it.
              msg = new ChatMessage(type, readCount, answerId, isMine == 1, (type == 0) ? text : filePath, username, clientId, msgId, time);
              msg.setVisible(isChinese);
              msg.setNote(translateTxt);
        }

        return msg;
    }

    /**
     * Lists the ids of the first room that matches through either column: WorkId first, then
     * WorkId2 when it is set.
     */
    public ArrayList getWorkIds(String workId, boolean isAgent) {
        Cursor cursor = this.database.query(
                "ChatRoomInfo",
                new String[]{
                        "WorkId",
                        "WorkId2"            
                }, 
                "(WorkId=? or WorkId2=?) and isAgent=?",
                new String[]{workId, workId, String.valueOf(isAgent?1:0)}, 
                null, 
                null, 
                null,
                null
        );
        
        // Only the first matching row is read. With no match, the method returns an empty list.
        if (cursor.getCount() > 0 && cursor.moveToNext()) {
            ArrayList<String> ids = new ArrayList<String>();
            String wid1 = cursor.getString(0);
            String wid2 = cursor.getString(1);
            // A NULL WorkId2 (rows created by createTables) and an empty one (rows given the ''
            // default by onUpgrade) are both skipped, so the list holds one or two entries.
            if(wid1 != null && !wid1.isEmpty()) ids.add(wid1);
            if(wid2 != null && !wid2.isEmpty()) ids.add(wid2);
            return ids;
        }

        // Empty result for an id that matches no room.
        return new ArrayList<String>();
    }

    /**
     * Finds a room by its subscription topic. If none matches, it returns a blank ChatFileItem; if
     * several match, the last row read wins.
     */
    public ChatFileItem getRoomBySubTopic(String subTopic) {
        // Default value returned when no room has this topic.
        ChatFileItem room = new ChatFileItem();
        Cursor cursor = this.database.query(
                "ChatRoomInfo",
                new String[]{
                    "RoomStatus",
                    "SvcType",
                    "LastMsg",
                    "LastMsgTime",
                    "OnCarAddr",
                    "WorkId",
                    "SubQos",
                    "SubId",
                    "PubTopic",
                    "PubQos",
                    "PubId",
                    "CreateTimestamp",
                    "A6Timestamp",
                    "DeleteTimeStamp",
                    "Visible",
                    "IsRead",
                    "IsAgent"            
                }, 
                "SubTopic=?",
                new String[]{subTopic}, 
                null, 
                null, 
                null,
                null
        );
        
        if(cursor.getCount() > 0){
            while(cursor.moveToNext()){
                int roomStatus = cursor.getInt(0);
                String svcType = cursor.getString(1);
                String lastMsg = cursor.getString(2);
                String lastMsgTime = cursor.getString(3);
                String onCarAddr = cursor.getString(4);
                String localPath = cursor.getString(5);
                String subQos = cursor.getString(6);
                String subId = cursor.getString(7);
                String pubTopic = cursor.getString(8);
                String pubQos = cursor.getString(9);
                String pubId = cursor.getString(10);
                long createTimestamp = cursor.getLong(11);
                long finishTimestamp = cursor.getLong(12);
                long deleteTimeStamp = cursor.getLong(13);
                boolean visible = cursor.getInt(14) == 1;
                boolean isread = cursor.getInt(15) == 1;
                // The agent flag comes from the row here, because the caller only gives the topic.
                boolean isAgent = cursor.getInt(16) == 1;
                // subTopic is the query argument, which equals the stored value.
                room = new ChatFileItem(
                    localPath, 
                    svcType, 
                    isAgent, 
                    roomStatus, 
                    lastMsg,
                    lastMsgTime, 
                    isread, 
                    onCarAddr, 
                    subTopic, 
                    subQos, 
                    subId, 
                    pubTopic, 
                    pubQos, 
                    pubId, 
                    createTimestamp,
                    finishTimestamp,
                    deleteTimeStamp,
                    visible
                );
            }
        }

        return room;
    }
    
    /**
     * Same lookup as getRoom, but without sorting and without logging; the blank default item has
     * no id set.
     */
    public ChatFileItem getRoomByWorkId(String workId, boolean isAgent) {
        ChatFileItem room = new ChatFileItem();
        Cursor cursor = this.database.query(
                "ChatRoomInfo",
                new String[]{
                    "RoomStatus",
                    "SvcType",
                    "LastMsg",
                    "LastMsgTime",
                    "OnCarAddr",
                    "SubTopic",
                    "SubQos",
                    "SubId",
                    "PubTopic",
                    "PubQos",
                    "PubId",
                    "CreateTimestamp",
                    "A6Timestamp",
                    "DeleteTimeStamp",
                    "Visible",
                    "IsRead",
                    "WorkId"            
                }, 
                "(WorkId=? or WorkId2=?) and isAgent=?",
                new String[]{workId, workId, String.valueOf(isAgent?1:0)}, 
                null, 
                null, 
                null,
                null
        );
        
        // The query has no ORDER BY, so when several rows match, the one kept is whichever SQLite
        // returns last.
        if(cursor.getCount() > 0){
            while(cursor.moveToNext()){
                int roomStatus = cursor.getInt(0);
                String svcType = cursor.getString(1);
                String lastMsg = cursor.getString(2);
                String lastMsgTime = cursor.getString(3);
                String onCarAddr = cursor.getString(4);
                String subTopic = cursor.getString(5);
                String subQos = cursor.getString(6);
                String subId = cursor.getString(7);
                String pubTopic = cursor.getString(8);
                String pubQos = cursor.getString(9);
                String pubId = cursor.getString(10);
                long createTimestamp = cursor.getLong(11);
                long finishTimestamp = cursor.getLong(12);
                long deleteTimeStamp = cursor.getLong(13);
                boolean visible = cursor.getInt(14) == 1;
                boolean isread = cursor.getInt(15) == 1;
                String wid = cursor.getString(16);
                room = new ChatFileItem(
                    wid, 
                    svcType, 
                    isAgent, 
                    roomStatus, 
                    lastMsg,
                    lastMsgTime, 
                    isread, 
                    onCarAddr, 
                    subTopic, 
                    subQos, 
                    subId, 
                    pubTopic, 
                    pubQos, 
                    pubId, 
                    createTimestamp,
                    finishTimestamp,
                    deleteTimeStamp,
                    visible
                );
            }
        }

        cursor.close();
        return room;
    }
    
    /**
     * Returns the newest message the other side sent (IsMine 0) in this room, or a default
     * ChatMessage if there is none.
     */
    public ChatMessage getLatestPeerMessage(String workId, boolean isAgent) {
        ChatMessage msg = new ChatMessage();
        // Sorting by Timestamps descending with a limit of one makes the loop below run at most
        // once.
        Cursor cursor = this.database.query(
            "ChatMsg", 
            new String[]{"MsgType, MsgState, Text, File, Timestamps, MsgId, IsMine, UserName, ClientId"}, 
            "WorkId=? and isAgent=? and IsMine=?",
            new String[]{
                workId, String.valueOf(isAgent?1:0), "0"
            },
            null, 
            null, 
            "Timestamps DESC",
            "1"
        );

        if (cursor.getCount() > 0) {
            while(cursor.moveToNext()) {
                  int type = cursor.getInt(0);
                  int readCount = cursor.getInt(1);
                  String text = cursor.getString(2);
                  String filePath = cursor.getString(3);
                  long time = cursor.getLong(4);
                  String msgId = cursor.getString(5);
                  int isMine = cursor.getInt(6);
                  String username = cursor.getString(7);
                  String clientId = cursor.getString(8);
                  // IsChinese and TranslateText are not selected, and an empty string fills the
                  // answerId slot.
                  msg = new ChatMessage(type, readCount, "", isMine == 1, (type == 0) ? text : filePath, username, clientId, msgId, time);
            }
        }
        
        return msg;
    }
 
    /**
     * Returns this device's own messages (IsMine 1) in the room, oldest first. Unlike getMessages,
     * it does not set the visible flag or the note.
     */
    public ArrayList getSentMessages(String workId, boolean isAgent) {
        ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
        // Selects ReadClientId last, so it is read at index 9 and passed as answerId.
        Cursor cursor = this.database.query(
                "ChatMsg", 
                new String[]{"MsgType, MsgState, Text, File, Timestamps, MsgId, IsMine, UserName, ClientId, ReadClientId"}, 
                "WorkId=? and isAgent=? and IsMine=?",
                new String[]{
                    workId, String.valueOf(isAgent?1:0), "1"
                },
                null, 
                null, 
                "Timestamps ASC",
                null);
        
        if (cursor.getCount() > 0) {
            while(cursor.moveToNext()) {
                  int type = cursor.getInt(0);
                  int readCount = cursor.getInt(1);
                  String text = cursor.getString(2);
                  String filePath = cursor.getString(3);
                  long time = cursor.getLong(4);
                  String msgId = cursor.getString(5);
                  int isMine = cursor.getInt(6);
                  String username = cursor.getString(7);
                  String clientId = cursor.getString(8);
                  String answerId = cursor.getString(9);
                  ChatMessage msg = new ChatMessage(type, readCount, answerId, isMine == 1, (type == 0) ? text : filePath, username, clientId, msgId, time);
                  messages.add(msg);
            }
        }

        return messages;
    }

    // Rooms that are resubscribing or not yet past the talking state
    public ArrayList getActiveRooms() {
        // Returns every room in an active state, newest LastMsgTime first.
        ArrayList<ChatFileItem> rooms = new ArrayList<ChatFileItem>();
        // The filter keeps statuses 0 to 4 and 6, so only 5 (finish) is left out among 0..6. A row
        // whose RoomStatus is NULL matches neither comparison and is also left out.
        Cursor cursor = this.database.query(
            "ChatRoomInfo", 
            new String[]{"WorkId","SvcType", "IsAgent", "RoomStatus", "LastMsg", "LastMsgTime", "OnCarAddr", "SubTopic", "SubQos", "SubId", "PubTopic", "PubQos", "PubId","CreateTimestamp","A6Timestamp","DeleteTimeStamp","Visible","IsRead"}, 
            "RoomStatus=? OR RoomStatus<=?",
            new String[]{
                String.valueOf(6), String.valueOf(4)
            }, 
            null, 
            null, 
            "LastMsgTime DESC",
            null
        );
        if (cursor.getCount() > 0) {
            while(cursor.moveToNext()) {
                  String localPath = cursor.getString(0);
                  String svcType = cursor.getString(1);
                  boolean isAgent = cursor.getInt(2) == 1;
                  int roomStatus = cursor.getInt(3);
                  String lastMsg = cursor.getString(4);
                  String lastMsgTime = cursor.getString(5);
                  String onCarAddr = cursor.getString(6);
                  String subTopic = cursor.getString(7);
                  String subQos = cursor.getString(8);
                  String subId = cursor.getString(9);
                  String pubTopic = cursor.getString(10);
                  String pubQos = cursor.getString(11);
                  String pubId = cursor.getString(12);
                  long createTimestamp = cursor.getLong(13);
                  long finishTimestamp = cursor.getLong(14);
                  long deleteTimeStamp = cursor.getLong(15);
                  boolean visible = cursor.getInt(16) == 1;
                  boolean isread = cursor.getInt(17) == 1;
                  ChatFileItem room = new ChatFileItem(
                      localPath, 
                      svcType, 
                      isAgent, 
                      roomStatus, 
                      lastMsg,
                      lastMsgTime, 
                      isread, 
                      onCarAddr, 
                      subTopic, 
                      subQos, 
                      subId, 
                      pubTopic, 
                      pubQos, 
                      pubId, 
                      createTimestamp,
                      finishTimestamp,
                      deleteTimeStamp,
                      visible
                  );
                  rooms.add(room);
            }
        }

        cursor.close();
        return rooms;
    }

    /**
     * Returns every room whose status is not 5, newest LastMsgTime first.
     */
    public ArrayList getNotFinishedRooms() {
        ArrayList<ChatFileItem> rooms = new ArrayList<ChatFileItem>();
        // Unlike getActiveRooms, any value other than 5 passes, including numbers outside 0..6;
        // NULL does not pass, since NULL != 5 is not true in SQL.
        Cursor cursor = this.database.query(
            "ChatRoomInfo", 
            new String[]{"WorkId","SvcType", "IsAgent", "RoomStatus", "LastMsg", "LastMsgTime", "OnCarAddr", "SubTopic", "SubQos", "SubId", "PubTopic", "PubQos", "PubId","CreateTimestamp","A6Timestamp","DeleteTimeStamp","Visible","IsRead"}, 
            "RoomStatus!=?",
            new String[]{
                String.valueOf(5)
            }, 
            null, 
            null, 
            "LastMsgTime DESC",
            null
        );

        if (cursor.getCount() > 0) {
            while(cursor.moveToNext()) {
                  String localPath = cursor.getString(0);
                  String svcType = cursor.getString(1);
                  boolean isAgent = cursor.getInt(2) == 1;
                  int roomStatus = cursor.getInt(3);
                  String lastMsg = cursor.getString(4);
                  String lastMsgTime = cursor.getString(5);
                  String onCarAddr = cursor.getString(6);
                  String subTopic = cursor.getString(7);
                  String subQos = cursor.getString(8);
                  String subId = cursor.getString(9);
                  String pubTopic = cursor.getString(10);
                  String pubQos = cursor.getString(11);
                  String pubId = cursor.getString(12);
                  long createTimestamp = cursor.getLong(13);
                  long finishTimestamp = cursor.getLong(14);
                  long deleteTimeStamp = cursor.getLong(15);
                  boolean visible = cursor.getInt(16) == 1;
                  boolean isread = cursor.getInt(17) == 1;
                  ChatFileItem room = new ChatFileItem(
                      localPath, 
                      svcType, 
                      isAgent, 
                      roomStatus, 
                      lastMsg,
                      lastMsgTime, 
                      isread, 
                      onCarAddr, 
                      subTopic, 
                      subQos, 
                      subId, 
                      pubTopic, 
                      pubQos, 
                      pubId,
                      createTimestamp,
                      finishTimestamp,
                      deleteTimeStamp,
                      visible
                  );
                  rooms.add(room);
            }
        }

        return rooms;
    }
    
    /**
     * Marks every unread room as read, one row at a time, using the WorkId and IsAgent read from
     * the query.
     */
    public void markAllRead() {
        // Only rows whose IsRead is 0 are selected, so rooms that are already read or have a NULL
        // IsRead are not touched.
        Cursor cursor = this.database.query(
            "ChatRoomInfo", 
            new String[]{"WorkId","IsAgent", "IsRead"}, 
            "IsRead=?",
            new String[]{
              "0"
            }, 
            null, 
            null, 
            "LastMsgTime DESC",
            null
        );

        // One ContentValues is built before the loop and reused for every row, since each update
        // sets the same value.
        ContentValues cv = new ContentValues();
        cv.put("IsRead",true);         

        if (cursor.getCount() > 0) {
            while(cursor.moveToNext()) {
                  String localPath = cursor.getString(0);
                  // The flag is read as an int and turned back into text, so the update matches
                  // the same 1/0 value it read.
                  int isAgent = cursor.getInt(1);
                  this.database.update(
                    "ChatRoomInfo",
                    cv,
                    "WorkId=? and IsAgent=?",
                    new String[]{localPath, String.valueOf(isAgent)}
                  );
            }
        }
        cursor.close();
    }

    /**
     * Sets MsgState to 2 and stores each message's reactions in ReadClientId for the listed
     * messages this device sent.
     */
    public void markMessagesRead(String workId, boolean isAgent, ArrayList list) {
        for(int i = 0; i < list.size(); i++){
            // Each element is cast to ChatMessage, so the raw list must hold only ChatMessage
            // objects.
            ChatMessage msg = (ChatMessage)list.get(i);

            ContentValues cv = new ContentValues();
            // State 2 follows the 1 set by markMessageDelivered; the IsMine=1 condition means a
            // peer's message with the same id is left alone.
            cv.put("MsgState",2);
            cv.put("ReadClientId",msg.getReactions());
            this.database.update(
                "ChatMsg", 
                cv, 
                "WorkId=? and IsAgent=? and MsgId=? and IsMine=?",
                new String[]{
                    workId, String.valueOf(isAgent?1:0),msg.getMsgId(), "1"
                }
            );
        }
    }

    /**
     * Sets MsgState to 1 on one of this device's own messages; rows from the peer (IsMine 0) are
     * not matched.
     */
    public void markMessageDelivered(String workId, boolean isAgent, String msgId) {
        ContentValues cv = new ContentValues();
        // A message already at state 2 is set back to 1 if this runs after markMessagesRead,
        // because the update does not check the current state.
        cv.put("MsgState",1);
        this.database.update(
            "ChatMsg", 
            cv, 
            "WorkId=? and IsAgent=? and MsgId=? and IsMine=?",
            new String[]{
                workId, String.valueOf(isAgent?1:0), msgId, "1"
            }
        );
    }

    /**
     * Stores an address on the room found by either id; saveRoom keeps this value as long as later
     * saves carry an empty description.
     */
    public void setRoomAddress(String workId, boolean isAgent, String address) {
        ContentValues cv = new ContentValues();

        Log.d("CHAT_DB_UPDATE", "workId: " + workId + "  set address.");        
        cv.put("OnCarAddr",address);
        
        // Matches on WorkId or WorkId2, unlike saveRoom, which matches only WorkId.
        this.database.update(
                "ChatRoomInfo",
                cv,
                "(WorkId=? or WorkId2=?) and IsAgent=?",
                new String[]{workId, workId, String.valueOf(isAgent?1:0)}
                );
        
    }
    
    /**
     * Has the same effect as updateRoomStatus with state 5: it marks the room finished and starts
     * its expiry clock.
     */
    public void finishRoom(String workId, boolean isAgent) {
        ContentValues cv = new ContentValues();

        Log.d("CHAT_DB_UPDATE", "workId: " + workId + "  is finish.");        
        // deleteExpiredData measures the finished-room expiry from this A6Timestamp.
        cv.put("A6Timestamp",System.currentTimeMillis());
        cv.put("RoomStatus",5);
        
        this.database.update(
                "ChatRoomInfo",
                cv,
                "(WorkId=? or WorkId2=?) and IsAgent=?",
                new String[]{workId, workId, String.valueOf(isAgent?1:0)}
                );
    }
    
    /**
     * Updates the room's preview text, its time and its read flag in a single write.
     */
    public void updateLastMessage(String workId, boolean isAgent, String text, long time, boolean read) {
        ContentValues cv = new ContentValues();

        Log.d("CHAT_DB_UPDATE", "workId: " + workId + "  set last msg.");        
        cv.put("IsRead", read);
        cv.put("LastMsg",text);
        // The long time is written into the TEXT column LastMsgTime, and the room lists sort on
        // that column.
        cv.put("LastMsgTime",time);
        
        this.database.update(
                "ChatRoomInfo",
                cv,
                "(WorkId=? or WorkId2=?) and IsAgent=?",
                new String[]{workId, workId, String.valueOf(isAgent?1:0)}
                );
        
    }

    /**
     * Opens chat_msg.db and creates or upgrades its tables through the outer instance.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // Version 5: a file stored with a lower version number goes through onUpgrade when
            // open() asks for the connection.
            super(context, "chat_msg.db", null, 5);
        }

        /**
         * Runs only when the file does not exist yet and builds both tables in their current form.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            ChatDatabase.this.createTables(db);
        }

        // Adds columns missing from older schema versions
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Cursor cursor = db.rawQuery("PRAGMA table_info(ChatMsg);", null);
            
            if (cursor.getCount() > 0) {
                boolean isHasIsCn = false;
                boolean isHasTranslateText = false;

                while(cursor.moveToNext()) {
                    // Records which optional columns already exist so each one is added at most
                    // once.
                    String name = cursor.getString(1);
                    if(name.equals("IsChinese")) isHasIsCn = true;
                    if(name.equals("TranslateText")) isHasTranslateText = true;
                }

                // ADD COLUMN with a default gives existing rows that value, so old messages read
                // back with IsChinese 1 and an empty translation.
                if(!isHasIsCn) db.execSQL("ALTER TABLE ChatMsg ADD COLUMN IsChinese INTEGER default 1");
                if(!isHasTranslateText) db.execSQL("ALTER TABLE ChatMsg ADD COLUMN TranslateText TEXT default ''");
                // Added without checking whether ReadClientId is already in the table.
                db.execSQL("ALTER TABLE ChatMsg ADD COLUMN ReadClientId TEXT default ''");
            }
            
            cursor.close();
            // Same check for the room table, reusing the cursor variable after closing the first
            // cursor.
            cursor = db.rawQuery("PRAGMA table_info(ChatRoomInfo);", null);
            
            if (cursor.getCount() > 0) {
                boolean isHasSvcType = false;
                boolean isHasWorkId2 = false;

                while(cursor.moveToNext()) {
                    String name = cursor.getString(1);
                    if(name.equals("SvcType")) isHasSvcType = true;
                    if(name.equals("WorkId2")) isHasWorkId2 = true;
                }

                // Existing rooms get SvcType 'Dispatch' and an empty WorkId2, which getWorkIds
                // skips.
                if(!isHasSvcType) db.execSQL("ALTER TABLE ChatRoomInfo ADD COLUMN SvcType TEXT default 'Dispatch'");
                if(!isHasWorkId2) db.execSQL("ALTER TABLE ChatRoomInfo ADD COLUMN WorkId2 TEXT default ''");
            }
            
            cursor.close();
        }
    }
}
