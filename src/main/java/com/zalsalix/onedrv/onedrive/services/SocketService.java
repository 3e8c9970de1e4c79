package com.zalsalix.onedrv.onedrive.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.event.BaseUpCommand;
import app.event.EventMessage;
import app.net2.NetworkState;
import app.state.GlobalState;
import event.AppEvent;
import logging.Logger2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the dispatch server's socket (NetworkState, at GlobalState.serverHost / serverPort) open
 * while it runs. Each packet that comes in is posted on the EventBus as an EventMessage, which
 * DphTaskManager routes; each BaseUpCommand that DphTaskManager posts goes out on it; the link
 * state is posted as "sts_socket_ok" (1 up, 0 down), which DphTaskManager keeps as routeStep.
 */
public class SocketService extends Service {
    public static boolean isRunning;

    private final NetworkState socket = new NetworkState();

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        EventBus.getDefault().register(this);
        socket.setContext(this);
        socket.setOnMessage(args -> EventBus.getDefault().post(new EventMessage((JSONObject) args[0])));
        socket.setOnConnect(args -> EventBus.getDefault().post(new AppEvent("sts_socket_ok", 1)));
        socket.setOnClose(args -> EventBus.getDefault().post(new AppEvent("sts_socket_ok", 0)));
        connect();
    }

    private void connect() {
        // connectTo blocks on the network, so it runs off the main thread.
        new Thread(() -> socket.connectTo(GlobalState.serverHost, GlobalState.serverPort)).start();
    }

    /** DphTaskManager posts "TOGGLE_SOCKET" 1 at power on and 0 at power cut. */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onAppEvent(AppEvent event) {
        if (!event.type.equals("TOGGLE_SOCKET")) return;
        if (event.code == 1) {
            connect();
        } else {
            socket.disconnect();
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onUpCommand(BaseUpCommand command) {
        try {
            // info as in the inbound packets (svcid, path, mid); data is the command's JSON, or its
            // text as given.
            JSONObject info = new JSONObject().put("svcid", command.svcId).put("path", command.cmd)
                    .put("mid", GlobalState.driverMid);
            Object data = command.method.equals("sBaseUpCmdJson") ? new JSONObject(command.data) : command.data;
            socket.enqueue(new JSONObject().put("info", info).put("data", data));
        } catch (JSONException e) {
            Logger2.logException(e);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        socket.disconnect();
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
