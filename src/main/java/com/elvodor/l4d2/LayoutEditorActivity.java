/*
 * Full-screen editor for the touch-control layout. It loads the saved controls config and shows it
 * over a dimmed game backdrop. It saves again when the layout is reset and whenever the activity
 * pauses.
 */
package com.elvodor.l4d2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class LayoutEditorActivity extends Activity {

    private ControlsConfig config;
    private TouchControlsView touchView;

    @Override
    protected void attachBaseContext(Context b) {
        // Applies the app's chosen language before any resources are loaded.
        super.attachBaseContext(L10n.wrap(b));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = ControlsConfig.load(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF16170C);

        // Asks for one backdrop. With none, only the solid background shows.
        List<Bitmap> bgs = GameArt.backdrops(this, 1);
        if (!bgs.isEmpty()) {
            ImageView bg = new ImageView(this);
            bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            bg.setImageBitmap(bgs.get(0));
            bg.setAlpha(0.45f);
            root.addView(bg, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        touchView = new TouchControlsView(this, config, true);
        root.addView(touchView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);

        TextView restore = UiKit.secondaryButton(this, getString(R.string.restore_default));
        restore.setOnClickListener(v -> {
            // The reset is saved and the view redrawn at once, so the defaults appear and persist
            // without leaving the editor.
            config.resetLayout();
            config.save(this);
            touchView.invalidate();
        });

        TextView done = UiKit.secondaryButton(this, getString(R.string.done));
        done.setOnClickListener(v -> finish());

        int pad = UiKit.dp(this, 20);
        // Widens only the horizontal padding to 20dp and keeps the button's own vertical padding.
        restore.setPadding(pad, restore.getPaddingTop(), pad, restore.getPaddingBottom());
        done.setPadding(pad, done.getPaddingTop(), pad, done.getPaddingBottom());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = UiKit.dp(this, 6);
        lp.rightMargin = UiKit.dp(this, 6);

        bar.addView(restore, lp);
        // The done button gets a copy of the params so the two views don't share one object.
        bar.addView(done, new LinearLayout.LayoutParams(lp));

        root.addView(bar, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        setContentView(root);
        hideSystemBars();
    }

    @Override
    protected void onPause() {
        // Saving here persists any changes made in the view however the editor is left, including
        // through the done button's finish.
        config.save(this);
        super.onPause();
    }

    private void hideSystemBars() {
        // Immersive sticky: the bars reappear briefly on an edge swipe and hide again by
        // themselves.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
