/*
 * Grid layout manager that, on large screens, raises its column count so each column stays close
 * to the width it would have if the full screen were split into the base span count. It holds the
 * attached RecyclerView weakly between attach and detach. Attaching recomputes the span count; if
 * the view has no width yet, a one-shot global layout listener recomputes it after layout. The
 * overridden setSpanCount copies every change into the spanCount field, which is then the base for
 * the next computation.
 */
package com.zennorex.kalthoum.music;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the manager does not keep the view alive; it holds null whenever the manager is
     * detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Last value passed to setSpanCount, used as the base count when recomputing.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Returns defaultSpanCount unchanged when detached, not yet measured, or not on a large
     * screen.
     */
    protected final int calculateSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // Wait till RecyclerView's size is calculated
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return defaultSpanCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            int screenWidth = DisplayUtils.getScreenWidth(context);
            int targetColumns = defaultSpanCount;
            int minimalDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            // Pick the column count whose width is closest to the reference column width
            for (int columns = defaultSpanCount; columns < defaultSpanCount + 9; columns++) {
                int columnWidth = recyclerViewWidth / columns;
                // Example: width 1200, screen 800, base 2 gives a target of 400; 2 columns differ
                // by 200, 3 by 0, 4 by 100, which is rising, so the loop stops and 3 is returned.
                int diff = Math.abs(columnWidth - screenWidth / defaultSpanCount);
                if (diff < minimalDiff) {
                    targetColumns = columns;
                    minimalDiff = diff;
                } else if (diff > previousDiff) {
                    break;
                }
                previousDiff = diff;
            }
            return targetColumns;
        } else {
            return defaultSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Must be assigned before calculateSpanCount, which reads this reference.
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(spanCount));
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

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            // The listener unregisters itself first so it runs only on the first layout; it then
            // applies a fresh count through the view's layout manager.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
        }
    }

}
