/*
 * Keeps one TCP connection to host:port alive and exchanges JSON messages framed by a 12-byte
 * header. connectTo opens the socket and starts three threads: send, receive and GPS-watch. Each
 * thread captures the socket current when it starts and stops once the static socket field points
 * elsewhere. Outgoing messages wait in pendingMessages until the send thread writes them; incoming
 * packets go through parsePacket to the onMessage callback. Failures, dropped connections or
 * missing GPS replies call startReconnect, which runs one reconnect thread that closes everything,
 * waits with doubling back-off, and connects again while shouldConnect is set.
 */
package app.net2;

import app.state.GlobalState;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkState {
    private Context context;
    /**
     * Static, so it is shared by every instance. Worker threads compare against it to tell whether
     * their own socket is still the live one.
     */
    private static Socket socket;
    private int port;
    private String host;
    /**
     * Set by reconnectTask and cleared on connect success or failure and on disconnect. It keeps a
     * second reconnect from running while one is in progress.
     */
    private static boolean reconnecting;
    public static boolean sslError;
    /**
     * Seconds to wait before the next connect attempt. A value of 1 means no wait; it doubles
     * after each attempt and is capped at 30.
     */
    private static int reconnectDelay = 1;
    private Thread sendThread;
    private Thread receiveThread;
    private Thread gpsThread;
    private volatile boolean sending;
    private volatile boolean receiving;
    /**
     * Counts GPS messages sent since the last GPS reply. When it reaches 2, the GPS thread
     * triggers a reconnect.
     */
    static int gpsCount;
    private volatile boolean checkingGps;
    private boolean gpsActive;
    private ArrayList pendingMessages = new ArrayList();
    private Callback onMessage;
    private Callback onConnect;
    private Callback onClose;
    /**
     * Cleared by disconnect, so a pending reconnect closes the socket without connecting again.
     */
    private boolean shouldConnect = false;
    private Thread reconnectThread;

    Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            if(!reconnecting) {
                reconnecting = true;
                reconnect();
            }else{
                Log.d("socket","isReconnecting is true execute failed");
            }
        }
    };

    /**
     * The frame is the 12-byte header followed by the message text in the platform default
     * charset, written in one call. The payload must fit in 65524 bytes, or the copy into the
     * 65536-byte buffer throws. Any failure is rethrown wrapped, which ends the send loop.
     */
    private boolean writePacket(JSONObject message, Socket socket) throws Exception {
        try {
            OutputStream outputStream = socket.getOutputStream();
            byte[] output = new byte[65536];
            byte[] data = message.toString().getBytes();
            int byteDataLength = data.length;
            writeHeader(output, data.length);
            System.arraycopy(data, 0, output, 12, byteDataLength);

            Log.d("socket",NetworkState.socket.toString()+"  send: "+message);

            outputStream.write(output, 0, 12 + byteDataLength);
            outputStream.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e);
        }
    }

    /**
     * Ten fixed bytes come first, then the payload length as a 16-bit big-endian value. For
     * example, 300 bytes gives 0x01, 0x2C; bits above 16 are lost.
     */
    private void writeHeader(byte[] data, int length) {
        byte[] protoHeader = {0, 0, 0, 1, 0, 2, 0, 3, 0, 4};
        System.arraycopy(protoHeader, 0, data, 0, 10);
        data[10] = (byte) ((length & 0xff00) >> 8);
        data[11] = (byte) (length & 0xff);
    }

    /**
     * Does nothing for a null or empty host. On success it resets the back-off and GPS counter,
     * empties the queue, starts each worker thread not already running, clears reconnecting and
     * fires onConnect.
     */
    private void connect() {
        try {
            if(host != null && !host.equals("")) {
                Log.d("socket", "start socket");
                // A plain TCP socket to the dispatch server at host:port.
                Socket socket = new Socket(host, port);
                // Published before the threads start, so each of them captures this socket as its
                // own.
                NetworkState.socket = socket;
                if (socket == null)
                    throw new IOException();
                socket.setTcpNoDelay(true);
                socket.setKeepAlive(true);
                // Reads block for at most 60 seconds. If the server stays silent that long, the
                // receive thread times out and a reconnect follows.
                socket.setSoTimeout(60000);
                if (socket.isConnected()) {
                    reconnectDelay = 1;
                    gpsCount = 0;
                    pendingMessages.clear();
                    if (sendThread == null) {
                        sendThread = new Thread(sendTask);
                        sendThread.setName("send-Thread" + socket.hashCode());
                        sendThread.start();
                    }
                    if (receiveThread == null) {
                        receiveThread = new Thread(receiveTask);
                        receiveThread.setName("recv-Thread" + socket.hashCode());
                        receiveThread.start();
                    }

                    if (gpsThread == null) {
                        gpsThread = new Thread(gpsTask);
                        gpsThread.setName("check-gps-Thread" + socket.hashCode());
                        gpsThread.start();
                    }

                    reconnecting = false;
                    Log.d("socket", "socket is connected");
                    if (onConnect != null){
                        onConnect.call(new JSONObject());
                    }
                    // This normally runs on the reconnect thread itself. Clearing the field lets a
                    // later failure start a fresh one.
                    if(reconnectThread != null) {
                        reconnectThread.interrupt();
                        reconnectThread = null;
                    }
                }
            }
        } catch (IOException e) {
            // Here `socket` refers to the static field, because the local one is out of scope.
            // startReconnect's identity check therefore passes, and a new reconnect thread
            // retries.
            reconnecting = false;
            if (reconnectThread != null) {
                reconnectThread.interrupt();
            }
            reconnectThread = null;
            e.printStackTrace();
            startReconnect(socket);
        }
    }

    public interface Callback{
        void call(Object... args);
    }

    Runnable sendTask = new Runnable() {
        @Override
        public void run() {

            Socket currentSocket = socket;
            sending = true;
            try {
                while (currentSocket.isConnected() && isCurrentSocket(currentSocket)){
                    // Losing the active network throws, which ends the loop; finally then requests
                    // a reconnect.
                    if (!checkNetwork())
                        throw new Exception("NetWork is not available");
                    if (pendingMessages.size() != 0){
                        sendNextPending(currentSocket);
                    }
                    else{
                        Thread.sleep(50);
                    }
                }
            } catch (SSLException e){
                e.printStackTrace();
                sslError = true;
            } catch (Exception e) {

                e.printStackTrace();
            } finally {
                sending = false;
                // Reconnects only while GlobalState.isNetworkAllowed is set, and startReconnect
                // ignores the request if this thread's socket is no longer current.
                if (GlobalState.isNetworkAllowed){
                    startReconnect(currentSocket);
                }
            }
        }
    };

    Runnable receiveTask = new Runnable() {
        @Override
        public void run() {
            Socket currentSocket = socket;
            receiving = true;
            try {
                InputStream inputStream = currentSocket.getInputStream();
                boolean wantsHead = true;
                int pktLen = 0;
                while (currentSocket.isConnected() && isCurrentSocket(currentSocket)) {
                    if (wantsHead) {
                        byte[] result = readFully(inputStream, 12);
                        // Header and body are read alternately. The body length is taken from
                        // header bytes 10 and 11, big-endian; the first ten bytes are ignored.
                        pktLen = (result[10] & 255) * 256 + (result[11] & 255);
                        wantsHead = false;
                    } else {
                        byte[] result = readFully(inputStream, pktLen);
                        wantsHead = true;
                        parsePacket(result , onMessage);


                    }
                }
            }catch (SSLException e){
                e.printStackTrace();
                sslError = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                receiving = false;
                if (GlobalState.isNetworkAllowed){
                    startReconnect(currentSocket);
                }
            }
        }
    };

    /**
     * Synchronized with startReconnect. If any worker is running, it shuts socket input to unblock
     * the receive read and interrupts all three threads. It then waits until their flags clear,
     * nulls the threads so connect starts new ones, and closes the socket. onClose fires even when
     * nothing was running.
     */
    private synchronized void closeSocket() {
        Log.d("socket", "close socket");
        if (receiving || sending || checkingGps){
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (receiveThread != null) {
                try {
                    socket.shutdownInput();
                    socket.isInputShutdown();
                } catch(IOException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    Logger2.logException(e);
                }
                receiveThread.interrupt();
            }

            if (sendThread != null)
                sendThread.interrupt();

            if (gpsThread != null){
                gpsActive = false;
                gpsThread.interrupt();
            }

            while (receiving || sending || checkingGps){
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            receiveThread = null;
            sendThread = null;
            gpsThread = null;
            try{
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (onClose != null)
            onClose.call(new JSONObject());
    }

    private void disconnectAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        }).start();
    }

    /**
     * Starts a reconnect only when none is pending and the caller's socket is still current. This
     * stops threads left over from an older socket from triggering a second reconnect.
     */
    private synchronized void startReconnect(Socket socket) {
        if (reconnectThread == null && NetworkState.socket == socket) {
            reconnectThread = new Thread(reconnectTask);
            reconnectThread.setName("reconnect-Thread" + (NetworkState.socket == null ? "0000" : NetworkState.socket.hashCode()));
            reconnectThread.start();
        }
    }

    Runnable gpsTask = new Runnable() {
        @Override
        public void run() {
            Socket currentSocket = socket;
            checkingGps = true;
            gpsActive = true;
            try {
                // Checks every 10 seconds. Two GPS messages without a GPS reply end the loop and
                // force a reconnect, unless closeSocket has already cleared gpsActive.
                while (gpsCount < 2 && gpsActive && isCurrentSocket(currentSocket)){
                    checkingGps = true;
                    Log.d("socket", "gpsCount = " + gpsCount);
                    Thread.sleep(10000);
                }
                if (gpsActive)
                    startReconnect(currentSocket);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                checkingGps = false;
            }
        }
    };

    /**
     * Reads the head of the queue outside the lock, but writes and removes it under the lock. A
     * failed write leaves the message at the head.
     */
    private void sendNextPending(Socket socket) throws Exception{
        JSONObject nextMsg = (JSONObject)pendingMessages.get(0);
        try {
            synchronized (pendingMessages) {
                writePacket(nextMsg, socket);
                removeFirstPending();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e);
        }

    }

    /**
     * setContext must be called first, because context is dereferenced here. Returns false when
     * there is no active network.
     */
    private boolean checkNetwork(){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork ==null){
            return false;
        }
        return activeNetwork.isConnected();
    }

    private boolean isCurrentSocket(Socket socket){
        return NetworkState.socket == socket;
    }

    /**
     * Starting from a delay of 1: no wait, then 2, 4, 8 and 16 seconds, then 30 from then on. A
     * successful connect resets the delay to 1.
     */
    private void reconnect() {
        Log.d("socket", "reconnecting");
        closeSocket();
        if (reconnectDelay > 30) {
            reconnectDelay = 30;
        }
        Log.d("socket", "reconnect after " + reconnectDelay + " sec.");
        if (reconnectDelay != 1){
            try{
                Thread.sleep(reconnectDelay*1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        reconnectDelay *= 2;
        if (shouldConnect){
            connect();
        }
    }

    private void removeFirstPending(){
        if (pendingMessages.size() != 0)
        pendingMessages.remove(0);
    }

    /**
     * Counts toward the GPS watchdog; parsePacket resets the count when a GPS reply arrives.
     */
    public void enqueueGps(JSONObject message) {
        gpsCount += 1;
        enqueue(message);
    }

    public void setContext(Context context){this.context = context;}

    public void setOnConnect(Callback callback) {this.onConnect = callback;}
    public void setOnClose(Callback callback) {this.onClose = callback;}
    public void setOnMessage(Callback callback) {this.onMessage = callback;}

    public void enqueue(JSONObject message) {
        synchronized (pendingMessages) {
            pendingMessages.add(message);
        }
    }

    /**
     * Packets without "info" are dropped. A packet whose info.path is "gps" resets the GPS counter
     * and is not forwarded. Any other cmd containing PWRCUT is rewritten to exactly "PWRCUT"
     * before the callback. A missing path, data or cmd raises JSONException; it is logged with the
     * raw text and the packet is dropped.
     */
    void parsePacket(byte[] data, Callback callback) {
        String text = "";
        try {
            text = new String(data, 0, data.length, Charset.forName("UTF-8"));
            JSONObject result = new JSONObject(text);

            Log.d("socket",socket.toString()+"  recv: "+result);

            if (!result.has("info")) {
                return;
            }
            if (result.getJSONObject("info").getString("path").equals("gps")){
                gpsCount = 0;
            }
            else {
                if (result.getJSONObject("data").getString("cmd").contains("PWRCUT")){
                    result.getJSONObject("data").put("cmd","PWRCUT");
                    Logger2.logMessage("Recv PWRCUT from socket.");
                }

                if (callback != null)
                    callback.call(result);
            }
        } catch (JSONException e) {
            Log.e("socket", "封包無法轉換成JSON");
            Log.e("socket", text);
            e.printStackTrace();
        }

    }

    public void disconnect() {
        shouldConnect = false;
        reconnecting = false;
        if(reconnectThread != null) {
            reconnectThread.interrupt();
        }
        // closeSocket sleeps and waits for threads, so when called from the main thread it is
        // moved onto a new background thread.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            closeSocket();
        } else {
            disconnectAsync();
        }
    }

    /**
     * Replaces the queue, discarding earlier messages. A null or empty port becomes 0, and a
     * non-numeric port throws NumberFormatException.
     */
    public void connectTo(String host, String port) {
        shouldConnect = true;
        pendingMessages = new ArrayList();
        this.host = host;
        if (port != null && !port.equals(""))
            this.port = Integer.valueOf(port).intValue();
        else
            this.port = 0;
        connect();
    }

    /**
     * Loops until exactly size bytes have arrived. End of stream throws IOException, which ends
     * the receive loop and triggers a reconnect.
     */
    byte[] readFully(InputStream in, int size) throws IOException {
        byte[] data = new byte[size];
        for (int bytesRead = 0, read = -1; bytesRead < size; bytesRead += read) {
            read = in.read(data, bytesRead, size - bytesRead);
            if (read == -1) {
                Log.d("socket", "Socket will connect because input shutdown");
                throw new IOException();
            }
        }
        return data;
    }
}
