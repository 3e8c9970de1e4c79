package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

/**
 * Binding for a report option row: a check icon and its label.
 */
public final class CardItemBinding2 {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView imageView;

    @NonNull
    public final TextView textView;

    private CardItemBinding2(@NonNull LinearLayout rootView, @NonNull ImageView imageView, @NonNull TextView textView) {
        this.rootView = rootView;
        this.imageView = imageView;
        this.textView = textView;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CardItemBinding2 inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.card_item2, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CardItemBinding2 bind(@NonNull View rootView) {
        return new CardItemBinding2((LinearLayout) rootView,
                ViewBindings.findChildViewById(rootView, R.id.image_view),
                ViewBindings.findChildViewById(rootView, R.id.text_view));
    }
}
