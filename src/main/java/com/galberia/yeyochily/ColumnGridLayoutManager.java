/*
 * Extends GridLayoutManager to widen the column count on large screens, so that each column's
 * width comes close to a preferred width. setSpanCount records the requested count in columns, and
 * onAttachedToWindow turns it into the actual count through computeSpanCount. If the view has no
 * width yet, a one-shot layout listener repeats the computation once layout is done.
 */
package com.galberia.yeyochily;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * A weak reference, so the manager does not keep the RecyclerView alive; it is cleared on
	 * detach.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	protected int columns;

	protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// Removes itself first so the recomputation runs once per registration; Jelly Bean
				// renamed this method.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// Recomputes from the requested column count; super keeps the result from becoming it.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
		}

	}


	public ColumnGridLayoutManager(Context context, int columns) {
		super(context, columns);
	}

	/**
	 * Example: width 1200 and a preferred grid width of 900 with spanCount 3 give an ideal width
	 * of 300. Three columns are 400 wide (diff 100), four are 300 wide (diff 0, best), and five
	 * are 240 wide (diff 60, worse than the last), so the loop stops and returns 4.
	 */
	protected final int computeSpanCount(int spanCount) {
		RecyclerView recyclerView = recyclerViewRef.get();
		// Without an attached view, the requested count is used as is.
		if (recyclerView == null) return spanCount;
		if (recyclerView.getWidth() == 0) {
			// Not laid out yet; recompute once the width is known
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
					new SpanCountListener(recyclerView));
			return spanCount;
		}
		Context context = recyclerView.getContext();
		if (DisplayUtils.isLargeScreen(context)) {
			int screenWidth = recyclerView.getWidth(),
					idealColumnWidth = DisplayUtils.getPreferredGridWidth(context) / spanCount;
			int bestNonPerfectColumnCount = spanCount, bestNonPerfectDiff = Integer.MAX_VALUE,
					lastDiff = Integer.MAX_VALUE;
			// Try up to 9 extra columns and keep the count whose width is closest to the ideal one
			for (int i = 0; i < 9; i++) {
				int columnCount = spanCount + i;
				int columnWidth = screenWidth / columnCount;
				int diff = Math.abs(columnWidth - idealColumnWidth);
				if (diff < bestNonPerfectDiff) {
					bestNonPerfectColumnCount = columnCount;
					bestNonPerfectDiff = diff;
				} else if (diff > lastDiff){
					break;
				}
				lastDiff = diff;
			}
			return bestNonPerfectColumnCount;
		} else {
			return spanCount;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		super.setSpanCount(computeSpanCount(columns));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		// Clearing the reference makes later computations return the requested count unchanged.
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Stores each span count asked for here as the starting column count for later
		// recomputation.
		columns = spanCount;
	}
}
