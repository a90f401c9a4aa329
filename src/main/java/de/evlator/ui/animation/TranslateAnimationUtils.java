/*
 * Slides a view fully off or back onto its place along one axis, by its own width or height. Each
 * move is a TranslateAnimation with absolute pixel offsets, started through AnimationUtils.animate
 * with its 250 ms default. A "move out" runs from zero offset to the distance, and a "move in"
 * runs from the distance back to zero. The MAP_TO_SCREEN flag adds the view's on-screen coordinate
 * to the distance.
 */
package de.evlator.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class TranslateAnimationUtils extends AnimationUtils {

  /**
   * NONE and DEFAULT both mean no flags. MAP_TO_SCREEN is the only bit the size helpers read.
   */
  public static final int NONE = 0;
  public static final int DEFAULT = 0;
  public static final int MAP_TO_SCREEN = 1 << 0;

  private TranslateAnimationUtils () {
    super ();
  }

  /**
   * Gives the width, plus the on-screen x when MAP_TO_SCREEN is set, and 0 for a null view.
   * Example: width 300 at screen x 40 gives 340.
   */
  private static int selectWidth (final View pView, int pFlags) {
    if (pView == null) return 0;
    int aOffset = 0;
    if ((pFlags & MAP_TO_SCREEN) != NONE) {
      final int aScreenXY[] = new int[2];
      pView.getLocationOnScreen (aScreenXY);
      aOffset += aScreenXY[0];
      pFlags &= ~MAP_TO_SCREEN;
    }
    // A width of 0 is taken as not laid out yet, so the measured width is used. If both are 0, the
    // view does not move.
    final boolean aIsLayouted = (pView.getWidth () > 0);
    return aIsLayouted ? pView.getWidth () + aOffset : pView.getMeasuredWidth () + aOffset;
  }

  /**
   * Works like selectWidth for vertical moves, using the height and the on-screen y.
   */
  private static int selectHeight (final View pView, int pFlags) {
    if (pView == null) return 0;
    int aOffset = 0;
    if ((pFlags & MAP_TO_SCREEN) != NONE) {
      final int aScreenXY[] = new int[2];
      pView.getLocationOnScreen (aScreenXY);
      aOffset += aScreenXY[1];
      pFlags &= ~MAP_TO_SCREEN;
    }
    final boolean aIsLayouted = (pView.getHeight () > 0);
    return aIsLayouted ? pView.getHeight () + aOffset : pView.getMeasuredHeight () + aOffset;
  }

  /**
   * Leaving from the north edge means travelling south, so this calls moveOutToSouth. The next
   * three "From" methods map to the opposite side the same way.
   */
  public static TranslateAnimation moveOutFromNorth (final View pView, final int pFlags, final Animation.AnimationListener pListener) {
    return moveOutToSouth (pView, pFlags, pListener);
  }

  public static TranslateAnimation moveOutFromEast (final View pView, final int pFlags, final Animation.AnimationListener pListener) {
    return moveOutToWest (pView, pFlags, pListener);
  }

  public static TranslateAnimation moveOutFromSouth (final View pView, final int pFlags, final Animation.AnimationListener pListener) {
    return moveOutToNorth (pView, pFlags, pListener);
  }

  public static TranslateAnimation moveOutFromWest (final View pView, final int pFlags, final Animation.AnimationListener pListener) {
    return moveOutToEast (pView, pFlags, pListener);
  }

  /**
   * The y delta goes from 0 to minus the height, so a 200 px tall view ends 200 px above its
   * place, since y grows downward.
   */
  public static TranslateAnimation moveOutToNorth (final View pView, final int pFlags, final Animation.AnimationListener pListener) {
    return animate (pView, pListener, new TranslateAnimation (0F, 0F, 0F, -selectHeight (pView, pFlags)));
  }

  public static TranslateAnimation moveOutToEast (final View pView, final int pFlags, final Animation.AnimationListener pListener) {
    return animate (pView, pListener, new TranslateAnimation (0F, selectWidth (pView, pFlags), 0F, 0F));
  }

  public static TranslateAnimation moveOutToSouth (final View pView, final int pFlags, final Animation.AnimationListener pListener) {
    return animate (pView, pListener, new TranslateAnimation (0F, 0F, 0F, selectHeight (pView, pFlags)));
  }

  public static TranslateAnimation moveOutToWest (final View pView, final int pFlags, final Animation.AnimationListener pListener) {
    return animate (pView, pListener, new TranslateAnimation (0F, -selectWidth (pView, pFlags), 0F, 0F));
  }

  /**
   * Entering from a side means travelling toward the opposite side, so each "moveInFrom" delegates
   * to the opposite "moveInTo". The pTop and pBottom overloads pass their extra distance along.
   */
  public static TranslateAnimation moveInFromNorth (final View pView, final int pFlags, final Animation.AnimationListener pListener) {
    return moveInToSouth (pView, pFlags, pListener);
  }

  public static TranslateAnimation moveInFromNorth (final View pView, final int pTop, final int pFlags, final Animation.AnimationListener pListener) {
    return moveInToSouth (pView, pTop, pFlags, pListener);
  }

  public static TranslateAnimation moveInFromEast (final View pView, final int pFlags, final Animation.AnimationListener pListener) {
    return moveInToWest (pView, pFlags, pListener);
  }

  public static TranslateAnimation moveInFromSouth (final View pView, final int pFlags, final Animation.AnimationListener pListener) {
    return moveInToNorth (pView, pFlags, pListener);
  }

  public static TranslateAnimation moveInFromSouth (final View pView, final int pBottom, final int pFlags, final Animation.AnimationListener pListener) {
    return moveInToNorth (pView, pBottom, pFlags, pListener);
  }

  public static TranslateAnimation moveInFromWest (final View pView, final int pFlags, final Animation.AnimationListener pListener) {
    return moveInToEast (pView, pFlags, pListener);
  }

  public static TranslateAnimation moveInToNorth (final View pView, final int pFlags, final Animation.AnimationListener pListener) {
    return moveInToNorth (pView, 0, pFlags, pListener);
  }

  /**
   * Starts the height plus pBottom below its place and ends at zero offset. Example: height 200
   * and pBottom 50 start the view 250 px lower.
   */
  public static TranslateAnimation moveInToNorth (final View pView, final int pBottom, final int pFlags, final Animation.AnimationListener pListener) {
    return animate (pView, pListener, new TranslateAnimation (0F, 0F, selectHeight (pView, pFlags) + pBottom, 0F));
  }

  public static TranslateAnimation moveInToEast (final View pView, final int pFlags, final Animation.AnimationListener pListener) {
    return animate (pView, pListener, new TranslateAnimation (-selectWidth (pView, pFlags), 0F, 0F, 0F));
  }

  public static TranslateAnimation moveInToSouth (final View pView, final int pFlags, final Animation.AnimationListener pListener) {
    return moveInToSouth (pView, 0, pFlags, pListener);
  }

  /**
   * Starts the height plus pTop above its place. Example: height 200 and pTop 30 give a start y of
   * -230.
   */
  public static TranslateAnimation moveInToSouth (final View pView, final int pTop, final int pFlags, final Animation.AnimationListener pListener) {
    return animate (pView, pListener, new TranslateAnimation (0F, 0F, -selectHeight (pView, pFlags) - pTop, 0F));
  }

  public static TranslateAnimation moveInToWest (final View pView, final int pFlags, final Animation.AnimationListener pListener) {
    return animate (pView, pListener, new TranslateAnimation (selectWidth (pView, pFlags), 0F, 0F, 0F));
  }
}
