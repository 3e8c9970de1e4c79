package app.bid;

import java.io.File;

import app.net2.HttpUtils;
import app.state.GlobalState;
import app.task.BaseTask;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import logging.Logger2;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;

/**
 * upRecAud: uploads the cab recordings (AudioRecorder's files/audio/<id>_<yyyyMMddHHmmss>.amr)
 * made between the command's sdt and edt, for its work_id. Runs on a thread of its own.
 */
public class AudioUploadTask extends BaseTask {
    // Each file goes up as a multipart form beside midRecAudioListGet.
    private static final String URL = "https://api.dispatch.example/oneWeb/cgi/get.do/midRecAudioUpload";

    public AudioUploadTask(DphTaskManager manager, JSONObject json) {
        super(manager, json);
    }

    public void start() {
        // sdt and edt are compared as text with the file names' yyyyMMddHHmmss.
        String from = params.optString("sdt");
        String to = params.optString("edt");
        String workId = params.optString("work_id");
        File[] files = new File(manager.getFilesDir(), "audio").listFiles();
        if (files == null) return;
        new Thread(() -> {
            for (File file : files) {
                String name = file.getName();
                int start = name.indexOf('_') + 1;
                int end = name.indexOf('.');
                if (start == 0 || end < start) continue;
                String time = name.substring(start, end);
                if (time.compareTo(from) < 0 || time.compareTo(to) > 0) continue;
                RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("mid", GlobalState.driverMid)
                        .addFormDataPart("uuid", GlobalState.deviceUuid)
                        .addFormDataPart("work_id", workId)
                        .addFormDataPart("file", name, RequestBody.create(MediaType.get("audio/amr"), file))
                        .build();
                try (Response response = HttpUtils.getClient().newCall(HttpUtils.buildMultipartRequest(URL, form)).execute()) {
                    Logger2.log("upRecAud " + name + ": " + response.code());
                } catch (Exception e) {
                    Logger2.logException(e);
                }
            }
        }).start();
    }
}
