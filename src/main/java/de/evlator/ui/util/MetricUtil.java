package de.evlator.ui.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

/**
 * Unit conversions and per-Context caches of the screen's smaller and larger physical side in
 * pixels.
 */
public class MetricUtil {
	/**
	 * The WeakHashMap keys let cached Contexts be garbage collected. Both maps are filled together
	 * by either measure method.
	 */
	private static WeakHashMap<Context, Integer> aSmallestScreenSize = null;
	private static WeakHashMap<Context, Integer> aLargestScreenSize = null;

	/**
	 * Converts a <code>dp</code> value to the corresponding pixel size w.r.t. the supplied context.
	 *
	 * @param pDpSize the dp-size value
	 * @param pContext the {@link Context} to use the display's density size
	 * @return the pixel size
	 *
	 * @see #dpToPx(int, android.util.DisplayMetrics)
	 */
	public static int dpToPx(final int pDpSize, final Context pContext) {
		final Resources r = pContext.getResources();
		final DisplayMetrics dm = r.getDisplayMetrics();
		
		return dpToPx(pDpSize, dm);
	}

	/**
	 * Converts a <code>dp</code> value to the corresponding pixel size w.r.t. the supplied display's metrics.
	 *
	 * @param pDpSize the dp-size value
	 * @param pMetrics the metrics of a given display
	 *
	 * @return the pixel size
	 *
	 * @see #dpToPx(int, android.content.Context)
	 */
	public static int dpToPx(final int pDpSize, final DisplayMetrics pMetrics) {
		// Rounds to the nearest pixel. Example: 3 dp at density 1.5 is 4.5, which rounds to 5.
		return Math.round(pDpSize * pMetrics.density);
	}

	/**
	 * Converts a <code>dp</code> value to the corresponding pixel size w.r.t. the supplied context.
	 *
	 * @param pDpSize the dp-size value
	 * @param pContext the {@link Context} to use the display's density size
	 * @return the pixel size
	 *
	 * @see #dpToPx(float, android.util.DisplayMetrics)
	 */
	public static int dpToPx(final float pDpSize, final Context pContext) {
		return dpToPx(pDpSize, pContext.getResources().getDisplayMetrics());
	}

	/**
	 * Converts a <code>dp</code> value to the corresponding pixel size w.r.t. the supplied display's metrics.
	 *
	 * @param pDpSize the dp-size value
	 * @param pMetrics the metrics of a given display
	 *
	 * @return the pixel size
	 *
	 * @see #dpToPx(float, android.content.Context)
	 */
	public static int dpToPx(final float pDpSize, final DisplayMetrics pMetrics) {
		return Math.round(pMetrics.density * pDpSize);
	}

	/**
	 * Converts a <code>pt</code> value to the corresponding pixel size w.r.t. the supplied context.
	 *
	 * @param pPtSize the pt-size value
	 * @param pContext the {@link Context} to use the display's density size
	 * @return the pixel size
	 *
	 * @see #ptToPx(float, android.util.DisplayMetrics)
	 */
	public static float ptToPx(final float pPtSize, final Context pContext) {
		return ptToPx(pPtSize, pContext.getResources().getDisplayMetrics());
	}

	/**
	 * Converts a <code>pt</code> value to the corresponding pixel size w.r.t. the supplied display's metrics.
	 *
	 * @param pPtSize the pt-size value
	 * @param pMetrics the metrics of a given display
	 *
	 * @return the pixel size
	 *
	 * @see #ptToPx(float, android.content.Context)
	 */
	public static float ptToPx(final float pPtSize, final DisplayMetrics pMetrics) {
		// A point is 1/72 inch, so pixels equal dpi times pt divided by 72. Example: 12 pt at 320
		// dpi gives 53.33 px, not rounded.
		return (pMetrics.densityDpi * pPtSize) / 72;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static int measureSmallestScreenSize(Context pContext) {
		int mRet;
		
		// The lock is on the given Context, so calls with different Contexts can run at once and
		// share the static maps without a common lock.
		synchronized(pContext) {
			if(aSmallestScreenSize == null) {
				aSmallestScreenSize = new WeakHashMap<Context, Integer>();
			}
			
			if(aLargestScreenSize == null) {
				aLargestScreenSize = new WeakHashMap<Context, Integer>();
			}
			
			Integer mScreenSize = aSmallestScreenSize.get(pContext);
			
			// -1 means unknown. It is returned when no WindowManager is available, and that case
			// caches nothing, so the next call measures again.
			if(mScreenSize == null || mScreenSize == -1) {
				mRet = -1;

				WindowManager mWM = (WindowManager)pContext.getSystemService(Context.WINDOW_SERVICE);

				if(mWM != null) {
					DisplayMetrics mDspMetrics = pContext.getResources().getDisplayMetrics();
					Display mDisplay = mWM.getDefaultDisplay();
					Point p = new Point();

                    // On API 17 and up getRealSize includes system decorations such as the
                    // navigation bar.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						mDisplay.getRealSize(p);
					} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						// getRawWidth and getRawHeight are looked up by reflection. Any failure
						// falls back to getSize.
						try {
							Method mGetRawW = Display.class.getMethod("getRawWidth");
							Method mGetRawH = Display.class.getMethod("getRawHeight");
							
							p.x = (Integer) mGetRawW.invoke(mDisplay);
							p.y = (Integer) mGetRawH.invoke(mDisplay);
						
						} catch(Throwable t) {
							mDisplay.getSize(p);
						}
					} else {
						p.x = mDisplay.getWidth();
						p.y = mDisplay.getHeight();
					}

					// Orientation comes from the resource display metrics, not from the raw size.
					// The side along the current short axis is stored as smallest.
					if(mDspMetrics.widthPixels > mDspMetrics.heightPixels) {
						// Both caches are written here, so a later measureLargestScreenSize call
						// for the same Context reads the cached value.
						aSmallestScreenSize.put(pContext, p.y);
						aLargestScreenSize.put(pContext, p.x);
						
						mRet = p.y;
					} else {
						aSmallestScreenSize.put(pContext, p.x);
						aLargestScreenSize.put(pContext, p.y);
						
						mRet = p.x;
					}
				}
			} else {
				// A cached value is kept for the Context's lifetime, so a change in orientation or
				// display is not picked up.
				mRet = mScreenSize;
			}
		}
		
		return mRet;
	}

	/**
	 * Mirror of measureSmallestScreenSize that returns the larger side. It shares the same caches
	 * and the same -1 rule.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static int measureLargestScreenSize(Context pContext) {
		int mRet;
		
		synchronized(pContext) {
			if(aSmallestScreenSize == null) {
				aSmallestScreenSize = new WeakHashMap<Context, Integer>();
			}
			
			if(aLargestScreenSize == null) {
				aLargestScreenSize = new WeakHashMap<Context, Integer>();
			}
			
			Integer mScreenSize = aLargestScreenSize.get(pContext);
			
			if(mScreenSize == null || mScreenSize == -1) {
				mRet = -1;

				WindowManager mWM = (WindowManager)pContext.getSystemService(Context.WINDOW_SERVICE);

				if(mWM != null) {
					DisplayMetrics mDspMetrics = pContext.getResources().getDisplayMetrics();
					Display mDisplay = mWM.getDefaultDisplay();
					Point p = new Point();

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						mDisplay.getRealSize(p);
					} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						try {
							Method mGetRawW = Display.class.getMethod("getRawWidth");
							Method mGetRawH = Display.class.getMethod("getRawHeight");
							
							p.x = (Integer) mGetRawW.invoke(mDisplay);
							p.y = (Integer) mGetRawH.invoke(mDisplay);
						
						} catch(Throwable t) {
							mDisplay.getSize(p);
						}
					} else {
						p.x = mDisplay.getWidth();
						p.y = mDisplay.getHeight();
					}

					if(mDspMetrics.widthPixels > mDspMetrics.heightPixels) {
						aSmallestScreenSize.put(pContext, p.y);
						aLargestScreenSize.put(pContext, p.x);
						
						mRet = p.x;
					} else {
						aSmallestScreenSize.put(pContext, p.x);
						aLargestScreenSize.put(pContext, p.y);
						
						mRet = p.y;
					}
				}
			} else {
				mRet = mScreenSize;
			}
		}
		
		return mRet;
	}
	
	private MetricUtil() {
	}
}
