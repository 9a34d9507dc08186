/*
 * Runnable that, when run, makes the captured InCallUiVideoFragment refresh its shown call
 * duration through updateCallDuration.
 */
package com.ixvolia.ello.incallui;

final class VideoFragmentUpdateTask implements Runnable {
    final InCallUiVideoFragment videoFragment;

    VideoFragmentUpdateTask(InCallUiVideoFragment fragment) {
        videoFragment = fragment;
    }

    @Override
    public final void run() {
        videoFragment.updateCallDuration();
    }
}
