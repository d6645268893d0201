package com.draradex.game;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

/**
 * Activity игры: SDL2 внутри + сенсорные кнопки.
 * Подключает нативные библиотеки
 */
public class GameActivity extends SDLActivity {

    /** Кнопки поверх SDL-surface. */
    private TouchControls controls;

    @Override
    protected String[] getLibraries() {
        // The v80 build is checked on disk because it is optional; "main" is loaded without a
        // check. SDL loads libraries in array order, so SDL2 and DXVK come before the main
        // library.
        File lib = new File(getApplicationInfo().nativeLibraryDir, "libmain_v80.so");
        // dxvkLibrary may set DRARADEX_DXVK110 or DRARADEX_DXVK19 as a side effect. That happens
        // here, before any native library is loaded.
        String dxvk = dxvkLibrary();
        // CPU без atomics/lrcpc получает сборку main_v80, если она есть в APK
        return !modernCpu() && lib.exists()
                ? new String[] {"SDL2", dxvk, "main_v80"}
                : new String[] {"SDL2", dxvk, "main"};
    }

    /** Выбор сборки DXVK: отдельные libdxvk_d3d9_110 / libdxvk_d3d9_19 или общая dxvk_d3d9.
     *  Версию можно задать ключом dxvk_version в draradex.ini; выбранная отдельная сборка
     *  отмечается переменной окружения DRARADEX_DXVK110 / DRARADEX_DXVK19. */
    private String dxvkLibrary() {
        File dir = new File(getApplicationInfo().nativeLibraryDir);
        boolean has110 = new File(dir, "libdxvk_d3d9_110.so").exists();
        boolean has19 = new File(dir, "libdxvk_d3d9_19.so").exists();
        // With neither separate build packaged, the ini key and marker files are ignored and no
        // environment variable is set.
        if (!has110 && !has19)
            return "dxvk_d3d9";             // сборка без отдельных DXVK
        // A missing ini or key matches none of the checks below. "2" returns the shared build
        // without setting a variable.
        String pref = iniValue("dxvk_version");
        if (pref.equals("2")) return "dxvk_d3d9";
        File files = getExternalFilesDir(null);
        boolean want110 = pref.equals("110") || pref.equals("1.10");
        boolean want19 = pref.equals("19") || pref.equals("1.9");
        // A dxvk19_auto marker lets the automatic path skip the checks below and reach a separate
        // build, unless DRARADEX_CUSTOM_DRIVER is set.
        boolean forced19 = files != null && new File(files, "dxvk19_auto").exists();
        // Без явного выбора версии: Adreno (/dev/kgsl-3d0) без упавшего Turnip, кастомный драйвер
        // и устройства вне Vulkan 1.1-1.2 остаются на общей сборке
        if (!want110 && !want19 && (!forced19 || Os.getenv("DRARADEX_CUSTOM_DRIVER") != null)) {
            boolean turnipFailed = files != null && new File(files, "turnip_failed").exists();
            if (new File("/dev/kgsl-3d0").exists() && !turnipFailed
                    || Os.getenv("DRARADEX_CUSTOM_DRIVER") != null)
                return "dxvk_d3d9";
            PackageManager pm = getPackageManager();
            if (!pm.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, 0x401000) // Vulkan 1.1
                    || pm.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, 0x403000)) // Vulkan 1.3
                return "dxvk_d3d9";
        }
        boolean vk12 = getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, 0x402000); // Vulkan 1.2
        // && binds tighter than ||. Without a dxvk110_failed marker, a device lacking Vulkan 1.2
        // still avoids 1.10 unless "110" was asked for.
        boolean avoid110 = files != null && new File(files, "dxvk110_failed").exists() || !vk12 && !want110;
        // Example: both builds packaged, no preference, Vulkan 1.2 and no failed marker gives use110
        // = true (1.10). If only 1.10 is packaged it is used unless 1.9 was requested.
        boolean use110 = has110 && !want19 && (want110 || !avoid110 || !has19);
        // This is reached when 1.9 is requested but only the 1.10 build is packaged.
        if (!use110 && !has19)
            return "dxvk_d3d9";
        try {
            // If setenv fails, the shared build is returned, so the marker variable and the loaded
            // library always agree.
            Os.setenv(use110 ? "DRARADEX_DXVK110" : "DRARADEX_DXVK19", "1", true);
        } catch (ErrnoException e) { return "dxvk_d3d9"; }
        return use110 ? "dxvk_d3d9_110" : "dxvk_d3d9_19";
    }

    /** true, если во всех строках Features из /proc/cpuinfo есть atomics и lrcpc. */
    private static boolean modernCpu() {
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            int modern = 0;
            for (String l; (l = r.readLine()) != null; )
                if (l.startsWith("Features")) {
                    // Example line: "Features : fp asimd atomics lrcpc". The text after the colon
                    // is split on whitespace, and every core's line must list both flags.
                    if (!Arrays.asList(l.substring(l.indexOf(':') + 1).trim().split("\\s+"))
                            .containsAll(Arrays.asList("atomics", "lrcpc")))
                        return false;
                    modern++;
                }
            // A cpuinfo with no Features line counts as not modern, so the v80 build is used when
            // it is packaged.
            return modern > 0;
        } catch (IOException ignore) { return false; }
    }

    /** Значение ключа из {external files}/draradex.ini (комментарии после # или ; отбрасываются). */
    private String iniValue(String key) {
        File files = getExternalFilesDir(null);
        if (files != null)
            try (BufferedReader r = new BufferedReader(new FileReader(new File(files, "draradex.ini")))) {
                for (String s; (s = r.readLine()) != null; ) {
                    // The comment is cut before parsing, so "dxvk_version = 19 ; note" yields
                    // "19". The first matching line wins, and i > 0 skips lines that start with
                    // '='.
                    s = s.split("[#;]", 2)[0];
                    int i = s.indexOf('=');
                    if (i > 0 && s.substring(0, i).trim().equals(key))
                        return s.substring(i + 1).trim();
                }
            } catch (IOException ignored) { }
        return "";
    }

    /** Первый .so из {external files}/driver или null. */
    File customDriver() {
        File dir = getExternalFilesDir(null);
        File[] found = dir == null ? null
                : new File(dir, "driver").listFiles((d, n) -> n.endsWith(".so"));
        // listFiles order is unspecified, so with several .so files any one may be returned. The
        // import deletes this file before installing custom.so.
        return found == null || found.length == 0 ? null : found[0];
    }

    /** Открывает системный выбор файла для импорта GPU-драйвера. */
    void pickDriver() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        try {
            startActivityForResult(i, PICK_DRIVER);
        } catch (ActivityNotFoundException nopicker) {
            Toast.makeText(this, "No file picker on this phone", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != PICK_DRIVER || res != RESULT_OK || data == null || data.getData() == null) return;
        boolean ok = false;
        File dir = new File(getExternalFilesDir(null), "driver");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        File dst = new File(dir, "custom.so");
        File tmp = new File(dir, "custom.tmp");
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            // присланный файл может быть zip с .so внутри
            BufferedInputStream buffered = new BufferedInputStream(in);
            // mark(4) allows peeking at the 4-byte signature, and reset() hands the zip or ELF
            // path the stream from byte zero.
            buffered.mark(4);
            byte[] m = new byte[4];
            int mn = buffered.read(m); buffered.reset(); // сигнатура: PK (zip) или \177ELF
            InputStream src = null;
            if (mn == 4 && m[0] == 'P' && m[1] == 'K') {
                ZipInputStream z = new ZipInputStream(buffered);
                // Only the first non-directory .so entry is copied. Reads from z stop at the end
                // of that entry.
                for (ZipEntry e; (e = z.getNextEntry()) != null; )
                    if (e.getName().endsWith(".so") && !e.isDirectory()) { src = z; break; }
            } else if (mn == 4 && m[0] == 127 && m[1] == 'E' && m[2] == 'L' && m[3] == 'F') {
                src = buffered;
            }
            if (src != null) {
                // Copying into custom.tmp first means a failed copy never leaves a partial
                // custom.so.
                try (OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = src.read(buf)) > 0; ) out.write(buf, 0, n);
                }
                File old = customDriver();
                // The old driver is deleted only after the copy completes. If renameTo then fails,
                // no driver remains.
                if (old != null) old.delete(); // храним ровно один драйвер
                ok = tmp.renameTo(dst);
            }
        } catch (IOException | SecurityException ignored) { }
        // This runs on success and failure alike; after a successful rename the tmp file is
        // already gone.
        tmp.delete();
        if (ok && controls != null) controls.driverChanged();
        Toast.makeText(this, ok ? "GPU driver installed: restart the game to use it"
                : "Not a Vulkan driver (.so) or a .zip with one", Toast.LENGTH_LONG).show();
    }

    @Override
    protected SDLSurface createSDLSurface(Context context) {
        return new GameSurface(context);
    }

    @Override
    protected void onDestroy() {
        // При закрытии activity завершаем весь процесс, чтобы не оставался SDL-процесс
        if (isFinishing()) android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    /** Выбирает режим экрана текущего разрешения с частотой, ближайшей к 60 Гц
     *  (или к 90 Гц при fps_limit == 2). */
    private void pickRefreshRate() {
        Display d = getWindowManager().getDefaultDisplay();
        if (d == null) return;
        // fps_limit 2 targets 90 Hz; any other value, including a missing key (0), targets 60.
        int lim = getSharedPreferences("controls", MODE_PRIVATE).getInt("fps_limit", 0);
        float want = lim == 2 ? 90f : 60f;
        Display.Mode cur = d.getMode(), best = null;
        // Example: with 60, 90 and 120 Hz at the current resolution and want = 60, the 60 Hz mode
        // wins. On a tie the earlier mode stays, because the comparison is strict.
        for (Display.Mode m : d.getSupportedModes())
            if (m.getPhysicalWidth() == cur.getPhysicalWidth()
                    && m.getPhysicalHeight() == cur.getPhysicalHeight() && (best == null
                    || Math.abs(m.getRefreshRate() - want) < Math.abs(best.getRefreshRate() - want)))
                best = m; // ближайшая к желаемой частота внутри текущего разрешения
        if (best == null) return;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // This is only a preference; the system may still pick another mode.
        lp.preferredDisplayModeId = best.getModeId();
        getWindow().setAttributes(lp);
    }

    private static final int PICK_DRIVER = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Пути и подпись для нативной части передаются через переменные окружения
        try {
            Os.setenv("DRARADEX_NATIVE_LIB_DIR",
                    getApplicationInfo().nativeLibraryDir, true);
            Os.setenv("DRARADEX_CREDIT", "Outlast Android port by Example Porter", true);
            File ext = getExternalFilesDir(null);
            if (ext != null)
                Os.setenv("DRARADEX_DATA_DIR", ext.getAbsolutePath(), true);
            // импортированный GPU-драйвер: его видят dxvkLibrary() и нативная часть
            File driver = customDriver();
            if (driver != null)
                Os.setenv("DRARADEX_CUSTOM_DRIVER", driver.getAbsolutePath(), true);
        } catch (ErrnoException ignored) { }
        // super.onCreate calls getLibraries and loads native code, so the environment variables
        // must be set above this line.
        super.onCreate(savedInstanceState);
        // экран не гаснет во время игры
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        pickRefreshRate();
        controls = new TouchControls(this);
        // Views added later stack on top: the controls go over the SDL surface, and the credit
        // label goes over the controls.
        addContentView(controls, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Toast.makeText(this, "Outlast Android port by Example Porter", Toast.LENGTH_LONG).show();
        // полупрозрачная подпись порта вверху по центру, не перехватывает касания
        TextView mark = new TextView(this);
        mark.setText("Outlast Android port by Example Porter");
        mark.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 8);
        mark.setTextColor(0x99FFFFFF);
        mark.setShadowLayer(3f, 1f, 1f, 0xCC000000);
        mark.setClickable(false);
        mark.setFocusable(false);
        // This is 6 dp in pixels; for example, density 3.0 gives 18 px.
        int pad = (int) (getResources().getDisplayMetrics().density * 6);
        mark.setPadding(pad, pad, pad, pad);
        addContentView(mark, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL));
    }

    @Override
    public void onBackPressed() {
        // hardware Back button = Escape key (game pause menu)
        SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_ESCAPE);
        SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_ESCAPE);
    }
}
