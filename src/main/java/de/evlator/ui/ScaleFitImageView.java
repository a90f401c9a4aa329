package de.evlator.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.IViewMaxSize;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.MeasureUtils;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Log;

/**
 * View zur Darstellung von Drawables mit Skalierung und automatischer
 * Ausrichtung auf Basis der Gravity<br>
 * <br>
 * Diese View skaliert den Inhalt automatisch und richtet diesen anhand der
 * definierten Gravity aus.<br>
 * Dabei kann über das Attribut "adjustViewBounds" bestimmt werden, ob der
 * Inhalt in den zur Verfuegung stehenden Platz eingepasst oder ueber diesen
 * hinaus skaliert werden soll.<br>
 * <br>
 * Die View unterstützt das Interface {@link IViewMaxSize}.
 * Sollte eine Groesse oder Ausrichtung <code>MATCH_PARENT</code> haben, ist es
 * moeglich, dass die Skalierung nicht optimal durchgefuehrt werden kann.
 *
 */
public class ScaleFitImageView extends View implements IViewMaxSize, IViewOrientationVisibility {
	/**
	 * Holds the gravity used to place the scaled drawable inside the padded area; 0 keeps
	 * Gravity.apply's default placement.
	 */
	private int aGravity = 0;
	private final Point aDimension = new Point();
	private final Rect aContainer = new Rect();
	private ColorFilter aColorFilter;
	private Drawable aDrawable;
	private Matrix aMatrix;
	/**
	 * Both max sizes use -1 as "no limit"; the setters clamp anything lower to -1.
	 */
	private int mMaxWidth = -1;
	private int mMaxHeight = -1;
	private boolean aAdjustViewBounds = true;

	/**
	 * 0 means orientation is ignored; otherwise it holds the Configuration orientation in which
	 * the view is visible.
	 */
	private int aOrientationVisibility = 0;

	public ScaleFitImageView(Context context) {
		this(context, null);
	}

	public ScaleFitImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScaleFitImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (attrs != null) {
			ViewUtil.parseAttributes(this, attrs, defStyle);
			AttributeSetHelper ash = new AttributeSetHelper(android.R.attr.gravity, android.R.attr.src, android.R.attr.adjustViewBounds);
			TypedArray ta = ash.obtainStyledAttributes(getContext(), attrs);

			try {
				// A large source image can exhaust memory while decoding, so the error is logged
				// and the view stays without a drawable.
				aDrawable = ta.getDrawable(ash.indexOf(android.R.attr.src));
				if (aDrawable != null) {
					aDrawable.setCallback(this);
				}
			} catch (OutOfMemoryError e) {
				Log.e(this, e);
			}

			aGravity = ta.getInt(ash.indexOf(android.R.attr.gravity), 0);
			aAdjustViewBounds = ta.getBoolean(ash.indexOf(android.R.attr.adjustViewBounds), true);

			ta.recycle();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		Drawable d = aDrawable;

		if (d != null && d.isStateful()) {
			d.setState(getDrawableState());
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// When an orientation is set, visibility follows every configuration change: VISIBLE only
		// in that orientation, GONE otherwise.
		if (aOrientationVisibility != 0) {
			if (aOrientationVisibility == newConfig.orientation) {
				setVisibility(View.VISIBLE);
			} else {
				setVisibility(View.GONE);
			}
		}
	}

	@Override
	public int getOrientationVisibility() {
		return aOrientationVisibility;
	}

	@Override
	public void setOrientationVisibility(int orientationVisibility) {
		if (aOrientationVisibility == orientationVisibility) {
			return;
		}

		// Passing View.VISIBLE (0) turns orientation control off and shows the view. Values other
		// than 0, landscape or portrait are ignored and leave the state unchanged.
		if (orientationVisibility == View.VISIBLE) {
			setVisibility(View.VISIBLE);
		} else if (orientationVisibility == Configuration.ORIENTATION_LANDSCAPE || orientationVisibility == Configuration.ORIENTATION_PORTRAIT) {
			if (getResources().getConfiguration().orientation == orientationVisibility) {
				setVisibility(View.VISIBLE);
			} else {
				setVisibility(View.GONE);
			}
		} else {
			return;
		}

		aOrientationVisibility = orientationVisibility;
	}

	/*
	 * This is called by a drawable when the drawable wants to update a
	 * particular region of the View. We override this method because
	 * (sometimes) the invalidated drawable wants to change its size or we are
	 * using the drawable's bounds, so we have to do a requestLayout
	 */
	@Override
	public void invalidateDrawable(Drawable drawable) {
		if (verifyDrawable(drawable)) {
			// Empty bounds mean layout has not placed this drawable yet, for example right after a
			// swap. Bounds are computed from the current size and a new layout is requested.
			if (drawable == aDrawable && drawable.getBounds().isEmpty()) {
				updateDrawable(getWidth(), getHeight());
				requestLayout();
			}
		}

		super.invalidateDrawable(drawable);
	}

	/*
	 * This method is used to allow a drawable to trigger a invalidate of
	 * itself.
	 */
	@Override
	protected boolean verifyDrawable(Drawable who) {
		if (who == null) {
			return false;
		}

		if (who == aDrawable) {
			return true;
		}

		return super.verifyDrawable(who);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		/* check in general, if we have to override view sizes */
		if (mMaxWidth != -1 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			// A parent's smaller at-most limit stays in force.
			int widthSize = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(mMaxWidth, MeasureSpec.getSize(widthMeasureSpec)) : mMaxWidth;
			widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(widthSize,
					View.MeasureSpec.AT_MOST);
		}

		if (mMaxHeight != -1 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			int heightSize = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(mMaxHeight, MeasureSpec.getSize(heightMeasureSpec)) : mMaxHeight;
			heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(heightSize,
					View.MeasureSpec.AT_MOST);
		}

		/* try calculate our dimension */
		if (aDrawable != null) {
			int dw = aDrawable.getIntrinsicWidth();
			int dh = aDrawable.getIntrinsicHeight();

			// Drawables with no intrinsic size (-1), such as plain colors, skip aspect-ratio
			// measuring and fall back to View's default measurement.
			if ((dw != -1) && (dh != -1)) {
				if (aAdjustViewBounds) {
					MeasureUtils.measureDimensionWithAspectRatio(dw, dh, getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom(), widthMeasureSpec, heightMeasureSpec, aDimension);
				} else {
					MeasureUtils.measureDimensionWithAspectRatioOverscan(dw, dh, getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom(), widthMeasureSpec, heightMeasureSpec, aDimension);
				}

				setMeasuredDimension(aDimension.x, aDimension.y);
				return;
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		updateDrawable(right - left, bottom - top);
	}

	private void updateDrawable(int viewWidth, int viewHeight) {
		if (aDrawable != null) {
			int dw = aDrawable.getIntrinsicWidth();
			int dh = aDrawable.getIntrinsicHeight();
			// vw and vh are the content size inside the padding. aContainer is that area in view
			// coordinates.
			int vw = viewWidth - getPaddingLeft() - getPaddingRight();
			int vh = viewHeight - getPaddingTop() - getPaddingBottom();

			aContainer.set(getPaddingLeft(), getPaddingTop(), vw + getPaddingLeft(), vh + getPaddingTop());

			if (dw != -1 && dh != -1) {
				float scale;

				if (aAdjustViewBounds) {
					scale = GraphicUtils.measureScale(aContainer.width(), aContainer.height(), dw, dh);
				} else {
					scale = GraphicUtils.measureScaleOverscan(aContainer.width(), aContainer.height(), dw, dh);
				}

				// Places the scaled size inside the container by gravity, writing the result back
				// into aContainer. With dw=100, dh=50, scale 2 and CENTER in a 300x300 area, the
				// result is 200x100 at offset (50,100) plus padding.
				Gravity.apply(aGravity, (int) (dw * scale), (int) (dh * scale), aContainer, aContainer);

				// At scale 1 the drawable is drawn directly at the gravity rect with no matrix.
				if (scale == 1.0f) {
					aMatrix = null;
				} else {
					if (aMatrix == null) {
						aMatrix = new Matrix();
					} else {
						aMatrix.reset();
					}

					// The translation is divided by scale because postScale also scales the
					// offset. With left 50 and scale 2, the matrix translates by 25 and then
					// scales, so the drawable lands at 50.
					aMatrix.setTranslate(aContainer.left / scale, aContainer.top / scale);
					aMatrix.postScale(scale, scale);

					// With a matrix in use, the drawable keeps its intrinsic bounds and the matrix
					// positions and scales it.
					aContainer.set(0, 0, dw, dh);
				}

				aDrawable.setBounds(aContainer);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (aDrawable != null) {
			// The matrix flag is requested only when a matrix will be concatenated, so
			// restoreToCount undoes exactly the clip and any transform.
			final int saveCount = canvas.save(Canvas.CLIP_SAVE_FLAG | (aMatrix != null ? Canvas.MATRIX_SAVE_FLAG : 0));

			/* set the clipping */
			canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

			if (aMatrix != null) {
				canvas.concat(aMatrix);
			}

			aDrawable.draw(canvas);

			canvas.restoreToCount(saveCount);
		}
	}

	public void setImageDrawable(Drawable drawable) {
		if (aDrawable != drawable) {
			// Detaches the old drawable's callback and removes the filter this view set, so the
			// old drawable no longer invalidates this view or keeps the filter.
			if (aDrawable != null) {
				aDrawable.setCallback(null);

				if (aColorFilter != null) {
					aDrawable.clearColorFilter();
				}
			}

			aDrawable = drawable;

			if (aDrawable != null) {
				aDrawable.setCallback(this);

				// A color filter set on the view is carried over to every new drawable.
				if (aColorFilter != null) {
					aDrawable.setColorFilter(aColorFilter);
				}
			}

			/* this forces a correct layout, especially if flipping the drawable
			 * with a drawable without layout information */
			requestLayout();
			invalidate();
		}
	}

	public Drawable getDrawable() {
		return aDrawable;
	}

	public ColorFilter getColorFilter() {
		return aColorFilter;
	}

	public void setColorFilter(ColorFilter colorFilter) {
		if (aColorFilter != colorFilter) {
			aColorFilter = colorFilter;

			if (aDrawable != null) {
				if (colorFilter != null) {
					aDrawable.setColorFilter(colorFilter);
				} else {
					aDrawable.clearColorFilter();
				}
			}
		}
	}

	@Override
	public int getMaxWidth() {
		return mMaxWidth;
	}


	@Override
	public void setMaxWidth(int maxWidth) {
		// Values below -1 are clamped to -1 (unlimited).
		maxWidth = Math.max(-1, maxWidth);

		if (mMaxWidth != maxWidth) {
			mMaxWidth = maxWidth;

			requestLayout();
		}
	}

	@Override
	public int getMaxHeight() {
		return mMaxHeight;
	}


	@Override
	public void setMaxHeight(int maxHeight) {
		maxHeight = Math.max(-1, maxHeight);

		if (mMaxHeight != maxHeight) {
			mMaxHeight = maxHeight;

			requestLayout();
		}
	}

	/**
	 * Liefert, ob der Inhalt in die verfuegbaren Abmessungen eingepasst oder
	 * ueber diese Abmessungen hinaus skaliert wird.
	 *
	 * @return TRUE Inhalt wird eingepasst, FALSE Inhalt darf die Abmessungen
	 *         ueberschreiten
	 * @see #setAdjustViewBounds(boolean)
	 */
	public boolean isAdjustViewBounds() {
		return aAdjustViewBounds;
	}

	/**
	 * Schaltet das Einpassen des Inhalts in die verfuegbaren Abmessungen an oder aus
	 *
	 * @param adjustViewBounds
	 *            TRUE Abmessungen einhalten, FALSE ueber die Abmessungen
	 *            hinausgehend
	 * @see #isAdjustViewBounds()
	 */
	public void setAdjustViewBounds(boolean adjustViewBounds) {
		if (aAdjustViewBounds != adjustViewBounds) {
			aAdjustViewBounds = adjustViewBounds;

			requestLayout();
		}
	}
}
