/*
 * Single-method callback for signalling that an operation has finished.
 */
package com.ixvolia.ello.ui;

public interface SimpleCallback {
    void onComplete();
}
