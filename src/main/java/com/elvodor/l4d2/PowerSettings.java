/*
 * Holds the launcher's performance settings with their defaults. load builds a fresh instance from
 * the private "power" preferences, falling back to older keys when the newer ones are absent. save
 * writes every field back under the newer keys. videoMode turns the resolution choice into a
 * render size.
 */
package com.elvodor.l4d2;

import android.content.Context;
import android.content.SharedPreferences;

/** Performance-affecting user settings, persisted across launches. */
final class PowerSettings {
    static final int OVERLAY_OFF = 0;
    static final int OVERLAY_FPS = 1;
    static final int OVERLAY_DETAILED = 2;

    static final int RES_720 = 0;
    static final int RES_540 = 1;
    static final int RES_480 = 2;

    boolean cap60Hz = false;
    boolean sustained = true;
    boolean cpuDiagnostics = false;
    int overlay = OVERLAY_OFF;
    int boost = PerfBoost.STEADY;
    boolean syncDisplay = true;
    int resolution = RES_720;

    private static final String PREFS = "power";

    /**
     * Each key's default here matches the field's initializer, so a first launch gets the same
     * values as a plain new PowerSettings.
     */
    static PowerSettings load(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        PowerSettings s = new PowerSettings();
        s.cap60Hz = p.getBoolean("cap60_v2", false);
        s.sustained = p.getBoolean("sustained", true);
        s.cpuDiagnostics = p.getBoolean("cpu_diag2", false);
        // Falls back to the older show_fps boolean.
        s.overlay = p.getInt("overlay",
                p.getBoolean("show_fps", false) ? OVERLAY_FPS : OVERLAY_OFF);
        s.boost = p.getInt("boost", PerfBoost.STEADY);
        s.syncDisplay = p.getBoolean("sync_display", true);
        // Falls back to the older output_res setting.
        s.resolution = p.getInt("render_res", p.getInt("output_res", RES_720) == 2
                ? RES_480 : RES_720);
        // For the legacy resolution, only an old output_res of 2 maps to RES_480. Any other old
        // value, or none at all, gives RES_720.
        return s;
    }

    /**
     * Only the newer keys are written. After one save, load reads render_res and overlay directly
     * and the legacy fallbacks no longer apply. apply() commits asynchronously.
     */
    void save(Context ctx) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("cap60_v2", cap60Hz)
                .putBoolean("sustained", sustained)
                .putBoolean("cpu_diag2", cpuDiagnostics)
                .putInt("overlay", overlay)
                .putInt("boost", boost)
                .putBoolean("sync_display", syncDisplay)
                .putInt("render_res", resolution)
                .apply();
    }

    /** Width and height for the chosen resolution. */
    int[] videoMode() {
        // Any value other than RES_540 or RES_480, including an unexpected stored int, falls to
        // 1280x720.
        switch (resolution) {
            case RES_540: return new int[]{960, 540};
            case RES_480: return new int[]{854, 480};
            default: return new int[]{1280, 720};
        }
    }
}
