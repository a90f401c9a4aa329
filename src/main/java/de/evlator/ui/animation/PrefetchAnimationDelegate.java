package de.evlator.ui.animation;

import android.view.animation.Animation;

/**
 * Tells an IAnimationPrefetch view when an animation starts and ends, then forwards to the
 * wrapped listener.
 */
class PrefetchAnimationDelegate extends AnimationWrapAdapter {

  private final IAnimationPrefetch mView;

  PrefetchAnimationDelegate (final IAnimationPrefetch pView, final Animation.AnimationListener pParent) {
    super (pParent);
    mView = pView;
  }

  @Override
  public void onAnimationStart (final Animation pAnimation) {
    // The view holds before the wrapped listener hears of the start.
    mView.onPrefetchHold ();
    super.onAnimationStart (pAnimation);
  }

  @Override
  public void onAnimationEnd (final Animation pAnimation) {
    // The view resumes before the wrapped listener hears of the end.
    mView.onPrefetchRelease ();
    super.onAnimationEnd (pAnimation);
  }
}
