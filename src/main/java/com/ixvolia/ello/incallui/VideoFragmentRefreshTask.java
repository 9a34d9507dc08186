/*
 * Runnable that, when run, makes the captured InCallUiVideoFragment refresh its video views
 * through updateVideoViews.
 */
package com.ixvolia.ello.incallui;

final class VideoFragmentRefreshTask implements Runnable {
    final InCallUiVideoFragment videoFragment;

    VideoFragmentRefreshTask(InCallUiVideoFragment fragment) {
        videoFragment = fragment;
    }

    @Override
    public final void run() {
        videoFragment.updateVideoViews();
    }
}
