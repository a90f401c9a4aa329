/*
 * Adds size-relative translation to RelativeLayout through the IAnimatedFragmentViewGroup fraction
 * properties. Each setter records the fraction and, if the layout already has a width or height,
 * translates by fraction times that size. Otherwise a self-removing pre-draw listener waits until
 * just before drawing and calls the setter again with the most recent fraction.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import de.evlator.ui.util.ViewUtil;

public class RelativeLayout extends android.widget.RelativeLayout implements IAnimatedFragmentViewGroup {

	/**
	 * Kept separately from the translation so the getters report the requested fraction even
	 * before layout.
	 */
	private float aYFraction = 0f;
	private float aXFraction = 0f;

	/**
	 * One pending listener per axis at most; null whenever no deferred translation is outstanding.
	 */
	private ViewTreeObserver.OnPreDrawListener aPreDrawListenerX = null;
	private ViewTreeObserver.OnPreDrawListener aPreDrawListenerY = null;

	public RelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewUtil.parseAttributes(this, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public RelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		ViewUtil.parseAttributes(this, attrs, defStyleAttr);
	}

	public RelativeLayout(Context context) {
		this(context, null);
	}

	public RelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	public float getXFraction() {
		return aXFraction;
	}

	@Override
	public float getYFraction() {
		return aYFraction;
	}

	@Override
	public void setXFraction(float pFraction) {
		aXFraction = pFraction;

		// Before the first layout the width is 0, which would turn any fraction into no
		// translation.
		if (getWidth() == 0) {
			if (aPreDrawListenerX == null) {
				aPreDrawListenerX = new ViewTreeObserver.OnPreDrawListener() {
					// trick to impl setXFraction(float) without knowing our width beforehand
					@Override
					public boolean onPreDraw() {
						// Unregistering and nulling first lets the recursive call register a new
						// listener if the size is still zero.
						getViewTreeObserver().removeOnPreDrawListener(aPreDrawListenerX);
						aPreDrawListenerX = null;
						setXFraction(aXFraction);
						return true;
					}
				};
				getViewTreeObserver().addOnPreDrawListener(aPreDrawListenerX);
			}
		} else {
			// Example: width 300 and fraction 1 give translation 300, shifting the layout right by
			// exactly its width.
			float translationX = getWidth() * aXFraction;
			setTranslationX(translationX);
		}
	}

	@Override
	public void setYFraction(float pFraction) {
		aYFraction = pFraction;

		if (getHeight() == 0) {
			if (aPreDrawListenerY == null) {
				aPreDrawListenerY = new ViewTreeObserver.OnPreDrawListener() {
					// trick to impl setYFraction(float) without knowing our height beforehand
					@Override
					public boolean onPreDraw() {
						getViewTreeObserver().removeOnPreDrawListener(aPreDrawListenerY);
						aPreDrawListenerY = null;
						setYFraction(aYFraction);
						return true;
					}
				};
				getViewTreeObserver().addOnPreDrawListener(aPreDrawListenerY);
			}
		} else {
			// Height 200 and fraction -1 give translation -200, moving the layout up by its full
			// height.
			float translationY = getHeight() * pFraction;
			setTranslationY(translationY);
		}
	}
}
