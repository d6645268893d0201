/*
 * Stand-in for SDL2's surface (org.libsdl.app), not SDL itself: it hears its holder's callbacks
 * and logs what SDL's native side would be told.
 */
package org.libsdl.app;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView implements SurfaceHolder.Callback {
    public SDLSurface(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(SDLActivity.TAG, "surface created");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(SDLActivity.TAG, "surface changed " + width + "x" + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(SDLActivity.TAG, "surface destroyed");
    }
}
