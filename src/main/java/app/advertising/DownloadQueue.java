package app.advertising;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import app.event.DownloadFinishEvent;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.ArrayList;
import java.util.concurrent.Executors;

/**
 * Process-wide singleton that runs one download at a time. The next request is taken only after
 * the running task's callback posts processQueue back onto Download-Thread.
 */
public class DownloadQueue {
    private Context context;
    private ArrayList requests = new ArrayList();
    private Handler handler;
    private HandlerThread downloadThread = new HandlerThread("Download-Thread");
    private static DownloadQueue instance;

    public interface DownloadListener {
        void onDownloaded(String url);
    }

    private DownloadQueue() {
        this.downloadThread.start();
        this.handler = new Handler(downloadThread.getLooper());
        // Starts the polling loop once the thread's looper exists.
        this.handler.post(() -> onThreadReady());
    }

    public void enqueue(String urlStr, DownloadListener listener) {
        requests.add(new DownloadRequest(urlStr, listener));
    }

    public static DownloadQueue getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadQueue();
            // Only the first caller's context is kept; later contexts are ignored.
            instance.context = context;
        }
        return instance;
    }

    private void onThreadReady() {
        processQueue();
    }

    private void processQueue() {
        if (requests.size() != 0) {
            // Oldest request first.
            DownloadRequest request = (DownloadRequest) requests.get(0);
            requests.remove(request);
            startDownload(request);
            return;
        }
        // Nothing queued: check again in 5 seconds
        this.handler.postDelayed(() -> processQueue(), 5000);
    }

    private void startDownload(DownloadRequest request) {
        AdVideoDownloadTask downloadTask = new AdVideoDownloadTask(this.context, request.url, new ResultTask.ResultListener() {
            @Override
            public void onSuccess(Object result) {
                handleSuccess((String) result);
            }

            public void handleSuccess(String s) {
                String name = request.url.substring(request.url.lastIndexOf("/") + 1);
                // The name is derived the same way as the task's saved file name, so it matches
                // the file in files/download.
                org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadFinishEvent(request.url, name, true));
                if (request.listener != null) {
                    request.listener.onDownloaded(request.url);
                }
                handler.post(() -> processQueue());
            }

            @Override
            public void onFail(String msg) {
                // A failed request is dropped, not retried, and its listener is not called.
                handler.post(() -> processQueue());
            }
        });
        // Each download gets its own new single-thread executor.
        downloadTask.executeOnExecutor(Executors.newSingleThreadExecutor(), new String[0]);
    }

    class DownloadRequest {
        DownloadListener listener;
        String url;

        public DownloadRequest(String url, DownloadListener downloadListener) {
            this.url = url;
            this.listener = downloadListener;
        }
    }
}
