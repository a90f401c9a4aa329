/*
 * Picks one child drawable by the Drawable level. current() turns the level into an index, and
 * only that child is drawn and asked for opacity. Bounds, alpha and colour filter go to every
 * child, so whichever one a later level selects is already sized and styled.
 */
package de.evlator.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Holds one drawable per scale level and draws the one that the current level selects (level 0
 * the first, levels past the end the last).
 */
public class ScaleLevelDrawable extends Drawable {

	private final Drawable[] aDrawables;

	public ScaleLevelDrawable(Drawable... pDrawables) {
		aDrawables = pDrawables;
	}

	/**
	 * Returns the array the constructor was given, not a copy, so changing its slots changes what
	 * is drawn.
	 */
	public Drawable[] getDrawables() {
		return aDrawables;
	}

	private Drawable current() {
		// Levels beyond the last index are clamped: three drawables at level 5 give index min(5,
		// 2) = 2. An empty array gives null, so draw paints nothing and getOpacity reports
		// TRANSPARENT.
		return (aDrawables.length == 0) ? null : aDrawables[Math.min(getLevel(), aDrawables.length - 1)];
	}

	@Override
	public void draw(Canvas pCanvas) {
		final Drawable drawable = current();
		if (drawable != null) {
			drawable.draw(pCanvas);
		}
	}

	@Override
	protected void onBoundsChange(Rect pBounds) {
		for (Drawable drawable : aDrawables) {
			drawable.setBounds(pBounds);
		}
	}

	@Override
	protected boolean onLevelChange(int pLevel) {
		invalidateSelf();
		// Returning true reports the level change as visible, together with the invalidateSelf
		// above, so the newly selected child gets drawn.
		return true;
	}

	@Override
	public void setAlpha(int pAlpha) {
		for (Drawable drawable : aDrawables) {
			drawable.setAlpha(pAlpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter pColorFilter) {
		for (Drawable drawable : aDrawables) {
			drawable.setColorFilter(pColorFilter);
		}
	}

	@Override
	public int getOpacity() {
		final Drawable drawable = current();
		return (drawable == null) ? PixelFormat.TRANSPARENT : drawable.getOpacity();
	}
}
