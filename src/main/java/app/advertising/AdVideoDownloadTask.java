package app.advertising;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads the constructor's url to files/temp_download, then copies it to files/download under
 * the url's last path segment. Arguments passed to execute are ignored.
 */
public class AdVideoDownloadTask extends AsyncTask<String, Integer, String> {
    public static final String TAG = "a";
    private String url;
    private ResultTask.ResultListener callback;
    private Context context;

    public AdVideoDownloadTask(Context context, String url, ResultTask.ResultListener callback) {
        this.context = context;
        this.url = url;
        this.callback = callback;
    }

    // Copies the temporary download into the download folder under the given name.
    private void saveDownloadedFile(String fileName) throws IOException {
        String filesDir = context.getFilesDir().toString();
        String downloadPath = filesDir + File.separator + "download";
        File directory = new File(downloadPath);
        // Must be the same temp path that doInBackground writes to.
        File tempFile = new File(context.getFilesDir().toString() + File.separator + "temp_download");
        File savedFile = new File(downloadPath + File.separator + fileName);
        if (!directory.exists()) {
            directory.mkdir();
        }
        // A file already saved under this name is replaced.
        if (savedFile.exists()) {
            savedFile.delete();
        }
        FileInputStream fis = new FileInputStream(tempFile);
        FileOutputStream fos = new FileOutputStream(savedFile);
        byte[] buffer = new byte[1024];
        while (true) {
            int bytesRead = fis.read(buffer);
            if (bytesRead == -1) {
                fis.close();
                fos.close();
                return;
            }
            fos.write(buffer, 0, bytesRead);
        }
    }

    @Override
    protected String doInBackground(String... urls) {
        OkHttpClient client = new OkHttpClient().newBuilder().addInterceptor(app.net2.HttpUtils.BACKEND).build();
        String userAgent = System.getProperty("http.agent");
        if (userAgent == null) {
            userAgent = "";
        }
        Request request = new Request.Builder().url(this.url).addHeader("User-Agent", (userAgent + "/YOUR_APP_ID")).get().build();
        // Text after the last '/', e.g. ".../ads/clip.mp4" gives "clip.mp4". A url without '/' is
        // used whole, since lastIndexOf returns -1 and -1 + 1 is 0.
        String filename = this.url.substring(this.url.lastIndexOf("/") + 1);
        try {
            Response response = client.newCall(request).execute();
            ResponseBody body = response.body();
            if (body != null) {
                String fileDir = context.getFilesDir().toString();
                File outputFile = new File(fileDir + File.separator + "temp_download");
                if (outputFile.exists()) {
                    // Removes a temp file left from an earlier download before writing.
                    outputFile.delete();
                }
                // Used only for the progress log: 4096 of 8192 bytes logs "Download: 50.0 .".
                long fileLength = Long.parseLong(response.header("content-length"));
                InputStream input = new BufferedInputStream(body.byteStream());
                FileOutputStream output = new FileOutputStream(outputFile);
                byte[] data = new byte[8192];
                long downloaded = 0;
                while (true) {
                    int read = input.read(data);
                    if (read == -1) {
                        break;
                    }
                    downloaded += (long) read;
                    output.write(data, 0, read);
                    Log.d(TAG, String.format("Download: %.1f .", Double.valueOf(((double) (downloaded * 100)) / ((double) fileLength))));
                }
                output.close();
                // Runs after output is closed so the copy sees every written byte.
                saveDownloadedFile(filename);
                callback.onSuccess("");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The caller gets only the exception's text.
            callback.onFail(e.toString());
        }
        return null;
    }
}
