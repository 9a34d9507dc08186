/*
 * Callback for receiving the new width and height after a size change.
 */
package com.ixvolia.ello.ui;

public interface DimensionListener {

    public void onSizeChanged(int width, int height);
}
