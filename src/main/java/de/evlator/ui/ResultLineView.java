/*
 * Draws white connector lines between result columns as filled rectangles, each one made by
 * clipping the canvas to a thin rectangle and painting the whole clip. setPositionsPrevCurr
 * supplies the pair offsets and the drawing mode, and dispatchDraw turns each current offset into
 * lines. In the default mode every pair gets a bracket joining its two items on the left half to
 * one line on the right half; in left-lines mode each current pair is joined to two consecutive
 * pairs from the previous column.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import de.caltatec.gwo.R;

import java.util.ArrayList;

public class ResultLineView extends View {

	/**
	 * Vertical offsets of current-column pairs; in left-lines mode the previous list holds two
	 * entries per current entry, read at indices 2i and 2i+1.
	 */
	ArrayList<Float> mPosCurrView;
	ArrayList<Float> mPosPrevView;

	RectF mHorizontalLine = new RectF();
	RectF mVerticalLine = new RectF();

	Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

	int mLineThickness;
	int mItemHeight;
	int mItemPairHeight;
	boolean mLeftLines;

	public ResultLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ResultLineView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	public ResultLineView(Context context) {
		this(context, null);
	}

	public ResultLineView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Line thickness and single-item height come from dimension resources; the pair height only
	 * arrives through the setter.
	 */
	private void init(final Context ctx) {
		mLineThickness = ctx.getResources().getDimensionPixelOffset(R.dimen.fragmentResultLineThickness);
		mItemHeight = ctx.getResources().getDimensionPixelOffset(R.dimen.fragmentResultItemHeight);

		mPaint.setColor(ctx.getResources().getColor(R.color.white));
	}

	public void setPositionsPrevCurr(final ArrayList<Float> previewPos, final ArrayList<Float> curPos, final int itemPairHeight, final boolean leftLines) {
		// Left-lines data is kept only when both lists exist and the current size equals the
		// previous size divided by 2 with integer division, e.g. 3 current with 6 or 7 previous.
		// Otherwise, in default mode a non-empty current list is kept alone, and every other case
		// nulls both lists so nothing is drawn. Lists are kept by reference, so later changes by
		// the caller show up in the next draw.
		if (curPos == null || previewPos == null || (!(curPos.size() == previewPos.size() / 2)) || !leftLines) {

			if (!leftLines && curPos != null && curPos.size() > 0) {
				mPosCurrView = curPos;
				mPosPrevView = null;
				mItemPairHeight = itemPairHeight;
				mLeftLines = leftLines;
			} else {
				mPosCurrView = null;
				mPosPrevView = null;
			}
		} else {
			mPosCurrView = curPos;
			mPosPrevView = previewPos;
			mItemPairHeight = itemPairHeight;
			mLeftLines = leftLines;
		}

	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		// Skips drawing before layout, without data, or in left-lines mode without previous
		// offsets; && binds tighter than ||.
		if (getWidth() == 0 || getHeight() == 0 || mPosCurrView == null || mLeftLines && mPosPrevView == null) {
			return;
		}

		// Every line is a rectangle one thickness tall, offset by half the thickness so it is
		// centered on its target y.
		float halfLineThickness = mLineThickness / 2.0f;
		float halfItemHeight = mItemHeight / 2.0f;
		float horizontalLineLength = getWidth() / 2.0f;
		float halfItemPairHeight = mItemPairHeight / 2.0f;

		for (int i = 0; i < mPosCurrView.size(); i++) {

			// Example: item height 40, pair height 100, thickness 4 and offset 0 give currTop 18,
			// currBottom 78 and currMiddle 48, so two left stubs sit at the item centers 20 and
			// 80, one right stub at the pair center 50, and a vertical bar at width/2 runs from 18
			// to 82.
			if (!mLeftLines) {
				// "normal" lines in middle column

				final float currTop = mPosCurrView.get(i) + halfItemHeight - halfLineThickness;
				final float currBottom = mPosCurrView.get(i) + mItemPairHeight - halfItemHeight - halfLineThickness;
				final float currMiddle = mPosCurrView.get(i) + halfItemPairHeight - halfLineThickness;

				// Save, clip, drawPaint and restore fill exactly this rectangle with mPaint and
				// return the clip to its earlier state for the next line.
				canvas.save(Canvas.CLIP_SAVE_FLAG);
				mHorizontalLine.set(0, currTop, horizontalLineLength, currTop + mLineThickness);
				canvas.clipRect(mHorizontalLine);
				canvas.drawPaint(mPaint);
				canvas.restore();

				canvas.save(Canvas.CLIP_SAVE_FLAG);
				mHorizontalLine.set(0, currBottom, horizontalLineLength, currBottom + mLineThickness);
				canvas.clipRect(mHorizontalLine);
				canvas.drawPaint(mPaint);
				canvas.restore();

				canvas.save(Canvas.CLIP_SAVE_FLAG);
				mHorizontalLine.set(horizontalLineLength, currMiddle, getWidth(), currMiddle + mLineThickness);
				canvas.clipRect(mHorizontalLine);
				canvas.drawPaint(mPaint);
				canvas.restore();

				mVerticalLine.set(horizontalLineLength - halfLineThickness, currTop, horizontalLineLength + halfLineThickness, currBottom + mLineThickness);
				canvas.save(Canvas.CLIP_SAVE_FLAG);
				canvas.clipRect(mVerticalLine);
				canvas.drawPaint(mPaint);
				canvas.restore();


			} else {
				// bows that come from the left column into the midle column lines

				final int prevTop = i * 2;
				// prevTop and prevBottom index the two previous-column pairs that feed current
				// pair i.
				final int prevBottom = prevTop + 1;
				final float currTop = mPosCurrView.get(i) + halfItemHeight + halfLineThickness;
				final float currBottom = mPosCurrView.get(i) + mItemPairHeight - halfItemHeight - halfLineThickness;
				// Each expression gives one edge of a thickness-tall rectangle; all four
				// rectangles come out centered on an item center or a pair center.
				final float prevTopPos = mPosPrevView.get(prevTop) + halfItemPairHeight - halfLineThickness;
				final float prevBottomPos = mPosPrevView.get(prevBottom) + halfItemPairHeight + halfLineThickness;

				mHorizontalLine.set(0, prevBottomPos - mLineThickness, horizontalLineLength, prevBottomPos);
				canvas.save(Canvas.CLIP_SAVE_FLAG);
				canvas.clipRect(mHorizontalLine);
				canvas.drawPaint(mPaint);
				canvas.restore();

				mHorizontalLine.set(0, prevTopPos, horizontalLineLength, prevTopPos + mLineThickness);
				canvas.save(Canvas.CLIP_SAVE_FLAG);
				canvas.clipRect(mHorizontalLine);
				canvas.drawPaint(mPaint);
				canvas.restore();

				// getWidth() minus horizontalLineLength equals width/2, so the current-column
				// stubs cover the right half.
				mHorizontalLine.set(getWidth() - horizontalLineLength, currBottom, getWidth(), currBottom + mLineThickness);
				canvas.save(Canvas.CLIP_SAVE_FLAG);
				canvas.clipRect(mHorizontalLine);
				canvas.drawPaint(mPaint);
				canvas.restore();

				mHorizontalLine.set(getWidth() - horizontalLineLength, currTop - mLineThickness, getWidth(), currTop);
				canvas.save(Canvas.CLIP_SAVE_FLAG);
				canvas.clipRect(mHorizontalLine);
				canvas.drawPaint(mPaint);
				canvas.restore();

				// One vertical bar runs from the upper previous line down to the current top line,
				// the other from the current bottom line down to the lower previous line.
				mVerticalLine.set(getWidth() / 2f - halfLineThickness, prevTopPos, getWidth() / 2f + halfLineThickness, currTop);
				canvas.save(Canvas.CLIP_SAVE_FLAG);
				canvas.clipRect(mVerticalLine);
				canvas.drawPaint(mPaint);
				canvas.restore();

				mVerticalLine.set(getWidth() / 2f - halfLineThickness, currBottom, getWidth() / 2f + halfLineThickness, prevBottomPos);
				canvas.save(Canvas.CLIP_SAVE_FLAG);
				canvas.clipRect(mVerticalLine);
				canvas.drawPaint(mPaint);
				canvas.restore();

			}

		}

	}
}
