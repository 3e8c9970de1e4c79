/*
 * Downloads the driver phone book on an AsyncTask worker thread and stores it in preferences. The
 * URL is built once in the constructor from driver and fleet identifiers in GlobalState, so values
 * changed later are not picked up. doInBackground sends a GET and, on HTTP 200, writes the body
 * under "PhoneBookList"; any other code or exception fills errorMessage instead. onPostExecute
 * then calls the callback, if one was given, whatever the outcome.
 */
package phonebook;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import app.net2.HttpUtils;
import app.net2.PrefsHelper;
import app.state.GlobalState;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.LoadServiceActivity;

public class PhoneBookDownloadTask extends AsyncTask<String,Void,String> {
    private Context context;
    private String url = "";
    private boolean success = false;
    private String errorMessage = "";
    private LoadServiceActivity.TaskFinishedCallback callback;

    public PhoneBookDownloadTask(Context context, LoadServiceActivity.TaskFinishedCallback callback){
        super();
        this.context = context;
        this.callback = callback;
        // Built here rather than in doInBackground, so GlobalState is read on the thread that
        // creates the task.
        url = buildUrl();
    }


    // Builds the phone book request URL.
    private String buildUrl() {
        final String apiDomain = "https://driverapi.example/api/v1/driverphonebook";
        // Each value goes in as a URL-encoded query parameter on the base endpoint.
        Uri.Builder builder = Uri.parse(apiDomain).buildUpon();

        builder.appendQueryParameter("Mvpn", GlobalState.driverMvpn);

        builder.appendQueryParameter("Mid", GlobalState.driverMid);

        builder.appendQueryParameter("Fleet", GlobalState.fleetId);

        builder.appendQueryParameter("Pin10", GlobalState.shiftId);

        builder.appendQueryParameter("Pin12", GlobalState.nickname);
        return builder.build().toString();
    }

    @Override
    protected String doInBackground(String... strings) {
        OkHttpClient httpClient = HttpUtils.createClient(5000L);
        Request request = HttpUtils.buildGetRequest(url);
        try {
            Response response = httpClient.newCall(request).execute();
            // Only exactly 200 counts as success; other 2xx codes are treated as errors.
            if (response.code() == 200) {
                success = true;
                String data = response.body().string();
                PrefsHelper.writeString(context,PrefsHelper.dphVarsPrefs,"PhoneBookList",data);
            } else {
                errorMessage = response.code() + "\n" + response.body().string();
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.toString();
        }
        // The result is always null, so completion is signalled only by the callback and the
        // stored preference.
        return null;
    }

    @Override
    protected void onPostExecute(String resultStr) {
        super.onPostExecute(resultStr);
        if(callback!=null){
            callback.onTaskDone();
        }
    }
}
