/*
 * Picks a grid column count from a base span count and the width of the attached RecyclerView.
 * onAttachedToWindow stores a weak reference to the view and applies calculateSpanCount at once.
 * If the view has no width yet, a one-shot SpanLayoutListener repeats the calculation after the
 * next global layout. Only setSpanCount changes the base count; recalculated counts go straight to
 * the superclass, so the base count is never overwritten.
 */
package com.obsatix.roro;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The span count given by the constructor or a caller of setSpanCount; each recalculation
     * starts from it.
     */
    protected int spanCount;

    /**
     * Holds the view between attach and detach; while it is empty, calculateSpanCount returns its
     * argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it acts on one layout pass only; the older
            // removal method is used below Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Goes to the superclass setter so the stored base count stays as it is.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    protected final int calculateSpanCount(int spanCount) {
        int adjustedSpanCount = spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return adjustedSpanCount;
        }
        int recyclerViewWidth = recyclerView.getWidth();
        // A width of zero means the view is not laid out yet, so the base count is used for now
        // and SpanLayoutListener recalculates it later.
        if (recyclerViewWidth == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanLayoutListener(recyclerView));
            return adjustedSpanCount;
        }
        Context context = recyclerView.getContext();
        if (Utils.isLandscape(context)) {
            int cardViewOuterWidth = Utils.getScreenWidth(context) / spanCount;
            int currentDeltaW;
            int minDeltaW = Integer.MAX_VALUE;
            int previousDeltaW = Integer.MAX_VALUE;
            // Try the given count and up to eight more columns, and keep the count whose column
            // width is closest to the card width
            for (int n = 0; n < 9; n++) {
                // Integer division; e.g. screen 1200, base 3 gives card width 400; a view 1600
                // wide gives deltas 133, 0, then 80, which is larger, so the loop stops with 4
                // columns. Equal deltas keep searching.
                currentDeltaW = Math.abs(recyclerViewWidth / (spanCount + n) - cardViewOuterWidth);
                if (currentDeltaW < minDeltaW) {
                    minDeltaW = currentDeltaW;
                    adjustedSpanCount = spanCount + n;
                } else if (currentDeltaW > previousDeltaW) {
                    break;
                }
                previousDeltaW = currentDeltaW;
            }
        }
        return adjustedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // Recomputes from the base count as soon as the view is known, without changing that base.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

}
