/*
 * Stores notification log rows and master JSON snapshots in the SQLite file msglog.db. A caller
 * opens it, which builds a fresh helper and writable handle, then makes save, load or update
 * calls, then closes it; every data method uses the handle set by the last open, and close relies
 * on the helper set there. Saves are upserts keyed on one column, so a reused key replaces the
 * older row. The helper creates both tables on first use and, on a version change, adds any MsgLog
 * columns an existing file lacks.
 */
package app.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class LogDatabase {
    private SQLiteDatabase database;
    private LogDbHelper helper;
    private Context context;
    public LogDatabase(Context context){
        this.context = context;
    }

    public void close() {
        helper.close();
    }

    public void createTables(SQLiteDatabase db){
        String sql = "create table if not exists MsgLog ( SeqNo INTEGER,MSG TEXT,Timestamp INTEGER,IsMark INTEGER,MaskMode INTEGER,Wid TEXT,Page TEXT,Param TEXT,ButtonText TEXT );";
        db.execSQL(sql);
        String sqlMasterJson = "create table if not exists MasterJson ( Timestamp INTEGER,MasterJson TEXT );";
        db.execSQL(sqlMasterJson);
    }

    public void saveLog(int seqNo, String text, long timestamp, int isMark, int maskMode, String wid, String page, JSONObject param, String buttonText){
        try {
            ContentValues values = new ContentValues();
            values.put("SeqNo", seqNo);
            values.put("MSG", text);
            values.put("Timestamp", timestamp);
            values.put("IsMark", isMark);
            values.put("MaskMode", maskMode);
            values.put("Wid", wid);
            values.put("Page", page);
            values.put("Param", param.toString());
            values.put("ButtonText", buttonText);
            // Update first and insert only when no row matched, so a SeqNo reused after wrapping
            // overwrites the old row instead of adding a second one. Any exception, such as from a
            // null param, ends the call with nothing written.
            int updatedRows = database.update("MsgLog", values,"SeqNo = " + seqNo, null);
            if(updatedRows == 0){
                database.insert("MsgLog", null, values);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }

    }
    public void saveMasterJson(String masterJson, long timestamp){
        try {
            ContentValues values = new ContentValues();
            values.put("Timestamp", timestamp);
            values.put("MasterJson", masterJson);
            // Same update-then-insert as saveLog but keyed on Timestamp: saving twice with one
            // timestamp keeps only the later JSON.
            int updatedRows = database.update("MasterJson", values,"Timestamp = " + timestamp, null);
            if(updatedRows == 0){
                database.insert("MasterJson", null, values);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    public synchronized LogDatabase open(){
        // A new helper on every open means getWritableDatabase may run onCreate or onUpgrade; if
        // it throws, the exception is printed and database keeps its previous value.
        helper = new LogDbHelper(context);
        try {
             database = helper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public ArrayList loadLogs(){
        ArrayList container = new ArrayList();
        String[] columns = new String[] {"SeqNo", "MSG", "Timestamp", "IsMark", "MaskMode", "Wid", "Page", "Param", "ButtonText" };
        Cursor collection = null;
        try {
            // Rows come back oldest Timestamp first; the outer while with its break acts only as a
            // check for a non-empty result.
            collection = database.query("MsgLog", columns, null, null, null, null, "Timestamp");
            while(collection.getCount() > 0){
                while(collection.moveToNext()){
                    NotificationMessage message = new NotificationMessage();
                    // Columns map by index: 1 MSG to message, 3 IsMark to msgType, 4 MaskMode to
                    // status, 5 Wid to title, 6 Page to url, 7 Param to extras, 8 ButtonText;
                    // SeqNo and Timestamp are not copied. If a Param value is not valid JSON the
                    // loop stops there and only earlier rows are returned.
                    message.setMessage(collection.getString(1));
                    message.setMsgType(collection.getInt(3));
                    message.setStatus(collection.getInt(4));
                    message.setTitle(collection.getString(5));
                    message.setUrl(collection.getString(6));
                    message.setExtras(new JSONObject(collection.getString(7)));
                    message.setButtonText(collection.getString(8));
                    container.add(message);
                }
                break;
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        } finally {
            if (collection != null) {
                collection.close();
            }
        }
        return container;
    }



    public int getLastSeqNo() {
        int seqNo = 0;
        String[] columns = new String[] {"SeqNo", "MSG", "Timestamp" };
        Cursor collection = null;
        try {
            // Sorting by Timestamp and taking the last row gives the number of the most recently
            // written row, not the largest number: after wrapping, a row 0 written last returns 0
            // even while rows up to 199 remain. An empty table also gives 0.
            collection = database.query("MsgLog", columns, null, null, null, null, "Timestamp");
            while(collection.getCount() > 0){
                collection.moveToLast();
                seqNo = collection.getInt(0);
                break;
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        } finally {
            if (collection != null) {
                collection.close();
            }
        }
        return seqNo;
    }
    private class LogDbHelper extends SQLiteOpenHelper {

        public LogDbHelper(Context context) {
            // The version argument, 7, is compared with the file's stored version; a file with a
            // lower one goes through onUpgrade on the next open.
            super(context, "msglog.db", null, 7);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only a file coming from version 1 gets the MasterJson table here.
            if(newVersion >=1 && oldVersion == 1){
                String sqlMasterJson = "create table if not exists MasterJson ( Timestamp INTEGER,MasterJson TEXT );";
                db.execSQL(sqlMasterJson);
            }
            // Find which columns already exist, then add the missing ones
            String sqlTableInfo = "PRAGMA table_info(MsgLog);";
            Cursor cursor = db.rawQuery(sqlTableInfo, null);
            boolean isMark = false;
            boolean maskMode = false;
            boolean wid = false;
            boolean page = false;
            boolean param = false;
            boolean parma = false;
            boolean buttonText = false;
            if(cursor.getCount() > 0){
                while(cursor.moveToNext()){
                    if(cursor.getString(1).equals("IsMark")) {
                        isMark = true;
                    }
                    if(cursor.getString(1).equals("MaskMode")) {
                        maskMode = true;
                    }
                    if(cursor.getString(1).equals("Wid")) {
                        wid = true;
                    }
                    if(cursor.getString(1).equals("Page")) {
                        page = true;
                    }
                    if(cursor.getString(1).equals("Param")) {
                        param = true;
                    }
                    if(cursor.getString(1).equals("Parma")) {
                        parma = true;
                    }
                    if(cursor.getString(1).equals("ButtonText")) {
                        buttonText = true;
                    }
                }
            }
            // Each missing column is added with a default, so rows written earlier read back those
            // values; for example an old row gets IsMark 0 and Param '{}', which loadLogs can
            // parse as JSON.
            if(!isMark) {
                String sqlAddColumn = "ALTER TABLE MsgLog ADD COLUMN IsMark INTEGER default 0";
                db.execSQL(sqlAddColumn);
            }
            if(!maskMode) {
                String sqlAddColumn = "ALTER TABLE MsgLog ADD COLUMN MaskMode INTEGER default 0";
                db.execSQL(sqlAddColumn);
            }
            if(!wid) {
                String sqlAddColumn = "ALTER TABLE MsgLog ADD COLUMN Wid TEXT default 0";
                db.execSQL(sqlAddColumn);
            }
            if(!page) {
                String sqlAddColumn = "ALTER TABLE MsgLog ADD COLUMN Page TEXT default ''";
                db.execSQL(sqlAddColumn);
            }
            if(!param){
                // A column stored under the name Parma is renamed rather than added again, keeping
                // the values already in it.
                if(parma){
                    String sqlRenameColumn = "ALTER TABLE MsgLog RENAME COLUMN Parma TO Param";
                    db.execSQL(sqlRenameColumn);
                } else {
                    String sqlAddColumn = "ALTER TABLE MsgLog ADD COLUMN Param TEXT default '{}'";
                    db.execSQL(sqlAddColumn);
                }
            }
            if(!buttonText) {
                String sqlAddColumn = "ALTER TABLE MsgLog ADD COLUMN ButtonText TEXT default ''";
                db.execSQL(sqlAddColumn);
            }
            cursor.close();
        }
    }

    public void updateMaskMode(String wid, int maskMode) {
        ContentValues values = new ContentValues();
        values.put("MaskMode", maskMode);
        // Changes MaskMode on every row with the given Wid through a bound argument; a null wid
        // becomes the text "null" via String.valueOf.
        database.update("MsgLog", values, "Wid = ?", new String[]{String.valueOf((Object) wid)});
    }
}
