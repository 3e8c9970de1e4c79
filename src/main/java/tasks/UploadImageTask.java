package tasks;

import app.net.MultipartRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UploadImageTask extends ResultTask {
    private final File file;

    public UploadImageTask(File file, ResultTask.ResultListener listener) {
        super(listener);
        this.file = file;
    }

    @Override
    public String run() {
        // The limit is 5 * 1024 * 1024 = 5,242,880 bytes and is checked before any request is
        // made; a file of exactly that size passes.
        if (file.length() > 5 * 1024 * 1024) {
            throw new RuntimeException("檔案過大，限制5MB。");
        }

        final Map<String, String> params = new HashMap<>(2);
        params.put("app_series", "YOUR_APP_SERIES");
        params.put("file_type", "image");
        final Map<String, MultipartRequest.FilePart> fileParts = new HashMap<>(1);
        // The part name and content type stay fixed at file.jpg and image/jpg whatever the file
        // actually is.
        fileParts.put("file", new MultipartRequest.FilePart("file.jpg", file, "image/jpg"));

        final MultipartRequest request = new MultipartRequest();
        request.setUrl("https://images.example/uploadFile");
        request.post(params, fileParts);

        final Gson gson = new Gson();
        final JsonObject response = gson.fromJson(request.execute(), JsonObject.class);
        // A response without an "image" object counts as a failure, and its msg becomes the
        // exception text.
        if (!response.has("image"))
            throw new RuntimeException(response.get("msg").getAsString());
        JsonObject imageResp = response.getAsJsonObject("image");
        JsonObject imageData = imageResp.getAsJsonObject("image_data");

        // The returned link is the reported url with target and image_key added as query
        // parameters.
        Uri.Builder builder = Uri.parse(imageResp.get("url").getAsString()).buildUpon();
        builder.appendQueryParameter("target", imageData.get("target").getAsString());
        builder.appendQueryParameter("image_key", imageData.get("image_key").getAsString());
        return builder.toString();
    }
}
