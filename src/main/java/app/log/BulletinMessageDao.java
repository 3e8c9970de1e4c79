/*
 * Keeps bulletin messages in a local SQLite table keyed by the text column Sn, through one shared
 * instance made by getInstance. Every operation builds a new BulletinDbHelper, opens a writable
 * database, does its SQL and then closes the helper, so no connection stays open between calls.
 * Read state lives in IsRead (NULL until markAsRead sets 1), and a driver's reply in IsAnswer and
 * DriverAnswer. Because the constructor is private and instance is the only object ever made, the
 * synchronized methods and the synchronized (instance) blocks all lock the same monitor,
 * serialising every database call.
 */
package app.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.bulletin.BulletinItem;
import app.bulletin.BulletinMessage;
import app.bulletin.BulletinMessageBuilder;
import app.bulletin.BulletinMessageDetail;
import app.bulletin.BulletinMessageFactory;

import java.util.ArrayList;

public class BulletinMessageDao {
    /**
     * Volatile so that the double-checked read in getInstance sees a fully built object.
     */
    private static volatile BulletinMessageDao instance = null;
    /**
     * Only the context passed on the first getInstance call is kept; contexts given in later calls
     * are ignored.
     */
    private Context context;
    private SQLiteDatabase database;
    private BulletinDbHelper dbHelper;

    private BulletinMessageDao(Context context) {
        this.context = context;
    }

    public static BulletinMessageDao getInstance(Context context) {
        if (instance == null) {
            synchronized (BulletinMessageDao.class) {
                if (instance == null) {
                    instance = new BulletinMessageDao(context);
                }
            }
        }
        return instance;
    }

    /**
     * Must run before any use of database. If getWritableDatabase throws, the exception is dropped
     * and database keeps whatever it held before.
     */
    private BulletinMessageDao openDatabase() {
        dbHelper = new BulletinDbHelper(context);
        try {
            database = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            e.getMessage();
        }
        return this;
    }

    private void deleteBySn(String sn) {
        // Calling this before getInstance has ever run would lock on null and throw
        // NullPointerException.
        synchronized (instance) {
            openDatabase();
            StringBuilder sb = new StringBuilder();
            sb.append("delete from BulletinMessageTable where ");
            sb.append("Sn=?");
            database.execSQL(sb.toString(), new Object[]{sn});
            closeDatabase();
        }
    }

    public void deleteExpired(){
        synchronized (instance) {
            openDatabase();
            // SQLite datetime() with no argument is the current UTC time; a DeleteTime it cannot
            // parse yields NULL, the comparison is not true, and that row stays.
            String sql = "delete from BulletinMessageTable where datetime(DeleteTime) < datetime()";
            database.execSQL(sql);
            closeDatabase();
        }
    }

    /**
     * Each Sn is deleted in its own locked open/close cycle, so other calls can run between
     * deletions.
     */
    public void deleteBySnList(ArrayList snList){
        for(int i=0;i<snList.size();i++){
            deleteBySn((String) snList.get(i));
        }
    }

    public void saveBulletin(BulletinMessage memo) {
        synchronized (instance) {
            openDatabase();
            ContentValues values = new ContentValues();
            values.put("Sn", memo.getSn());
            values.put("Msg", memo.getMsg());
            values.put("MsgType", memo.getMsgType());
            values.put("MsgTypeName", memo.getMsgTypeName());
            values.put("CDT", memo.getCdt());
            values.put("DeleteTime", memo.getDeleteTime());
            values.put("SendMsgToDrvSn", memo.getSendMsgToDrvSn());
            // ResponseData is stored as the text form of the message's response data.
            values.put("ResponseData", memo.getResponseData().toString());
            values.put("ResponseType", memo.getResponseType());

            // Acts as an upsert: update every row with this Sn, and insert only when none matched.
            // Columns not set here (IsRead, IsAnswer, DriverAnswer) keep their values on update
            // and start as NULL on insert, so a newly inserted bulletin counts as unread.
            if(database.update("BulletinMessageTable",values,"Sn = ?",new String[]{memo.getSn()})==0){
                database.insert("BulletinMessageTable", null, values);
            }
            closeDatabase();
        }
    }
    // Save multiple bulletins.
    public void saveBulletins(ArrayList memoList) {
        // Holding the lock across the loop makes the whole list one uninterrupted batch; each
        // saveBulletin re-enters the same monitor.
        synchronized (instance) {
            for(int i=0;i<memoList.size();i++){
                saveBulletin((BulletinMessage) memoList.get(i));
            }
        }
    }

    private void closeDatabase() {
        dbHelper.close();
    }

    public synchronized ArrayList getAllBulletins(){
        openDatabase();
        ArrayList memoList = new ArrayList();
        String[] queryFields = new String[]{
                "Sn",
                "Msg",
                "MsgType",
                "MsgTypeName",
                "CDT",
                "SendMsgToDrvSn",
                "DeleteTime",
                "IsRead"
        };

        Cursor cur = database.query(
                "BulletinMessageTable",
                queryFields,
                null,
                null,
                null,
                null,
                "CAST(Sn as REAL) DESC"
        );


        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String sn = cur.getString(0);
                String msg = cur.getString(1);
                int msgType = cur.getInt(2);
                String msgTypeName = cur.getString(3);
                String dateTime = cur.getString(4);
                String sendMsgToDrvSn = cur.getString(5);
                String deleteDateTime = cur.getString(6);
                int isReadInt = cur.getInt(7);
                // Only a stored 1 counts as read.
                boolean isRead = isReadInt ==1;
                BulletinItem item = new BulletinItem(sn,msg,msgType,msgTypeName,dateTime,sendMsgToDrvSn,deleteDateTime,isRead);
                memoList.add(item);
            }
        }
        cur.close();
        closeDatabase();
        return memoList;
    }

    public synchronized BulletinMessageDetail getBulletin(String sn){
        openDatabase();

        String[] queryFields = new String[]{
                "Sn",
                "Msg",
                "MsgType",
                "MsgTypeName",
                "CDT",
                "SendMsgToDrvSn",
                "DeleteTime",
                "ResponseData",
                "ResponseType",
                "IsAnswer",
                "DriverAnswer",
        };

        Cursor cur = database.query(
                "BulletinMessageTable",
                queryFields,
                "Sn=?",
                new String[]{sn},
                null,
                null,
                null
        );
        BulletinMessageBuilder builder = new BulletinMessageBuilder();
        BulletinMessageDetail message = null;

        if (cur.getCount() > 0) {
            // If several rows share the Sn, the last one the query returns is used; the query sets
            // no order.
            cur.moveToLast();
            builder.setSn(cur.getString(0));
            builder.setMsg(cur.getString(1));
            builder.setMsgType(cur.getInt(2));
            builder.setMsgTypeName(cur.getString(3));
            builder.setDateTime(cur.getString(4));
            builder.setSendMsgToDrvSn(cur.getString(5));
            builder.setDeleteTime(cur.getString(6));
            String responseData = cur.getString(7);
            int responseType = cur.getInt(8);
            int isAnswer = cur.getInt(9);
            String driverAnswer = cur.getString(10);

            message = BulletinMessageFactory.create(builder,responseType,responseData,isAnswer == 1,driverAnswer);
        }

        cur.close();
        closeDatabase();
        // Null when no row has this Sn.
        return message;
    }

    public synchronized boolean isRead(String sn){
        boolean result = false;
        openDatabase();
        String[] queryFields = new String[]{
                "IsRead"
        };

        Cursor cur = database.query(
                "BulletinMessageTable",
                queryFields,
                "Sn=?",
                new String[]{sn},
                null,
                null,
                null
        );

        if (cur.getCount() > 0) {
            cur.moveToLast();
            int isRead = cur.getInt(0);
            if(isRead == 1){
                result = true;
            }
        }
        cur.close();
        closeDatabase();
        // False both for an unread bulletin and for an Sn with no row.
        return result;
    }

    public synchronized int getUnreadCount(){
        openDatabase();
        String[] queryFields = new String[]{
                "Sn"
        };

        Cursor cur = database.query(
                "BulletinMessageTable",
                queryFields,
                "IsRead is null",
                null,
                null,
                null,
                null
        );
        int result = 0;
        result = cur.getCount();
        cur.close();
        closeDatabase();
        return result;
    }
    public void saveAnswer(String sn,String answer){
        synchronized (instance){
            openDatabase();
            ContentValues values = new ContentValues();
            values.put("IsAnswer",1);
            values.put("DriverAnswer",answer);
            // Only updates: for an Sn with no row, nothing is stored.
            database.update("BulletinMessageTable",values,"Sn = ?",new String[]{sn});
            closeDatabase();
        }
    }

    public void markAsRead(String sn){
        synchronized (instance){
            openDatabase();
            ContentValues values = new ContentValues();
            values.put("IsRead",1);
            database.update("BulletinMessageTable",values,"Sn = ?",new String[]{sn});
            closeDatabase();
        }
    }

    private class BulletinDbHelper extends SQLiteOpenHelper {
        public BulletinDbHelper(Context context) {
            // Version 3; raising it runs onUpgrade, which drops the table and every bulletin in it
            // before creating it again.
            super(context, "bulletin_message.db", null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table if not exists BulletinMessageTable ( Sn TEXT,Msg TEXT,MsgType INTEGER,MsgTypeName TEXT,CDT TEXT,DeleteTime TEXT,SendMsgToDrvSn TEXT,ResponseData TEXT,ResponseType INTEGER,ResponseTypeName TEXT,IsAnswer INTEGER,DriverAnswer TEXT,IsRead INTEGER );");
        }


        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            StringBuilder sb = new StringBuilder();
            sb.append("DROP TABLE IF EXISTS BulletinMessageTable;");
            database.execSQL(sb.toString());
            sb = new StringBuilder();
            sb.append("create table if not exists BulletinMessageTable ( Sn TEXT,Msg TEXT,MsgType INTEGER,MsgTypeName TEXT,CDT TEXT,DeleteTime TEXT,SendMsgToDrvSn TEXT,ResponseData TEXT,ResponseType INTEGER,ResponseTypeName TEXT,IsAnswer INTEGER,DriverAnswer TEXT,IsRead INTEGER );");
            database.execSQL(sb.toString());
        }
    }

}
