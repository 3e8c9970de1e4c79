package upload;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The chat screens' image file: the app's temp.jpg, which the camera writes and a pick is copied to. */
public final class FileUtils {
    private FileUtils() {
    }

    public static File getTempFile(Context context) {
        return new File(context.getFilesDir(), "temp.jpg");
    }

    public static File getCameraFile(Context context) {
        File file = getTempFile(context);
        return file.exists() ? file : null;
    }

    /** Copies the picked content into temp.jpg; null when the intent names nothing or the copy fails. */
    public static File getFileFromIntent(Context context, Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null)
            return null;
        File file = getTempFile(context);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } catch (IOException | NullPointerException e) {
            return null;
        }
        return file;
    }
}
