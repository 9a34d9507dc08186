/*
 * Runnable that shows a toast saying a named participant joined or exited the conference, chosen
 * by the flag passed at construction.
 */
package com.selnevan.ello.ngn.cache;

import android.widget.Toast;

import com.selnevan.ello.ngn.NgnAppInfo;

final class ConferenceToastTask implements Runnable {
    final boolean joined;
    final String participantName;

    ConferenceToastTask(boolean flag, String name) {
        this.joined = flag;
        this.participantName = name;
    }

    @Override
    public final void run() {
        if (this.joined) {
            // Duration 0 is Toast.LENGTH_SHORT, and a null name would be shown as the text "null".
            Toast.makeText(NgnAppInfo.getContext(), this.participantName + " has joined the conference", 0).show();
        } else {
            Toast.makeText(NgnAppInfo.getContext(), this.participantName + " has exited the conference", 0).show();
        }
    }
}
