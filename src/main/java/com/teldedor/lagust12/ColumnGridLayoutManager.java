package com.teldedor.lagust12;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid manager that, on large screens, picks a column count from the RecyclerView's measured width
 * once it is attached.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the span count last set, since setSpanCount is overridden to keep it in step.
     */
    protected int spanCount;
    /**
     * The span count given at construction; a screen-wide grid keeps it.
     */
    protected final int initialSpanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * @param context A {@link Context} implementation.
     * @param spanCount The number of columns or rows on our {@link RecyclerView} instance.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        initialSpanCount = spanCount;
    }

    /**
     * Determine the appropriate number of columns for the {@link RecyclerView}.
     * @param currentColumns The current number of columns.
     */
    protected final int computeSpanCount(final int currentColumns) {
        int appropriateColumns = currentColumns;

        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            // Width is 0 before the first layout; the count is left as is and recomputed by
            // GlobalLayoutListener once laid out.
            if (recyclerView.getWidth() == 0) {
                // Set a global layout listener, which will be called when the layout pass is
                // completed and the view is drawn.
                final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            } else {
                final Context context = recyclerView.getContext();
                if (DisplayUtils.isLargeScreen(context)) {
                    // The approximate size of our recyclerView
                    final int gridWidth = recyclerView.getWidth();

                    // The target width of a column
                    final int targetColumnWidth = DisplayUtils.getScreenWidth(context)
                            / initialSpanCount;

                    // Check successive columns until we get the best match.
                    // Starting at 1, and go up 9 columns.
                    int thisColumnDiff;
                    int bestColumnDiff = Integer.MAX_VALUE;
                    int lastColumnDiff = Integer.MAX_VALUE;
                    int thisColumns = 1;
                    // Tries up to 9 counts from 1 upward; initialSpanCount must be at least 1 or
                    // the division fails.
                    for (int i = 0; i < 9; i++, thisColumns++) {
                        // The column width at this span count.
                        final int columnWidth = gridWidth / thisColumns;

                        thisColumnDiff = Math.abs(columnWidth - targetColumnWidth);

                        // Cache the best match and columns, so we don't have to do extra loops.
                        if (thisColumnDiff < bestColumnDiff) {
                            bestColumnDiff = thisColumnDiff;
                            appropriateColumns = thisColumns;
                        } else if (thisColumnDiff > lastColumnDiff) {
                            // We've already exceeded the best match.
                            break;
                        }

                        // This loop iteration becomes the previous iteration.
                        lastColumnDiff = thisColumnDiff;
                    }
                }
            }
        }

        return appropriateColumns;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Runs on each attach; the last count stays while the width is not known yet.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Cleared so a detached view is not measured or kept alive.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Recomputes the span count once the {@link RecyclerView} has been laid out.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        /**
         *
         * @param recyclerView The {@link RecyclerView} whose span count is updated after layout.
         */
        public GlobalLayoutListener(final RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener needs API 16; older releases have only the
                // deprecated name.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                // Removed first so this runs once per scheduled recompute, not on every later
                // layout.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(spanCount));
        }
    }
}
