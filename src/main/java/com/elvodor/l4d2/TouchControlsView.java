package com.elvodor.l4d2;

import android.content.Context;
import android.view.View;

/** SKELETON: to be written (issue 6). */
final class TouchControlsView extends View {
    interface Listener {
        void onState(int buttons, float lx, float ly, float rx, float ry, float lt, float rt);
        void onOverlayKey(int key);
    }

    private final ControlsConfig config;
    private final boolean editing;
    private Listener listener;

    TouchControlsView(Context ctx, ControlsConfig config, boolean editing) {
        super(ctx);
        this.config = config;
        this.editing = editing;
    }

    void setListener(Listener l) { listener = l; }

    void releaseAll() { }
}
