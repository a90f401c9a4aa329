package de.evlator.ui.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import de.caltatec.gwo.R;
import de.evlator.gwo.model.GWOViewEnum;
import de.evlator.util.TypefaceCache;

/**
 * Static helpers for building and searching views, and for applying the ViewUtil styleable
 * attributes.
 */
public class ViewUtil {
	/**
	 * Creates a button with the given pAlphabetContent.
	 * 
	 * @param pCtx				The context in which this view shall be created
	 * @param pAlphabetContent	The alphabet content of this button
	 * @param pScrollToHeader	The tag which is set on the button
	 * @param pIsEnabled		If this button is enabled or not
	 * @param pBtnClickListener	The click listener which shall be attached to the button itself
	 * 
	 * @return The created button
	 */
	public static View createAlphabetGridButton(final Context pCtx,
			final String pAlphabetContent,
			final String pScrollToHeader, 
			final boolean pIsEnabled,
			final OnClickListener pBtnClickListener) {

		final Resources res = pCtx.getResources();
		final TextView btn = new TextView(pCtx);

		btn.setText(pAlphabetContent);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, res.getInteger(R.integer.int_alphabetGridButtonTextSize));
		btn.setEnabled(pIsEnabled);
		btn.setGravity(Gravity.CENTER);
		btn.setTextColor(res.getColor(R.color.white));
		btn.setTypeface(TypefaceCache.getAssetTypeface(pCtx, "DINEngschriftStd", Typeface.NORMAL));

		// The themed getDrawable overload exists only from Lollipop. Keeping it in a @TargetApi
		// method confines that call to newer releases.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setViewBackground_LOLLIPOP(pCtx, btn, R.drawable.alphabet_grid_element_bg);
		} else {
			btn.setBackground(res.getDrawable(R.drawable.alphabet_grid_element_bg));
		}

		btn.setTag(pScrollToHeader);
		btn.setOnClickListener(pBtnClickListener);
		// Disabled buttons are shown at half opacity on top of setEnabled(false).
		btn.setAlpha((pIsEnabled ? 1f : .5f));

		return btn;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void setViewBackground_LOLLIPOP(final Context pCtx, final View pView, final int pResourceId) {
		pView.setBackground(pCtx.getResources().getDrawable(pResourceId, pCtx.getTheme()));
	}

	private ViewUtil() {}

	/**
	 * Traverses the view hierarchy, beginning with the given root view element, to find a view with the given tag id and tag value.
	 *
	 * @param pRoot  The root view element from where the traversion begins.
	 * @param pKey   The tag id under which the tag value is stored. The id must be uniquely within the root view hierarchy
	 *               and shall be defined in the application resources as follows: <pre>&lt;item name="myTag" type="id" /&gt;</pre>
	 * @param pValue The value for the tag, compared by identity. If null, null is returned.
	 * @return The view in the view hierarchy with the given tag value or null.
	 */
	public static View findViewByTag(final View pRoot, final int pKey, final Object pValue) {
		// A null pValue returns null right away, so views without the tag are never matched.
		if (pRoot == null || pValue == null) return null;
		// The tag is compared with ==, so an equal but distinct object does not match.
		if (pRoot.getTag(pKey) == pValue) return pRoot;

		// The search is depth-first in child order, and the first match wins.
		if (pRoot instanceof ViewGroup) {
			View view;
			final ViewGroup group = (ViewGroup) pRoot;
			final int count = group.getChildCount();
			for (int i = 0; i < count; i++) {
				view = group.getChildAt(i);

				view = findViewByTag(view, pKey, pValue);

				if (view != null) return view;
			}
		}

		return null;
	}

	/**
	 * Traverses all view elements of the given input array and their children to find the first element in the view hierarchy,
	 * which is of the given class type or which extends it.
	 * @param pRoots An array of root view elements from where the traversion begins.
	 * @param pClazz The class type of the view element you are looking for.
	 * @param <T> The class type of the view element you are looking for.
	 * @return The first view element of the given class type or null.
	 */
	public static <T> T findViewByClass(final View[] pRoots, final Class<T> pClazz) {
		// Each root is searched fully, including its descendants, before the next root is checked.
		if (pRoots != null) {
			for (final View view : pRoots) {
				// A null entry in the array fails isInstance and is not a ViewGroup, so it is
				// skipped.
				if (pClazz.isInstance(view)) return (T) view;

				if (view instanceof ViewGroup) {
					final int count = ((ViewGroup) view).getChildCount();
					for (int i = 0; i < count; i++) {
						final T result = findViewByClass(((ViewGroup) view).getChildAt(i), pClazz);
						if (result != null) return result;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Traverses the view hierarchy, beginning with the given root view element, to find the first element in the
	 * view hierarchy, which is of the given class type or which extends it.
	 * @param pRoot The root view element from where the traversion begins.
	 * @param pClazz The class type of the view element you are looking for.
	 * @param <T> The class type of the view element you are looking for.
	 * @return The first view element of the given class type or null.
	 */
	public static <T> T findViewByClass(final View pRoot, final Class<T> pClazz) {
		final T result;

		// The root itself is checked before its children, so a matching ancestor is returned ahead
		// of a matching descendant.
		if (pClazz.isInstance(pRoot)) {
			result = (T) pRoot;
		} else if (pRoot instanceof ViewGroup) {
			final int count = ((ViewGroup) pRoot).getChildCount();
			T value = null;
			for (int i = 0; i < count; i++) {
				value = findViewByClass(((ViewGroup) pRoot).getChildAt(i), pClazz);
				if (value != null) break;
			}
			result = value;
		} else {
			result = null;
		}

		return result;
	}

	/**
	 * Reads the ViewUtil styleable from the attributes. When a view enum is set, it tags the view
	 * and fills an empty content description and empty text from the enum's text resource.
	 */
	public static void parseAttributes(final View pView, final AttributeSet pAttrs, final int pDefStyle) {
		final Context context = pView.getContext();
		final TypedArray attributes = context.obtainStyledAttributes(pAttrs, R.styleable.ViewUtil, pDefStyle, 0);
		final int count = attributes.getIndexCount();
		final GWOViewEnum[] viewEnums = GWOViewEnum.values();
		for (int i = 0; i < count; i++) {
			final int k = attributes.getIndex(i);
			switch (k) {
				// first attribute of the ViewUtil styleable: the view's GWOViewEnum ordinal
				case 0:
					// A missing or out-of-range ordinal indexes the values array directly and
					// throws ArrayIndexOutOfBoundsException, including the -1 default.
					final GWOViewEnum id = viewEnums[attributes.getInt(k, -1)];
					pView.setTag(R.id.gwoViewTag, id);
					// An existing, non-empty content description set in the layout is kept.
					if (pView.getContentDescription() == null || pView.getContentDescription().length() == 0) {
						pView.setContentDescription(context.getText(id.textResId));
					}
					// Text is filled only when empty, so text from the layout takes precedence.
					if (pView instanceof TextView && ((TextView) pView).length() == 0) {
						((TextView) pView).setText(id.textResId);
					}
					break;
			}
		}

		// The TypedArray must be recycled after use. No field is read after this point.
		attributes.recycle();
	}
}
