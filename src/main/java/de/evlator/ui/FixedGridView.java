/*
 * ViewGroup that places children row by row in a grid with a set number of columns and rows and
 * square cells of one size. The counts and its own padding values come from platform attributes in
 * the constructor. Each onMeasure pass starts the cell side from a dimension resource and shrinks
 * it in 10 px steps until the columns and rows fit, while the view keeps the size from the spec.
 * onLayout then splits the leftover space evenly into the gaps around and between the cells.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import de.caltatec.gwo.R;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.util.Log;

/**
 * A grid that uses a fixed element count and a fixed element dimen.
 * Required custom attribs:
 * int rowCount -> number of rows to use.
 * int columnCount -> number of columns to use.
 * 
 * Generic attributes:
 * int padding*: generic properties to set left, right, bottom, top padding
 */
public class FixedGridView extends ViewGroup {

	/**
	 * Read from the platform rowCount and columnCount attributes, and 0 when absent; onLayout
	 * needs a positive column count once there are children, as it takes a remainder by it.
	 */
	int aRowCount;
	int aColumnCount;

	/**
	 * Read in px from the padding attributes and used only by onLayout; 0 when absent.
	 */
	int aPaddingLeft;
	int aPaddingRight;
	int aPaddingTop;
	int aPaddingBottom;

	/**
	 * Side of each square cell in px; onMeasure sets it and onLayout lays out the children with
	 * it.
	 */
	int aElementDimen;

	public FixedGridView(Context context) {
		this(context, null);
	}

	public FixedGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FixedGridView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		if (attrs != null) {
			AttributeSetHelper ash = new AttributeSetHelper(android.R.attr.columnCount, android.R.attr.rowCount,
					android.R.attr.paddingLeft, android.R.attr.paddingRight, android.R.attr.paddingTop,
					android.R.attr.paddingBottom);
			TypedArray ta = ash.obtainStyledAttributes(context, attrs);

			aColumnCount = ta.getInt(ash.indexOf(android.R.attr.columnCount), 0);
			aRowCount = ta.getInt(ash.indexOf(android.R.attr.rowCount), 0);

			// Padding attributes are dimensions, read as pixel sizes.
			aPaddingBottom = ta.getDimensionPixelSize(ash.indexOf(android.R.attr.paddingBottom), 0);
			aPaddingTop = ta.getDimensionPixelSize(ash.indexOf(android.R.attr.paddingTop), 0);
			aPaddingLeft = ta.getDimensionPixelSize(ash.indexOf(android.R.attr.paddingLeft), 0);
			aPaddingRight = ta.getDimensionPixelSize(ash.indexOf(android.R.attr.paddingRight), 0);
			ta.recycle();
		}
		// The default cell size comes from a dimension resource. onMeasure starts from it and may
		// reduce it to fit.
		aElementDimen = (int) context.getResources().getDimension(R.dimen.grid_menu_width);
	}

	/**
	 * Reads the same attributes as the other full constructor.
	 */
	@TargetApi(21)
	public FixedGridView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		if (attrs != null) {
			AttributeSetHelper ash = new AttributeSetHelper(android.R.attr.columnCount, android.R.attr.rowCount,
					android.R.attr.paddingLeft, android.R.attr.paddingRight, android.R.attr.paddingTop,
					android.R.attr.paddingBottom);
			TypedArray ta = ash.obtainStyledAttributes(context, attrs);

			aColumnCount = ta.getInt(ash.indexOf(android.R.attr.columnCount), 0);
			aRowCount = ta.getInt(ash.indexOf(android.R.attr.rowCount), 0);

			aPaddingBottom = ta.getDimensionPixelSize(ash.indexOf(android.R.attr.paddingBottom), 0);
			aPaddingTop = ta.getDimensionPixelSize(ash.indexOf(android.R.attr.paddingTop), 0);
			aPaddingLeft = ta.getDimensionPixelSize(ash.indexOf(android.R.attr.paddingLeft), 0);
			aPaddingRight = ta.getDimensionPixelSize(ash.indexOf(android.R.attr.paddingRight), 0);
			ta.recycle();
		}
		aElementDimen = (int) context.getResources().getDimension(R.dimen.grid_menu_width);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		final int cc = getChildCount();
		int w = r - l - aPaddingLeft - aPaddingRight;
		int h = b - t - aPaddingTop - aPaddingBottom;
		// The leftover width is split into columnCount + 1 equal gaps: before, between and after
		// the cells. Example: an inner width of 400 px and 3 cells of 100 give (400-300)/4 = 25,
		// so the columns start at 25, 150 and 275.
		int paddingLeft = (w - aColumnCount * aElementDimen) / (aColumnCount + 1);
		int paddingTop = (h - aRowCount * aElementDimen) / (aRowCount + 1);
		int selt = aPaddingTop + paddingTop, sell = aPaddingLeft + paddingLeft;

		for (int i = 0, r2 = 0; i < cc; i++) {
			final View ch = getChildAt(i);
			ch.layout(sell, selt, sell + aElementDimen, selt + aElementDimen);
			sell += (aElementDimen + paddingLeft);
			// After each full row of aColumnCount children, the position moves down one cell plus
			// gap and returns to the first column.
			if (((i + 1) % aColumnCount) == 0 && (r2 < aRowCount)) {
				selt += (aElementDimen + paddingTop);
				sell = aPaddingLeft + paddingLeft;
			}
		}

	}

	@Override
	protected void onMeasure(int w, int h) {
		int w2 = MeasureSpec.getSize(w);
		int h2 = MeasureSpec.getSize(h);

		int cc = getChildCount();
		aElementDimen = (int) getResources().getDimension(R.dimen.grid_menu_width);
		if (cc > 0 && aRowCount > 0 && aColumnCount > 0) {
			// enough room?
			final int padding = 1; // 1px padding
			// Example: 4 columns of 120 with 1 px gaps need 485 px; at 450 px the cell shrinks to
			// 110, which needs 445.
			int neededWidth = (aColumnCount * aElementDimen + (aColumnCount + 1) * padding);
			if (neededWidth > w2) {
				Log.w(this, "not enough width to fit " + aColumnCount + " columns with " + aElementDimen + " width in the view, reduce element dimension");
				// Shrinks the cell in 10 px steps until the columns plus 1 px gaps fit, but not below
				// 10 px or less; the next measure starts again from the default size.
				while (neededWidth > w2 && aElementDimen > 10) {
					aElementDimen -= 10;
					neededWidth = (aColumnCount * aElementDimen + (aColumnCount + 1) * padding);
				}
				Log.w(this, "new element dimension: " + aElementDimen);
			}
			// The height check starts from the cell size already cut for the width, so the result
			// fits both ways as long as the 10 px floor allows it.
			int neededHeight = (aRowCount * aElementDimen + (aRowCount + 1) * padding);
			if (neededHeight > h2) {
				Log.w(this, "not enough height to fit " + aRowCount + " rows with " + aElementDimen + " height in the view, reduce element dimension");
				while (neededHeight > h2 && aElementDimen > 10) {
					aElementDimen -= 10;
					neededHeight = (aRowCount * aElementDimen + (aRowCount + 1) * padding);
				}
				Log.w(this, "new element dimension: " + aElementDimen);
			}
		}

		// Children get at most the cell size in each direction, though onLayout still gives each
		// one the full cell.
		measureChildren(MeasureSpec.makeMeasureSpec(aElementDimen, MeasureSpec.AT_MOST)
				, MeasureSpec.makeMeasureSpec(aElementDimen, MeasureSpec.AT_MOST));

		// The view takes the spec sizes as they are, whatever the mode.
		setMeasuredDimension(MeasureSpec.getSize(w), MeasureSpec.getSize(h));

	}

}
