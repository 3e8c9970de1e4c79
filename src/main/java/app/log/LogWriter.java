/*
 * Runs a single background writer that drains a static queue of JSON messages into LogDatabase and
 * tells registered PopupListeners about each change. Callers get the instance through getInstance
 * and enqueue messages; the thread polls every 50 ms, takes the head, and routes it by its "db"
 * field to the log or master JSON handler. Every database open, use and close, including loadLogs
 * on the caller's thread, happens inside a lock on the database object, while the listener list is
 * guarded by the instance lock.
 */
package app.log;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import listener.PopupListener;

public class LogWriter {
    Runnable writerTask = new Runnable() {
        @Override
        public void run() {
            // The loop never exits; a message that throws has already been taken off the queue by
            // processNext, so it is dropped and the next one is handled.
            while(true){
                try {
                        while(queue.size() == 0){
                            Thread.sleep(50);
                        }
                        processNext();

                } catch (InterruptedException error) {
                    error.printStackTrace();
                } catch (JSONException error) {
                    error.printStackTrace();
                } catch (RuntimeException error) {
                    error.printStackTrace();
                }
            }
        }
    };
    Context context;
    LogDatabase database;
    Thread writerThread;
    /**
     * Static, so enqueue and the writer thread share one list; every change to it takes the list's
     * own lock.
     */
    final static ArrayList queue;
    static {
        queue = new ArrayList();
    }

    static LogWriter instance;

    ArrayList listeners = new ArrayList();

    private LogWriter(Context context) {
        this.context = context;
        instance = this;
        database = new LogDatabase(context);
        startThread();
    }

    public synchronized void removeListener(PopupListener listener) {
        listeners.remove(listener);
    }

    void startThread() {
        writerThread = new Thread(writerTask);
        writerThread.setName("Dph-Log-Sql-Writer-Thread");
        writerThread.start();
    }

    public ArrayList loadLogs(){
        synchronized(database) {
            database.open();
            ArrayList logs = database.loadLogs();
            database.close();
            return logs;
        }
    }

    public synchronized void addListener(PopupListener listener) {
        for(int i = 0; i < listeners.size(); ++i){
            // Compared by identity, so registering the same listener twice keeps one entry.
            if(listeners.get(i) == listener) {
                return;
            }
        }
        {
            listeners.add(listener);
        }
    }

    /**
     * Synchronized so only one instance, with its one writer thread, is created. The constructor
     * sets instance.
     */
    public static synchronized LogWriter getInstance(Context context) {
        if(LogWriter.instance == null) {
            return new LogWriter(context);
        }
        return LogWriter.instance;
    }

    public void enqueue(JSONObject message) {
        synchronized(queue){
            queue.add(message);
        }
    }
    void processNext() throws JSONException {
        JSONObject message;
        synchronized(queue){
            message = (JSONObject) queue.get(0);
            queue.remove(0);
        }
        // A message without "db" throws JSONException here; one with any other value is discarded.
        String db = message.getString("db");
        if("log".equals(db)) {
            handleLog(message);
        } else if("masterJson".equals(db)) {
            handleMasterJson(message);
        }
    }

    void handleLog(JSONObject message) throws JSONException {
        synchronized(database){
            if("add".equals(message.getString("action"))) {
                String text = message.getString("msg");
                int isMark = message.getInt("isMark");
                long timestamp = message.getLong("timestamp");
                int maskMode = message.getInt("maskMode");
                String wid = message.getString("wid");
                String page = message.getString("page");
                JSONObject param = message.getJSONObject("param");
                // Only buttonText is optional, defaulting to empty; any other missing field throws
                // before the database is opened.
                String buttonText = message.optString("buttonText");
                database.open();
                // Sequence numbers wrap around so the log keeps at most 200 rows
                int seqNo = database.getLastSeqNo() + 1;
                // With the last row numbered 199 the next number is 200, which becomes 0, and
                // saveLog then overwrites row 0.
                if (200 <= seqNo){
                    seqNo = 0;
                }

                database.saveLog(seqNo, text, timestamp, isMark, maskMode, wid, page, param, buttonText);
                // Listeners are called while the database lock is still held, each with its own
                // NotificationMessage, before the database is closed.
                synchronized(this) {
                    for (int i = 0; i < listeners.size(); ++i) {
                        ((PopupListener) listeners.get(i)).onLogAdded(new NotificationMessage(text, isMark, maskMode, wid, page, param, buttonText));
                    }
                }

                database.close();
                return;
            }
            else if("updateMaskMode".equals(message.getString("action"))) {
                int maskMode = message.getInt("maskMode");
                String wid = message.getString("wid");
                // Here the database is closed before the listeners hear of the new mask mode.
                database.open();
                database.updateMaskMode(wid, maskMode);
                database.close();
                synchronized(this) {
                    for (int i = 0; i < listeners.size(); ++i) {
                        ((PopupListener) listeners.get(i)).onMaskModeUpdated(wid, maskMode);
                    }
                }
            }
        }
    }

    void handleMasterJson(JSONObject message) throws JSONException {
        synchronized(database){
            database.open();
            // The msg text is stored as given; saveMasterJson replaces any row with the same
            // timestamp.
            String masterJson = message.getString("msg");
            long timestamp = message.getLong("timestamp");
            database.saveMasterJson(masterJson, timestamp);
            database.close();
        }
    }
}
