/*
 * A RecyclerView that reports item clicks and long clicks with the adapter position, draws an
 * optional divider between items and can cap its own height. The divider and the height cap come
 * from styled attributes. The two-argument constructor delegates to the three-argument one, which
 * calls initAttributes once after super. The listeners are read from fields at click time, so they
 * can be set or replaced while items are already on screen.
 */
package com.zalsalix.onedrv.onedrive.Utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.StyleableAttrs;

public class ClickableRecyclerView extends RecyclerView {

    private int maxHeight = 0;

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    public interface OnItemClickListener{
        void onItemClick(View view, int pos);
    }

    public interface OnItemLongClickListener{
        void onItemLongClick(View view, int pos);
    }

    public ClickableRecyclerView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * A divider is added only when attribute indexes 0 and 1 are both present, while index 2 on
     * its own sets maxHeight. The TypedArray is recycled at the end, so every value has to be read
     * before that call.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr){
        TypedArray attributes = context.obtainStyledAttributes(attrs, StyleableAttrs.ClickableRecyclerView, defStyleAttr, 0);
        // 0: divider drawable, 1: divider size
        if (attributes.hasValue(0) && attributes.hasValue(1)){
            final Drawable divider = attributes.getDrawable(0);
            final int dividerSize = attributes.getDimensionPixelSize(1, 0);
            addItemDecoration(new ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull State state) {
                    RecyclerView.LayoutManager manager = parent.getLayoutManager();
                    if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1){ //最後一個設定無效
                        if (manager instanceof LinearLayoutManager){
                            LinearLayoutManager layoutManager = (LinearLayoutManager) manager;
                            if (layoutManager.getOrientation() == RecyclerView.VERTICAL){
                                outRect.bottom = dividerSize;
                            }else{
                                outRect.right = dividerSize;
                            }
                        }
                    }
                }

                @Override
                public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull State state) {
                    RecyclerView.LayoutManager manager = parent.getLayoutManager();
                    if (manager instanceof LinearLayoutManager){
                        LinearLayoutManager layoutManager = (LinearLayoutManager) manager;
                        if (layoutManager.getOrientation() == LinearLayoutManager.VERTICAL){
                            int left = parent.getPaddingLeft();
                            int right = parent.getWidth() - parent.getPaddingRight();
                            // The loop counts attached child views, not adapter items, so the last
                            // visible child gets no line even when more items follow off screen.
                            for (int i = 0; i < getChildCount() - 1; i++) { //最後一個無分隔線，所以要少畫一個
                                View child = getChildAt(i);
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                                int top = child.getBottom() + params.bottomMargin;
                                int bottom = top + dividerSize;
                                divider.setBounds(left, top, right, bottom);
                                divider.draw(canvas);
                            }
                        }else{
                            int top = parent.getPaddingTop();
                            int bottom = parent.getHeight() - parent.getPaddingBottom();
                            for (int i = 0; i < getChildCount() - 1; i++) { //最後一個無分隔線，所以要少畫一個
                                View child = getChildAt(i);
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                                int left = child.getRight() + params.rightMargin;
                                int right = left + dividerSize;
                                divider.setBounds(left, top, right, bottom);
                                divider.draw(canvas);
                            }
                        }
                    }
                }
            });
        }

        // 2: max height
        if (attributes.hasValue(2)){
            maxHeight = attributes.getDimensionPixelSize(2, 0);
        }
        attributes.recycle();
    }

    @Override
    public void onChildAttachedToWindow(@NonNull final View child) {
        super.onChildAttachedToWindow(child);
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null){
                    itemClickListener.onItemClick(view, getChildAdapterPosition(child));
                }
            }
        });
        child.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (itemLongClickListener != null){
                    itemLongClickListener.onItemLongClick(view, getChildAdapterPosition(child));
                }
                // Returning false when no long-click listener is set leaves the event unconsumed,
                // so a normal click can still fire after the long press.
                return itemLongClickListener != null;
            }
        });

    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // AT_MOST lets the list be shorter than maxHeight but never taller, and it replaces
        // whatever height spec the parent passed. Example: with maxHeight 600 px, three rows of
        // 100 px measure 300, while ten rows stop at 600 and scroll. A value of 0 or less turns
        // the cap off.
        if (maxHeight > 0){
            heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * No requestLayout is called here, so the new cap takes effect on the next measure pass.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener longClickListener){
        this.itemLongClickListener = longClickListener;
    }

    public ClickableRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }
}
