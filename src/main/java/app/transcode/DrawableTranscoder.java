/*
 * Sends a drawable resource to one of two transcoders chosen by its runtime type, reusing the
 * bitmap pool for bitmap drawables.
 */
package app.transcode;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.transcode.e_2;

public final class DrawableTranscoder implements e_2 {
    private final f1.d_2 bitmapPool;
    private final e_2 gifTranscoder;
    private final e_2 bitmapTranscoder;

    /**
     * The argument order differs from the field order: the bitmap transcoder comes before the gif
     * transcoder.
     */
    public DrawableTranscoder(f1.d_2 bitmapPool, e_2 bitmapTranscoder, e_2 gifTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.gifTranscoder = gifTranscoder;
    }

    @Override
    public e1.c_2 a(e1.c_2 toTranscode, c1.g_2 options) {
        final Drawable drawable = (Drawable)toTranscode.get();
        // A BitmapDrawable's Bitmap is rewrapped with bitmapPool via g_2.f before transcoding. An
        // o1.c_2 drawable goes to gifTranscoder unchanged, and any other type yields null.
        if (drawable instanceof BitmapDrawable) {
            return bitmapTranscoder.a(com.bumptech.glide.load.resource.bitmap.g_2.f(((BitmapDrawable)drawable).getBitmap(), this.bitmapPool), options);
        } else if (drawable instanceof o1.c_2) {
            return gifTranscoder.a(passThrough(toTranscode), options);
        } else {
            return null;
        }
    }

    /**
     * Returns its argument as is.
     */
    private static e1.c_2 passThrough(e1.c_2 toPassThrough) {
        return toPassThrough;
    }
}
