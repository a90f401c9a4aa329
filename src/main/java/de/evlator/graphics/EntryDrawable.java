package de.evlator.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws the bitmap of a BitmapCache entry, or its 512x512 tiles laid out by columns, scaled to
 * the drawable's bounds. Drawn before the entry is loaded, it asks the cache to load it when its
 * flags say so (FLAG_ON_DRAW); the cache calls pulse() once the pixels are there.
 */
public class EntryDrawable extends Drawable {

	final BitmapCache aBitmapCache;
	final BitmapCache.Entry aEntry;
	final int aFlags;

	private final Paint aPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	private final Rect aSource = new Rect();
	private final Rect aTarget = new Rect();

	EntryDrawable(BitmapCache pBitmapCache, BitmapCache.Entry pEntry, int pFlags) {
		aBitmapCache = pBitmapCache;
		aEntry = pEntry;
		aFlags = pFlags;
	}

	@Override
	public void draw(Canvas pCanvas) {
		final Bitmap[] bitmaps;
		final int columns, width, height;
		// The fields are copied under the entry's lock so the loader cannot change them halfway
		// through; drawing itself happens outside the lock.
		synchronized (aEntry) {
			if (aEntry.state != BitmapCache.EntryState.LOADED) {
				if ((aFlags & BitmapCache.FLAG_ON_DRAW) != 0) {
					// Not loaded yet: a load is queued only with FLAG_ON_DRAW, and nothing is
					// drawn; pulse() redraws once the pixels arrive.
					aBitmapCache.enqueue(aEntry, this);
				}
				return;
			}
			bitmaps = aEntry.bitmaps;
			columns = aEntry.columns;
			width = aEntry.realWidth;
			height = aEntry.realHeight;
		}
		final Rect bounds = getBounds();
		if ((bitmaps == null) || (columns <= 0) || bounds.isEmpty()) {
			return;
		}
		// Scales from the entry's real pixel size to the bounds, e.g. a 1024 px wide image in 256
		// px wide bounds gives 0.25.
		final float scaleX = bounds.width() / (float) width;
		final float scaleY = bounds.height() / (float) height;
		for (int i = 0; i < bitmaps.length; i++) {
			final Bitmap bitmap = bitmaps[i];
			if ((bitmap == null) || bitmap.isRecycled()) {
				continue;
			}
			// Tiles are 512 px each and run row by row: with 3 columns, tile 4 starts at x 512, y
			// 512.
			final int x = (i % columns) * 512;
			final int y = (i / columns) * 512;
			aSource.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			// Each edge is rounded from its unscaled position, so full 512 px tiles share the
			// exact edge of their neighbour and leave no gaps.
			aTarget.set(bounds.left + Math.round(x * scaleX), bounds.top + Math.round(y * scaleY),
					bounds.left + Math.round((x + bitmap.getWidth()) * scaleX), bounds.top + Math.round((y + bitmap.getHeight()) * scaleY));
			pCanvas.drawBitmap(bitmap, aSource, aTarget, aPaint);
		}
	}

	/**
	 * Called by the cache on its pulse looper once the entry has changed, e.g. finished loading.
	 */
	public void pulse() {
		invalidateSelf();
	}

	@Override
	public int getIntrinsicWidth() {
		return aEntry.width;
	}

	@Override
	public int getIntrinsicHeight() {
		return aEntry.height;
	}

	@Override
	public void setAlpha(int pAlpha) {
		aPaint.setAlpha(pAlpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter pColorFilter) {
		aPaint.setColorFilter(pColorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return ((aEntry.flags & BitmapCache.ENTRY_FLAG_HAS_ALPHA) != 0) ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
	}
}
