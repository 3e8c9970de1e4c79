/*
 * Transcodes a resource by passing it, together with the stored Resources, to C_2.f.
 */
package app.transcode;

import android.content.res.Resources;

import com.bumptech.glide.load.resource.bitmap.C_2;

import app.transcode.e_2;

import x1.k_2;

public class ResourceBitmapTranscoder implements e_2 {
    private final Resources resources;

    public ResourceBitmapTranscoder(Resources resources) {
        // Stores the Resources as returned by k_2.d.
        this.resources = k_2.d(resources);
    }

    @Override
    public e1.c_2 a(e1.c_2 toTranscode, c1.g_2 options) {
        return C_2.f(resources, toTranscode);
    }
}
