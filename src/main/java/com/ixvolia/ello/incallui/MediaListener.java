/*
 * Callback contract for media ready, error and completion notifications.
 */
package com.ixvolia.ello.incallui;

public interface MediaListener {
    public void onMediaReady();
    public void onMediaError();
    public void onMediaCompleted() ;
}
