/*
 * Redraws the pulse view on each frame of any animator this listener is attached to.
 */
package com.ixvolia.android.incallui.animation;

import android.animation.ValueAnimator;

final class ViewInvalidateListener implements ValueAnimator.AnimatorUpdateListener {
  final PulseView view;

  ViewInvalidateListener(final PulseView view) {
    this.view = view;
  }

  @Override
  public final void onAnimationUpdate(final ValueAnimator animation) {
    // This only schedules a redraw; the view is not drawn immediately.
    view.invalidate();
  }
}
