package com.elvodor.l4d2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/** The configurable on-screen controls: which controls exist, where they sit (user-draggable), their size,
 *  and the global settings, split by the two button styles. Persisted to SharedPreferences per style so
 *  the independent Xbox/Game layouts each keep their own drag positions and survive relaunches. */
final class ControlsConfig {

    static final int MODE_AUTO = 0;
    static final int MODE_ALWAYS = 1;  // always show controls
    static final int MODE_NEVER = 2;   // never show controls

    static final int STYLE_XBOX = 0;   // A/B/X/Y face buttons, LT/RT/LB/RB triggers
    static final int STYLE_GAME = 1;   // FIRE/SHOVE/JUMP/RELOAD + drawn item buttons

    /**
     * One on-screen control. Only x and y change after construction; id is the persistence key, so
     * ids must be unique within a style.
     */
    static final class Element {
        final String id;
        final Kind kind;
        final String label;
        /**
         * Buttons use single-bit masks (1, 2, 4 ... 16384). Sticks and triggers use 0 for left and
         * 1 for right.
         */
        final int bit;     // input bit for BUTTON; trigger/stick index for TRIGGER/STICK
        final int color;   // ARGB accent
        final float defaultX, defaultY;   // centre, fraction of the screen
        final float radius;               // size, fraction of the screen
        final float aspect;               // >1 = pill
        float x, y;        // current (user-moved)
        int icon = 0;      // drawn game icon type; 0 = text label
        int textRes;       // string resource for a drawn button
        boolean tile;      // drawn as a tile (item slots)

        Element(String id, Kind kind, String label, int bit, int color,
                float defaultX, float defaultY, float radius, float aspect) {
            this.id = id; this.kind = kind; this.label = label; this.bit = bit;
            this.color = color; this.defaultX = defaultX; this.defaultY = defaultY;
            this.radius = radius; this.aspect = aspect;
            this.x = defaultX; this.y = defaultY;
        }
        Element(String id, Kind kind, String label, int bit, int color,
                float defaultX, float defaultY, float radius) {
            this(id, kind, label, bit, color, defaultX, defaultY, radius, 1f);
        }
        Element icon(int icon, int textRes) { this.icon = icon; this.textRes = textRes; return this; }
        Element tile() { this.tile = true; return this; }
        /**
         * The 1.01 threshold keeps the default aspect of 1f round, while every explicit aspect
         * such as 1.7f draws as a pill.
         */
        boolean isPill() { return aspect > 1.01f; }
    }

    enum Kind { STICK, DPAD, BUTTON, TRIGGER, OVERLAY }

    // Icon types for the Game style, drawn on-device.
    static final int ICON_NONE = 0, ICON_FIRE = 1, ICON_SHOVE = 2, ICON_JUMP = 3, ICON_RELOAD = 4,
            ICON_USE = 5, ICON_SWITCH = 6, ICON_CROUCH = 7, ICON_SPIN = 8, ICON_ZOOM = 9,
            ICON_TALK = 10, ICON_LIGHT = 11, ICON_THROW = 12, ICON_MEDKIT = 13, ICON_PILLS = 14,
            ICON_LOOK = 15;

    /**
     * Bumping this discards saved Xbox drag positions on the next load; Game positions are
     * versioned separately and kept.
     */
    private static final int LAYOUT_VERSION = 2;
    private static final int GAME_LAYOUT_VERSION = 1;

    /**
     * Any style value other than STYLE_GAME gets the Xbox layout.
     */
    static List<Element> defaultElements(int style) {
        return style == STYLE_GAME ? gameElements() : xboxElements();
    }

    private static List<Element> xboxElements() {
        List<Element> e = new ArrayList<>();
        int move = 0xFF8C8C96;   // left stick
        int camera = move;       // right stick
        int face = move;         // RT / fire
        int act = 0xFF4CAF3E;    // A / jump
        int warn = 0xFFD63A32;   // B / reload
        int open = move;         // settings
        // The right stick must keep bit 1 because isLookStick identifies it by that value.
        e.add(new Element("stick", Kind.STICK, "", 0, move, 0.130f, 0.680f, 0.150f));
        e.add(new Element("rstick", Kind.STICK, "", 1, camera, 0.640f, 0.720f, 0.130f));
        e.add(new Element("dpad", Kind.DPAD, "", 0, move, 0.100f, 0.300f, 0.100f));
        e.add(new Element("a", Kind.BUTTON, "A", NativeBridge.A, act, 0.870f, 0.870f, 0.070f));     // jump
        e.add(new Element("b", Kind.BUTTON, "B", NativeBridge.B, warn, 0.945f, 0.720f, 0.070f));    // reload
        e.add(new Element("x", Kind.BUTTON, "X", NativeBridge.X, 0xFF2F6FD6, 0.795f, 0.720f, 0.070f)); // use
        e.add(new Element("y", Kind.BUTTON, "Y", NativeBridge.Y, 0xFFE3AE1E, 0.870f, 0.570f, 0.070f)); // switch
        e.add(new Element("rt", Kind.TRIGGER, "RT", 1, face, 0.870f, 0.360f, 0.065f, 1.7f));
        e.add(new Element("lt", Kind.TRIGGER, "LT", 0, camera, 0.640f, 0.400f, 0.050f, 2.0f));
        e.add(new Element("lb", Kind.BUTTON, "LB", NativeBridge.LB, camera, 0.080f, 0.080f, 0.050f, 2.2f)); // crouch
        e.add(new Element("rb", Kind.BUTTON, "RB", NativeBridge.RB, camera, 0.920f, 0.080f, 0.050f, 2.2f)); // spin
        e.add(new Element("back", Kind.BUTTON, "BACK", NativeBridge.BACK, camera, 0.400f, 0.070f, 0.038f, 1.8f));
        e.add(new Element("start", Kind.BUTTON, "START", NativeBridge.START, camera, 0.600f, 0.070f, 0.038f, 1.8f));
        e.add(new Element("settings", Kind.OVERLAY, "", NativeBridge.OVERLAY_SETTINGS, open, 0.500f, 0.070f, 0.036f));
        return e;
    }

    // Game style: drawn icon buttons (FIRE, SHOVE, JUMP, RELOAD, USE, SWITCH, ...) plus four item slots drawn
    // as tiles; BACK, settings and START sit in the top row. The right stick looks.
    private static List<Element> gameElements() {
        List<Element> e = new ArrayList<>();
        int move = 0xFFEDEADC;   // left stick
        int camera = move;
        int fire = 0xFFC21E24;
        int act = 0xFFEDEADC;
        int warn = 0xFFEDEADC;
        int neutral = 0xFFEDEADC;
        int open = 0xFFEDEADC;
        e.add(new Element("stick", Kind.STICK, "", 0, move, 0.130f, 0.680f, 0.150f));
        // Bit 1 makes this the look stick in isLookStick, as in the Xbox layout.
        e.add(new Element("rstick", Kind.STICK, "", 1, camera, 0.600f, 0.740f, 0.130f).icon(ICON_LOOK, 0));
        e.add(new Element("fire", Kind.TRIGGER, "RT", 1, fire, 0.885f, 0.700f, 0.100f).icon(ICON_FIRE, R.string.l4d_fire));
        e.add(new Element("shove", Kind.TRIGGER, "LT", 0, neutral, 0.745f, 0.530f, 0.062f).icon(ICON_SHOVE, R.string.l4d_shove));
        e.add(new Element("jump", Kind.BUTTON, "A", NativeBridge.A, act, 0.775f, 0.885f, 0.062f).icon(ICON_JUMP, R.string.l4d_jump));
        e.add(new Element("reload", Kind.BUTTON, "B", NativeBridge.B, warn, 0.955f, 0.470f, 0.058f).icon(ICON_RELOAD, R.string.l4d_reload));
        e.add(new Element("use", Kind.BUTTON, "X", NativeBridge.X, neutral, 0.845f, 0.420f, 0.058f).icon(ICON_USE, R.string.l4d_use));
        e.add(new Element("switch", Kind.BUTTON, "Y", NativeBridge.Y, neutral, 0.955f, 0.250f, 0.055f).icon(ICON_SWITCH, R.string.l4d_switch));
        e.add(new Element("spin", Kind.BUTTON, "RB", NativeBridge.RB, neutral, 0.845f, 0.200f, 0.050f).icon(ICON_SPIN, R.string.l4d_spin));
        e.add(new Element("zoom", Kind.BUTTON, "", NativeBridge.RS, neutral, 0.700f, 0.310f, 0.048f).icon(ICON_ZOOM, R.string.l4d_zoom));
        e.add(new Element("crouch", Kind.BUTTON, "LB", NativeBridge.LB, neutral, 0.300f, 0.880f, 0.058f).icon(ICON_CROUCH, R.string.l4d_crouch));
        e.add(new Element("talk", Kind.BUTTON, "", NativeBridge.LS, neutral, 0.260f, 0.200f, 0.045f).icon(ICON_TALK, R.string.l4d_talk));
        // A textRes of 0 gives these tiles no string resource.
        e.add(new Element("item_light", Kind.BUTTON, "", NativeBridge.DPAD_UP, neutral, 0.100f, 0.170f, 0.050f).icon(ICON_LIGHT, 0).tile());
        e.add(new Element("item_throw", Kind.BUTTON, "", NativeBridge.DPAD_LEFT, neutral, 0.045f, 0.310f, 0.050f).icon(ICON_THROW, 0).tile());
        e.add(new Element("item_medkit", Kind.BUTTON, "", NativeBridge.DPAD_RIGHT, neutral, 0.155f, 0.310f, 0.050f).icon(ICON_MEDKIT, 0).tile());
        e.add(new Element("item_pills", Kind.BUTTON, "", NativeBridge.DPAD_DOWN, neutral, 0.100f, 0.450f, 0.050f).icon(ICON_PILLS, 0).tile());
        e.add(new Element("back", Kind.BUTTON, "BACK", NativeBridge.BACK, open, 0.400f, 0.070f, 0.038f, 1.8f));
        e.add(new Element("start", Kind.BUTTON, "START", NativeBridge.START, open, 0.600f, 0.070f, 0.038f, 1.8f));
        e.add(new Element("settings", Kind.OVERLAY, "", NativeBridge.OVERLAY_SETTINGS, open, 0.500f, 0.070f, 0.036f));
        return e;
    }

    float lookSensitivity = 1f;   // right-stick look sensitivity

    int mode = MODE_AUTO;
    int style = STYLE_XBOX;       // STYLE_XBOX / STYLE_GAME
    float opacity = 0.55f, scale = 1f;
    boolean haptics = true;       // vibration feedback
    boolean touchLook = true;     // the right stick looks
    final List<Element> elements = new ArrayList<>();

    // Per-style keys: the Xbox and Game layouts are independent positions. Switching
    // styles snapshots the current layout to the outgoing style's keys (save()).
    private static String posKey(int style, String id, String axis) {
        // Both styles reuse ids such as "stick", so the prefix keeps them apart: "pos_stick_x" for
        // Xbox, "l4d_pos_stick_x" for Game.
        return (style == STYLE_GAME ? "l4d_pos_" : "pos_") + id + "_" + axis;
    }

    private static String versionKey(int style) {
        return style == STYLE_GAME ? "l4d_layout_version" : "layout_version";
    }

    static ControlsConfig load(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ControlsConfig c = new ControlsConfig();
        c.mode = p.getInt("mode", MODE_AUTO);
        // Any stored style other than STYLE_GAME, including corrupt values, falls back to Xbox.
        c.style = p.getInt("style", STYLE_XBOX) == STYLE_GAME ? STYLE_GAME : STYLE_XBOX; // the Xbox style is the default
        c.opacity = p.getFloat("opacity", 0.55f);
        c.scale = p.getFloat("scale", 1f);
        c.haptics = p.getBoolean("haptics", true); // on by default
        c.touchLook = p.getBoolean("touch_look", true);
        c.lookSensitivity = p.getFloat("look_sens", 1f);
        c.loadElements(p);
        return c;
    }

    // (Re)build the element list for the active style with that style's saved positions.
    private void loadElements(SharedPreferences p) {
        elements.clear();
        elements.addAll(defaultElements(style));
        // Layout version is per style: bumping one must not reset the other style's drag positions.
        int curVer = p.getInt(versionKey(style), 1);
        int needVer = layoutVersion(style);
        if (curVer == needVer) {
            // Load by element id.
            for (Element e : elements) {
                // An element with no saved key, such as one added to a layout, keeps its default
                // position.
                e.x = p.getFloat(posKey(style, e.id, "x"), e.defaultX);
                e.y = p.getFloat(posKey(style, e.id, "y"), e.defaultY);
            }
        }
        // curVer != needVer: new layout version -> ignore the stale saved positions (defaults used); next save() stamps needVer.
    }

    // Live style switch: snapshot the outgoing layout first (drags included),
    // then load the other style's own saved positions.
    void setStyle(Context ctx, int newStyle) {
        // Switching to the same style does nothing. Nothing is saved or reloaded, so in-memory
        // drags stay as they are.
        if (newStyle == style) return;
        // Must run before style changes. save() writes under the current style's keys; reversing
        // the order would store the outgoing layout under the incoming style's keys.
        save(ctx);
        style = newStyle;
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        p.edit().putInt("style", style).apply();
        // apply() in save() updates the in-memory preferences at once, so this reload sees the
        // snapshot even before the disk write finishes.
        loadElements(p);
    }

    void save(Context ctx) {
        SharedPreferences.Editor ed = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        ed.putInt("mode", mode);
        ed.putInt("style", style);
        ed.putFloat("opacity", opacity);
        ed.putFloat("scale", scale);
        ed.putBoolean("haptics", haptics);
        ed.putBoolean("touch_look", touchLook);
        ed.putFloat("look_sens", lookSensitivity);
        // Stamping the version lets the next load accept these positions. Without it, a mismatched
        // key would keep discarding them.
        ed.putInt(versionKey(style), layoutVersion(style));
        for (Element e : elements) {
            ed.putFloat(posKey(style, e.id, "x"), e.x);
            ed.putFloat(posKey(style, e.id, "y"), e.y);
        }
        // The write is asynchronous, but values are readable from the same SharedPreferences right
        // away.
        ed.apply();
    }

    // Per-style layout version.
    private static int layoutVersion(int style) { return style == STYLE_GAME ? GAME_LAYOUT_VERSION : LAYOUT_VERSION; }

    /** The Look stick (right stick). */
    boolean isLookStick(Element e) { return e.kind == Kind.STICK && e.bit == 1; }

    /** Reset every element to its default position. */
    void resetLayout() { for (Element e : elements) { e.x = e.defaultX; e.y = e.defaultY; } }

    private static final String PREFS = "touch_controls";
}
