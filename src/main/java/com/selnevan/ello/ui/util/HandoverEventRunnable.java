package com.selnevan.ello.ui.util;

import com.selnevan.ello.ngn.NgnAppInfo;

/**
 * Shows toast 122. Unlike the other toast runnables, it does not check appLib for null.
 */
final class HandoverEventRunnable implements Runnable {

	@Override
	public void run() {
		AppLibRegistry.appLib.displayToast(122, NgnAppInfo.getContext());
	}
}
