/*
 * Stand-in for SDL2's Android Java layer (org.libsdl.app), not SDL itself: only the members that
 * the game calls. It loads the libraries that getLibraries() names, shows createSDLSurface() under
 * everything added later, and logs what would go to SDL's native side.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

public class SDLActivity extends Activity {
    static final String TAG = "SDL";

    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // в порядке массива; не загрузившаяся библиотека только логируется
        for (String lib : getLibraries()) {
            Log.i(TAG, "load " + lib);
            try {
                System.loadLibrary(lib);
            } catch (UnsatisfiedLinkError e) {
                Log.w(TAG, "not loaded " + lib + ": " + e.getMessage());
            }
        }
        FrameLayout layout = new FrameLayout(this);
        layout.addView(createSDLSurface(this));
        setContentView(layout);
    }

    public static void onNativeKeyDown(int keycode) {
        Log.i(TAG, "key down " + keycode);
    }

    public static void onNativeKeyUp(int keycode) {
        Log.i(TAG, "key up " + keycode);
    }
}
