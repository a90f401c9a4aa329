/*
 * Button that can take a font from the app assets and can shrink its measured width to fit its
 * text. initButton reads the font style, font name and bounds flag from the Button styleable and
 * sets the typeface through TypefaceCache. It then hands the attributes to
 * ViewUtil.parseAttributes. When the flag is set and the width is AT_MOST, onMeasure first lets
 * super measure, then bounds the width by the widest text line and either measures again or
 * narrows the result, keeping top and bottom icons wide enough.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;

import de.caltatec.gwo.R;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.TypefaceCache;

public class Button extends android.widget.Button {
    /**
     * Set from the styleable in initButton and read in each onMeasure; stays false when the
     * attribute is absent.
     */
    private boolean aAdjustViewBounds;


    /*
     * Constructors
     */
    public Button(Context context) {
        this(context, null);
    }

    public Button(Context context, AttributeSet attrs) {
        // Passing buttonStyle as the default style attribute keeps the platform button look when
        // the XML names no style.
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public Button(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initButton(context, attrs, defStyle);
    }

    @TargetApi(21)
	public Button(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initButton(context, attrs, defStyle);
    }

    private void initButton(Context context, AttributeSet attrs, int defStyle) {
        // getIndex below returns indexes within R.styleable.Button, which the comparisons check;
        // defStyle lets values from a theme style count too.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Button, defStyle, 0);
        int l = a.getIndexCount();

        int theAttribute;
        int theFontStyle = 0;
        String theFont = null;

        for (int i=0; i<l; ++i) {
            theAttribute = a.getIndex(i);
            
            if (theAttribute == 1) {
                // adjust view bounds
                aAdjustViewBounds = a.getBoolean(theAttribute, false);
            } else if (theAttribute == 0) {
            	// font style
            	theFontStyle = a.getInt(theAttribute, 0);
            } else if (theAttribute == 2) {
            	// font asset name
            	theFont = a.getString(theAttribute);
            }
        }
        a.recycle();
        
        // The default typeface stays when no name is given or the cache returns null; the style is
        // passed along so setTypeface can fake bold or italic that the typeface lacks.
        if ((theFont != null) && (theFont.length() > 0)) {
        	final Typeface theTypeface = TypefaceCache.getAssetTypeface(context, theFont, theFontStyle);
        	if (theTypeface != null) {
        		this.setTypeface(theTypeface, theFontStyle);
        	}
        }
        
        // parse general view tags
        ViewUtil.parseAttributes(this, attrs, defStyle);
    }

    /* (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super runs first so that getLayout and getMeasuredWidth reflect this spec.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (aAdjustViewBounds) {
            // Only an AT_MOST width is narrowed; EXACTLY and UNSPECIFIED keep the width from
            // super.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                final Layout theLayout = getLayout();
                if (theLayout != null) {
                    // calculate size
                    int theMaxWidth = 0;
                    int j = theLayout.getLineCount();
                    for (int i=0; i<j; ++i) {
                    	// Line widths are fractional; rounding up keeps the bound from falling
                    	// below any line's width.
                    	theMaxWidth = (int) Math.max(theMaxWidth, Math.ceil(theLayout.getLineWidth(i)));
                    }
                    // Left and right icons count with the padding, as in the measured width.
                    theMaxWidth += getCompoundPaddingLeft()+getCompoundPaddingRight();

                    // When the widest line plus padding differs from the measured width, measure
                    // runs onMeasure again with that smaller AT_MOST bound.
                    if (theMaxWidth != getMeasuredWidth()) {
                    	// word wrap occurred!!!
                        measure(MeasureSpec.makeMeasureSpec(theMaxWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
                    } else {
                    	// check if icon is wider than text
                    	final Drawable[] theCompounds= getCompoundDrawables();
                    	if (theCompounds != null) {
                    		// we don't check left/right, as we need to set those variable
                    		// TODO: properly support left/right icons
                    		if (theCompounds[1] != null) {
                    			// top
                    			theMaxWidth = Math.max(theMaxWidth, theCompounds[1].getIntrinsicWidth());
                    		}
                    		if (theCompounds[3] != null) {
                    			// bottom
                    			theMaxWidth = Math.max(theMaxWidth, theCompounds[3].getIntrinsicWidth());
                    		}
                    	}

						if (theMaxWidth >= 0) {
							// check if something changed
							final int theWidth = MeasureSpec.getSize(widthMeasureSpec)-getCompoundPaddingLeft()-getCompoundPaddingRight();
							// Narrows only when the inner width of the spec exceeds the widest
							// content. Example: size 300 with compound paddings of 20 and 20 gives
							// 260, and a maximum of 120 sets the width to 20+120+20 = 160.
							if (theWidth > theMaxWidth) {
								// update layout
								setMeasuredDimension(getCompoundPaddingLeft()+theMaxWidth+getCompoundPaddingRight(), getMeasuredHeight());
							}
						}

                    }
                }
            }
        }
    }
}
