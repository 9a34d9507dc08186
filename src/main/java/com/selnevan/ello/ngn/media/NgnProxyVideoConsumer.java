package com.selnevan.ello.ngn.media;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

import org.doubango.tinyWRAP.ProxyVideoConsumer;

/**
 * Shows the received video of a session in a view of its own.
 */
public class NgnProxyVideoConsumer extends NgnProxyPlugin {

    private Context context;
    private View preview;

    public NgnProxyVideoConsumer(long id, ProxyVideoConsumer consumer) {
        super(id, consumer);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** The view the remote video is drawn in, made once. */
    public View startPreview(Context context) {
        this.context = context != null ? context : this.context;
        if (preview == null && this.context != null) {
            preview = new SurfaceView(this.context);
        }
        return preview;
    }
}
