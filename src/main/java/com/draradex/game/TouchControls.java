/*
 * Turns touches on 64 dp text buttons laid over the game into SDL key events, and adds a Menu
 * button that opens a three-item dialog. Key buttons send a key down on ACTION_DOWN and a key up
 * on ACTION_UP or ACTION_CANCEL, and swap their background color while held. The menu toggles
 * "fps_limit" in the "controls" preferences and hands driver picking and log sending to other
 * classes. Its driver label comes from a cached field that driverChanged refreshes.
 */
package com.draradex.game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.libsdl.app.SDLActivity;

/**
 * Сенсорные кнопки поверх SDL-surface и меню: импорт GPU-драйвера, отправка логов, частота кадров.
 * Касания мимо кнопок не перехватываются и доходят до surface.
 */
class TouchControls extends FrameLayout {
    private static final int IDLE = 0x80404040, PRESSED = 0xC01E5AA0;

    private final GameActivity game;
    /** Имя установленного драйвера для пункта меню. */
    private String driver;

    TouchControls(GameActivity game) {
        super(game);
        this.game = game;
        // Filled before the menu can open, so its label is never built from null.
        driverChanged();
        // движение слева внизу, остальные справа внизу; x, y — отступы от угла в dp
        key("W", KeyEvent.KEYCODE_W, Gravity.LEFT, 80, 80);
        key("A", KeyEvent.KEYCODE_A, Gravity.LEFT, 10, 10);
        key("S", KeyEvent.KEYCODE_S, Gravity.LEFT, 80, 10);
        key("D", KeyEvent.KEYCODE_D, Gravity.LEFT, 150, 10);
        key("Space", KeyEvent.KEYCODE_SPACE, Gravity.RIGHT, 10, 10);
        key("Shift", KeyEvent.KEYCODE_SHIFT_LEFT, Gravity.RIGHT, 80, 10);
        key("Ctrl", KeyEvent.KEYCODE_CTRL_LEFT, Gravity.RIGHT, 150, 10);
        key("E", KeyEvent.KEYCODE_E, Gravity.RIGHT, 10, 80);
        TextView menu = button("Menu", Gravity.TOP | Gravity.RIGHT, 10, 10);
        menu.setOnClickListener(v -> menu());
    }

    /**
     * Sizes and margins are dp times density, truncated: at density 2.75 a 64 dp button is 176 px
     * and a 10 dp margin is 27 px.
     */
    private TextView button(String word, int gravity, int x, int y) {
        float dp = getResources().getDisplayMetrics().density;
        TextView b = new TextView(getContext());
        b.setText(word);
        b.setTextColor(0xFFFFFFFF);
        b.setGravity(Gravity.CENTER);
        b.setBackgroundColor(IDLE);
        LayoutParams lp = new LayoutParams((int) (64 * dp), (int) (64 * dp), gravity);
        lp.setMargins((int) (x * dp), (int) (y * dp), (int) (x * dp), (int) (y * dp));
        addView(b, lp);
        return b;
    }

    /** Кнопка клавиши: нажатие — key down, отпускание или отмена — key up; держать можно несколько. */
    private void key(String word, int keycode, int side, int x, int y) {
        // Returning true for every action keeps the button as the gesture's target, so it also
        // gets the later UP or CANCEL; MOVE sends nothing.
        button(word, Gravity.BOTTOM | side, x, y).setOnTouchListener((v, e) -> {
            int a = e.getActionMasked();
            if (a == MotionEvent.ACTION_DOWN) {
                SDLActivity.onNativeKeyDown(keycode);
                v.setBackgroundColor(PRESSED);
            } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
                SDLActivity.onNativeKeyUp(keycode);
                v.setBackgroundColor(IDLE);
            }
            return true;
        });
    }

    private void menu() {
        SharedPreferences prefs = getContext().getSharedPreferences("controls", Context.MODE_PRIVATE);
        // fps_limit 2 = 90 Гц, 0 = 60 Гц; pickRefreshRate применит при следующем запуске
        boolean hz90 = prefs.getInt("fps_limit", 0) == 2;
        new AlertDialog.Builder(getContext()).setItems(new String[] {
                "GPU driver: " + driver, "Send logs", "Frame rate: " + (hz90 ? 90 : 60) + " Hz"}, (d, which) -> {
            if (which == 0) game.pickDriver();
            else if (which == 1) LogSender.send(getContext());
            else {
                // A stored 2 becomes 0; any other value, including an unexpected 1, is shown as 60
                // Hz and becomes 2.
                prefs.edit().putInt("fps_limit", hz90 ? 0 : 2).apply();
                Toast.makeText(getContext(), "Frame rate " + (hz90 ? 60 : 90)
                        + " Hz: restart the game to use it", Toast.LENGTH_LONG).show();
            }
        }).show();
    }

    /** Вызывается после импорта драйвера: меню показывает новый файл. */
    void driverChanged() {
        File f = game.customDriver();
        driver = f == null ? "none installed" : f.getName();
    }
}
