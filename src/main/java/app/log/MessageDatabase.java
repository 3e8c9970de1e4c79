/*
 * Keeps instance messages in the SQLite file messagelog.db, in a MessageInstanceLog table of
 * sequence number, text and timestamp. Each use is open, then save or load calls through the
 * handle set there, then close; saveMessage updates the row with the given SeqNo and inserts only
 * when none exists, so a reused number replaces the older message.
 */
package app.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class MessageDatabase {
    private SQLiteDatabase database;
    private MessageDbHelper helper;
    private Context context;
    public MessageDatabase(Context context){
        this.context = context;
    }

    public void close() {
        helper.close();
    }

    public void saveMessage(int seqNo, String text, long timestamp){
        try {
            ContentValues values = new ContentValues();
            values.put("SeqNo", seqNo);
            values.put("MSG", text);
            values.put("Timestamp", timestamp);
            int updatedRows = database.update("MessageInstanceLog", values,"SeqNo = " + seqNo, null);
            if(updatedRows == 0){
                database.insert("MessageInstanceLog", null, values);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }

    }

    public synchronized MessageDatabase open(){
        helper = new MessageDbHelper(context);
        try {
            database = helper.getWritableDatabase();
        } catch (Exception e) {
            // A failure to open is discarded without being printed, leaving database at its
            // previous value.
            e.getMessage();
        }
        return this;
    }

    public ArrayList loadMessages(){
        ArrayList notification = new ArrayList();
        String[] columns = new String[] {"SeqNo", "MSG", "Timestamp" };
        try {
            // Oldest timestamp first; each text becomes a NotificationMessage with 0 as its second
            // argument, and SeqNo and Timestamp are not carried over.
            Cursor collection = database.query("MessageInstanceLog", columns, null, null, null, null, "Timestamp");
            while(collection.getCount() > 0){
                while(collection.moveToNext()){
                    String text = collection.getString(1);
                    NotificationMessage message = new NotificationMessage(text, 0);
                    notification.add(message);
                }
                break;
            }
            collection.close();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return notification;
    }



    public int getLastSeqNo() {
        int seqNo = 0;
        String[] columns = new String[] {"SeqNo", "MSG", "Timestamp" };
        try {
            // Gives the SeqNo of the row with the latest Timestamp, or 0 when the table is empty
            // or the query fails.
            Cursor collection = database.query("MessageInstanceLog", columns, null, null, null, null, "Timestamp");
            while(collection.getCount() > 0){
                collection.moveToLast();
                seqNo = collection.getInt(0);
                break;
            }
            collection.close();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return seqNo;
    }
    private class MessageDbHelper extends SQLiteOpenHelper {

        public MessageDbHelper(Context context) {
            // Version 1 with an empty onUpgrade, so raising it would run no schema change.
            super(context, "messagelog.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = "create table if not exists MessageInstanceLog ( SeqNo INTEGER,MSG TEXT,Timestamp INTEGER );";
            db.execSQL(sql);
            // A second table with the same columns is created alongside the instance table.
            String sqlPersonal = "create table if not exists MessagePersonalLog ( SeqNo INTEGER,MSG TEXT,Timestamp INTEGER );";
            db.execSQL(sqlPersonal);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

}
