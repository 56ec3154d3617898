package com.elvodor.l4d2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

/**
 * The on-screen controls: draws every element of a {@link ControlsConfig} as one plain shape with
 * its word, and turns the fingers on them into virtual pad state. While editing, a finger drags
 * the control it touched instead, and nothing is sent.
 */
final class TouchControlsView extends View {
    interface Listener {
        void onState(int buttons, float lx, float ly, float rx, float ry, float lt, float rt);
        void onOverlayKey(int key);
    }

    // Words of the item tiles, icons ICON_LIGHT to ICON_PILLS in order.
    private static final int[] ITEM_WORDS = {
            R.string.l4d_light, R.string.l4d_throw, R.string.l4d_medkit, R.string.l4d_pills };

    /** A finger, held by the control it first touched, and where it is now. */
    private static final class Touch {
        final ControlsConfig.Element e;
        float x, y;
        Touch(ControlsConfig.Element e, float x, float y) { this.e = e; this.x = x; this.y = y; }
    }

    private final ControlsConfig config;
    private final boolean editing;
    private Listener listener;
    private final SparseArray<Touch> touches = new SparseArray<>();   // by pointer id
    private int sentButtons;
    private final float[] sent = new float[6];   // lx, ly, rx, ry, lt, rt as last reported
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    TouchControlsView(Context ctx, ControlsConfig config, boolean editing) {
        super(ctx);
        this.config = config;
        this.editing = editing;
        text.setTypeface(UiKit.display(ctx));
        text.setTextAlign(Paint.Align.CENTER);
    }

    void setListener(Listener l) { listener = l; }

    /** Forgets every finger and reports the zero state. */
    void releaseAll() {
        touches.clear();
        sentButtons = 0;
        Arrays.fill(sent, 0);
        if (listener != null) listener.onState(0, 0, 0, 0, 0, 0, 0);
        invalidate();
    }

    // Half the height in pixels; a pill is aspect times as wide.
    private float radius(ControlsConfig.Element e) { return e.radius * config.scale * getHeight(); }

    private float halfWidth(ControlsConfig.Element e) { return e.isPill() ? radius(e) * e.aspect : radius(e); }

    private String word(ControlsConfig.Element e) {
        if (e.textRes != 0) return getContext().getString(e.textRes);
        if (e.icon >= ControlsConfig.ICON_LIGHT && e.icon <= ControlsConfig.ICON_PILLS)
            return getContext().getString(ITEM_WORDS[e.icon - ControlsConfig.ICON_LIGHT]);
        if (e.kind == ControlsConfig.Kind.OVERLAY && e.label.isEmpty())
            return getContext().getString(R.string.l4d_menu);
        return e.label;
    }

    private boolean held(ControlsConfig.Element e) {
        for (int i = 0; i < touches.size(); i++) if (touches.valueAt(i).e == e) return true;
        return false;
    }

    @Override
    protected void onDraw(Canvas c) {
        int alpha = Math.round(config.opacity * 255);
        for (ControlsConfig.Element e : config.elements) {
            float cx = e.x * getWidth(), cy = e.y * getHeight(), r = radius(e), hw = halfWidth(e);
            // A held control is drawn at half brightness.
            int color = held(e) ? 0xFF000000 | (e.color >> 1 & 0x7F7F7F) : e.color;
            fill.setColor(color);
            fill.setAlpha(alpha);
            if (e.tile) c.drawRect(cx - r, cy - r, cx + r, cy + r, fill);
            else c.drawRoundRect(cx - hw, cy - r, cx + hw, cy + r, r, r, fill);
            String w = word(e);
            if (w.isEmpty()) continue;
            // Dark words on light shapes and light on dark, shrunk to fit the shape's width.
            text.setColor(Color.luminance(color) > 0.5f ? Color.BLACK : Color.WHITE);
            text.setAlpha(alpha);
            text.setTextSize(r * 0.6f);
            float tw = text.measureText(w);
            if (tw > hw * 1.6f) text.setTextSize(r * 0.6f * hw * 1.6f / tw);
            c.drawText(w, cx, cy - (text.ascent() + text.descent()) / 2, text);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int i = ev.getActionIndex();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                press(ev.getPointerId(i), ev.getX(i), ev.getY(i));
                break;
            case MotionEvent.ACTION_MOVE:
                for (int p = 0; p < ev.getPointerCount(); p++)
                    move(ev.getPointerId(p), ev.getX(p), ev.getY(p));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                touches.remove(ev.getPointerId(i));
                break;
            case MotionEvent.ACTION_CANCEL:
                touches.clear();
                break;
        }
        if (!editing) send();
        invalidate();
        // Always taken, so a first finger off the controls still lets later fingers in.
        return true;
    }

    // The topmost (last drawn) control under the point, or null.
    private ControlsConfig.Element hit(float x, float y) {
        for (int i = config.elements.size() - 1; i >= 0; i--) {
            ControlsConfig.Element e = config.elements.get(i);
            if (Math.abs(x - e.x * getWidth()) <= halfWidth(e)
                    && Math.abs(y - e.y * getHeight()) <= radius(e)) return e;
        }
        return null;
    }

    private void press(int id, float x, float y) {
        ControlsConfig.Element e = hit(x, y);
        if (e == null) return;
        // Held before the overlay key, so a menu opened by it can release this finger too.
        touches.put(id, new Touch(e, x, y));
        if (editing) return;
        if (config.haptics) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        if (e.kind == ControlsConfig.Kind.OVERLAY && listener != null) listener.onOverlayKey(e.bit);
    }

    private void move(int id, float x, float y) {
        Touch t = touches.get(id);
        if (t == null) return;
        if (editing) {
            t.e.x = Math.max(0f, Math.min(1f, x / getWidth()));
            t.e.y = Math.max(0f, Math.min(1f, y / getHeight()));
        } else if (config.touchLook && config.isLookStick(t.e)) {
            NativeBridge.addLookDelta((x - t.x) * config.lookSensitivity,
                    (y - t.y) * config.lookSensitivity);
        }
        t.x = x; t.y = y;
    }

    // Combines every held finger into one pad state, reported only when it changed.
    private void send() {
        int buttons = 0;
        float[] s = new float[6];
        for (int i = 0; i < touches.size(); i++) {
            Touch t = touches.valueAt(i);
            ControlsConfig.Element e = t.e;
            // From the centre in radii, up positive.
            float dx = (t.x - e.x * getWidth()) / radius(e), dy = (e.y * getHeight() - t.y) / radius(e);
            float len = (float) Math.hypot(dx, dy);
            switch (e.kind) {
                case STICK:
                    if (config.touchLook && config.isLookStick(e)) break;   // sent as look deltas
                    if (len > 1) { dx /= len; dy /= len; }
                    s[e.bit * 2] = dx;
                    s[e.bit * 2 + 1] = dy;
                    break;
                case DPAD:
                    // A component over 0.4 of the distance counts, giving eight equal sectors.
                    if (dy > 0.4f * len) buttons |= NativeBridge.DPAD_UP;
                    if (-dy > 0.4f * len) buttons |= NativeBridge.DPAD_DOWN;
                    if (-dx > 0.4f * len) buttons |= NativeBridge.DPAD_LEFT;
                    if (dx > 0.4f * len) buttons |= NativeBridge.DPAD_RIGHT;
                    break;
                case BUTTON:
                    buttons |= e.bit;
                    break;
                case TRIGGER:
                    s[4 + e.bit] = 1;
                    break;
                default:
                    break;
            }
        }
        if (buttons == sentButtons && Arrays.equals(s, sent)) return;
        sentButtons = buttons;
        System.arraycopy(s, 0, sent, 0, s.length);
        if (listener != null) listener.onState(buttons, s[0], s[1], s[2], s[3], s[4], s[5]);
    }
}
