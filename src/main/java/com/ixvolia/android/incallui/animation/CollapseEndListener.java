/*
 * Finishes a collapse animation on the pulse view: applies a queued state if there is one, then
 * signals that the animation has finished.
 */
package com.ixvolia.android.incallui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

final class CollapseEndListener extends AnimatorListenerAdapter {
  final PulseView view;

  CollapseEndListener(final PulseView view) {
    this.view = view;
  }

  @Override
  public final void onAnimationEnd(final Animator animation) {
    // Zero means no state is queued, so only the finish callback runs.
    if (view.pendingState != 0) {
      view.applyState(view.pendingState);
      view.onStateApplied();
      view.updateViews();
    }
    view.onAnimationFinished();
  }
}
