/*
 * Shows the launcher. build() lays out the backdrop, the header tabs and a scrolling page, and
 * showTab() fills that page with the Play, Controls or Video cards. Their widgets write into the
 * loaded ControlsConfig and PowerSettings, the driver choice or the config text. Document picks
 * come back through onActivityResult and start an import, a driver install or a settings import.
 * Long work goes through inBackground, which rebuilds the whole screen when it ends, so view
 * fields are short-lived while progressLine carries an import's progress across rebuilds. onResume
 * reloads the controls and reports how the last game session ended.
 */
package com.elvodor.l4d2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.IntConsumer;

/**
 * The launcher screen over the game's dimmed backdrop, in three tabs: Play (import, start, the
 * performance report and the language), Controls (the touch controls) and Video (video, power and
 * GPU settings). Every setting is saved the moment it changes.
 */
public class LauncherActivity extends Activity {

    /**
     * Request codes that pick passes to startActivityForResult and onActivityResult tells apart;
     * they only need to differ from each other.
     */
    private static final int PICK_FOLDER = 1, PICK_ISO = 2, PICK_DRIVER = 3, PICK_SETTINGS = 4;
    /**
     * Tab titles in order: the index into this array is the value of tab, and showTab sends 0 to
     * Play, 1 to Controls and any other index to Video.
     */
    private static final int[] TABS = { R.string.play, R.string.tab_controls, R.string.tab_video };

    /**
     * Each lambda on the pages changes one field and saves the whole object, so these must match
     * what is stored; power is loaded only in onCreate.
     */
    private ControlsConfig controls;
    private PowerSettings power;
    private final TextView[] tabs = new TextView[TABS.length];
    /**
     * The open tab's index; kept in a field so that build() reopens the same tab after a rebuild.
     */
    private int tab;
    private ScrollView scroll;
    private LinearLayout page;
    /** The running import's progress text, null when none runs; it outlives a rebuilt page. */
    private String progressLine;
    /**
     * The Play tab's progress view. It is null while another tab shows, and showProgress checks
     * for that before touching it.
     */
    private TextView progress;

    @Override
    protected void attachBaseContext(Context b) {
        // Applies the in-app language choice before any resources load.
        super.attachBaseContext(L10n.wrap(b));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashLog.install(this);
        super.onCreate(savedInstanceState);
        controls = ControlsConfig.load(this);
        power = PowerSettings.load(this);
        // Built after both loads, since the Controls and Video pages read these objects.
        build();
        // The screen shows at once without art; it is built again once the art is cut.
        if (!GameArt.isReady(this)) inBackground(() -> null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The layout editor may have moved controls: a later save must not write old positions.
        controls = ControlsConfig.load(this);
        // A native crash report comes first; a launch failure is only looked for when there is
        // none.
        String report = LaunchReport.takeNativeCrash(this);
        if (report == null) report = LaunchReport.takeFailure(this);
        if (report != null) {
            // report is reassigned above, so it is not effectively final; this copy is what the
            // share lambda captures.
            String text = report;
            new AlertDialog.Builder(this)
                .setTitle(R.string.game_stopped)
                .setMessage(report)
                .setPositiveButton(R.string.share, (d, w) -> share(text))
                .setNegativeButton(R.string.close, null)
                .show();
        } else if (LaunchReport.takeRanSession(this)) {
            // Pipeline failures are only checked after a session ran and no report is being shown.
            int failures = LaunchReport.pipelineFailures(this);
            if (failures > 0)
                Toast.makeText(this, getString(R.string.pipeline_failures, failures),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Builds the whole screen: backdrop, logo, tabs, the survivors and the current tab's page. */
    private void build() {
        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{ UiKit.BG_TOP, UiKit.BG_BOTTOM }));
        // Sample 2: the backdrop is dimmed behind the cards, half its resolution is enough.
        List<Bitmap> bgs = GameArt.backdrops(this, 2);
        if (!bgs.isEmpty()) {
            ImageView bg = new ImageView(this);
            bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            bg.setImageBitmap(bgs.get(0));
            // At 0.35 alpha the gradient behind it shows through the backdrop.
            bg.setAlpha(0.35f);
            root.addView(bg, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = UiKit.dp(this, 16);
        column.setPadding(pad, pad, pad, 0);

        // Header: the logo (or the app's name) on the left, the tabs on the right.
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Bitmap logo = GameArt.logo(this);
        if (logo != null) {
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(logo);
            iv.setAdjustViewBounds(true);
            header.addView(iv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, UiKit.dp(this, 56)));
        } else {
            // Without a logo bitmap, the app's name is shown as a size-28 heading.
            header.addView(UiKit.heading(this, getString(R.string.app_name), 28));
        }
        // A zero-width spacer with weight 1 takes all spare width and pushes the tabs to the right
        // edge.
        header.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        for (int i = 0; i < TABS.length; i++) {
            // A copy of the loop index, because the click lambda can only capture an effectively
            // final variable.
            int index = i;
            tabs[i] = UiKit.tab(this, getString(TABS[i]));
            tabs[i].setOnClickListener(v -> showTab(index));
            header.addView(tabs[i]);
        }
        column.addView(header);

        // Body: the survivors on the left when there is art, the scrolling page beside them.
        LinearLayout body = new LinearLayout(this);
        Bitmap survivors = GameArt.survivors(this);
        if (survivors != null) {
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(survivors);
            // Width 0 with weight 1 for both art and scroll splits the body's width evenly;
            // without art the scroll takes all of it.
            body.addView(iv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        scroll = new ScrollView(this);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(0, pad, 0, 0);
        scroll.addView(page);
        body.addView(scroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // Height 0 with weight 1 lets the body fill the column below the header.
        column.addView(body, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(column);
        setContentView(root);
        // Refills the page for the remembered tab; on the first build tab is 0, so Play.
        showTab(tab);
    }

    private void showTab(int index) {
        tab = index;
        for (int i = 0; i < tabs.length; i++) UiKit.setTabSelected(this, tabs[i], i == index);
        // The old page's views are dropped. progress is cleared because its TextView goes with
        // them, and only playTab sets a new one.
        page.removeAllViews();
        progress = null;
        if (index == 0) playTab();
        else if (index == 1) controlsTab();
        else videoTab();
        // Back to the top, so a tab does not open at the previous tab's scroll offset.
        scroll.scrollTo(0, 0);
    }

    // · Play ·

    private void playTab() {
        LinearLayout card = card();
        boolean imported = GameImporter.isImported(this);
        // Red when no game data is present, otherwise gold for sideloaded data and green for
        // imported data.
        TextView chip = !imported ? UiKit.chip(this, getString(R.string.game_missing), UiKit.BAD)
            : GameImporter.isSideloaded(this)
                ? UiKit.chip(this, getString(R.string.game_sideloaded), UiKit.GOLD)
                : UiKit.chip(this, getString(R.string.game_imported), UiKit.GOOD);
        card.addView(chip, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView play = UiKit.primaryButton(this, getString(R.string.play));
        // Play stays disabled until game data is present.
        play.setEnabled(imported);
        play.setOnClickListener(v -> startActivity(new Intent(this, GameActivity.class)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = UiKit.dp(this, 12);
        card.addView(play, lp);
        progress = UiKit.body(this, "");
        card.addView(progress);
        // Puts the stored line on the fresh view; null hides it, so no empty line shows while
        // nothing is importing.
        showProgress(progressLine);

        card = card();
        card.addView(UiKit.heading(this, getString(R.string.game_data), 18));
        button(card, R.string.import_folder,
            v -> pick(Intent.ACTION_OPEN_DOCUMENT_TREE, null, PICK_FOLDER));
        button(card, R.string.import_iso, v -> pick(Intent.ACTION_OPEN_DOCUMENT, "*/*", PICK_ISO));
        // The switch's label carries the story videos' size, formatted as a short file size.
        toggle(card, getString(R.string.story_videos,
                Formatter.formatShortFileSize(this, GameImporter.storyVideoBytes(this))),
            GameImporter.wantStoryVideos(this), (b, on) -> GameImporter.setWantStoryVideos(this, on));
        if (GameImporter.storyVideosSkipped(this))
            card.addView(UiKit.body(this, getString(R.string.story_videos_skipped)));

        card = card();
        // Positions must match the four label strings passed to choice below, since the tapped
        // index picks the code.
        String[] codes = { L10n.SYSTEM, L10n.ENGLISH, L10n.SPANISH, L10n.PORTUGUESE };
        // Tapping the language already in use must not recreate the screen.
        choice(card, R.string.language, Arrays.asList(codes).indexOf(L10n.get(this)), i -> {
            if (!codes[i].equals(L10n.get(this))) L10n.set(this, codes[i]);
        }, R.string.lang_system, R.string.lang_en, R.string.lang_es, R.string.lang_pt);
        button(card, R.string.share_report, v -> share(PerfReport.build(this)));
    }

    /** Shows the progress line, or hides it for null. */
    private void showProgress(String line) {
        // Stored even when no view exists, so a later Play page can show it again.
        progressLine = line;
        if (progress == null) return;
        progress.setText(line);
        progress.setVisibility(line == null ? View.GONE : View.VISIBLE);
    }

    private void runImport(Uri uri, boolean iso) {
        boolean videos = GameImporter.wantStoryVideos(this);
        // The import calls this from its worker thread; runOnUiThread moves the text change to the
        // main thread.
        GameImporter.Progress pg = (done, total, name) -> runOnUiThread(() ->
            showProgress(getString(R.string.import_progress, done, total, name)));
        // Shows a 0-of-0 line at once, before the first callback arrives.
        showProgress(getString(R.string.import_progress, 0, 0, ""));
        // The video choice is read before the work starts; the result's message becomes the dialog
        // shown when it ends.
        inBackground(() -> (iso ? GameImporter.importIso(this, uri, videos, pg)
            : GameImporter.importFolder(this, uri, videos, pg)).message);
    }

    // · Controls ·

    private void controlsTab() {
        LinearLayout card = card();
        // The tapped segment's index is stored directly as the mode.
        choice(card, R.string.show_controls, controls.mode, i -> {
            controls.mode = i;
            controls.save(this);
        }, R.string.controls_auto, R.string.controls_always, R.string.controls_never);
        choice(card, R.string.button_style, controls.style, i -> {
            // Unlike the other fields, the style goes through setStyle with the context, then
            // everything is saved.
            controls.setStyle(this, i);
            controls.save(this);
        }, R.string.style_xbox, R.string.style_game);
        // The slider works in percent, so an opacity of 0.8 starts it at 80 in the 10 to 100
        // range, and a move to 55 stores 0.55.
        slider(card, R.string.opacity, 10, 100, controls.opacity, p -> {
            controls.opacity = p / 100f;
            controls.save(this);
        });
        slider(card, R.string.size, 50, 150, controls.scale, p -> {
            controls.scale = p / 100f;
            controls.save(this);
        });
        toggle(card, getString(R.string.vibration), controls.haptics, (b, on) -> {
            controls.haptics = on;
            controls.save(this);
        });
        toggle(card, getString(R.string.touch_look), controls.touchLook, (b, on) -> {
            controls.touchLook = on;
            controls.save(this);
        });
        // 25 to 300 percent gives a sensitivity multiplier from 0.25 to 3.0.
        slider(card, R.string.look_sensitivity, 25, 300, controls.lookSensitivity, p -> {
            controls.lookSensitivity = p / 100f;
            controls.save(this);
        });
        // The editor saves on its own; onResume reloads controls afterwards so this screen does
        // not overwrite its changes.
        button(card, R.string.edit_layout,
            v -> startActivity(new Intent(this, LayoutEditorActivity.class)));
    }

    // · Video ·

    private void videoTab() {
        LinearLayout card = card();
        // The segment indexes are the settings' own values (RES_*, OVERLAY_*, PerfBoost modes).
        choice(card, R.string.resolution, power.resolution, i -> {
            power.resolution = i;
            power.save(this);
        }, R.string.res_720, R.string.res_540, R.string.res_480);
        choice(card, R.string.hud, power.overlay, i -> {
            power.overlay = i;
            power.save(this);
        }, R.string.overlay_off, R.string.overlay_fps, R.string.overlay_detailed);
        choice(card, R.string.boost, power.boost, i -> {
            power.boost = i;
            power.save(this);
        }, R.string.overlay_off, R.string.boost_steady, R.string.boost_max);
        toggle(card, getString(R.string.cap_60hz), power.cap60Hz, (b, on) -> {
            power.cap60Hz = on;
            power.save(this);
        });
        toggle(card, getString(R.string.sustained), power.sustained, (b, on) -> {
            power.sustained = on;
            power.save(this);
        });
        toggle(card, getString(R.string.sync_display), power.syncDisplay, (b, on) -> {
            power.syncDisplay = on;
            power.save(this);
        });
        toggle(card, getString(R.string.cpu_diagnostics), power.cpuDiagnostics, (b, on) -> {
            power.cpuDiagnostics = on;
            power.save(this);
        });

        // GpuProfile adds its own card straight to the page, between the video card and the driver
        // card.
        GpuProfile.addCard(this, page);

        // Custom Vulkan drivers only load on Adreno: GameActivity passes none elsewhere.
        if (GpuInfo.isAdreno(this)) {
            card = card();
            List<DriverManager.Driver> drivers = DriverManager.installed(this);
            DriverManager.Driver current = DriverManager.selected(this);
            // Slot 0 is the stock driver and installed driver i sits at i + 1, hence the i - 1 in
            // the selection callback.
            String[] names = new String[drivers.size() + 1];
            names[0] = getString(R.string.driver_stock);
            int selected = 0;
            for (int i = 0; i < drivers.size(); i++) {
                names[i + 1] = drivers.get(i).dir.getName();
                // Compared by folder, because selected() builds a new Driver object on each call.
                if (current != null && current.dir.equals(drivers.get(i).dir)) selected = i + 1;
            }
            card.addView(UiKit.label(this, getString(R.string.gpu_driver)));
            addRow(card, UiKit.segmented(this, names, selected,
                i -> DriverManager.select(this, i == 0 ? null : drivers.get(i - 1))));
            // When the install ends, inBackground rebuilds the screen, so the new driver shows up
            // in this list.
            button(card, R.string.install_driver,
                v -> pick(Intent.ACTION_OPEN_DOCUMENT, "application/zip", PICK_DRIVER));
        }

        card = card();
        button(card, R.string.edit_config, v -> editConfig());
        button(card, R.string.import_settings,
            v -> pick(Intent.ACTION_OPEN_DOCUMENT, "*/*", PICK_SETTINGS));
    }

    private void editConfig() {
        EditText text = new EditText(this);
        try {
            // The config is read on the main thread; a failed read shows the error and opens no
            // editor.
            text.setText(GameImporter.readConfig(this));
        } catch (IOException e) {
            message(why(e));
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle(R.string.edit_config)
            .setView(text)
            .setPositiveButton(R.string.save, (d, w) -> {
                try {
                    // The edited text is written back whole, exactly as typed.
                    GameImporter.writeConfig(this, text.getText().toString());
                } catch (IOException e) {
                    message(why(e));
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    // · Picked documents ·

    private void pick(String action, String type, int request) {
        Intent i = new Intent(action);
        // A folder pick takes no type; a file pick asks for an openable document of the type.
        if (type != null) i.addCategory(Intent.CATEGORY_OPENABLE).setType(type);
        startActivityForResult(i, request);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // A cancelled pick, or one that returns no document, ends here without any message.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (request == PICK_FOLDER || request == PICK_ISO) {
            // The request code alone decides between the ISO and the folder import.
            runImport(uri, request == PICK_ISO);
        } else if (request == PICK_DRIVER) {
            // A driver unpacks a .zip of several MB: off the main thread, only errors are shown.
            inBackground(() -> {
                DriverManager.install(this, uri);
                return null;
            });
        } else if (request == PICK_SETTINGS) {
            try {
                // Unlike the other picks, the settings import runs on the main thread and shows
                // its result without rebuilding the screen.
                GameImporter.importSettings(this, uri);
                message(getString(R.string.settings_imported));
            } catch (IOException e) {
                message(why(e));
            }
        }
    }

    /**
     * Runs work off the main thread and then prepares the art there. Back on the main thread the
     * fonts are reloaded and the screen is built again; the work's result or its error's message,
     * when there is one, ends in a dialog.
     */
    private void inBackground(Callable<String> work) {
        // One new thread per call; nothing cancels it, so the isDestroyed check below guards the
        // return.
        new Thread(() -> {
            String result;
            try {
                result = work.call();
            } catch (Exception e) {
                result = why(e);
            }
            // Runs after failures as well, which is what lets onCreate pass no-op work just to get
            // the art prepared.
            GameArt.prepare(this);
            String shown = result;
            runOnUiThread(() -> {
                // A turn or a language change during the work replaced this screen: no dialog
                // can show on it any more.
                if (isDestroyed()) return;
                // Cleared before build, so the rebuilt Play tab hides the progress line.
                progressLine = null;
                // Fonts are dropped before build so the rebuilt views load them again along with
                // the newly prepared art.
                GameArt.forgetFonts();
                build();
                // A null result, as from the art-only run or a driver install, shows no dialog.
                if (shown != null) message(shown);
            });
        }).start();
    }

    // · Small helpers ·

    /** A new card at the end of the page. */
    private LinearLayout card() {
        LinearLayout card = UiKit.cardLayout(this);
        page.addView(card);
        return card;
    }

    private void button(LinearLayout card, int text, View.OnClickListener click) {
        TextView b = UiKit.secondaryButton(this, getString(text));
        b.setOnClickListener(click);
        card.addView(b);
    }

    private void toggle(LinearLayout card, String text, boolean on,
                        CompoundButton.OnCheckedChangeListener change) {
        CompoundButton s = UiKit.switchRow(this, text, on);
        // Set after the initial state, so building the page saves nothing.
        s.setOnCheckedChangeListener(change);
        card.addView(s);
    }

    /** A label over a segmented row of the given texts. */
    private void choice(LinearLayout card, int label, int selected, UiKit.Choice choose,
                        int... items) {
        // Resolves each string id into the texts for the segmented row.
        String[] texts = new String[items.length];
        for (int i = 0; i < items.length; i++) texts[i] = getString(items[i]);
        card.addView(UiKit.label(this, getString(label)));
        addRow(card, UiKit.segmented(this, texts, selected, choose));
    }

    private void addRow(LinearLayout card, View row) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Top and bottom margins space each row away from its label and from the next label.
        lp.topMargin = UiKit.dp(this, 6);
        lp.bottomMargin = UiKit.dp(this, 10);
        card.addView(row, lp);
    }

    /** A label over a slider in percent of the value; each change goes to change at once. */
    private void slider(LinearLayout card, int label, int min, int max, float value,
                        IntConsumer change) {
        card.addView(UiKit.label(this, getString(label)));
        // The value becomes percent, so a size of 1.25 starts the slider at 125.
        SeekBar sb = UiKit.slider(this, min, max, Math.round(value * 100));
        // Like the toggles, the listener is set only after the slider got its starting value, so
        // building the page saves nothing.
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The user flag is ignored, so every progress change is saved, step by step during a
            // drag.
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) { change.accept(p); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        addRow(card, sb);
    }

    private void share(String text) {
        Intent send = new Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text);
        // A null title leaves the chooser's title to the system.
        startActivity(Intent.createChooser(send, null));
    }

    private void message(String text) {
        new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }

    /** The error's message; its class name when it carries none, so a dialog is never empty. */
    private static String why(Exception e) {
        // An IOException without a message, for example, shows as java.io.IOException.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
