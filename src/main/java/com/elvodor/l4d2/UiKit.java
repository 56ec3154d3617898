/*
 * Builds the Android views for the menus in code: a shared color palette, lazily cached typefaces,
 * drawables, and factory methods that return styled text views, buttons, chips, tabs, switches,
 * sliders and segmented rows. Every size goes through dp so spacing scales with screen density.
 * Most factories create fresh drawables for each view. The tab and segmented helpers keep their
 * selected look in step by rebuilding backgrounds when the selection changes.
 */
package com.elvodor.l4d2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Small shared visual building blocks for the menus - palette, fonts, a card panel, buttons,
 * a colored chip, tabs and settings controls.
 */
final class UiKit {

    /**
     * Callback for segmented, given the index of the tapped cell in the items array.
     */
    interface Choice { void onChoose(int index); }
    private UiKit() {}

    // · Palette ·
    static final int TEXT        = 0xffedeadc;
    static final int TEXT_DIM    = 0xffafac95;
    static final int ACCENT      = 0xffb3161c;   // deep red
    static final int ACCENT_DARK = 0xff570a0d;   // gradient bottom
    static final int ACCENT_BRIGHT = 0xffd72429; // gradient top
    static final int GOLD        = 0xffd8c76c;
    static final int GOLD_LIGHT  = 0xfff3ebba;
    static final int GOLD_DARK   = 0xff7c7231;
    static final int GOOD        = 0xff8cc63f;
    static final int FIRE        = 0xffc9b95c;
    static final int BAD         = 0xffe5483d;
    static final int BG_TOP      = 0xff16170c;   // deep warm black
    static final int BG_BOTTOM   = 0xff040502;
    static final int CARD        = 0xe00a0b06;
    static final int CARD_STROKE = 0x40edeadc;

    /**
     * Scales a density-independent value to whole pixels by the display density and rounds. For
     * example, at density 2.0, 16 becomes 32; at density 1.5, 11 gives 16.5, which rounds to 17.
     */
    static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    // Cached after the first resolution.
    private static Typeface display, title;

    /** Condensed display face for labels and buttons ('TGB.ttf' if available). */
    static Typeface display(Context c) {
        // The static cache is filled once for the process, so the first context passed decides the
        // face. Each fallback runs only if the step before it yields null: GameArt.font, then the
        // condensed system family, then the default bold face.
        if (display == null) {
            display = GameArt.font(c, "TGB.ttf");
            if (display == null) display = Typeface.create("sans-serif-condensed", Typeface.BOLD);
            if (display == null) display = Typeface.DEFAULT_BOLD;
        }
        return display;
    }

    /** Face for titles: 'Stubble-Bold.ttf' if available, otherwise the display face. Cached. */
    static Typeface title(Context c) {
        // The assignment inside the condition stores the GameArt result first. Only a null result
        // falls through to display(c), which also fills the display cache.
        if (title == null && (title = GameArt.font(c, "Stubble-Bold.ttf")) == null)
            title = display(c);
        return title;
    }

    /** Drop the cached fonts so the next {@link #display}/{@link #title} call resolves them again. */
    static void reloadFonts() { display = null; title = null; }

    /**
     * Title styling: all-caps with letter spacing, the {@link #TEXT} color and a soft drop shadow.
     */
    static void titleText(Context c, TextView t) {
        t.setAllCaps(true);
        t.setLetterSpacing(0.05f);
        t.setTextColor(TEXT);
        // Shadow with a 4dp blur, shifted 2dp down and not sideways, in near-opaque black.
        t.setShadowLayer(dp(c, 4), 0, dp(c, 2), 0xf0000000);
    }

    /**
     * Solid fill with one corner radius, already in pixels. Other helpers use it as the base and
     * add strokes on top.
     */
    static GradientDrawable rounded(int color, float radiusPx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radiusPx);
        return d;
    }

    /** Panel background: vertical two-tone gradient with a thin stroke. */
    static GradientDrawable card(Context c) {
        // Both stops share the 0xe0 alpha, so the panel stays slightly see-through while fading
        // from a lighter top into CARD.
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0xe0141509, CARD });
        d.setCornerRadius(dp(c, 4));
        d.setStroke(dp(c, 1), CARD_STROKE);
        return d;
    }

    /** Card panel with padding - for grouping a section of settings. */
    static LinearLayout cardLayout(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackground(card(c));
        int p = dp(c, 16);
        l.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The bottom margin keeps stacked cards 12dp apart without the caller adding spacers.
        lp.bottomMargin = dp(c, 12);
        l.setLayoutParams(lp);
        return l;
    }

    static TextView heading(Context c, String s, float sp) {
        TextView t = new TextView(c);
        // The typeface is set before titleText, which adds caps, spacing, color and shadow but
        // leaves the face alone.
        t.setText(s); t.setTextSize(sp); t.setTypeface(title(c)); titleText(c, t);
        return t;
    }

    static TextView body(Context c, String s) {
        TextView t = new TextView(c);
        t.setText(s); t.setTextSize(14); t.setTextColor(TEXT_DIM);
        t.setLineSpacing(0, 1.15f);
        return t;
    }

    static TextView label(Context c, String s) {
        TextView t = new TextView(c);
        t.setText(s); t.setTextSize(15); t.setTextColor(TEXT);
        return t;
    }

    /** The big call-to-action button, with a dimmed look when disabled. */
    static TextView primaryButton(Context c, String s) {
        TextView t = new TextView(c);
        t.setText(s); t.setTextSize(30); t.setTypeface(display(c)); t.setAllCaps(true);
        t.setLetterSpacing(0.14f); t.setTextColor(TEXT); t.setGravity(Gravity.CENTER);
        t.setShadowLayer(dp(c, 3), 0, dp(c, 2), 0xcc000000);
        int px = dp(c, 24), py = dp(c, 12);
        t.setPadding(px, py, px, py);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ ACCENT_BRIGHT, ACCENT, ACCENT_DARK });
        g.setCornerRadius(dp(c, 4));
        g.setStroke(dp(c, 2), 0xccedeadc);          // bezel
        GradientDrawable off = rounded(0xff2a2214, dp(c, 4));
        off.setStroke(dp(c, 1), 0x55edeadc);
        StateListDrawable sd = new StateListDrawable();
        // StateListDrawable takes the first entry that matches the view's state. The disabled
        // entry must come before the empty catch-all, or the red gradient would show in every
        // state.
        sd.addState(new int[]{ -android.R.attr.state_enabled }, off);
        sd.addState(new int[]{}, g);
        RippleDrawable rip = new RippleDrawable(
                ColorStateList.valueOf(0x66f3ebba), sd, null);
        t.setBackground(rip);
        t.setClickable(true); t.setFocusable(true);
        t.setElevation(dp(c, 8));
        return t;
    }

    static TextView secondaryButton(Context c, String s) {
        TextView t = new TextView(c);
        t.setText(s); t.setTextSize(16); t.setTextColor(TEXT); t.setGravity(Gravity.CENTER);
        t.setTypeface(display(c)); t.setAllCaps(true); t.setLetterSpacing(0.05f);
        int p = dp(c, 11); t.setPadding(p, p, p, p);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0x30edeadc, 0x10edeadc });
        g.setCornerRadius(dp(c, 4));
        g.setStroke(dp(c, 1), 0x70edeadc);
        // Red-tinted ripple over a faint light gradient, set apart from the primary button's gold
        // ripple.
        t.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x66b3161c), g, null));
        t.setClickable(true); t.setFocusable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top margin spaces secondary buttons stacked under each other or under the primary
        // button.
        lp.topMargin = dp(c, 8); t.setLayoutParams(lp);
        return t;
    }

    /** A small colored chip. */
    static TextView chip(Context c, String s, int color) {
        TextView t = new TextView(c);
        t.setText(s); t.setTextSize(13); t.setTextColor(color); t.setTypeface(display(c));
        int px = dp(c, 10);
        t.setPadding(px, dp(c, 3), px, dp(c, 3));
        // Keeps the RGB of the given color and swaps in a fixed alpha: 0x26 for the fill and 0x88
        // for the stroke. For GOOD (0xff8cc63f) the fill is 0x268cc63f and the stroke is
        // 0x888cc63f.
        GradientDrawable bg = rounded(0x26000000 | (color & 0xffffff), dp(c, 3));
        bg.setStroke(dp(c, 1), 0x88000000 | (color & 0xffffff));
        t.setBackground(bg);
        return t;
    }

    // · Tabs ·

    /** A tab header chip; toggled selected/unselected. */
    static TextView tab(Context c, String s) {
        TextView t = new TextView(c);
        t.setText(s); t.setTextSize(15); t.setTypeface(display(c)); t.setAllCaps(true);
        t.setLetterSpacing(0.05f); t.setGravity(Gravity.CENTER);
        int px = dp(c, 12), py = dp(c, 7);
        t.setPadding(px, py, px, py);
        t.setClickable(true); t.setFocusable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = dp(c, 6); t.setLayoutParams(lp);
        // Starts out unselected so the tab has a background at once. Callers switch it later
        // through setTabSelected.
        setTabSelected(c, t, false);
        return t;
    }

    /**
     * Builds a new background drawable on every call and replaces the old one. Text color and
     * background both follow the flag.
     */
    static void setTabSelected(Context c, TextView t, boolean selected) {
        t.setTextColor(selected ? TEXT : TEXT_DIM);
        if (selected) {
            GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{ ACCENT_BRIGHT, ACCENT_DARK });
            g.setCornerRadius(dp(c, 3));
            g.setStroke(dp(c, 1), 0xaaedeadc);
            t.setBackground(g);
        } else {
            GradientDrawable g = rounded(0xb00a0b06, dp(c, 3));
            g.setStroke(dp(c, 1), 0x33edeadc);
            t.setBackground(g);
        }
    }

    // · Settings controls ·

    static Switch switchRow(Context c, String text, boolean checked) {
        Switch s = new Switch(c);
        s.setText(text); s.setTextSize(15); s.setTextColor(TEXT); s.setChecked(checked);
        // A ColorStateList uses the first state set that matches. The empty set matches anything,
        // so it acts as the unchecked color and must stay last.
        int[][] states = { new int[]{android.R.attr.state_checked}, new int[]{} };
        s.setThumbTintList(new ColorStateList(
                states, new int[]{ TEXT, 0xff7e7b6a }));
        s.setTrackTintList(new ColorStateList(
                states,
                new int[]{ 0xccb3161c, 0x44ffffff }));
        s.setPadding(0, dp(c, 6), 0, dp(c, 6));
        return s;
    }

    static SeekBar slider(Context c, int min, int max, int value) {
        SeekBar sb = new SeekBar(c);
        // Min and max are set before progress, so the starting value is checked against the final
        // range rather than the SeekBar defaults.
        sb.setMin(min); sb.setMax(max); sb.setProgress(value);
        sb.setProgressTintList(ColorStateList.valueOf(ACCENT_BRIGHT));
        sb.setThumbTintList(ColorStateList.valueOf(TEXT));
        return sb;
    }

    /** A row of segments; calls {@code onChoose(index)} on selection. */
    static LinearLayout segmented(Context c, String[] items, int selected, Choice onChoose) {
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable g = rounded(0xb00a0b06, dp(c, 4));
        g.setStroke(dp(c, 1), 0x44edeadc);
        row.setBackground(g);
        int p = dp(c, 4); row.setPadding(p, p, p, p);

        TextView[] cells = new TextView[items.length];
        for (int i = 0; i < items.length; i++) {
            TextView cell = new TextView(c);
            cell.setText(items[i]); cell.setTextSize(15); cell.setGravity(Gravity.CENTER);
            int q = dp(c, 8); cell.setPadding(q, q, q, q);
            // Zero width with weight 1 gives every cell an equal share of the row's width.
            row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            cells[i] = cell;
        }
        // A one-element array holds the selection, so the click lambdas can change the value that
        // refresh reads.
        final int[] sel = { selected };
        // Repaints every cell from sel[0]. The selected cell gets white text and a red gradient;
        // the others get dim text and no background. A starting index outside the items range
        // leaves no cell highlighted.
        Runnable refresh = () -> {
            for (int i = 0; i < cells.length; i++) {
                boolean on = i == sel[0];
                cells[i].setTextColor(on ? 0xffffffff : TEXT_DIM);
                cells[i].setTypeface(display(c));
                if (on) {
                    GradientDrawable seg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{ ACCENT_BRIGHT, ACCENT_DARK });
                    seg.setCornerRadius(dp(c, 3));
                    seg.setStroke(dp(c, 1), 0xaaedeadc);
                    cells[i].setBackground(seg);
                } else {
                    cells[i].setBackground(null);
                }
            }
        };
        for (int i = 0; i < cells.length; i++) {
            int idx = i;
            // The selection is stored and the row repainted before onChoose runs, so the callback
            // sees the updated row. Tapping the cell that is already selected still calls
            // onChoose.
            cells[i].setOnClickListener(v -> { sel[0] = idx; refresh.run(); onChoose.onChoose(idx); });
        }
        // First paint, so the starting selection is visible before any tap.
        refresh.run();
        return row;
    }

    static View spacer(Context c, int dp) {
        View v = new View(c);
        // A 1px-wide view with a dp-scaled height. It adds vertical gap in a LinearLayout and
        // takes almost no width.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(c, dp)));
        return v;
    }
}
