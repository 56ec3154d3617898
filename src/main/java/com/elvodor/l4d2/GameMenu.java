/*
 * Builds the pause menu as a full-screen overlay added to the parent ViewGroup. show() dims the
 * screen and places a scrollable card in the centre, and showMain() fills that card with the menu
 * buttons. A non-null root is the only "showing" state: hide() removes the overlay and clears it.
 * Every action goes through Host.
 */
package com.elvodor.l4d2;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The pause menu: Resume plus the Runtime Settings hub, the overlay toggle and Quit.
 * It is an overlay card on the given ViewGroup, so the game stays visible behind it,
 * and Back/Resume closes it again.
 */
final class GameMenu {

    /**
     * The overlay label uses the mode from overlayMode() and cycleOverlay() as an index into a
     * three-entry array, so both must return 0, 1 or 2.
     */
    interface Host {
        void openRuntimeSettings();
        int cycleOverlay();                 // 0 = off, 1 = FPS, 2 = detailed
        int overlayMode();
        void quitGame();
    }

    private final Activity activity;
    private final ViewGroup parent;
    private final Host host;
    /**
     * root stays null while the menu is hidden; card is the container that showMain() rebuilds.
     */
    private FrameLayout root;
    private LinearLayout card;

    GameMenu(Activity activity, ViewGroup parent, Host host) {
        this.activity = activity;
        this.parent = parent;
        this.host = host;
    }

    boolean isShowing() { return root != null; }

    void show() {
        // Calling show() again while the menu is open must not add a second overlay.
        if (root != null) return;
        root = new FrameLayout(activity);
        root.setBackgroundColor(0xB3000000);
        // Being clickable lets the backdrop take touches, so they do not reach the game view
        // behind it.
        root.setClickable(true);
        // tapping the dimmed backdrop resumes
        root.setOnClickListener(v -> hide());

        ScrollView scroll = new ScrollView(activity);
        card = UiKit.cardLayout(activity);
        card.setClickable(true); // taps on the card itself must not fall through to the resume backdrop
        scroll.addView(card);
        // The card is at most 560dp wide and leaves 16dp free on each side. On a 360dp-wide screen
        // this gives 328dp.
        int width = Math.min(UiKit.dp(activity, 560),
            activity.getResources().getDisplayMetrics().widthPixels - UiKit.dp(activity, 32));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        lp.topMargin = lp.bottomMargin = UiKit.dp(activity, 16);
        root.addView(scroll, lp);

        parent.addView(root, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showMain();
    }

    void hide() {
        if (root == null) return;
        parent.removeView(root);
        // Clearing root makes isShowing() false and lets the next show() build new views.
        root = null;
    }

    void back() { hide(); } // the menu has no sub-screens

    private void showMain() {
        card.removeAllViews();
        TextView title = UiKit.heading(activity, activity.getString(R.string.menu_title), 26);
        title.setGravity(Gravity.CENTER);
        card.addView(title);

        TextView resume = UiKit.primaryButton(activity, activity.getString(R.string.menu_resume));
        resume.setTextSize(20);
        resume.setOnClickListener(v -> hide());
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.topMargin = UiKit.dp(activity, 10);
        card.addView(resume, rlp);

        // The menu is closed before the settings open, so it is not left on top of them.
        item(R.string.menu_runtime_settings, v -> { hide(); host.openRuntimeSettings(); });

        TextView overlay = item(0, null);
        overlay.setText(overlayLabel(host.overlayMode()));
        // The label shows the mode returned by cycleOverlay(), so one tap moves it to the next
        // state.
        overlay.setOnClickListener(v -> overlay.setText(overlayLabel(host.cycleOverlay())));

        item(R.string.menu_quit, v -> host.quitGame()).setTextColor(0xFFE5483D);
    }

    private String overlayLabel(int mode) {
        int[] labels = { R.string.overlay_off, R.string.overlay_fps, R.string.overlay_detailed };
        return activity.getString(R.string.menu_overlay, activity.getString(labels[mode]));
    }

    private TextView item(int labelRes, View.OnClickListener click) {
        // A labelRes of 0 gives an empty label; the caller sets the text itself, as the overlay
        // row does.
        TextView b = UiKit.secondaryButton(activity, labelRes != 0 ? activity.getString(labelRes) : "");
        b.setTextColor(0xFFFFFFFF);
        if (click != null) b.setOnClickListener(click);
        card.addView(b);
        return b;
    }
}
