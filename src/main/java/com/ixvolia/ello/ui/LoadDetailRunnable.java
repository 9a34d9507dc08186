/*
 * Reads the serialized conversation detail stored in the bundle under "ngnConversationDetail" and
 * runs the draft display for it synchronously on the current thread.
 */
package com.ixvolia.ello.ui;

import android.os.Bundle;

import com.selnevan.ello.ngn.model.ContactDetails;

final class LoadDetailRunnable implements Runnable {
  final ConversationDetailFragment fragment;
  final Bundle bundle;

  LoadDetailRunnable(ConversationDetailFragment fragment, Bundle bundle) {
    this.fragment = fragment;
    this.bundle = bundle;
  }

  @Override public final void run() {
    ContactDetails details = (ContactDetails) bundle.getSerializable("ngnConversationDetail");
    // A missing key yields null, which the draft display ignores.
    new DisplayDraftMessageRunnable(fragment, details).run();
  }
}
