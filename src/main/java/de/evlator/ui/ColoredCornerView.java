/*
 * ViewGroup that stretches every child over its full area and always draws an L-shaped marker over
 * them at the top left: one bar along the top and one down the left side. Each bar is filled with
 * a red-to-blue gradient that runs along its length. The constructor builds both gradients over a
 * unit length, onLayout scales them to the view height, and dispatchDraw clips to each bar in turn
 * and paints it.
 */
package de.evlator.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.ViewGroup;

import de.caltatec.gwo.R;
import de.evlator.ui.util.MetricUtil;

public class ColoredCornerView extends ViewGroup {
	// members
	Rect  aHorizontalLine = new Rect();
	Rect  aVerticalLine = new Rect();
	Shader aShaderHor;
	Shader aShaderVer;
	Paint aPaintVer = new Paint();
	Paint aPaintHor = new Paint();
	int aHeight;
	
		
	float aGradiantFlow[] = {0.f,1.f};
	static final int LINE_WIDTH = 2; // in dp
	/**
	 * Replaced in the constructor by LINE_WIDTH converted to px; it is the thickness of both bars.
	 */
	int aColorMarkerWidth = 1;  		//  in px
	int aTileBorder = 0;  		//  in px

	int aGradiantColors[];
	boolean aColorSet = true;

	public ColoredCornerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		aColorMarkerWidth = MetricUtil.dpToPx(LINE_WIDTH, getContext());
		aGradiantColors = new int[2];

		aGradiantColors[0] = context.getResources().getColor(R.color.red);
		aGradiantColors[1] = context.getResources().getColor(R.color.blue);

		// create linear gradient shader over a unit length; onLayout stretches it to the height
			aShaderHor = new LinearGradient(0.f, 0.f, 1.f, 0.f,  aGradiantColors, aGradiantFlow,
					Shader.TileMode.CLAMP);
			aShaderVer = new LinearGradient(0.f, 0.f, 0.f,  1.f, aGradiantColors, aGradiantFlow,
					Shader.TileMode.CLAMP);
			
		aPaintHor.setShader(aShaderHor);
		aPaintVer.setShader(aShaderVer);
	}

	public ColoredCornerView(Context context) {
		this(context, null);
	}

	public ColoredCornerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		aHeight = getHeight();
		// The gradients run along the bars, whose length is the height.
		Matrix scale = new Matrix();
		// Scaling both axes does no harm, as each gradient varies along one axis only. Example: a
		// height of 80 with no border maps the unit gradient to 0..80 px, so blue is reached at
		// the end of the bar.
		scale.setScale(aHeight - aTileBorder, aHeight - aTileBorder);
		aShaderHor.setLocalMatrix(scale);
		aShaderVer.setLocalMatrix(scale);

		// The children fill the view, and the corner is drawn over them.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, right - left, bottom - top);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
			// The top bar also ends at the height, not the width, so both arms have the same
			// length; for instance a height of 80 with 4 px bars gives (0,0,80,4).
			aHorizontalLine.set(aTileBorder, aTileBorder, aHeight-aTileBorder, aColorMarkerWidth + aTileBorder);
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			canvas.clipRect(aHorizontalLine);
			canvas.drawPaint(aPaintHor);
			canvas.restore(); 
			
			aVerticalLine.set(aTileBorder, aTileBorder, aColorMarkerWidth + aTileBorder, aHeight-aTileBorder);
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			canvas.clipRect(aVerticalLine);
			canvas.drawPaint(aPaintVer);
			canvas.restore();
	}


}
