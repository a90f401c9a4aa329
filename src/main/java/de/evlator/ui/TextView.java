/*
 * At construction, reads a custom font asset name and text style from the view's attributes. When
 * the cache returns a typeface, it is applied, and then the attributes go to ViewUtil for the
 * shared view tags.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import de.caltatec.gwo.R;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.TypefaceCache;

/**
 * A text view that reads a custom font asset and style like {@link Button}, and the general view
 * tags of {@link ViewUtil}.
 */
public class TextView extends android.widget.TextView {

    public TextView(Context context) {
        this(context, null);
    }

    public TextView(Context context, AttributeSet attrs) {
        // The platform's text view style is passed as the default, so themed text defaults still
        // apply to views inflated from XML.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTextView(context, attrs, defStyle);
    }

    private void initTextView(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextView, defStyle, 0);
        int theFontStyle = a.getInt(R.styleable.TextView_android_textStyle, 0);
        String theFont = a.getString(R.styleable.TextView_customFont);
        // The TypedArray is recycled as soon as the two values have been copied out of it.
        a.recycle();

        // A missing or empty customFont leaves the typeface that the platform attributes set.
        if ((theFont != null) && (theFont.length() > 0)) {
            final Typeface theTypeface = TypefaceCache.getAssetTypeface(context, theFont, theFontStyle);
            if (theTypeface != null) {
                // The style is passed as well, so the platform can fake bold or italic when the
                // asset typeface lacks that style.
                this.setTypeface(theTypeface, theFontStyle);
            }
        }

        ViewUtil.parseAttributes(this, attrs, defStyle);
    }
}
