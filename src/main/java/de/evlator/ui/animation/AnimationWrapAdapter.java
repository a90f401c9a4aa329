/*
 * Lets a listener add its own work around another listener. A subclass overrides a callback, such
 * as PrefetchAnimationDelegate does for start and end, and calls super to forward it.
 */
package de.evlator.ui.animation;

import android.view.animation.Animation;

/**
 * Forwards every callback to the wrapped listener, which may be null.
 */
public class AnimationWrapAdapter implements Animation.AnimationListener {

  /**
   * With a null parent, every callback is accepted and dropped.
   */
  private final Animation.AnimationListener mParent;

  public AnimationWrapAdapter (final Animation.AnimationListener pParent) {
    mParent = pParent;
  }

  @Override
  public void onAnimationStart (final Animation pAnimation) {
    if (mParent != null) mParent.onAnimationStart (pAnimation);
  }

  @Override
  public void onAnimationEnd (final Animation pAnimation) {
    if (mParent != null) mParent.onAnimationEnd (pAnimation);
  }

  @Override
  public void onAnimationRepeat (final Animation pAnimation) {
    if (mParent != null) mParent.onAnimationRepeat (pAnimation);
  }
}
