/*
 * Wires itself into the list in its constructor, as an item decoration and a scroll listener, so
 * every redraw of the list runs onDrawOver and the first vertical scroll makes the thumb visible.
 * Touches reach it through onTouch before the list sees them. A drag maps the touch's height on
 * the track to an adapter position, scrolls there, and keeps that position for the section bubble.
 * Listeners hear when a drag starts and when it stops.
 */
package com.evsatro.evsatro.ui.view.fastscroll;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The fast-scroll thumb of a FastScrollRecyclerView: drawn over the list on its right edge, shown
 * once the list scrolls, and dragged to jump through the list in proportion. While dragging, the
 * adapter's section title (SectionTitleProvider) is drawn beside the thumb. The track ends
 * bottomOffset above the list's bottom when the offset is negative.
 */
public class FastScroller extends RecyclerView.ItemDecoration {

    /**
     * onFastScrollStart fires on a down that lands on the thumb; onFastScrollStop fires on the up
     * or cancel that ends that same drag.
     */
    public interface FastScrollerListener {
        void onFastScrollStart(FastScroller fastScroller);

        void onFastScrollStop(FastScroller fastScroller);
    }

    /**
     * Called with the adapter position the drag last jumped to.
     */
    public interface SectionTitleProvider {
        CharSequence getSectionTitle(int position);
    }

    private final RecyclerView recyclerView;
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /**
     * Added to the list's height to give the track's height, so a negative value shortens the
     * track.
     */
    private float bottomOffset = 0f;
    private boolean visible = false;
    private boolean dragging = false;
    /**
     * The adapter position of the last jump, which onDrawOver asks the section title for.
     */
    private int dragPosition = 0;
    private FastScrollerListener listener;

    FastScroller(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        density = recyclerView.getResources().getDisplayMetrics().density;
        thumbPaint.setColor(0xFF1E88E5);
        bubblePaint.setColor(0xFFFFFFFF);
        textPaint.setColor(0xFF212121);
        textPaint.setTextSize(14 * density);
        // As a decoration, onDrawOver runs after the items are drawn, so the thumb and bubble sit
        // on top of them.
        recyclerView.addItemDecoration(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Only vertical movement shows the thumb; a horizontal scroll has dy 0.
                if (dy != 0) show();
            }
        });
    }

    void setListener(FastScrollerListener listener) {
        this.listener = listener;
    }

    public float getBottomOffset() {
        return bottomOffset;
    }

    public void setBottomOffset(float bottomOffset) {
        this.bottomOffset = bottomOffset;
        refresh();
    }

    /** The height of the thumb's track: the list's height less the bottom offset. */
    public int getActualViewHeight() {
        // For a 1000 px list and an offset of -100, the track is 900 px.
        return (int) (recyclerView.getHeight() + bottomOffset);
    }

    public void refresh() {
        recyclerView.invalidate();
    }

    public void show() {
        visible = true;
        refresh();
    }

    private float thumbHeight() {
        return 48 * density;
    }

    private float thumbTop() {
        // The thumb moves over the track less its own height, at the fraction of the scroll range
        // already scrolled: with a range of 3000, an extent of 1000 and an offset of 500, the
        // fraction is 500 / 2000 = 0.25, and on a 900 px track with a 96 px thumb the top sits at
        // 0.25 × 804 = 201. A zero range, or a track shorter than the thumb, keeps the top at 0.
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        float fraction = range > 0 ? (float) recyclerView.computeVerticalScrollOffset() / range : 0f;
        return fraction * Math.max(0f, getActualViewHeight() - thumbHeight());
    }

    private boolean scrollable() {
        return recyclerView.computeVerticalScrollRange() > recyclerView.computeVerticalScrollExtent();
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Nothing is drawn before the thumb is shown, nor when all the content fits in the list.
        if (!visible || !scrollable()) return;
        float right = parent.getWidth();
        float top = thumbTop();
        c.drawRect(right - 6 * density, top, right, top + thumbHeight(), thumbPaint);
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        if (dragging && adapter instanceof SectionTitleProvider) {
            CharSequence title = ((SectionTitleProvider) adapter).getSectionTitle(dragPosition);
            if (title != null && title.length() > 0) {
                String text = title.toString();
                // Leaves 12 dp of padding on each side of the text; the bubble ends 16 dp left of
                // the edge and shares the thumb's top and height.
                float width = textPaint.measureText(text) + 24 * density;
                float bubbleRight = right - 16 * density;
                c.drawRect(bubbleRight - width, top, bubbleRight, top + thumbHeight(), bubblePaint);
                c.drawText(text, bubbleRight - width + 12 * density, top + thumbHeight() / 2 + 5 * density, textPaint);
            }
        }
    }

    /** Takes a touch that starts on the thumb, and the rest of that gesture. */
    boolean onTouch(MotionEvent event) {
        // Returning true consumes the event, so FastScrollRecyclerView does not pass it on to the
        // list.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float top = thumbTop();
                // The hit area is a 32 dp strip along the right edge, wider than the 6 dp bar, and
                // spans the thumb's height.
                if (visible && scrollable() && event.getX() >= recyclerView.getWidth() - 32 * density
                        && event.getY() >= top && event.getY() <= top + thumbHeight()) {
                    dragging = true;
                    if (listener != null) listener.onFastScrollStart(this);
                    scrollTo(event.getY());
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // Moves of a gesture that did not start on the thumb go to the list.
                if (!dragging) return false;
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return false;
                dragging = false;
                if (listener != null) listener.onFastScrollStop(this);
                // Redraws so the section bubble, which is drawn only while dragging, disappears.
                refresh();
                return true;
            default:
                // Any other action, such as an extra pointer, is taken only during a drag.
                return dragging;
        }
    }

    private void scrollTo(float y) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) return;
        // Takes the touch's height as a fraction of the track, clamped to 0..1; Math.max(1, …)
        // keeps a zero-height list from dividing by zero. With y at 450 on a 900 px track and 201
        // items, the position is round(0.5 × 200) = 100.
        float fraction = Math.min(1f, Math.max(0f, y / Math.max(1, getActualViewHeight())));
        dragPosition = Math.round(fraction * (adapter.getItemCount() - 1));
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        // Linear layout managers, GridLayoutManager among them, put the position at the very top;
        // other managers only scroll it into view.
        if (lm instanceof LinearLayoutManager) {
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(dragPosition, 0);
        } else {
            recyclerView.scrollToPosition(dragPosition);
        }
        refresh();
    }
}
