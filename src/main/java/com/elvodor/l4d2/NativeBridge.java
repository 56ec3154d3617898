/*
 * Declares the JNI entry points into native code and the constants passed to them. Each native
 * method fails with UnsatisfiedLinkError unless a loaded native library defines it.
 */
package com.elvodor.l4d2;

final class NativeBridge {
    private NativeBridge() {
    }

    static final int OVERLAY_SETTINGS = 0;
    static final int OVERLAY_DEBUG = 1;

    /**
     * Button bits are ORed into the buttons mask of setVirtualPadState, e.g. A | LB gives 0x201.
     * Each constant is a distinct bit.
     */
    static final int LS = 0x80;
    static final int RS = 0x100;
    static final int LB = 0x200;
    static final int RB = 0x400;
    static final int DPAD_UP = 0x800;
    static final int DPAD_DOWN = 0x1000;
    static final int DPAD_LEFT = 0x2000;
    static final int DPAD_RIGHT = 0x4000;
    static final int START = 0x40;
    static final int BACK = 0x10;
    static final int A = 0x1;
    static final int B = 0x2;
    static final int X = 0x4;
    static final int Y = 0x8;

    static native void onDisplayVsync();

    static native void setVirtualPadState(int buttons, float lx, float ly, float rx, float ry, float lt, float rt);

    static native void setVirtualPadConnected(boolean connected);

    static native void addLookDelta(float dx, float dy);

    static native void pressOverlayKey(int overlayKey);

    static native void cheatsReload();

    static native void cheatSearchReset();

    static native int cheatSearchFirst(int valueType, int comparison);

    static native int cheatSearchNext(int valueType, int comparison);

    static native long[] cheatResults(int maxCount);

    static native long cheatRead(int addr, int valueType);

    static native boolean cheatWrite(int addr, int valueType, int value);

    static native int pinThreadsToFastCores(int[] tids);

    static native void unpinThreads(int[] tids);

    static native long guestFramesPresented();

    /**
     * Value types passed as valueType to the cheat search, read and write calls.
     */
    static final int TYPE_U8 = 0;
    static final int TYPE_U16 = 1;
    static final int TYPE_U32 = 2;
    static final int TYPE_F32 = 3;

    /**
     * Comparisons passed to cheatSearchFirst and cheatSearchNext.
     */
    static final int CMP_EQUAL = 0;
    static final int CMP_CHANGED = 1;
    static final int CMP_UNCHANGED = 2;
    static final int CMP_INCREASED = 3;
    static final int CMP_DECREASED = 4;
}
