/*
 * ViewGroup that stretches every child over its full area and, while selected, draws a thin frame
 * over them on all four edges. onLayout caches the width and height and builds a vertical gradient
 * from light to dark orange for that height. dispatchDraw then fills each edge strip with that
 * gradient after the children are drawn.
 */
package de.evlator.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.ViewGroup;

import de.caltatec.gwo.R;
import de.evlator.ui.util.MetricUtil;

public class ColoredBorderView extends ViewGroup {
	// members
	Rect  aLine = new Rect();
	Shader aShader;
	Paint aPaint = new Paint();
	int aHeight;
	int aWidth;
		
	float aGradiantFlow[] = {0.f,1.f};
	static final int LINE_WIDTH = 1; // in dp
	/**
	 * Replaced in the constructor by LINE_WIDTH converted to px; it is the thickness of each
	 * strip.
	 */
	int aColorMarkerWidth = 1;  		//  in px
	/**
	 * Inset of the frame from every edge of the view, in px.
	 */
	int aTileBorder = 0;  		//  in px

	int aGradiantColors[];

	public ColoredBorderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		aColorMarkerWidth = MetricUtil.dpToPx(LINE_WIDTH, getContext());
		aGradiantColors = new int[2];

		aGradiantColors[0] = context.getResources().getColor(R.color.light_orange);
		aGradiantColors[1] = context.getResources().getColor(R.color.dark_orange);
	}

	public ColoredBorderView(Context context) {
		this(context, null);
	}

	public ColoredBorderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		// Cached because dispatchDraw places the strips from these values.
		aHeight = getHeight();
		aWidth  = getWidth();
		
		// create linear gradient shader
		aShader = new LinearGradient(0.f, 0.f, 0.f, aHeight ,  aGradiantColors, aGradiantFlow,
				Shader.TileMode.CLAMP);
		aPaint.setShader(aShader);

		// The children fill the frame, which is drawn over them.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, right - left, bottom - top);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (isSelected()){
			// Each edge is drawn by clipping to its strip, filling the clip with the gradient
			// paint and restoring. Example: a 100x60 view with 2 px strips and no inset gets a top
			// strip of (0,0,100,2).
			aLine.set(aTileBorder, aTileBorder, aWidth-aTileBorder, aColorMarkerWidth + aTileBorder);
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			canvas.clipRect(aLine);
			canvas.drawPaint(aPaint);
			canvas.restore(); 
			// Bottom strip, for instance (0,58,100,60) in that example.
			aLine.set(aTileBorder, aHeight-aTileBorder-aColorMarkerWidth, aWidth-aTileBorder, aHeight-aTileBorder);
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			canvas.clipRect(aLine);
			canvas.drawPaint(aPaint);
			canvas.restore();
			aLine.set(aTileBorder, aTileBorder, aColorMarkerWidth + aTileBorder, aHeight-aTileBorder);
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			canvas.clipRect(aLine);
			canvas.drawPaint(aPaint);
			canvas.restore();
			aLine.set(aWidth-aColorMarkerWidth-aTileBorder, aTileBorder, aWidth-aTileBorder, aHeight-aTileBorder);
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			canvas.clipRect(aLine);
			canvas.drawPaint(aPaint);
			canvas.restore();
		}
	}


}
