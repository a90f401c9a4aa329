package de.evlator.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * An image view that, with recycling enabled, recycles the bitmap it showed once another one
 * replaces it, so that pages of large images do not pile up in memory.
 */
public class ImageView extends android.widget.ImageView {

	private boolean aRecycleEnabled;
	private Bitmap aBitmap;

	public ImageView(Context context) {
		this(context, null);
	}

	public ImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRecycleEnabled(boolean pEnabled) {
		aRecycleEnabled = pEnabled;
	}

	@Override
	public void setImageBitmap(Bitmap pBitmap) {
		final Bitmap previous = aBitmap;
		aBitmap = pBitmap;
		// The new bitmap is shown before the old one is recycled, so a recycled bitmap is never on
		// screen.
		super.setImageBitmap(pBitmap);
		// Setting the same bitmap again keeps it alive.
		if (aRecycleEnabled && (previous != null) && (previous != pBitmap)) {
			previous.recycle();
		}
	}
}
