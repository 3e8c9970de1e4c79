/*
 * Edit text with the same rounded-rectangle GradientDrawable background as CornerButton, built
 * from the same four styled attributes, plus a minimum width. Each setter and every onDraw rebuild
 * the background from the current fields.
 */
package com.zalsalix.onedrv.onedrive;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import app.support.StyleableAttrs;

public class CornerEditText extends AppCompatEditText {
    int backgroundColor;
    int cornerRadius;
    float density;
    int strokeColor;
    int strokeWidth;

    public CornerEditText(Context context) {
        super(context);
        this.density = 1.0f;
        this.cornerRadius = 0;
        this.backgroundColor = 0;
        this.strokeColor = 0;
        this.strokeWidth = 0;
        // With no AttributeSet, no layout attributes are read, so the fallbacks in loadAttributes
        // apply unless the theme supplies values.
        loadAttributes(context, null);
    }

    private void applyBackground() {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setStroke(this.strokeWidth, this.strokeColor);
        gradientDrawable.setColor(this.backgroundColor);
        // The radius is an integer scaled by density, so 4 at density 3 gives 12 px; the stroke
        // width stays in raw pixels.
        gradientDrawable.setCornerRadius(this.cornerRadius * this.density);
        setBackground(gradientDrawable);
    }

    private void loadAttributes(Context context, AttributeSet attributeSet) {
        // setMinWidth takes pixels, so the minimum is 20 px whatever the density.
        setMinWidth(20);
        this.density = context.getResources().getDisplayMetrics().density;
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, StyleableAttrs.cornerViewAttrs);
        // Same indices as CornerButton: 0 fill, 1 radius, 2 stroke color, 3 stroke width, each
        // with a fallback when absent.
        this.cornerRadius = typedArray.getInt(1, 0);
        this.strokeWidth = typedArray.getInt(3, 0);
        this.backgroundColor = typedArray.getColor(0, 16777215);
        this.strokeColor = typedArray.getColor(2, 4210752);
        typedArray.recycle();
    }

    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        applyBackground();
    }

    @Override // android.view.View
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        applyBackground();
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        applyBackground();
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        applyBackground();
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        applyBackground();
    }

    public CornerEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.density = 1.0f;
        this.cornerRadius = 0;
        this.backgroundColor = 0;
        this.strokeColor = 0;
        this.strokeWidth = 0;
        // Same field defaults as the one-argument constructor, then the layout's attributes are
        // read.
        loadAttributes(context, attributeSet);
    }
}
