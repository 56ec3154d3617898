// Stand-in for the game's native runtime: a Robolectric shadow of NativeBridge's JNI calls. It
// keeps what the app sends where a run can read it, and counts guest frames from the host clock.
package com.elvodor.l4d2;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeBridge.class)
public class ShadowNativeBridge {
    /** One guest frame per this many host milliseconds (30 FPS). */
    public static final long FRAME_MS = 33;

    public static boolean padConnected;
    public static int buttons;
    public static float lx, ly, rx, ry, lt, rt;
    public static final java.util.List<Integer> overlayKeys = new java.util.ArrayList<>();
    public static float lookX, lookY;
    public static int[] pinned = new int[0];
    public static int vsyncs;

    @Implementation
    protected static void onDisplayVsync() {
        vsyncs++;
    }

    @Implementation
    protected static void setVirtualPadState(int b, float lx, float ly, float rx, float ry,
                                             float lt, float rt) {
        buttons = b;
        ShadowNativeBridge.lx = lx; ShadowNativeBridge.ly = ly;
        ShadowNativeBridge.rx = rx; ShadowNativeBridge.ry = ry;
        ShadowNativeBridge.lt = lt; ShadowNativeBridge.rt = rt;
    }

    @Implementation
    protected static void setVirtualPadConnected(boolean connected) {
        padConnected = connected;
    }

    @Implementation
    protected static void addLookDelta(float dx, float dy) {
        lookX += dx;
        lookY += dy;
    }

    @Implementation
    protected static void pressOverlayKey(int key) {
        overlayKeys.add(key);
    }

    @Implementation
    protected static int pinThreadsToFastCores(int[] tids) {
        pinned = tids.clone();
        return tids.length;
    }

    @Implementation
    protected static void unpinThreads(int[] tids) {
        pinned = java.util.Arrays.stream(pinned)
                .filter(t -> java.util.Arrays.stream(tids).noneMatch(u -> u == t)).toArray();
    }

    @Implementation
    protected static long guestFramesPresented() {
        return SystemClock.uptimeMillis() / FRAME_MS;
    }

    /** Forgets everything the app sent, for a new run. */
    public static void reset() {
        padConnected = false;
        buttons = 0;
        lx = ly = rx = ry = lt = rt = 0;
        overlayKeys.clear();
        lookX = lookY = 0;
        pinned = new int[0];
        vsyncs = 0;
    }
}
