// Stand-in for SDL's Java layer (org.libsdl.app.SDLActivity), which no registry serves. It has
// only the members that GameActivity uses, loads no native library and starts no game: onCreate
// makes the layout and logs the main function and the arguments the game would be started with.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import java.util.Arrays;

public class SDLActivity extends Activity {
    protected static RelativeLayout mLayout;
    public static boolean mBrokenLibraries;

    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    protected String getMainFunction() {
        return "SDL_main";
    }

    protected String[] getArguments() {
        return new String[0];
    }

    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
        Log.i("SDL", "libraries " + Arrays.toString(getLibraries()) + ", " + getMainFunction()
                + " " + String.join(" ", getArguments()));
        setOrientationBis(0, 0, false, "");
    }
}
