/*
 * Drives TouchControls through its views. Buttons are found by their text among the content view's
 * second child and fed raw touch events, and the menu is opened by clicking Menu and inspected as
 * the latest AlertDialog. Key presses are checked in the SDL log, and menu items through the
 * picker intent, the stored fps_limit, toasts and the share chooser.
 */
package com.draradex.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class TouchControlsTest extends GameTest {
    private static View button(GameActivity a, String word) {
        ViewGroup controls = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(1);
        for (int i = 0; i < controls.getChildCount(); i++)
            if (((TextView) controls.getChildAt(i)).getText().equals(word)) return controls.getChildAt(i);
        // The missing label becomes the failure message.
        throw new AssertionError(word);
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // A one-pointer event at (1, 1) with no meta state, dispatched straight to the button
        // rather than through the layout.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void buttonsSendKeysAndSeveralCanBeHeld() {
        GameActivity a = start(NATIVE);
        ShadowLog.clear();
        // Shift goes down while W is still held, and CANCEL releases Shift just as UP releases W.
        touch(button(a, "W"), MotionEvent.ACTION_DOWN);
        touch(button(a, "Shift"), MotionEvent.ACTION_DOWN);
        touch(button(a, "W"), MotionEvent.ACTION_UP);
        touch(button(a, "Shift"), MotionEvent.ACTION_CANCEL);
        assertEquals(List.of("SDL: key down " + KeyEvent.KEYCODE_W, "SDL: key down " + KeyEvent.KEYCODE_SHIFT_LEFT,
                "SDL: key up " + KeyEvent.KEYCODE_W, "SDL: key up " + KeyEvent.KEYCODE_SHIFT_LEFT), log());
    }

    private static ShadowAlertDialog menu(GameActivity a) {
        button(a, "Menu").performClick();
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void menuImportsDriverSwitchesFrameRateAndSendsLogs() throws Exception {
        GameActivity a = start(NATIVE);
        ShadowAlertDialog m = menu(a);
        assertEquals("GPU driver: none installed", m.getItems()[0]);
        m.clickOnItem(0);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(write(tmp.newFile(), GameActivityTest.ELF))));
        // A fresh dialog is needed: the label comes from the cached driver name, so it changes
        // only if driverChanged ran after the import.
        assertEquals("GPU driver: custom.so", menu(a).getItems()[0]);

        m = menu(a);
        assertEquals("Frame rate: 60 Hz", m.getItems()[2]);
        // Each toggle needs a new dialog, since both the label and the value it flips are read
        // when the menu opens.
        m.clickOnItem(2);
        assertEquals(2, a.getSharedPreferences("controls", 0).getInt("fps_limit", -1));
        assertEquals("Frame rate 90 Hz: restart the game to use it", ShadowToast.getTextOfLatestToast());
        m = menu(a);
        assertEquals("Frame rate: 90 Hz", m.getItems()[2]);
        m.clickOnItem(2);
        assertEquals(0, a.getSharedPreferences("controls", 0).getInt("fps_limit", -1));

        menu(a).clickOnItem(1);
        assertEquals(Intent.ACTION_CHOOSER, chooser(a).getAction());
    }
}
