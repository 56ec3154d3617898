/*
 * Keeps a GPU profile choice (automatic, standard or Mali) in private preferences and turns it
 * into the vulkan_dynamic_rendering entry of the game's config. Both ensure and the dialog's
 * selection handler run apply. apply gets a change from ProfilePolicy.plan, using the detected
 * Mali state, the stored applied flag, the stored saved value and the current config value. It
 * then writes the config and the preference state in an order that depends on whether the Mali
 * setting is being applied. addCard builds the settings card, and summary rebuilds the card's
 * label after every successful choice. Text is English unless the first locale's language is
 * Russian.
 */
package com.elvodor.l4d2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Objects;

public final class GpuProfile {

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("apkvision_gpu_profile", Context.MODE_PRIVATE);
    }

    private static int mode(Context ctx) {
        // Any stored mode outside AUTO..MALI falls back to AUTO, so summary and choose can use the
        // result directly as an array index.
        int m = prefs(ctx).getInt("mode", ProfilePolicy.AUTO);
        return m < ProfilePolicy.AUTO || m > ProfilePolicy.MALI ? ProfilePolicy.AUTO : m;
    }

    public static boolean isMali(Context ctx) {
        return ProfilePolicy.isMali(mode(ctx), GpuInfo.renderer(ctx));
    }

    private static boolean ru(Context c) {
        // Only the first locale in the configuration decides the language.
        return "ru".equals(c.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    private static String t(Context c, String en, String ru) {
        return ru(c) ? ru : en;
    }

    /**
     * Synchronized on the class. Any failure is only logged, so callers never see an exception.
     */
    public static synchronized void ensure(Context ctx) {
        try {
            apply(ctx);
        } catch (Exception e) {
            Log.e("AV-GPU", "Could not apply GPU profile", e);
        }
    }

    private static void apply(Context ctx) throws IOException {
        SharedPreferences prefs = prefs(ctx);
        ProfilePolicy.Change change = ProfilePolicy.plan(
            isMali(ctx),
            prefs.getBoolean("applied_mali", false),
            prefs.getString("saved_dynamic", null),
            ConfigToml.get(ctx, "vulkan_dynamic_rendering")
        );
        // When the plan applies the Mali setting, its state (including the backup) is committed
        // before the config is touched, so a failed config write still leaves the backup recorded.
        // When it is not applied, the config is written first and the state is saved only
        // afterwards.
        if (change.applied) {
            saveState(prefs, change);
        }
        if (change.write) {
            // A null value means the key is removed from the config rather than written.
            if (change.value == null) {
                ConfigToml.remove(ctx, "vulkan_dynamic_rendering");
            } else {
                ConfigToml.set(ctx, "vulkan_dynamic_rendering", change.value);
            }
        }
        if (!change.applied) {
            saveState(prefs, change);
        }
    }

    private static void saveState(SharedPreferences prefs, ProfilePolicy.Change change) throws IOException {
        String storedBackup = prefs.getString("saved_dynamic", null);
        // Skips the commit when neither the flag nor the backup would change, which is the usual
        // case when nothing differs from the last call.
        if (prefs.getBoolean("applied_mali", false) == change.applied
            && Objects.equals(storedBackup, change.backup)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit()
            .putBoolean("applied_mali", change.applied);
        if (change.backup == null) {
            editor.remove("saved_dynamic");
        } else {
            editor.putString("saved_dynamic", change.backup);
        }
        // commit is synchronous and returns false when the write fails. Turning that into an
        // IOException lets ensure log it and makes the dialog roll back the mode.
        if (!editor.commit()) {
            throw new IOException("GPU profile state was not saved");
        }
    }

    public static void addCard(Activity act, LinearLayout list) {
        LinearLayout card = UiKit.cardLayout(act);
        TextView chooser = new TextView(act);
        chooser.setTextColor(Color.rgb(224, 239, 205));
        chooser.setTextSize(16);
        // Converts 12dp to pixels with rounding. At density 2.0 this is 24.5, truncated to 24,
        // giving a minimum height of 96 pixels.
        int pad = (int) (12 * act.getResources().getDisplayMetrics().density + 0.5f);
        chooser.setPadding(pad, pad, pad, pad);
        chooser.setGravity(Gravity.CENTER);
        chooser.setMinHeight(pad * 4);
        chooser.setText(summary(act));
        chooser.setContentDescription(t(act, "Select GPU profile", "Выбрать профиль GPU"));
        chooser.setOnClickListener(view -> choose(act, chooser));
        card.addView(chooser, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView hint = new TextView(act);
        hint.setTextColor(Color.rgb(163, 177, 151));
        hint.setTextSize(12);
        hint.setText(t(act,
            "Auto detects Mali / Immortalis. Unknown GPUs use Standard. Changes apply at the next game launch. Close a running game first.",
            "Авто распознаёт Mali / Immortalis. Для неизвестного GPU используется обычный режим. Изменения применятся при следующем запуске игры. Сначала закройте запущенную игру."));
        card.addView(hint, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        list.addView(card, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static String summary(Context c) {
        String[] names = {
            t(c, "Automatic", "Автоматически"),
            "Adreno / Standard",
            "Mali / Immortalis"
        };
        // Shows both the chosen mode and the detection result, e.g. "GPU profile: Automatic • Mali
        // ▾" on a device detected as Mali.
        return t(c, "GPU profile: ", "Профиль GPU: ")
            + names[mode(c)]
            + "  •  "
            + (isMali(c) ? "Mali" : "Standard")
            + "  ▾";
    }

    private static void choose(Activity act, TextView target) {
        String[] names = {
            t(act, "Automatic (detect GPU)", "Автоматически (определять GPU)"),
            "Adreno / Standard",
            "Mali / Immortalis"
        };
        final AlertDialog dialog = new AlertDialog.Builder(act)
            .setTitle(t(act, "GPU profile", "Профиль GPU"))
            .setMessage(null)
            .setSingleChoiceItems(names, mode(act), null)
            .setNegativeButton(t(act, "Cancel", "Отмена"), null)
            .create();
        // The item click listener is replaced once the dialog is shown, so a tap saves and applies
        // at once with no confirm button.
        dialog.setOnShowListener(ignored ->
            dialog.getListView().setOnItemClickListener((list, view, position, id) -> {
                int previous = mode(act);
                try {
                    // commit instead of apply, so a failed save is caught before apply runs with
                    // the new mode.
                    if (!prefs(act).edit().putInt("mode", position).commit()) {
                        throw new IOException("Mode was not saved");
                    }
                    apply(act);
                    target.setText(summary(act));
                    dialog.dismiss();
                    Toast.makeText(
                        act,
                        t(act, "Saved. Restart the game to apply.", "Сохранено. Перезапустите игру для применения."),
                        Toast.LENGTH_LONG
                    ).show();
                } catch (Exception e) {
                    // Rolls back to the previous mode and re-runs the profile through ensure so
                    // the config matches it again. The result of this commit is not checked.
                    prefs(act).edit().putInt("mode", previous).commit();
                    ensure(act);
                    Log.e("AV-GPU", "Could not save profile", e);
                    Toast.makeText(
                        act,
                        t(act, "Could not save GPU profile. Try again.", "Не удалось сохранить профиль GPU. Повторите попытку."),
                        Toast.LENGTH_LONG
                    ).show();
                }
            })
        );
        dialog.show();
    }
}
