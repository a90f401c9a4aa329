/*
 * Static geometry helpers for touch and bitmap code. They compute straight-line and per-axis
 * distances between points and MotionEvent pointers, midpoints, and scale factors between two
 * sizes. They also trim transparent bitmap edges and pick a power-of-two decode sample size. Event
 * overloads without "Raw" read the pointer at getActionIndex in view coordinates, and "Raw"
 * overloads use getRawX and getRawY screen coordinates.
 */
package de.evlator.ui.util;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.MotionEvent;

public class GraphicUtils {

  private GraphicUtils () {
    super ();
  }

  public static float distance (final PointF pFirstPoint, final PointF pSecondPoint) {
    return distance (pFirstPoint.x, pFirstPoint.y, pSecondPoint.x, pSecondPoint.y);
  }

  public static float distance (final PointF pFirstPoint, final float pX, final float pY) {
    return distance (pFirstPoint.x, pFirstPoint.y, pX, pY);
  }

  public static float distance (final MotionEvent pEvent, final float pX, final float pY) {
    final int aIndex = pEvent.getActionIndex ();
    return distance (pEvent.getX (aIndex), pEvent.getY (aIndex), pX, pY);
  }

  public static float distanceRaw (final MotionEvent pEvent, final float pX, final float pY) {
    return distance (pEvent.getRawX (), pEvent.getRawY (), pX, pY);
  }

  public static float distance (final PointF pPosition, final MotionEvent pEvent) {
    final int aIndex = pEvent.getActionIndex ();
    return distance (pPosition.x, pPosition.y, pEvent.getX (aIndex), pEvent.getY (aIndex));
  }

  public static float distanceRaw (final PointF pPosition, final MotionEvent pEvent) {
    return distance (pPosition.x, pPosition.y, pEvent.getRawX (), pEvent.getRawY ());
  }

  /**
   * Euclidean distance. Example: (0, 0) and (3, 4) give sqrt(9 + 16) = 5.
   */
  public static float distance (final float pX1, final float pY1, final float pX2, final float pY2) {
    final float aX = pX1 - pX2;
    final float aY = pY1 - pY2;
    return (float)Math.abs (Math.sqrt (aX * aX + aY * aY));
  }

  /**
   * Absolute difference on one axis. Every distanceX and distanceY overload ends here.
   */
  public static float distance (final float pFirst, final float pSecond) {
    return Math.abs (pFirst - pSecond);
  }

  public static float distanceX (final PointF pFirstPoint, final PointF pSecondPoint) {
    return distance (pFirstPoint.x, pSecondPoint.x);
  }

  public static float distanceX (final PointF pFirstPoint, final MotionEvent pEvent) {
    return distance (pFirstPoint.x, pEvent.getX (pEvent.getActionIndex ()));
  }

  public static float distanceRawX (final PointF pFirstPoint, final MotionEvent pEvent) {
    return distance (pFirstPoint.x, pEvent.getRawX ());
  }

  public static float distanceX (final MotionEvent pEvent, final float pX) {
    return distance (pEvent.getX (pEvent.getActionIndex ()), pX);
  }

  public static float distanceX (final MotionEvent pEvent, final int pIndex, final float pX) {
    return distance (pEvent.getX (pIndex), pX);
  }

  public static float distanceRawX (final MotionEvent pEvent, final float pX) {
    return distance (pEvent.getRawX (), pX);
  }

  public static float distanceX (final PointF pFirstPoint, final float pX) {
    return distance (pFirstPoint.x, pX);
  }

  public static float distanceY (final PointF pFirstPoint, final PointF pSecondPoint) {
    return distance (pFirstPoint.y, pSecondPoint.y);
  }

  public static float distanceY (final PointF pFirstPoint, final MotionEvent pEvent) {
    return distance (pFirstPoint.y, pEvent.getY (pEvent.getActionIndex ()));
  }

  public static float distanceRawY (final PointF pFirstPoint, final MotionEvent pEvent) {
    return distance (pFirstPoint.y, pEvent.getRawY ());
  }

  public static float distanceY (final MotionEvent pEvent, final float pY) {
    return distance (pEvent.getY (pEvent.getActionIndex ()), pY);
  }

  public static float distanceRawY (final MotionEvent pEvent, final float pY) {
    return distance (pEvent.getRawY (), pY);
  }

  public static float distanceY (final PointF pFirstPoint, final float pY) {
    return distance (pFirstPoint.y, pY);
  }

  /**
   * Largest of the x gap, the y gap and the straight-line gap. Example: gaps 3 and 4 give max(3,
   * 4, 5) = 5.
   */
  public static float distanceMax (final PointF pFirstPoint, final MotionEvent pEvent) {
    return Math.max (Math.max (distanceX (pFirstPoint, pEvent), distanceY (pFirstPoint, pEvent)), distance (pFirstPoint, pEvent));
  }

  public static float distanceMaxRaw (final PointF pFirstPoint, final MotionEvent pEvent) {
    return Math.max (Math.max (distanceRawX (pFirstPoint, pEvent), distanceRawY (pFirstPoint, pEvent)), distanceRaw (pFirstPoint, pEvent));
  }

  /**
   * Span between the first two pointers. A single pointer gives 0.
   */
  public static float distance (final MotionEvent pEvent) {
    return pEvent.getPointerCount () > 1 ? distance (pEvent.getX (0), pEvent.getY (0), pEvent.getX (1), pEvent.getY (1)) : 0;
  }

  /**
   * Writes into pResult and returns it, so callers can reuse one PointF.
   */
  public static PointF center (final float pX1, final float pY1, final float pX2, final float pY2, final PointF pResult) {
    pResult.x = (pX1 + pX2) / 2;
    pResult.y = (pY1 + pY2) / 2;
    return pResult;
  }

  public static PointF center (final float pX1, final float pY1, final float pX2, final float pY2) {
    return center (pX1, pY1, pX2, pY2, new PointF ());
  }

  /**
   * With one pointer, the center is that pointer's own position.
   */
  public static PointF center (final MotionEvent pEvent, PointF pResult) {
    if (pEvent.getPointerCount () > 1)
      pResult = center (pEvent.getX (0), pEvent.getY (0), pEvent.getX (1), pEvent.getY (1), pResult);
    else {
      pResult.x = pEvent.getX ();
      pResult.y = pEvent.getY ();
    }
    return pResult;
  }

  public static PointF center (final MotionEvent pEvent) {
    return center (pEvent, new PointF ());
  }

  /**
   * For positive sizes, returns the smaller of width/targetWidth and height/targetHeight. Example:
   * 400x300 to 200x200 first gives 2, then 300/2 = 150 < 200, so the result is 1.5. Dividing the
   * source by 1.5 gives 267x200, which covers the target.
   */
  public static float measureScale (final float pWidth, final float pHeight, final float pTargetWidth, final float pTargetHeight) {
    float aResult = pWidth / pTargetWidth;
    if (pHeight / aResult < pTargetHeight) aResult = pHeight / pTargetHeight;
    return aResult;
  }

  public static float measureScale (final int pWidth, final int pHeight, final int pTargetWidth, final int pTargetHeight) {
    return measureScale ((float)pWidth, (float)pHeight, (float)pTargetWidth, (float)pTargetHeight);
  }

  public static float measureScale (final float pOption, final float pTarget) {
    return pOption / pTarget;
  }

  /**
   * measureScale clamped to at least 1. measureScaleDown clamps it to at most 1.
   */
  public static float measureScaleUp (final int pWidth, final int pHeight, final int pTargetWidth, final int pTargetHeight) {
    return Math.max (1, measureScale ((float)pWidth, (float)pHeight, (float)pTargetWidth, (float)pTargetHeight));
  }

  public static float measureScaleDown (final int pWidth, final int pHeight, final int pTargetWidth, final int pTargetHeight) {
    return Math.min (1, measureScale ((float)pWidth, (float)pHeight, (float)pTargetWidth, (float)pTargetHeight));
  }

  /**
   * Keeps the larger ratio instead. Example: 400x300 to 200x200 keeps 2, since 300/2 = 150 is not
   * above 200. Dividing by 2 gives 200x150, which fits inside the target.
   */
  public static float measureScaleOverscan (final float pWidth, final float pHeight, final float pTargetWidth, final float pTargetHeight) {
    float aResult = pWidth / pTargetWidth;
    if (pHeight / aResult > pTargetHeight) aResult = pHeight / pTargetHeight;
    return aResult;
  }

  public static float measureScaleOverscan (final int pWidth, final int pHeight, final int pTargetWidth, final int pTargetHeight) {
    return measureScaleOverscan ((float)pWidth, (float)pHeight, (float)pTargetWidth, (float)pTargetHeight);
  }

  public static float spacing (float x, float y, float x2, float y2) {
    x -= x2;
    y -= y2;
    return (float)Math.sqrt (x * x + y * y);
  }


  /**
   * Trims fully transparent outer rows and columns. Rows go first, then columns within the
   * remaining rows, and a pixel counts when its alpha byte is non-zero. A trimmed copy is returned
   * and the input recycled, while a wholly transparent bitmap is recycled and gives null. Example:
   * 10x10 with visible pixels only in rows 2 to 7 and columns 3 to 5 yields 3x6.
   */
  public static Bitmap cropBitmapByAlpha (Bitmap pBitmap) {
    if (pBitmap.hasAlpha ()) {
      int left = 0, top = 0, right = pBitmap.getWidth (), bottom = pBitmap.getHeight ();
      boolean aTransparent = true;
      // calculate offsets: strip fully transparent rows and columns from each side
      for (; aTransparent && top < bottom; top += aTransparent ? 1 : 0)
        for (int i = left; i < right; ++i)
          if ((pBitmap.getPixel (i, top) & 0xFF000000) != 0x00000000) {
            aTransparent = false;
            break;
          }
      aTransparent = true;
      for (; aTransparent && top < bottom; bottom -= aTransparent ? 1 : 0)
        for (int i = left; i < right; ++i)
          if ((pBitmap.getPixel (i, bottom - 1) & 0xFF000000) != 0x00000000) {
            aTransparent = false;
            break;
          }
      aTransparent = true;
      for (; aTransparent && left < right; left += aTransparent ? 1 : 0)
        for (int i = top; i < bottom; ++i)
          if ((pBitmap.getPixel (left, i) & 0xFF000000) != 0x00000000) {
            aTransparent = false;
            break;
          }
      aTransparent = true;
      for (; aTransparent && left < right; right -= aTransparent ? 1 : 0)
        for (int i = top; i < bottom; ++i)
          if ((pBitmap.getPixel (right - 1, i) & 0xFF000000) != 0x00000000) {
            aTransparent = false;
            break;
          }
      // With nothing trimmed, the input is returned unrecycled.
      if (left != 0 || top != 0 || right != pBitmap.getWidth () || bottom != pBitmap.getHeight ()) {
        if (left != right && top != bottom) try {
          // createBitmap runs before the finally block, so the copy exists before the source is
          // recycled.
          final Bitmap aResult = Bitmap.createBitmap (pBitmap, left, top, right - left, bottom - top);
          return aResult;
        } finally {
          pBitmap.recycle ();
        }
        else try {
          return null;
        } finally {
          pBitmap.recycle ();
        }
      }
    }
    return pBitmap;
  }

  /**
   * Takes the larger integer ratio of source to target, rounded down to a power of two. It returns
   * 1 if any size is not positive or the ratio is below 2. Example: target 100x100 and source
   * 1000x600 give max(10, 6) = 10, which becomes 8.
   */
  public static int calculateBitmapSampleSize (final int pTargetWidth, final int pTargetHeight, final int pSourceWidth, final int pSourceHeight) {
    int i = 1;
    if (pTargetWidth > 0 && pTargetHeight > 0 && pSourceWidth > 0 && pSourceHeight > 0) {
      i = Math.max (pSourceWidth / pTargetWidth, pSourceHeight / pTargetHeight);
      if (i > 1) {
        // keep only the highest set bit
        int inSampleSize = Integer.MIN_VALUE;
        // The arithmetic shift grows a block of ones down from bit 31 until it meets i's highest
        // set bit. ANDing then keeps only that bit, so 10 (1010) becomes 8.
        for (; (inSampleSize & i) == 0; inSampleSize >>= 1) {
          // nothing to do
        }
        i = inSampleSize & i;
      } else
        i = 1;
    }
    return i;
  }
}
