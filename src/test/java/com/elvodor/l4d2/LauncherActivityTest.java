/*
 * Drives LauncherActivity through its tabs and checks that each action takes effect: importing a
 * disc image, starting the game, saving controls, video and config settings, installing a driver,
 * reporting a failed or troubled run, and switching language. Clicks find views by their shown
 * text and then run the main looper, so posted work finishes before the next check. Work that runs
 * off the main thread, such as import or driver install, is waited for by polling the main looper
 * for up to 5 s.
 */
package com.elvodor.l4d2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // An empty renderer string makes the device not count as the GPU family that gets driver
        // controls, unless a test sets another.
        ShadowGLES20.renderer = "";
        GpuInfo.renderer = null;
    }

    private LauncherActivity start() {
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /** The last shown view with exactly this text (a page's view, not the tab), or null. */
    private static TextView find(View v, String text) {
        // The tree is searched depth-first with children before the view itself, and each later
        // match replaces the earlier one; hidden views never match.
        TextView found = null;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) found = t;
            }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown())
            found = (TextView) v;
        return found;
    }

    /**
     * Fails the test, naming the text, when no shown view has it.
     */
    private static TextView view(Activity a, String text) {
        TextView t = find(a.getWindow().getDecorView(), text);
        assertNotNull(text, t);
        return t;
    }

    private static void click(Activity a, String text) {
        view(a, text).performClick();
        // Runs the work the click posted to the main looper before the caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the background work to end in a dialog, running the main looper meanwhile. */
    private static AlertDialog awaitDialog() throws InterruptedException {
        // Polls up to 500 × 10 ms = 5 s, running the main looper each time so the background job's
        // result can show its dialog.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void importsDiscImageWithoutStoryVideosThenPlays() throws Exception {
        // Registers storage with 100,000 free and available blocks for the files directory, so the
        // import is not refused for lack of space.
        ShadowStatFs.registerStats(ctx.getFilesDir(), 100_000, 100_000, 100_000);
        LauncherActivity a = start();
        // The story videos option shows the size of the videos ("16 B" here); clicking it leads to
        // the import skipping them, as the skipped label checked below shows.
        click(a, ctx.getString(R.string.story_videos, "16 B"));
        click(a, ctx.getString(R.string.import_iso));
        // The import button asks for a document with the system picker; the test answers that
        // request with the image's Uri.
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(GameImporterTest.image(new File(ctx.getCacheDir(), "game.iso"), 0, true))));
        AlertDialog done = awaitDialog();
        // The import ends with a dialog saying how many files were imported, two here.
        assertTrue(shadowOf(done).getMessage().toString().startsWith("Imported 2 files"));
        view(a, ctx.getString(R.string.game_imported));
        view(a, ctx.getString(R.string.story_videos_skipped));
        // After an import the play button starts GameActivity.
        click(a, ctx.getString(R.string.play));
        assertEquals(GameActivity.class.getName(),
            shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playDisabledWhenNotImported() {
        LauncherActivity a = start();
        view(a, ctx.getString(R.string.game_missing));
        // Without an imported game the play button shows but is disabled.
        assertFalse(view(a, ctx.getString(R.string.play)).isEnabled());
    }

    @Test
    public void controlsAndVideoSettingsSaveAtOnce() {
        LauncherActivity a = start();
        click(a, ctx.getString(R.string.tab_controls));
        click(a, ctx.getString(R.string.controls_never));
        click(a, ctx.getString(R.string.style_game));
        click(a, ctx.getString(R.string.vibration));
        ControlsConfig c = ControlsConfig.load(ctx);
        assertEquals(ControlsConfig.MODE_NEVER, c.mode);
        assertEquals(ControlsConfig.STYLE_GAME, c.style);
        // One click on vibration turns haptics off.
        assertFalse(c.haptics);
        click(a, ctx.getString(R.string.edit_layout));
        assertEquals(LayoutEditorActivity.class.getName(),
            shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        click(a, ctx.getString(R.string.tab_video));
        click(a, ctx.getString(R.string.res_480));
        click(a, ctx.getString(R.string.boost_max));
        click(a, ctx.getString(R.string.cpu_diagnostics));
        PowerSettings p = PowerSettings.load(ctx);
        assertEquals(PowerSettings.RES_480, p.resolution);
        assertEquals(PerfBoost.MAX, p.boost);
        assertTrue(p.cpuDiagnostics);
        // With the empty renderer set in setUp, the video tab offers no driver install.
        assertNull(find(a.getWindow().getDecorView(), ctx.getString(R.string.install_driver)));
    }

    @Test
    public void adrenoInstallsAndSelectsDriver() throws Exception {
        ShadowGLES20.renderer = "Adreno (TM) 740";
        File zip = new File(ctx.getCacheDir(), "turnip.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("meta.json"));
            z.write("{\"name\":\"turnip\",\"libraryName\":\"vulkan.ad07XX.so\"}".getBytes());
            z.putNextEntry(new ZipEntry("vulkan.ad07XX.so"));
            // The library entry holds a single byte; only its presence is needed for install.
            z.write(1);
        }
        LauncherActivity a = start();
        click(a, ctx.getString(R.string.tab_video));
        click(a, ctx.getString(R.string.install_driver));
        Intent pick = shadowOf(a).getNextStartedActivity();
        // The driver picker asks only for zip files.
        assertEquals("application/zip", pick.getType());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        // Install runs in the background, so the test polls up to 5 s for the driver's name to
        // show in the list.
        for (int i = 0; i < 500 && find(a.getWindow().getDecorView(), "turnip") == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        click(a, "turnip");
        // Clicking the listed driver selects it, and the selection carries the library name from
        // meta.json.
        assertEquals("vulkan.ad07XX.so", DriverManager.selected(ctx).libraryName);
    }

    @Test
    public void editConfigSavesText() throws Exception {
        GameImporter.writeConfig(ctx, "a = 1\n");
        LauncherActivity a = start();
        click(a, ctx.getString(R.string.tab_video));
        click(a, ctx.getString(R.string.edit_config));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The edit box is found by the config text it starts with and given new text.
        find(d.getWindow().getDecorView(), "a = 1\n").setText("b = 2");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The saved config gets a trailing newline added to the edited text.
        assertEquals("b = 2\n", GameImporter.readConfig(ctx));
    }

    @Test
    public void failedRunShowsReportToShare() {
        // A run marked started but never marked running makes the launcher show a failure dialog
        // as it starts.
        LaunchReport.markStarted(ctx);
        LauncherActivity a = start();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Sharing goes through a chooser, so the send intent is the one inside EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("native crash"));
    }

    @Test
    public void ranSessionWithPipelineFailuresPointsToGpuProfile() throws Exception {
        // A run that got running but logged two pipeline failures gives a toast with that count
        // rather than a failure dialog.
        LaunchReport.markRunning(ctx);
        Files.write(LaunchReport.gameLog(ctx).toPath(),
            "vkCreateGraphicsPipelines failed\nvkCreateGraphicsPipelines failed\n".getBytes());
        start();
        assertEquals(ctx.getString(R.string.pipeline_failures, 2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void languageChoiceRebuildsTheScreenInIt() {
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        click(c.get(), "Español");
        // Choosing a language saves it and rebuilds the screen, so the Spanish text shows without
        // a restart.
        assertEquals(L10n.SPANISH, L10n.get(ctx));
        view(c.get(), "Importar carpeta");
        click(c.get(), c.get().getString(R.string.lang_system));
        // Choosing the system language again brings back the English text.
        view(c.get(), "Import folder");
    }
}
