package app.log;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import listener.MessageListener;

/**
 * Singleton that saves incoming messages on one background thread. It notifies a single listener
 * after each save.
 */
public class MessageWriter {

    Runnable writerTask = new Runnable() {
        @Override
        public void run() {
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
                    // A message without its text or timestamp can never be saved; it is dropped so
                    // the messages after it are written.
                    synchronized(queue) {
                        queue.remove(0);
                    }
                }
            }
        }
    };
    Context context;
    MessageDatabase database;
    Thread writerThread;
    final static ArrayList queue;

    static {
        queue = new ArrayList();
    }

    static MessageWriter instance;
    MessageListener listener;

    private MessageWriter(Context context) {
        this.context = context;
        instance = this;
        database = new MessageDatabase(context);
        startThread();
    }

    void startThread() {
        writerThread = new Thread(writerTask);
        writerThread.setName("Message-Sql-Writer-Thread");
        writerThread.start();
    }

    public ArrayList loadMessages(){
        synchronized(database) {
            database.open();
            ArrayList messages = database.loadMessages();
            database.close();
            return messages;
        }
    }

    /**
     * Holds one listener. Each call replaces the previous one, and passing null stops
     * notifications.
     */
    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    public static MessageWriter getInstance(Context context) {
        if(MessageWriter.instance == null) {
            return new MessageWriter(context);
        }
        return MessageWriter.instance;
    }

    public void enqueue(JSONObject message) {
        synchronized(queue){
            queue.add(message);
        }
    }
    /**
     * The whole step runs under the database lock, and the queue is read and changed under its
     * own lock, as enqueue changes it. The message is removed from the queue only after it is
     * saved and the listener has been called.
     */
    void processNext() throws JSONException {
        synchronized(database){

            JSONObject message;
            synchronized(queue) {
                message = (JSONObject) queue.get(0);
            }
            String text = getMsg(message);
            long timestamp = getTimestamp(message);
            database.open();
            // Sequence numbers wrap around after 300
            int seqNo = database.getLastSeqNo();
            // Example: a last SeqNo of 299 gives 300, and 300 gives 0. SeqNo therefore stays in
            // 0..300, up to 301 rows.
            if(seqNo >= 300) {
                seqNo = 0;
            } else {
                ++seqNo;
            }
            database.saveMessage(seqNo, text, timestamp);
            database.close();
            if(listener != null) {
                listener.onMessageAdded(new NotificationMessage(text, 0));
            }
            synchronized(queue) {
                queue.remove(0);
            }
        }
    }
    String getMsg(JSONObject message) throws JSONException {
        return message.getString("msg");
    }

    long getTimestamp(JSONObject message) throws JSONException {
        return message.getLong("timestamp");
    }
}
