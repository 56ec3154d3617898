// Stand-in for the device that starts the app, run by the README's start command; not a test.
// It starts LauncherActivity as a tap on the app's icon does (GameActivity with
// -Dactivity=GameActivity) on a 1280x720 landscape screen, draws the screen into
// target/<activity>.png and prints the texts shown on it.
package com.elvodor.l4d2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "LauncherActivity");
        Class<? extends Activity> cls =
                Class.forName("com.elvodor.l4d2." + name).asSubclass(Activity.class);
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), cls.getName());
        if (cls == LauncherActivity.class) {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            // The game's frame loop would otherwise run for ever on the host clock.
            ShadowChoreographer.setPaused(true);
        }
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();

        // Laid out here: with the choreographer paused no traversal ever runs for the game.
        View decor = a.getWindow().getDecorView();
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(png + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
        print(decor);
        // What SDL's stand-in would start the game with.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("SDL")) System.out.println(l.msg);
    }

    /** Prints the text of every shown TextView, in layout order. */
    private static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
