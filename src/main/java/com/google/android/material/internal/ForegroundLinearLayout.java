/*
 * Draws an optional foreground drawable on top of a LinearLayoutCompat and its children, placed by
 * a gravity inside either the whole view or its padded area. The constructor reads the gravity,
 * the drawable and the padding mode from attributes. setForeground, onSizeChanged and onLayout
 * only mark the foreground bounds as stale through foregroundBoundsChanged. draw recomputes the
 * bounds on the next frame and clears the flag, while the view forwards state, hotspot and
 * drawable callbacks so stateful and animated foregrounds keep working.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

public abstract class ForegroundLinearLayout extends LinearLayoutCompat {

    private Drawable foreground;

    /**
     * Reused by draw: selfBounds holds the container area and overlayBounds receives the result of
     * Gravity.apply, so no Rect is allocated per frame.
     */
    private final Rect selfBounds;

    private final Rect overlayBounds;

    private int foregroundGravity;

    protected boolean foregroundInsidePadding;

    /**
     * Set by setForeground, onSizeChanged and a changed layout, and cleared only in draw; while it
     * is false, draw keeps the drawable's existing bounds.
     */
    boolean foregroundBoundsChanged;

    public ForegroundLinearLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.selfBounds = new Rect();
        this.overlayBounds = new Rect();
        this.foregroundGravity = 119;
        this.foregroundInsidePadding = true;
        this.foregroundBoundsChanged = false;
        TypedArray typedArray = k_2.i(context, attributeSet, res.ids.Styleable.foregroundLayoutAttrs, defStyleAttr, 0);
        // The gravity is read before the drawable so that setForeground below sees the final
        // gravity; a missing attribute keeps the default set above.
        this.foregroundGravity = typedArray.getInt(res.ids.Styleable.foregroundLayoutGravity, this.foregroundGravity);
        Drawable drawable = typedArray.getDrawable(res.ids.Styleable.foregroundLayoutDrawable);
        // Without the attribute no foreground is set, and setWillNotDraw is not called from here.
        if (drawable != null) {
            setForeground(drawable);
        }
        this.foregroundInsidePadding = typedArray.getBoolean(res.ids.Styleable.foregroundLayoutInsidePadding, true);
        typedArray.recycle();
    }

    @Override // android.view.View
    public void draw(Canvas canvas) {
        // The superclass paints the background and children first, so the foreground lands on top
        // of them.
        super.draw(canvas);
        Drawable drawable = this.foreground;
        if (drawable != null) {
            if (this.foregroundBoundsChanged) {
                this.foregroundBoundsChanged = false;
                Rect rect = this.selfBounds;
                Rect overlayRect = this.overlayBounds;
                int width = getRight() - getLeft();
                int height = getBottom() - getTop();
                // When the flag is true the container is the whole view, and when false it is
                // inset by padding. Example: a 200x100 view with padding 10 on each side and the
                // flag false gives (10, 10, 190, 90).
                if (this.foregroundInsidePadding) {
                    rect.set(0, 0, width, height);
                } else {
                    rect.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
                }
                // Gravity.apply places a box of the drawable's intrinsic size inside the container
                // rect and writes the placed box into overlayRect.
                Gravity.apply(this.foregroundGravity, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), rect, overlayRect);
                drawable.setBounds(overlayRect);
            }
            drawable.draw(canvas);
        }
    }

    @Override // android.view.View
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        Drawable drawable = this.foreground;
        if (drawable != null) {
            drawable.setHotspot(x, y);
        }
    }

    @Override // android.view.View
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable drawable = this.foreground;
        if (drawable == null || !drawable.isStateful()) {
            return;
        }
        this.foreground.setState(getDrawableState());
    }

    @Override // android.view.View
    public Drawable getForeground() {
        return this.foreground;
    }

    @Override // android.view.ViewGroup
    public int getForegroundGravity() {
        return this.foregroundGravity;
    }

    @Override // android.view.View
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        Drawable drawable = this.foreground;
        if (drawable != null) {
            drawable.jumpToCurrentState();
        }
    }

    @Override // android.view.ViewGroup, android.view.View
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The OR keeps an earlier pending true until draw consumes it, so a later layout pass with
        // changed false does not clear it.
        this.foregroundBoundsChanged = changed | this.foregroundBoundsChanged;
    }

    @Override // android.view.View
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.foregroundBoundsChanged = true;
    }

    @Override // android.view.View
    public void setForeground(Drawable drawable) {
        Drawable previous = this.foreground;
        // Setting the same drawable again does nothing, so it triggers no layout or redraw.
        if (previous != drawable) {
            if (previous != null) {
                // The old drawable is detached and its scheduled callbacks are removed so it can
                // no longer invalidate or animate this view.
                previous.setCallback(null);
                unscheduleDrawable(this.foreground);
            }
            this.foreground = drawable;
            this.foregroundBoundsChanged = true;
            if (drawable != null) {
                // Turning willNotDraw off makes the framework call draw for this group, which is
                // where the foreground is painted.
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    drawable.setState(getDrawableState());
                }
                if (this.foregroundGravity == 119) {
                    drawable.getPadding(new Rect());
                }
            } else {
                setWillNotDraw(true);
            }
            requestLayout();
            invalidate();
        }
    }

    @Override // android.view.ViewGroup
    public void setForegroundGravity(int gravity) {
        if (this.foregroundGravity != gravity) {
            // Runs only when the gravity changes. If no bit of the first mask is set, a default
            // from that group is OR-ed in, and the second mask is handled the same way, so a
            // stored gravity always has a bit in each group.
            if ((8388615 & gravity) == 0) {
                gravity |= 8388611;
            }
            if ((gravity & 112) == 0) {
                gravity |= 48;
            }
            this.foregroundGravity = gravity;
            if (gravity == 119 && this.foreground != null) {
                Rect rect = new Rect();
                this.foreground.getPadding(rect);
            }
            requestLayout();
        }
    }

    @Override // android.view.View
    protected boolean verifyDrawable(Drawable drawable) {
        // Accepting the foreground here lets its invalidation and scheduling calls reach this
        // view.
        return super.verifyDrawable(drawable) || drawable == this.foreground;
    }
}
