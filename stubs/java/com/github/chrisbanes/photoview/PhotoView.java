/*
 * Stand-in for the PhotoView library's view (not served on Maven Central): an image view that
 * shows what it is given. The callers only load an image into it; zooming is not rebuilt.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {
    public PhotoView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
