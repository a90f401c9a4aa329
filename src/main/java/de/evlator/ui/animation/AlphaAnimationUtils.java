/*
 * Static shortcuts build a full fade-in (alpha 0 to 1) or fade-out (1 to 0) and pass it to
 * AnimationUtils.animate, which sets the duration and starts it on the view at once. Overloads
 * without a duration use that helper's 250 ms default.
 */
package de.evlator.ui.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AlphaAnimationUtils extends AnimationUtils {

  /**
   * Private, so the class is used only through its static methods.
   */
  private AlphaAnimationUtils () {
    super ();
  }

  public static AlphaAnimation fadeIn (final View pView, final Animation.AnimationListener pListener, final long pDuration) {
    return animate (pView, pListener, new AlphaAnimation (0F, 1F), pDuration);
  }

  public static AlphaAnimation fadeIn (final View pView, final Animation.AnimationListener pListener) {
    return animate (pView, pListener, new AlphaAnimation (0F, 1F));
  }

  public static AlphaAnimation fadeOut (final View pView, final Animation.AnimationListener pListener, final long pDuration) {
    return animate (pView, pListener, new AlphaAnimation (1F, 0F), pDuration);
  }

  public static AlphaAnimation fadeOut (final View pView, final Animation.AnimationListener pListener) {
    return animate (pView, pListener, new AlphaAnimation (1F, 0F));
  }
}
