/*
 * Runs one background thread that moves JSON messages from a static queue into PostLogDatabase and
 * reports each saved one to a single TaskListener. Callers get the instance, optionally set the
 * listener, and enqueue; the thread polls every 50 ms and writes the head, while loadLogs reads
 * one service's rows on the caller's thread, and both hold the database lock around open, use and
 * close.
 */
package app.log;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

import listener.TaskListener;

public class PostLogWriter {
    Runnable writerTask = new Runnable() {
        @Override
        public void run() {
            while(true){
                try {
                    while(queue.size() == 0){
                        Thread.sleep(50);
                    }
                    writeNext();

                } catch (InterruptedException error) {

                    error.printStackTrace();
                }
            }
        }
    };
    private Context context;
    private PostLogDatabase database;
    private Thread writerThread;
    private final static ArrayList queue;

    private TaskListener listener;


    static {queue = new ArrayList();}

    static PostLogWriter instance;

    private PostLogWriter(Context context) {
        this.context = context;
        instance = this;
        database = new PostLogDatabase(context);
        startThread();
    }

    private void writeNext() {
        JSONObject message;
        synchronized(PostLogWriter.queue) {
            message = (JSONObject) PostLogWriter.queue.get(0);
            // The message leaves the queue before it is written, so it is never taken up again
            // whatever the write does.
            PostLogWriter.queue.remove(0);
        }

        String svcId = message.optString("svcId","");
        synchronized(database) {
            // A message with a missing or empty svcId is dropped with no database work and no
            // listener call; msg defaults to empty and isMark to 0.
            if(!svcId.equals("")) {
                String text = message.optString("msg","");
                int isMark = message.optInt("isMark",0);
                database.open();
                database.saveLog(svcId, text, isMark);
                database.close();
                // The listener runs inside the database lock, after the write and close.
                if (listener != null) {
                    listener.onPostLogAdded(svcId, new NotificationMessage(text, isMark));
                }
            }
        }
    }


    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public static PostLogWriter getInstance(Context context) {
        if(PostLogWriter.instance == null) {
            return new PostLogWriter(context);
        }
        return PostLogWriter.instance;
    }

    private void startThread() {
        writerThread = new Thread(writerTask);
        writerThread.setName("Post-Log-Sql-Writer-Thread");
        writerThread.start();
    }

    public void enqueue(JSONObject message) {
        synchronized(queue){
            queue.add(message);
        }
    }

    public ArrayList loadLogs(String svcId){
        synchronized(database) {
            database.open();
            ArrayList logs = database.loadLogs(svcId);
            database.close();
            return logs;
        }
    }
}
