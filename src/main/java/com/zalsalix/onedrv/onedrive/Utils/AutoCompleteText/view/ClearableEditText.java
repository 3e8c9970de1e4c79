/*
 * An EditText that shows a clear icon at its right edge only while it holds text. A release inside
 * that icon's area calls the OnClearListener, which by default empties the field. The icon comes
 * from the first styleable attribute, or a built-in drawable if that attribute is unset. Setting
 * text always moves the cursor to its end.
 */
package com.zalsalix.onedrv.onedrive.Utils.AutoCompleteText.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import androidx.core.content.ContextCompat;

import app.support.StyleableAttrs;

import com.zalsalix.onedrv.onedrive.R;

public class ClearableEditText extends AppCompatEditText {
    private Drawable clearIcon;
    private OnClearListener defaultClearListener = new OnClearListener() {
        @Override
        public void onClear() {
            setText("");
        }
    };

    /**
     * Replacing this with setOnClearListener replaces the default clearing as well.
     */
    private OnClearListener clearListener = defaultClearListener;

    public ClearableEditText(Context context, AttributeSet attrs) {
        // Falls back to the platform autocomplete text view style as the default style.
        this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int autoCompleteTextViewStyle) {
        super(context, attrs, autoCompleteTextViewStyle);
        initClearIcon(context, attrs, autoCompleteTextViewStyle);
    }

    private void initClearIcon(Context context, AttributeSet attrs, int autoCompleteTextViewStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.ClearableEditText, autoCompleteTextViewStyle, 0);

        // Index 0 is the only attribute read from StyleableAttrs.ClearableEditText.
        if (typedArray.hasValue(0)) {
            clearIcon = typedArray.getDrawable(0);
        } else {
            // 預設的清除圖示
            clearIcon = ContextCompat.getDrawable(context, R.drawable.ic_clear_text);
        }
        // The TypedArray must be recycled once the drawable is read.
        typedArray.recycle();

        Drawable[] drawables = getCompoundDrawables();
        // Runs after super() so text given in the layout, set while clearIcon was still null, gets
        // its icon now; left, top and bottom drawables are kept and only the right slot changes.
        setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], (getText().length() > 0 ? clearIcon : null), drawables[3]);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        Drawable[] drawables = getCompoundDrawables();
        // Re-checked on every edit, so clearing the field hides the icon and typing shows it
        // again.
        setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], (getText().length() > 0 ? clearIcon : null), drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no right drawable there is no hit area, so the touch is handled normally.
        if (getCompoundDrawables()[2] == null) return super.onTouchEvent(event);
        //如果点击位置在图标范围内
        if (event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth() && event.getAction() == MotionEvent.ACTION_UP) {
            clearListener.onClear();
        }
        return super.onTouchEvent(event);
    }

    public void setClearButtonImg(Drawable clearButtonImg) {
        // The new drawable appears only on the next text change, since the compound drawables are
        // not refreshed here.
        this.clearIcon = clearButtonImg;
    }

    public void setOnClearListener(OnClearListener clearListener) {
        this.clearListener = clearListener;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        if(text != null){
            // For text "abc" the cursor moves to position 3, so setText always leaves it at the
            // end.
            if(getSelectionEnd() != text.length()){
                setSelection(text.length());
            }
        }
    }

    public interface OnClearListener {
        void onClear();
    }
}
