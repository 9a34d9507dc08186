/*
 * Clears the pulse drawable when a reset animation ends.
 */
package com.ixvolia.android.incallui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

final class ResetEndListener extends AnimatorListenerAdapter {
  final PulseView view;

  ResetEndListener(final PulseView view) {
    this.view = view;
  }

  @Override
  public final void onAnimationEnd(final Animator animation) {
    // Scale and alpha both go to zero, so the drawable shows nothing until they are set again.
    view.pulseState.drawable.setScale(0.0f);
    view.pulseState.drawable.setAlpha(0.0f);
  }
}
