package de.evlator.ui.animation;

/**
 * A view that holds back its own loading work (such as image decoding) while an animation runs
 * in it, and resumes it when the animation ends.
 */
public interface IAnimationPrefetch {
  /**
   * Called when an animation starts; onPrefetchRelease follows at its end.
   */
  void onPrefetchHold ();
  void onPrefetchRelease ();
}
