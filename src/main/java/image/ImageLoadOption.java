package image;

import com.bumptech.glide.request.RequestOptions;

/**
 * Glide options the payment lists load their item icons with.
 */
public final class ImageLoadOption {
    public static final RequestOptions DEFAULT = new RequestOptions();

    private ImageLoadOption() {
    }
}
