package com.owen.tvrecyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Stand-in for the TvRecyclerView library's list: a RecyclerView for a TV remote. It reports an
 * item's click and the focus landing on an item to its listener, tells its focus-change listener
 * when focus enters or leaves the list, spaces its items and gives its first visible position.
 */
public class TvRecyclerView extends RecyclerView {
    private SimpleOnItemListener onItemListener;
    private ItemDecoration spacing;
    private boolean listHasFocus;

    private final ViewTreeObserver.OnGlobalFocusChangeListener focusWatcher = (oldFocus, newFocus) -> {
        View item = newFocus == null ? null : findContainingItemView(newFocus);
        boolean inside = item != null || newFocus == this;
        if (inside != listHasFocus) {
            listHasFocus = inside;
            if (getOnFocusChangeListener() != null && newFocus != this) {
                getOnFocusChangeListener().onFocusChange(this, inside);
            }
        }
        if (item != null && onItemListener != null) {
            onItemListener.onItemSelected(this, item, getChildAdapterPosition(item));
        }
    };

    public TvRecyclerView(Context context) {
        this(context, null);
    }

    public TvRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    public void setOnItemListener(SimpleOnItemListener onItemListener) {
        this.onItemListener = onItemListener;
    }

    /** Puts the given space between items, half of it on each side of every item. */
    public void setSpacingWithMargins(final int verticalSpace, final int horizontalSpace) {
        if (spacing != null) {
            removeItemDecoration(spacing);
        }
        spacing = new ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                outRect.set(horizontalSpace / 2, verticalSpace / 2,
                        horizontalSpace - horizontalSpace / 2, verticalSpace - verticalSpace / 2);
            }
        };
        addItemDecoration(spacing);
    }

    /** The adapter position of the first item laid out, or NO_POSITION when there is none. */
    public int getFirstVisiblePosition() {
        return getChildCount() == 0 ? NO_POSITION : getChildAdapterPosition(getChildAt(0));
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
        // The remote's centre key clicks the focused item, as a tap does.
        child.setOnClickListener(v -> {
            int position = getChildAdapterPosition(v);
            if (onItemListener != null && position != NO_POSITION) {
                onItemListener.onItemClick(this, v, position);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalFocusChangeListener(focusWatcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalFocusChangeListener(focusWatcher);
        super.onDetachedFromWindow();
    }
}
