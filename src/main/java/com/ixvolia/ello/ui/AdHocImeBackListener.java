/*
 * Callback run on the contact search's IME back event: it marks the fragment's contact search as
 * closed and, only if searchInProgress is still true, calls closeContactSearch.
 */
package com.ixvolia.ello.ui;

import com.selnevan.ello.debug.DebugLog;

final class AdHocImeBackListener implements SimpleCallback {
  final AdHocMessageFragment adHocMessageFragment;

  AdHocImeBackListener(final AdHocMessageFragment AdHocMessageFragment) {
    adHocMessageFragment = AdHocMessageFragment;
  }

  @Override
  public final void onComplete() {
    DebugLog.logInfo("SmartChat:AdHocMessageFragment",
        "searchContact onImeBack");
    adHocMessageFragment.contactSearchOpen = false;
    if (adHocMessageFragment.searchInProgress) {
      adHocMessageFragment.closeContactSearch();
    }
  }
}
