/*
 * Starts view animations for the alpha and translate helpers. It sets the duration, wraps the
 * caller's listener, starts the animation on the view at once and returns it. When
 * ViewUtil.findViewByClass finds an IAnimationPrefetch for the view, the listener is first wrapped
 * in a PrefetchAnimationDelegate. The outer UnsetAnimationAdapter then detaches the finished
 * animation before it forwards the end event.
 */
package de.evlator.ui.animation;

import android.view.View;
import android.view.animation.Animation;

import de.evlator.ui.util.ViewUtil;

class AnimationUtils {

  static <T extends Animation> T animate (final View pView, final Animation.AnimationListener pListener, final T pAnimation) {
    return animate (pView, pListener, pAnimation, 250);
  }

  static <T extends Animation> T animate (final View pView, final Animation.AnimationListener pListener, final T pAnimation, final long pDuration) {
    pAnimation.setDuration (pDuration);
    final IAnimationPrefetch aView = ViewUtil.findViewByClass (pView, IAnimationPrefetch.class);
    final Animation.AnimationListener aListener;
    if (aView != null) {
      aListener = new PrefetchAnimationDelegate (aView, pListener);
    } else {
      aListener = pListener;
    }
    pAnimation.setAnimationListener (new UnsetAnimationAdapter (pView, aListener));
    pView.startAnimation (pAnimation);
    return pAnimation;
  }

  private static class UnsetAnimationAdapter extends AnimationWrapAdapter {

    final View mView;

    public UnsetAnimationAdapter (final View pView, final Animation.AnimationListener pParent) {
      super (pParent);
      mView = pView;
    }

    @Override
    public void onAnimationEnd (final Animation pAnimation) {
      // Clears only if the view still holds this animation, so an animation started later stays
      // attached.
      if (mView.getAnimation () == pAnimation) mView.setAnimation (null);
      super.onAnimationEnd (pAnimation);
    }
  }
}
