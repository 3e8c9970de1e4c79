/*
 * Keeps per-service message logs in the SQLite file postLog.db, where each row is identified by
 * its SvcId together with its SeqNo. saveLog picks the service's next number through nextSeqNo,
 * stamps the current clock time, and updates the matching row or inserts a new one; loadLogs
 * returns one service's rows as NotificationMessage objects. Each use follows open, calls, close,
 * all through the handle set by open.
 */
package app.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import logging.Logger2;

public class PostLogDatabase {
    private SQLiteDatabase database;
    private PostLogDbHelper helper;
    private Context context;
    public PostLogDatabase(Context context){
        this.context = context;
    }


    public void close() {
        helper.close();
    }

    public void saveLog(String svcId, String text, int isMark){
        try {
            // nextSeqNo rethrows failures as RuntimeException, which the catch below takes, so
            // nothing is saved for that call.
            int seqNo = nextSeqNo(svcId);
            long timestamp = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("SvcId", svcId);
            values.put("SeqNo", seqNo);
            values.put("MSG", text);
            values.put("Timestamp", timestamp);
            values.put("IsMark", isMark);
            Log.d("PostDb", "seq = " + String.valueOf(seqNo));
            // The svcId is bound as an argument while seqNo, an int, is joined into the clause
            // text.
            int updatedRows = database.update("MsgLog", values,"SvcId=? AND SeqNo = " + seqNo, new String[]{svcId});
            if(updatedRows == 0){
                database.insert("MsgLog", null, values);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }

    }

    public synchronized PostLogDatabase open(){
        helper = new PostLogDbHelper(context);
        try {
            database = helper.getWritableDatabase();
        } catch (Exception e) {
            Logger2.log(e);
        }
        return this;
    }

    public ArrayList loadLogs(String svcId){
        ArrayList container = new ArrayList();
        Cursor collection = null;
        try {
            // Oldest first, with SeqNo descending breaking ties between rows of the same
            // timestamp.
            collection = database.query("MsgLog", new String[]{"MSG", "IsMark"}, "SvcId=?", new String[]{svcId}, null, null, "Timestamp asc, SeqNo desc");
            if (collection.getCount() > 0 && collection.moveToFirst()){
                do {
                    NotificationMessage message = new NotificationMessage(
                            collection.getString(0),
                            collection.getInt(1));

                    container.add(message);
                } while(collection.moveToNext());
            }
        } catch (Exception e) {
            Logger2.log(e);
        } finally {
            if (collection != null) {
                collection.close();
            }
        }

        return container;
    }

    // Next sequence number for a service; at 199 it reuses the oldest row's number
    private int nextSeqNo(String svcId) {
        // Stays 0 when the service has no rows yet.
        int seqNo = 0;
        Cursor collection = null;
        try {
            collection = database.query("MsgLog", new String[]{"SeqNo"}, "SvcId=?", new String[]{svcId}, null, null, "SeqNo desc", "1");
            if(collection.getCount() > 0 && collection.moveToFirst()) {
                seqNo = collection.getInt(0);
                seqNo += 1;
                // With rows 0 to 198, 198 plus one hits 199, so the oldest row's number, 0, is
                // returned and saveLog overwrites it; next time row 1 is oldest, so a service
                // cycles through numbers 0 to 198.
                if(seqNo == 199) {
                    collection.close();
                    collection = null;
                    collection = database.query("MsgLog", new String[]{"SeqNo"}, "SvcId=?", new String[]{svcId}, null, null, "Timestamp asc, SeqNo desc", "1");
                    if(collection.getCount() > 0 && collection.moveToFirst()) {
                        seqNo = collection.getInt(0);
                        // An oldest row numbered 199 maps to 0 instead of being reused.
                        if(seqNo == 199) {
                            seqNo = 0;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger2.log(e);
            throw new RuntimeException(e);
        } finally {
            if (collection != null) {
                collection.close();
            }
        }
        return seqNo;
    }

    private class PostLogDbHelper extends SQLiteOpenHelper {

        public PostLogDbHelper(Context context) {
            super(context, "postLog.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SvcId is NOT NULL, so every row belongs to a service; with version 1 and an empty
            // onUpgrade this schema is only created, never migrated.
            String sql = "create table if not exists MsgLog ( SvcId TEXT NOT NULL,SeqNo INTEGER,MSG TEXT,Timestamp INTEGER,IsMark INTEGER );";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
