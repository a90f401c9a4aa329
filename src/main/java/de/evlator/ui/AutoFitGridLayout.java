package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;

import de.evlator.ui.util.MetricUtil;

/**
 * Places children in rows of mChildsPerRow, spacing them evenly so the first and last child of a
 * row touch the side paddings. All children are sized from the first child.
 */
public class AutoFitGridLayout extends GridLayout {

	private static final int MIN_CHILD_PADDING = 8;
	int aMinChildPadding;
	int mCalcPadding;
	int mChildsPerRow;
	int mMaxRows;

	public AutoFitGridLayout(Context ctx) {
		this(ctx, null);
	}

	public AutoFitGridLayout(Context ctx, AttributeSet attrs) {
		this(ctx, attrs, 0);
	}

	public AutoFitGridLayout(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		init(ctx, attrs);
	}

	@TargetApi(21)
	public AutoFitGridLayout(Context ctx, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(ctx, attrs, defStyle, defStyleRes);
		init(ctx, attrs);
	}

	private void init(Context ctx, AttributeSet attrs) {
		aMinChildPadding = MetricUtil.dpToPx(MIN_CHILD_PADDING, ctx);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		int t2 = t = getPaddingTop();
		int l2 = l = getPaddingLeft();

		int childWidth = 0, childHeight = 0;
		for(int i = 0; i < count; i++) {
			View child = getChildAt(i);

			// Only the first child's size sets the grid step. Larger later children overlap their
			// neighbours, and smaller ones leave gaps.
			if(childHeight == 0) {
				childHeight = child.getMeasuredHeight();
			}
			if(childWidth == 0) {
				childWidth = child.getMeasuredWidth();
			}

			child.layout(l2, t2, l2 + child.getMeasuredWidth(), t2 + child.getMeasuredHeight());
			l2 += (childWidth + mCalcPadding);
			// Starts a new row after every mChildsPerRow children; onMeasure puts at least one in a
			// row.
			if(((i + 1) % mChildsPerRow) == 0) {
				t2 += (childHeight + mCalcPadding);
				l2 = getPaddingLeft();
			}
		}
	}

	@Override
	protected void onMeasure(int w, int h) {
		// call children measure so that we have size to calculate from
		measureChildren(w, h);

		int w2 = MeasureSpec.getSize(w);
		int h2 = MeasureSpec.getSize(h);

		// calculate available space
		w2 = w2 - getPaddingLeft() - getPaddingRight();

		// get child size, use most top left for calculation
		final int count = getChildCount();

		mCalcPadding = mMaxRows = mChildsPerRow = 0;

		if(count > 0) {
			int selW = 0;
			View child = getChildAt(0);
			int childWidth = child.getMeasuredWidth(), childHeight = child.getMeasuredHeight();
			// Counts how many child widths, each with the minimum gap, fit strictly inside the
			// content width. Example: w2 = 300, child 90, gap 8 gives selW 98, 196, 294, so 3 per
			// row.
			while((selW + childWidth + aMinChildPadding) < w2) {
				selW += (childWidth + aMinChildPadding);
				mChildsPerRow++;
			}

			// A row holds at least one child, also one wider than the content width.
			mChildsPerRow = Math.max(mChildsPerRow, 1);

			// Spreads the leftover width over the gaps between children. Example: (300 - 3*90) / 2
			// = 15. With one child per row there is no gap between children, and the minimum gap
			// is kept.
			mCalcPadding = (mChildsPerRow > 1) ? (w2 - (mChildsPerRow * childWidth)) / (mChildsPerRow - 1) : aMinChildPadding;

			mMaxRows = count / mChildsPerRow;
			if((count % mChildsPerRow) != 0) {
				mMaxRows++;
			}

			// Height is the rows plus the gaps between them plus vertical padding. The height spec
			// mode is ignored, and with no children the full spec size is kept.
			h2 = mMaxRows * childHeight + (mMaxRows - 1) * mCalcPadding + getPaddingBottom() + getPaddingTop();
		}
		setMeasuredDimension(MeasureSpec.getSize(w), h2);
	}

}
