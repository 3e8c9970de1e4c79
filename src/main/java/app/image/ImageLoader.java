/*
 * Downloads an image from a URL through Glide into a cached file and hands it back as a Drawable.
 * loadImage submits the download on the caller's thread, then waits for it on a new worker thread
 * for up to five seconds. The worker decodes the file and posts the callback to the context's main
 * looper. On failure or timeout the stack trace is printed and the callback is not called.
 */
package app.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.bumptech.glide.Glide;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.FutureTarget;

import com.zalsalix.onedrv.onedrive.R;
import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class ImageLoader {

    /**
     * Receives the image on the main thread; the Drawable comes from Drawable.createFromPath,
     * which gives null if the file cannot be decoded.
     */
    public interface ImageLoadCallback {
        void onImageLoaded(final Drawable img);
    }

    public static void loadImage(final Context context, final String path, final ImageLoadCallback callback) {
        // A null or empty path returns at once, with no download and no callback.
        if (path == null || path.length() == 0) {
            return;
        }
        String useragent = System.getProperty("http.agent");
        // The User-Agent header is the system http.agent value with "/178" appended.
        GlideUrl glideUrl = new GlideUrl(path, new LazyHeaders.Builder().addHeader("User-Agent", useragent + "/178").build());
        // The download starts here, before the worker thread exists; the thread only blocks on
        // this future.
        FutureTarget<File> future = Glide.with(context.getApplicationContext()).downloadOnly().load(glideUrl).submit();
        new Thread(() -> {
            final Handler mainThreadHandler = new Handler(context.getMainLooper());
            // The loaded drawable is discarded
            context.getResources().getDrawable(R.drawable.image_loading);
            try {
                // Waits at most 5000 ms. A TimeoutException, ExecutionException or
                // InterruptedException lands in the catch blocks below, so the callback is
                // skipped.
                final File img = future.get(5000L, TimeUnit.MILLISECONDS);
                if (callback != null) {
                    // Each branch, and the fallback, decodes the cached file the same way and
                    // posts the callback to the main thread.
                    if (path.endsWith("png")) {
                        mainThreadHandler.post(() -> callback.onImageLoaded(Drawable.createFromPath(img.getAbsolutePath())));
                    } else if (path.endsWith("jpg")) {
                        mainThreadHandler.post(() -> callback.onImageLoaded(Drawable.createFromPath(img.getAbsolutePath())));
                    } else if (path.endsWith("webp")) {
                        mainThreadHandler.post(() -> callback.onImageLoaded(Drawable.createFromPath(img.getAbsolutePath())));
                    } else if (path.endsWith("gif")) {
                        mainThreadHandler.post(() -> callback.onImageLoaded(Drawable.createFromPath(img.getAbsolutePath())));
                    } else {
                        mainThreadHandler.post(() -> callback.onImageLoaded(Drawable.createFromPath(img.getAbsolutePath())));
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
