/*
 * Keeps a clamped progress value and an indeterminate flag, and each setter invalidates the view
 * so onDraw repaints the arc from them; the stroke width and accent color are fixed once, when the
 * view is inflated with attributes.
 */
package com.evsatro.evsatro.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.vestel.cloud.R;

/**
 * Round progress: an arc for a progress from 0 to 100, or a fixed three-quarter arc while the
 * progress is indeterminate.
 */
public class CircularProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress = 0f;
    /**
     * Starts true, so a new bar draws the fixed arc until setIndeterminate(false) is called.
     */
    private boolean indeterminate = true;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(ContextCompat.getColor(context, R.color.accent_normal));
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        // Clamped to 0..100: 150 becomes 100, and -5 becomes 0.
        this.progress = Math.max(0f, Math.min(100f, progress));
        invalidate();
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke straddles the oval's edge, so the oval is inset by half its width to keep the
        // whole ring inside the view.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Starts at -90 degrees, the top, and sweeps clockwise; a progress of 25 sweeps 90
        // degrees.
        canvas.drawArc(bounds, -90f, indeterminate ? 270f : 360f * progress / 100f, false, paint);
    }
}
