/*
 * Asks the server which messages a given mid should delete and hands their ids, as a list of
 * strings, or an error text to a listener on the main thread. doInBackground fills deleteIds,
 * success and error, and onPostExecute reads them once it has finished.
 */
package app.drv.messages;

import app.net2.HttpUtils;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NeedDeleteMsgTask extends AsyncTask<Void, Void, Void> {
    private ResultTask.ResultListener callback;

    String mid;
    private boolean success;
    private String error;
    private ArrayList deleteIds;
    public NeedDeleteMsgTask(String mid, ResultTask.ResultListener callback){
        this.mid=mid;
        this.callback=callback;
    }

    /**
     * Each entry of delete_msg_list is read with getString, so numeric entries also come back as
     * text. An empty array gives an empty list, and a missing key throws JSONException.
     */
    private ArrayList parseDeleteList(JSONObject jsonResponse) throws JSONException {
        // This local list shadows the field; doInBackground assigns the returned list to the
        // field.
        ArrayList deleteIds = new ArrayList();
        JSONArray jsonArray = jsonResponse.getJSONArray("delete_msg_list");
        for(int i = 0; i < jsonArray.length(); i++) {
            String deleteStr = jsonArray.getString(i);
            deleteIds.add(deleteStr);
        }
        return deleteIds;
    }

    @Override
    protected Void doInBackground(Void... voids){
        // A new client is built on each run, with a 5 second connect timeout.
        OkHttpClient client = new OkHttpClient().newBuilder().addInterceptor(HttpUtils.BACKEND).connectTimeout(5000,TimeUnit.MILLISECONDS).build();
        try {

            FormBody responseBody = new FormBody.Builder()
                    .add("mid", mid)
                    .build();
            Request request = new Request.Builder()
                   .url("https://msgapi.example/GetNeedDeleteMsgApi/GetNeedDeleteMsg.ashx")
                    .post(responseBody)
                    .addHeader("Content-Type", "application/json")
                    .build();

            Response response = client.newCall(request).execute();
            String data = responseBody.toString();
            String r_body = response.body().string();
            JSONObject jo = new JSONObject(r_body);
            deleteIds = parseDeleteList(jo);
            // The HTTP status is not checked: any body that parses and contains delete_msg_list
            // counts as success.
            success = true;

        } catch (IOException e) {
            e.printStackTrace();
            error= "請檢查網路是否正常";
        } catch (JSONException e) {
            e.printStackTrace();
            error= "格式錯誤";
        }

        return null;
    }
    @Override
    protected void onPostExecute(Void value) {
        super.onPostExecute(value);
        if (callback != null)
        {

            if (success)
            {
                // deleteIds is non-null here because success is set only after it has been
                // assigned.
                callback.onSuccess( deleteIds);
            }
            else
            {
                callback.onFail(error);
            }
        }
    }
}
