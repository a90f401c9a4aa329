package de.evlator.ui.animation;

import android.view.animation.Animation;

/**
 * Animation listener with empty callbacks, so that callers override only those they need.
 */
public abstract class AnimationAdapter implements Animation.AnimationListener {

  /**
   * Abstract only so that it must be subclassed; no method is left abstract.
   */
  @Override
  public void onAnimationStart (final Animation pAnimation) {
  }

  @Override
  public void onAnimationEnd (final Animation pAnimation) {
  }

  @Override
  public void onAnimationRepeat (final Animation pAnimation) {
  }
}
