/*
 * Builds a paged list query and posts it through PostJsonTask on a shared thread pool, handing the
 * raw response string to the PhoneListener on the main thread. Callers must set the service and
 * group beans before requestList. lastWid starts empty for the first page and is set by the caller
 * to continue from a later item. Each call asks for 20 entries.
 */
package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import app.state.GlobalState;

import app.service.Service2;
import app.service.ServiceGroup;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class FileListRequest {
    /**
     * One static cached pool shared by all instances, so several list requests can run at the same
     * time instead of queuing on AsyncTask's serial default.
     */
    private static final ExecutorService REQUEST_EXECUTOR = Executors.newCachedThreadPool();

    PhoneListener listener;

    /**
     * Paging cursor sent as last_wid; "" means start from the top.
     */
    String lastWid;

    ServiceGroup groupBean;
    Service2 reserveSvcBean;

    public FileListRequest(PhoneListener listener){
        this.listener = listener;
        lastWid = "";
    }

    public void setReserveSvcBean(Service2 reserveSvcBean){
        this.reserveSvcBean = reserveSvcBean;
    }

    public void setGroupBean(ServiceGroup groupBean){
        this.groupBean = groupBean;
    }

    public void setLastWid(String wid){
        this.lastWid = wid;
    }


    public void requestList(){
        JSONObject json = new JSONObject();

        try {
            json.put("view", "list");
            json.put("mid", GlobalState.driverMid);
            if(reserveSvcBean != null){
                json.put("svcId", reserveSvcBean.getSvcId());
            }else{
                // A missing bean is thrown here and handled by the catch below together with JSON
                // errors.
                throw new NullPointerException("reserveSvcBean is null");
            }
            if(groupBean != null){
                json.put("stGroup", groupBean.getStGroup());
            }else{
                throw new NullPointerException("groupBean is null");
            }
            json.put("last_wid", lastWid);
            json.put("list_cnt", "20");
            json.put("updCmd", "");
            // The flag picks the filtered or the raw fix, and lat and lng always come from the
            // same source.
            json.put("lat", GlobalState.useFilteredLocation ? GlobalState.filteredLatitude : GlobalState.rawLatitude);
            json.put("lng",  GlobalState.useFilteredLocation ? GlobalState.filteredLongitude : GlobalState.rawLongitude);
            json.put("chatroom", 1);

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        // The target URL comes from the service bean, not from a fixed constant.
        new PostJsonTask(reserveSvcBean.getKeyUrl(), json, new JsonCallback() {
            @Override
            public void onResponse(Object obj) {
                String result = (String)obj;
                handleResponse(result);
            }

            public void handleResponse(String result){
                listener.onResult(result);
            }
        }).executeOnExecutor(REQUEST_EXECUTOR, new String[0]);

    }

}
