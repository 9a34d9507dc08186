/*
 * Long-press handler for an AboutView: it logs the press and calls AboutView.toggleDebugLogs on
 * it, then returns false so the long click is not reported as consumed.
 */
package com.ixvolia.ello.ui;

import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class AboutLongClickListener implements View.OnLongClickListener {
  final AboutView aboutView;

  AboutLongClickListener(final AboutView AboutView) {
    aboutView = AboutView;
  }

  @Override
  public final boolean onLongClick(final View view) {
    DebugLog.logDebug("SmartChat:AboutView", "onLongClick");
    AboutView.toggleDebugLogs(aboutView);
    return false;
  }
}
