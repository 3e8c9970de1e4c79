/*
 * Reports an upload status to the server. The constructor copies nine string fields out of a
 * request JSON, and upload, run on the background thread, sends them as GET parameters. The
 * request is sent only when every field was read; otherwise, or on an IOException, the result is
 * "".
 */
package app.task;

import android.os.AsyncTask;

import java.io.IOException;

import app.net.HttpGetRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RecAudioStatusTask extends AsyncTask {
    private final String url = "https://api.dispatch.example/oneWeb/cgi/get.do/midRecAudioSetUploadStatus";
    private String mid;
    private String uuid;
    private String workId;
    private String phone;
    private String host;
    private String pwdPath;
    private String cmd;
    private String status;
    private String msg;
    private boolean valid = false;

    public RecAudioStatusTask(final JSONObject request){
        super();
        try{
            this.mid = request.getString("mid");
            this.uuid = request.getString("uuid");
            // The keys read are "workid" and, below, "cmd2", while upload sends them as "work_id"
            // and "cmd".
            this.workId = request.getString("workid");
            this.status = request.getString("status");
            this.host = request.getString("host");
            this.pwdPath = request.getString("pwd_path");
            this.cmd = request.getString("cmd2");
            this.phone = request.getString("phone");
            this.msg = request.getString("msg");
            // Reached only when no getString above threw; a missing key leaves valid false but
            // keeps the fields read before it.
            this.valid = true;
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return upload();
    }

    protected String upload(String... params) {
        if (valid){
            HttpGetRequest request = new HttpGetRequest(url);
            request.addParam("mid", mid);
            request.addParam("uuid", uuid);
            request.addParam("work_id", workId);
            request.addParam("phone", phone);
            request.addParam("host", host);
            request.addParam("pwd_path", pwdPath);
            request.addParam("cmd", cmd);
            request.addParam("status", status);
            request.addParam("msg", msg);
            try {
                return request.execute();
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }
        else return "";
    }
}
