/*
 * Static view helpers: an insets listener that gets the view's padding as captured at
 * registration, a way to request insets once the view is attached, numeric conversions and showing
 * the soft keyboard. b relies on requestApplyInsetsWhenAttached to trigger the first dispatch.
 * requestFocusAndShowKeyboard defers to showKeyboard, which prefers a window insets controller and
 * falls back to InputMethodManager.
 */
package com.google.android.material.internal;

import view.traverse.InsetsController;
import view.traverse.PairingViewModel;
import view.traverse.ResultStatus;
import view.traverse.ViewSupport;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import content.PermissionChecker;

public abstract class ViewUtils {

    public interface OnApplyWindowInsetsListener {
        /**
         * initialPadding is a fresh copy on each call, so the listener may change it freely.
         */
        PairingViewModel onApplyWindowInsets(View view, PairingViewModel windowInsets, d_2 initialPadding);
    }

    /**
     * Mutable holder of four padding values in start, top, end, bottom order; the second
     * constructor copies each field from another instance.
     */
    public static class d_2 {
        public int bottom;
        public int end;
        public int start;
        public int top;

        public d_2(int start, int top, int end, int bottom) {
            this.start = start;
            this.top = top;
            this.end = end;
            this.bottom = bottom;
        }

        public d_2(d_2 viewPadding) {
            this.start = viewPadding.start;
            this.top = viewPadding.top;
            this.end = viewPadding.end;
            this.bottom = viewPadding.bottom;
        }
    }

    public static void b(View view, final OnApplyWindowInsetsListener listener) {
        // Padding is captured once, at registration; later changes to the view's padding do not
        // reach initialPadding.
        final d_2 initialPadding = new d_2(ViewSupport.getPaddingStart(view), view.getPaddingTop(), ViewSupport.getPaddingEnd(view), view.getPaddingBottom());
        ViewSupport.setOnApplyWindowInsetsListener(view, new ResultStatus() {
            @Override // view.traverse.ResultStatus
            public PairingViewModel onApplyInsets(View v, PairingViewModel windowInsets) {
                // A new copy per dispatch keeps one call's edits out of the next call's
                // initialPadding.
                return listener.onApplyWindowInsets(v, windowInsets, new d_2(initialPadding));
            }
        });
        // Requests an insets pass so the new listener runs, waiting for attach if the view is not
        // attached yet.
        requestApplyInsetsWhenAttached(view);
    }

    public static float dpToPx(Context context, int dp) {
        // The result scales dp by the display metrics of the context's resources and is returned
        // without rounding.
        return TypedValue.applyDimension(1, dp, context.getResources().getDisplayMetrics());
    }

    public static Integer getBackgroundColor(View view) {
        // Only the default color of the ColorStateList is reported; null is returned when none is
        // obtained from the background.
        ColorStateList colorStateList = com.google.android.material.drawable.d_2.f(view.getBackground());
        if (colorStateList != null) {
            return Integer.valueOf(colorStateList.getDefaultColor());
        }
        return null;
    }

    private static InputMethodManager getInputMethodManager(View view) {
        return (InputMethodManager) PermissionChecker.getSystemService(view.getContext(), InputMethodManager.class);
    }

    // Sums the per-view value of every ancestor view.
    public static float f(View view) {
        float elevation = 0.0f;
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            elevation += ViewSupport.getElevation((View) parent);
        }
        return elevation;
    }

    public static boolean g(View view) {
        return ViewSupport.getLayoutDirection(view) == 1;
    }

    public static PorterDuff.Mode h(int value, PorterDuff.Mode mode) {
        // Maps an integer code to a blend mode, and any other code returns mode unchanged: h(14,
        // x) gives MULTIPLY, h(7, x) gives x.
        if (value == 3) {
            return PorterDuff.Mode.SRC_OVER;
        }
        if (value == 5) {
            return PorterDuff.Mode.SRC_IN;
        }
        if (value == 9) {
            return PorterDuff.Mode.SRC_ATOP;
        }
        switch (value) {
            case 14:
                return PorterDuff.Mode.MULTIPLY;
            case 15:
                return PorterDuff.Mode.SCREEN;
            case 16:
                return PorterDuff.Mode.ADD;
            default:
                return mode;
        }
    }

    public static void requestApplyInsetsWhenAttached(View view) {
        if (ViewSupport.isAttachedToWindow(view)) {
            ViewSupport.requestApplyInsets(view);
        } else {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override // android.view.View.OnAttachStateChangeListener
                public void onViewAttachedToWindow(View attachedView) {
                    // The listener removes itself on the first attach, so insets are requested
                    // once and a later detach and attach does not repeat it.
                    attachedView.removeOnAttachStateChangeListener(this);
                    ViewSupport.requestApplyInsets(attachedView);
                }

                @Override // android.view.View.OnAttachStateChangeListener
                public void onViewDetachedFromWindow(View detachedView) {
                }
            });
        }
    }

    public static void requestFocusAndShowKeyboard(View view, boolean useWindowInsetsController) {
        view.requestFocus();
        // Posting runs showKeyboard after the current message, once the focus request has been
        // handled.
        view.post(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                ViewUtils.showKeyboard(view, useWindowInsetsController);
            }
        });
    }

    public static void showKeyboard(View view, boolean useWindowInsetsController) {
        InsetsController controller;
        // The controller path is taken only when asked for and a controller exists; otherwise
        // InputMethodManager.showSoftInput is used.
        if (useWindowInsetsController && (controller = ViewSupport.getWindowInsetsController(view)) != null) {
            controller.show(PairingViewModel.Type.ime());
        } else {
            getInputMethodManager(view).showSoftInput(view, 1);
        }
    }
}
