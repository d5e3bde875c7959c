package com.zenbera.djpotapotaremixviral;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Adapts the span count to the RecyclerView width when DisplayUtils reports an adaptive layout.
 * Otherwise the requested count is kept.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int columnCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * Recomputes the span count once the RecyclerView has been laid out.
     */
    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView rv) {
            recyclerView = rv;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so each registration runs once. The adapted count
            // is applied past the override below, so columnCount keeps the requested count.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int numColumns) {
        super(context, numColumns);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // A weak reference, so the manager does not keep a detached view alive.
        recyclerViewRef = new WeakReference<RecyclerView>(view);

        // Recompute the span count for the attached view, from the requested count.
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // columnCount is the count requested here (the constructor comes through here too). The
        // recomputations apply their adapted count through super, so each starts from it.
        columnCount = spanCount;
    }

    /**
     * Compute the appropriate column count for the current view width,
     * starting from the requested column count.
     */
    protected final int computeSpanCount(int requestedSpanCount) {
        // requestedSpanCount must be > 0, since the reference width is divided by it.
        final RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            return requestedSpanCount;
        }

        int width = rv.getWidth();
        if (width == 0) {
            // RecyclerView hasn't been laid out yet.
            // This method will be called again after initial layout.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(rv));
            return requestedSpanCount;
        }

        Context context = rv.getContext();
        if (DisplayUtils.isAdaptiveLayout(context)) {
            int suggestedFixedColumnWidth = DisplayUtils.getReferenceWidth(context) / requestedSpanCount;

            // Find the span best matching the current width.
            int bestSpanCount = requestedSpanCount;
            int newSpanCount = bestSpanCount;
            int bestDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;
            // This tries counts from requested to requested + 8. With a reference width of 1200, a
            // request of 3 (columns of 400) and a width of 1800, the diffs are 200, 50, 40 and
            // then 100, so it returns 5.
            for (int i = 0; i < 9; i++) {
                newSpanCount = requestedSpanCount + i;
                int newDiff = Math.abs((width / newSpanCount) - suggestedFixedColumnWidth);

                // Stops at the first rise in difference, since larger counts only shrink the
                // columns further.
                if (lastDiff < newDiff) {
                    return bestSpanCount;
                }

                if (newDiff < bestDiff) {
                    bestDiff = newDiff;
                    bestSpanCount = newSpanCount;
                }
                lastDiff = newDiff;
            }
            return bestSpanCount;
        }
        else {
            return requestedSpanCount;
        }
    }
}
