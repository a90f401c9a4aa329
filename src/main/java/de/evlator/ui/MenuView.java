/*
 * Implements a collapsible menu group: the first child acts as a header whose click toggles the
 * visibility of all remaining children. Expanding a group collapses every sibling MenuView in the
 * same parent, and collapsing recurses into nested MenuView children, so opening one group closes
 * the others at its level. After a click-driven expansion, the next layout pass asks ancestors to
 * bring the whole group on screen.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import de.caltatec.gwo.R;

/**
 * Container for 1 to n children where the first child is an item that is always visible and every
 * further child is an item that is only visible when this view is not collapsed.
 */
public class MenuView extends android.widget.LinearLayout {

	/**
	 * Reused rectangle for requestRectangleOnScreen, allocated on first use.
	 */
	private Rect aRect;
	/**
	 * Read from the first attribute of the MenuView styleable, false by default; when false, all
	 * non-header children are hidden at inflation.
	 */
	private boolean aInitialExpanded;
	/**
	 * Set to true only by a header click; tells onLayout to bring the group on screen once the
	 * expansion has been laid out.
	 */
	private boolean aJustExpanded;

	public MenuView(final Context context) {
		this(context, null);
	}

	public MenuView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs, 0);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public MenuView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initialize(context, attrs, defStyle);
	}

	private void initialize(final Context pContext, final AttributeSet pAttributeSet, final int pDefStyle) {
		final TypedArray lTypedArray = pContext.obtainStyledAttributes(pAttributeSet, R.styleable.MenuView, pDefStyle, 0);
		aInitialExpanded = lTypedArray.getBoolean(0, false);
		lTypedArray.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// With a single child there is nothing to hide, so no click listener is attached either.
		int lCount = getChildCount();
		if (lCount > 1) {
			if (!aInitialExpanded) {
				for (int i = 1; i < lCount; i++) {
					getChildAt(i).setVisibility(View.GONE);
				}
			}
			View lMainView = getChildAt(0);
			lMainView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View pV) {
					onToggleCollapseExpand();
				}
			});
		}
	}

	private void onToggleCollapseExpand() {
		if (getChildCount() > 1) {
			// Child 1 stands for the whole group's state, since expand and collapse always switch
			// children 1 to n together.
			if (getChildAt(1).getVisibility() == View.GONE) {
				onExpand(true);
			} else {
				onCollapse();
			}
		}
	}

	private void onCollapse() {
		int lCount = getChildCount();
		if (lCount > 1) {
			aJustExpanded = false;
			// An already collapsed group is left alone, but aJustExpanded was still cleared above,
			// so a pending scroll request is dropped.
			if (getChildAt(1).getVisibility() == View.VISIBLE) {
				for (int i = 1; i < lCount; i++) {
					View lChildView = getChildAt(i);
					// Nested groups are collapsed as well, so they reappear collapsed when this
					// group is opened again.
					if (lChildView instanceof MenuView) {
						((MenuView) lChildView).onCollapse();
					}
					lChildView.setVisibility(View.GONE);
				}
				// The header falls back to the container's own selection state instead of staying
				// highlighted.
				getChildAt(0).setSelected(isSelected());
			}
		}
	}

	/**
	 * Programmatic expansion; unlike a header click, it does not scroll the group into view.
	 */
	public void expand() {
		onExpand(false);
	}

	private void onExpand(boolean pJustExpanded) {
		int lCount = getChildCount();
		if (lCount > 1) {
			if (getChildAt(1).getVisibility() == View.GONE) {
				for (int i = 1; i < lCount; i++) {
					getChildAt(i).setVisibility(View.VISIBLE);
				}
			}
			aJustExpanded = pJustExpanded;
			getChildAt(0).setSelected(true);
			ViewParent lParent = getParent();
			// Accordion behaviour: every other MenuView under the same parent is collapsed.
			if (lParent instanceof ViewGroup) {
				int pCount = ((ViewGroup) lParent).getChildCount();
				for (int i = 0; i < pCount; i++) {
					View lChild = ((ViewGroup) lParent).getChildAt(i);
					if ((lChild != this) && (lChild instanceof MenuView)) {
						((MenuView) lChild).onCollapse();
					}
				}
			}
		}
	}

	@Override
	public void setSelected(boolean pSelected) {
		// Mirrors the container's selected state onto the header child.
		super.setSelected(pSelected);
		if (getChildCount() > 0) {
			getChildAt(0).setSelected(pSelected);
		}
	}

	private Runnable aRequestOnScreenRunnable;

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (aJustExpanded) {
			Handler lHandler = getHandler();
			// When attached, the request is posted 30 ms later, replacing any earlier pending
			// post, so several layout passes in a row lead to one request using the final size.
			if (lHandler != null) {
				if (aRequestOnScreenRunnable == null) {
					aRequestOnScreenRunnable = new Runnable() {

						@Override
						public void run() {
							if (aJustExpanded) {
								aJustExpanded = false;
								if (aRect == null) {
									aRect = new Rect();
								}
								aRect.set(0, 0, getWidth(), getHeight());
								requestRectangleOnScreen(aRect, false);
							}
						}
					};
				}
				lHandler.removeCallbacks(aRequestOnScreenRunnable);
				lHandler.postDelayed(aRequestOnScreenRunnable, 30);
			} else {
				// Without a Handler, the request is made right away with immediate set to true,
				// using the bounds from this layout pass.
				aJustExpanded = false;
				if (aRect == null) {
					aRect = new Rect();
				}
				aRect.set(0, 0, r - l, b - t);
				requestRectangleOnScreen(aRect, true);
			}
		}
	}

}
