/*
 * Grid layout manager that, when ThemeUtils allows it, may raise the span count so columns stay
 * close to the screen width divided by the requested span. It recalculates when attached and, if
 * the view has no width yet, once after its next global layout. The requested span stays in
 * spanCount while only the computed span goes to the base class.
 */
package com.mivorio.dev137436.app215378;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The span last passed to setSpanCount; the applied span may be larger.
     */
    protected int spanCount;
    /**
     * A weak reference, so a detached view is not kept alive; null between detach and the next
     * attach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int calculateSpanCount(final int desiredSpan) {
        RecyclerView recyclerView = recyclerViewRef.get();
        // With no attached view, the requested span is used unchanged.
        if (recyclerView == null) return desiredSpan;

        // Each call with zero width adds another one-shot listener.
        if (recyclerView.getWidth()==0) {
            // Not laid out yet; recalculate once the view has a width.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new RecyclerLayoutListener(recyclerView));
            return desiredSpan;
        }

        Context context = recyclerView.getContext();

        if (ThemeUtils.shouldAdjustColumns(context)) {
            int recyclerWidth = recyclerView.getWidth();

            // Example: screen 1080 and desiredSpan 3 give 360; with recyclerWidth 1600, span 3
            // gives delta 173, span 4 gives 40, span 5 ties at 40 (not kept), and span 6 gives 94,
            // which breaks the loop, so the result is 4.
            int minRowWidth = ThemeUtils.getScreenWidth(context) / desiredSpan;
            int bestSpan = desiredSpan;

            // Pick the span whose column width is closest to the reference column width.
            {
                int minDelta = Integer.MAX_VALUE;
                int lastDelta = minDelta;
                // Tries desiredSpan up to desiredSpan + 8, so the result is never below
                // desiredSpan.
                int range = 9;
                for (int i = 0; i < range; i++) {
                    int span = desiredSpan + i;
                    int rowWidth = recyclerWidth / span;
                    int delta = Math.abs(rowWidth - minRowWidth);
                    if (delta < minDelta) {
                        minDelta = delta;
                        bestSpan = span;
                    } else {
                        // Stops once deltas start growing, since wider spans only move further
                        // away.
                        if (delta > lastDelta) {
                            break;
                        }
                    }
                    lastDelta = delta;
                }
            }

            return bestSpan;
        }
        return desiredSpan;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // super.setSpanCount applies the result and keeps spanCount as the desired span, so a
        // later recalculation starts from the desired span again.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler view) {
        super.onDetachedFromWindow(recyclerView, view);
        // Cleared so later calculations fall back to the requested span.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class RecyclerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public RecyclerLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the base setter so spanCount keeps the requested value for later
            // recalculations.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
