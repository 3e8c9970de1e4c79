/*
 * Compound row that inflates an image-and-label pair, fills both labels and tints the right image
 * from XML attributes, and shows or hides the left image as a check mark.
 */
package com.zalsalix.onedrv.onedrive;

import app.binding.ImagePairBinding;

public class UtilsDphWorkState extends androidx.appcompat.widget.LinearLayoutCompat {
    ImagePairBinding binding;

    public UtilsDphWorkState(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
        bindViews(context, attrs);
    }

    private void bindViews(android.content.Context context, android.util.AttributeSet attrs) {
        android.view.LayoutInflater inflater = (android.view.LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        binding = ImagePairBinding.inflate(inflater, this, true);
        if (attrs != null) {
            // Indices 0, 1 and 2 of attrSet216 hold the left text, the tint colour and the right
            // text; the tint defaults to transparent.
            android.content.res.TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(attrs, app.support.StyleableAttrs.attrSet216, 0, 0);
            String leftText = styledAttrs.getString(0);
            String rightText = styledAttrs.getString(2);
            int color = styledAttrs.getColor(1, android.graphics.Color.TRANSPARENT);
            binding.leftLabel.setText(leftText);
            binding.rightLabel.setText(rightText);
            binding.rightImage.setColorFilter(color);
            styledAttrs.recycle();
        }
    }

    public void setCheck(boolean check) {
        // INVISIBLE keeps the image's space, so the row does not shift when the check is toggled.
        binding.leftImage.setVisibility(check ? VISIBLE : INVISIBLE);
    }

}
