/*
 * Paints one drawable over the inset bands around a FrameLayout's edges, using the insets handed
 * to fitSystemWindows. It reads the drawable from layout attributes, keeps drawing off until
 * insets arrive, and in draw paints four bands over the children.
 */
package com.mivorio.dev137436.app215378;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that allows applying "scrim" (semitransparent overlay) in the inset areas
 * (the areas behind the status and navigation bars).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;
    private Rect lastInsets;
    private Rect tempRect = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Reads the styleable's insetForeground as the scrim drawable. Drawing stays off until insets
     * arrive, when there is something to paint.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Nothing is painted before the first fitSystemWindows call, or when no drawable was
        // configured.
        if (lastInsets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Shifts by the scroll offset so the bands stay at the view's edges instead of moving
            // with scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, lastInsets.top);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
            
            // Bottom
            tempRect.set(0, height - lastInsets.bottom, width, height);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
            
            // Left
            tempRect.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            // The side bands run only between the top and bottom bands, so the corners are not
            // painted twice. Example: height 1920 with top 63 and bottom 126 gives top 0–63,
            // bottom 1794–1920, and sides 63–1794.
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Right
            tempRect.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);

        }
    }

    @Override
    protected boolean fitSystemWindows(Rect rect) {
        // Takes a copy, so later changes to the passed rect do not alter the stored insets.
        lastInsets = new Rect(rect);
        setWillNotDraw(scrimDrawable == null);

        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true consumes the insets, so children are not handed them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable invalidate this view when it changes. The callback is cleared on
            // detach so the drawable drops its reference to the view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {

    }

}
