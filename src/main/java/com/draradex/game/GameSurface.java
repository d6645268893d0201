package com.draradex.game;

import android.content.Context;
import android.view.SurfaceHolder;

import org.libsdl.app.SDLSurface;

/**
 * Wraps SDL's surface callbacks so the native side hears of loss before SDL reacts, and of
 * readiness only after SDL has finished.
 */
public class GameSurface extends SDLSurface {
    public GameSurface(Context context) {
        super(context);
    }

    // Сообщает нативной части, что surface пропадает, до обработки SDL
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        nativeSurfaceGone();
        super.surfaceDestroyed(holder);
    }

    // Сообщает нативной части, что surface готов, после обработки SDL
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
        nativeSurfaceReady();
    }

    static native void nativeSurfaceGone();
    static native void nativeSurfaceReady();
}
