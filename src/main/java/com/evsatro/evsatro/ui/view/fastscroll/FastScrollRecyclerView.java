package com.evsatro.evsatro.ui.view.fastscroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView with a fast-scroll thumb on its right edge. The thumb gets the touches that start
 * on it before the list does, so dragging it works even while the list itself is disabled.
 */
public class FastScrollRecyclerView extends RecyclerView {
    private final FastScroller fastScroller;

    public FastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public FastScrollRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScrollRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fastScroller = new FastScroller(this);
    }

    public FastScroller getFastScroller() {
        return fastScroller;
    }

    public void setFastScrollListener(FastScroller.FastScrollerListener listener) {
        fastScroller.setListener(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return fastScroller.onTouch(event) || super.dispatchTouchEvent(event);
    }
}
