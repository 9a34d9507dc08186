package com.selnevan.ello.ui.util;

import com.selnevan.ello.ngn.NgnAppInfo;

/**
 * Shows toast 122. Like the other toast runnables, it checks appLib for null.
 */
final class HandoverEventRunnable implements Runnable {

	@Override
	public void run() {
		if (AppLibRegistry.appLib != null) {
			AppLibRegistry.appLib.displayToast(122, NgnAppInfo.getContext());
		}
	}
}
