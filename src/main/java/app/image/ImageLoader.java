package app.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.bumptech.glide.Glide;

import i1.h_2;
import i1.k_2;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import t1.c_2;

public abstract class ImageLoader {

    public interface ImageLoadCallback {
        void onImageLoaded(final Drawable img);
    }

    /**
     * Loads the image at path on a new thread and posts the decoded drawable to the main thread. A
     * null or empty path returns at once, and the callback is never called.
     */
    public static void loadImage(final Context context, final String path, final ImageLoadCallback callback) {
        if (path == null || path.length() == 0) {
            return;
        }
        String useragent = System.getProperty("http.agent");
        h_2 glideUrl = new h_2(path, new k_2.a_2().b("User-Agent", useragent + "/178").c());
        c_2 future = Glide.t(context.getApplicationContext()).n().J0(glideUrl).O0();
        new Thread(() -> {
            // The Handler is bound to the main looper, so onImageLoaded always runs on the UI
            // thread, never on this worker.
            final Handler mainThreadHandler = new Handler(context.getMainLooper());
            // The loaded drawable is discarded
            context.getResources().getDrawable(2131231168);
            try {
                // Waits at most 5000 ms. On timeout, failure or interrupt, only a stack trace is
                // printed and the callback is not called.
                final File img = (File) future.get(5000L, TimeUnit.MILLISECONDS);
                if (callback != null) {
                    // The decoder is chosen by a case-sensitive suffix match. Any other ending,
                    // including a path followed by a query string, takes the final branch.
                    if (path.endsWith("png")) {
                        mainThreadHandler.post(() -> callback.onImageLoaded(D1.a_2.j(img.getAbsolutePath())));
                    } else if (path.endsWith("jpg")) {
                        mainThreadHandler.post(() -> callback.onImageLoaded(Drawable.createFromPath(img.getAbsolutePath())));
                    } else if (path.endsWith("webp")) {
                        mainThreadHandler.post(() -> callback.onImageLoaded(L1.a_2.j(img.getAbsolutePath())));
                    } else if (path.endsWith("gif")) {
                        mainThreadHandler.post(() -> callback.onImageLoaded(H1.a_2.j(img.getAbsolutePath())));
                    } else {
                        mainThreadHandler.post(() -> callback.onImageLoaded(L1.a_2.j(img.getAbsolutePath())));
                    }
                }
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
        }).start();
    }

}
