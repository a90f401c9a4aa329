package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import de.evlator.ui.util.ViewUtil;

/**
 * Provides a FrameLayout that supports translation by a fraction
 * of its size via setXFraction/setYFraction.
 */
public class FrameLayout extends android.widget.FrameLayout implements IAnimatedFragmentViewGroup {
	/**
	 * Stored so the translation can be reapplied once the size is known.
	 */
	private float    aYFraction = 0;
	private float    aXFraction = 0;
	
	private ViewTreeObserver.OnPreDrawListener aPreDrawListenerX = null;
	private ViewTreeObserver.OnPreDrawListener aPreDrawListenerY = null;


	public FrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		ViewUtil.parseAttributes(this, attrs, defStyleAttr);
	}

	@TargetApi(21)
	public FrameLayout(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		ViewUtil.parseAttributes(this, attrs, defStyleAttr);
	}

	public FrameLayout(Context context) {
		this(context, null);
	}

	public FrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	public float getXFraction() {
		return(aXFraction);
	}
	
	@Override
	public float getYFraction() {
		return(aYFraction);
	}

	@Override
	public void setXFraction(float xFraction) {
		aXFraction = xFraction;
		
		// A width of 0 means the view is not laid out yet. Translation is deferred to the first
		// pre-draw. Only one listener is added, and it reapplies the latest fraction.
		if (getWidth() == 0) {
			if (aPreDrawListenerX == null) {
				/*
				 * We need to wait until the width of this view
				 * has been determined (i.e. after being added to
				 * the parent).
				 */
				aPreDrawListenerX = new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						// The listener removes itself and clears the field before recursing, so
						// a width still 0 registers a new one.
						getViewTreeObserver().removeOnPreDrawListener(aPreDrawListenerX);
						aPreDrawListenerX = null;
						setXFraction(aXFraction);
						return(true);
					}
				};
				// On listener callback we need to adjust the translation.
				getViewTreeObserver().addOnPreDrawListener(aPreDrawListenerX);
			} 
		} else {
			// Translation is the fraction times the current width. Example: 0.5 with a width of
			// 600 moves the view 300 px.
			setTranslationX(getWidth() * xFraction);
		}

	}

	@Override
	public void setYFraction(float yFraction) {
		aYFraction = yFraction;

		/*
		 * If the height was not set yet, we wait until
		 * the view has been added to its parent.
		 */
		if (getHeight() == 0) {
			if (aPreDrawListenerY == null) {
				aPreDrawListenerY = new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						getViewTreeObserver().removeOnPreDrawListener(aPreDrawListenerY);
						aPreDrawListenerY = null;
						setYFraction(aYFraction);
						return(true);
					}
				};
				// On listener callback we need to adjust the translation.
				getViewTreeObserver().addOnPreDrawListener(aPreDrawListenerY);
			}
		} else {
			// Same as the X case: the fraction times the current height.
			setTranslationY(getHeight() * yFraction);
		}
	}
}
