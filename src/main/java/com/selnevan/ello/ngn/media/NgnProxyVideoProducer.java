package com.selnevan.ello.ngn.media;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

import org.doubango.tinyWRAP.ProxyVideoProducer;

/**
 * Sends the camera picture of a session and shows it in a preview view.
 */
public class NgnProxyVideoProducer extends NgnProxyPlugin {

    private Context context;
    private View preview;
    private boolean cameraPreviewStarted;

    public NgnProxyVideoProducer(long id, ProxyVideoProducer producer) {
        super(id, producer);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** The view the camera picture is drawn in, made once. */
    public View startPreview(Context context) {
        this.context = context != null ? context : this.context;
        if (preview == null && this.context != null) {
            preview = new SurfaceView(this.context);
        }
        return preview;
    }

    public void startCameraPreview() {
        cameraPreviewStarted = true;
    }

    public void stopCameraPreview() {
        cameraPreviewStarted = false;
    }
}
