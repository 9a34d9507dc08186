/*
 * Runs FeatureFlags' pullback handling; handleHOTimer starts it on its own thread.
 */
package com.selnevan.ello.ui.util;

import com.selnevan.ello.ngn.cache.FeatureFlags;

final class HandoverBackgroundTask implements Runnable {

	@Override
	public void run() {
		FeatureFlags.AlarmHandler.handleRegRefreshPullback();
	}
}
