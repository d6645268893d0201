/*
 * Runs GameActivity under Robolectric and checks what a start leaves behind: environment
 * variables, the order in which SDL loads libraries, the view stack and window flags. Other tests
 * drive the DXVK build choice through the Vulkan version that ShadowVulkan reports, the
 * draradex.ini override and the dxvk110_failed marker. They also cover the refresh-rate mode pick,
 * driver import through the document picker, the back key, surface callback order and process
 * exit. ShadowOs.env and ShadowVulkan.vulkan are reset before every test.
 */
package com.draradex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDisplayManager.ModeBuilder.modeBuilder;

import android.app.Activity;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Process;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

public class GameActivityTest extends GameTest {
    /**
     * Eight bytes beginning with the ELF magic, which the import accepts as a driver file.
     */
    static final byte[] ELF = {0x7f, 'E', 'L', 'F', 2, 1, 1, 0};

    @Test
    public void startLoadsLibrariesAndLaysControlsOverSurface() {
        GameActivity a = start(NATIVE);
        assertEquals(NATIVE.getPath(), ShadowOs.env.get("DRARADEX_NATIVE_LIB_DIR"));
        assertEquals(a.getExternalFilesDir(null).getAbsolutePath(), ShadowOs.env.get("DRARADEX_DATA_DIR"));
        assertEquals(List.of("SDL: load SDL2", "SDL: load dxvk_d3d9", "SDL: load main"), log());
        ViewGroup content = a.findViewById(android.R.id.content);
        // Content holds SDL's own FrameLayout with the game surface first, TouchControls above it,
        // then a credit TextView whose text must equal DRARADEX_CREDIT.
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof GameSurface);
        assertTrue(content.getChildAt(1) instanceof TouchControls);
        assertEquals(((TextView) content.getChildAt(2)).getText(), ShadowOs.env.get("DRARADEX_CREDIT"));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    /** Starts with the given builds packaged and returns the DXVK library that SDL was asked to load. */
    private String dxvk(File libDir) {
        // Clearing first drops flags from the previous start, so a null check after this call sees
        // only what this start set.
        ShadowOs.env.clear();
        start(libDir);
        List<String> libs = loads();
        assertEquals("main", libs.get(2)); // без libmain_v80.so на любом CPU
        return libs.get(1);
    }

    @Test
    public void libraryChoice() throws Exception {
        // An empty folder offers no variant builds, so the base dxvk_d3d9 is loaded and neither
        // version flag is set.
        File dir = tmp.newFolder();
        assertEquals("dxvk_d3d9", dxvk(dir));
        assertNull(ShadowOs.env.get("DRARADEX_DXVK110"));
        assertNull(ShadowOs.env.get("DRARADEX_DXVK19"));
        write(new File(dir, "libdxvk_d3d9_110.so"), ELF);
        write(new File(dir, "libdxvk_d3d9_19.so"), ELF);
        // The variant follows the reported version: 0x402000 picks the 110 build and 0x401000 the
        // 19 build, each with its own flag, while 0x403000 goes back to the base build.
        ShadowVulkan.vulkan = 0x402000;
        assertEquals("dxvk_d3d9_110", dxvk(dir));
        assertEquals("1", ShadowOs.env.get("DRARADEX_DXVK110"));
        ShadowVulkan.vulkan = 0x401000;
        assertEquals("dxvk_d3d9_19", dxvk(dir));
        assertEquals("1", ShadowOs.env.get("DRARADEX_DXVK19"));
        ShadowVulkan.vulkan = 0x403000;
        assertEquals("dxvk_d3d9", dxvk(dir));

        // The ini's dxvk_version wins over the device: 19 is honored inside a section and before a
        // trailing comment, and 2 selects the base build, though 0x402000 alone would pick 110.
        ShadowVulkan.vulkan = 0x402000;
        File ini = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "draradex.ini");
        write(ini, "[x]\ndxvk_version = 19 ; note\n".getBytes());
        assertEquals("dxvk_d3d9_19", dxvk(dir));
        write(ini, "dxvk_version=2\n".getBytes());
        assertEquals("dxvk_d3d9", dxvk(dir));
        ini.delete();
        // With the ini gone, an empty dxvk110_failed file in the data folder steps a 110-capable
        // device down to the 19 build.
        write(new File(ini.getParentFile(), "dxvk110_failed"), new byte[0]);
        assertEquals("dxvk_d3d9_19", dxvk(dir));
    }

    @Test
    public void customDriverKeepsSharedDxvk() throws Exception {
        File dir = tmp.newFolder();
        write(new File(dir, "libdxvk_d3d9_110.so"), ELF);
        write(new File(dir, "libdxvk_d3d9_19.so"), ELF);
        ShadowVulkan.vulkan = 0x402000;
        File driver = write(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                "driver/turnip.so"), ELF);
        // A driver file under driver/ forces the base build and exports its absolute path, and no
        // 110 flag is set even though both variants are packaged.
        assertEquals("dxvk_d3d9", dxvk(dir));
        assertEquals(driver.getAbsolutePath(), ShadowOs.env.get("DRARADEX_CUSTOM_DRIVER"));
        assertNull(ShadowOs.env.get("DRARADEX_DXVK110"));
    }

    @Test
    public void displayModeNearestTo60Or90AtCurrentResolution() {
        Display.Mode cur = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
                .getDisplay(Display.DEFAULT_DISPLAY).getMode();
        int w = cur.getPhysicalWidth(), h = cur.getPhysicalHeight();
        // Mode 0 is 120 Hz and mode 1 has double the resolution, so only modes 2 and 3 match the
        // current size; with no fps_limit the 60 Hz mode 3 is chosen, and with fps_limit 2 the 90
        // Hz mode 2.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                modeBuilder(0).setWidth(w).setHeight(h).setRefreshRate(120).build(),
                modeBuilder(1).setWidth(w * 2).setHeight(h * 2).setRefreshRate(90).build(),
                modeBuilder(2).setWidth(w).setHeight(h).setRefreshRate(90).build(),
                modeBuilder(3).setWidth(w).setHeight(h).setRefreshRate(60).build());
        assertEquals(3, start(NATIVE).getWindow().getAttributes().preferredDisplayModeId);
        RuntimeEnvironment.getApplication().getSharedPreferences("controls", 0).edit().putInt("fps_limit", 2).commit();
        assertEquals(2, start(NATIVE).getWindow().getAttributes().preferredDisplayModeId);
    }

    private static void pick(GameActivity a, int result, Uri uri) {
        // Takes the intent the activity started for a result and answers it as the picker would,
        // with the chosen file as data.
        a.pickDriver();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(a).receiveResult(picker, result, new Intent().setData(uri));
    }

    @Test
    public void driverImport() throws Exception {
        GameActivity a = start(NATIVE);
        File dir = new File(a.getExternalFilesDir(null), "driver");
        File custom = new File(dir, "custom.so");
        // A file that is not a driver is refused with a toast, and neither custom.so nor
        // custom.tmp is left behind.
        pick(a, Activity.RESULT_OK, Uri.fromFile(write(tmp.newFile(), "not a driver".getBytes())));
        assertFalse(custom.exists());
        assertFalse(new File(dir, "custom.tmp").exists());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not a Vulkan driver"));

        // Any earlier .so in driver/ is removed when a new driver is installed under the fixed
        // name custom.so.
        File old = write(new File(dir, "old.so"), ELF);
        pick(a, Activity.RESULT_OK, Uri.fromFile(write(tmp.newFile(), ELF)));
        assertArrayEquals(ELF, Files.readAllBytes(custom.toPath()));
        assertFalse(old.exists());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("GPU driver installed"));

        // In a zip, the directory entry and readme.txt are skipped and the .so under lib/ is
        // installed, though its bytes differ from ELF after the first four.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        byte[] so = {0x7f, 'E', 'L', 'F', 9, 9};
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("lib/"));
            z.putNextEntry(new ZipEntry("readme.txt"));
            z.write("x".getBytes());
            z.putNextEntry(new ZipEntry("lib/vulkan.ad07XX.so"));
            z.write(so);
        }
        pick(a, Activity.RESULT_OK, Uri.fromFile(write(tmp.newFile(), zip.toByteArray())));
        assertArrayEquals(so, Files.readAllBytes(custom.toPath()));

        // Clearing toasts first lets the count show that a cancelled pick shows none and leaves
        // the installed driver alone.
        ShadowToast.reset();
        pick(a, Activity.RESULT_CANCELED, Uri.fromFile(write(tmp.newFile(), ELF)));
        assertArrayEquals(so, Files.readAllBytes(custom.toPath()));
        assertEquals(0, ShadowToast.shownToastCount());

        // With activity checks on, a picker intent that nothing handles cannot start, and the
        // activity reports that in a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a.pickDriver();
        assertEquals("No file picker on this phone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backSendsEscapeDownThenUp() {
        GameActivity a = start(NATIVE);
        a.onBackPressed();
        List<String> log = log();
        assertEquals(List.of("SDL: key down " + KeyEvent.KEYCODE_ESCAPE, "SDL: key up " + KeyEvent.KEYCODE_ESCAPE),
                log.subList(log.size() - 2, log.size()));
    }

    @Test
    public void nativeHearsLossBeforeSdlAndReadinessAfter() {
        GameActivity a = start(NATIVE);
        ViewGroup sdl = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        FakeSurfaceHolder holder = shadowOf((GameSurface) sdl.getChildAt(0)).getFakeSurfaceHolder();
        // Cleared after start; the expected order has main hearing readiness after SDL's surface
        // change, and the loss before SDL's surface destroyed.
        ShadowLog.clear();
        holder.emitSurfaceChanged(1, 1920, 1080);
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceDestroyed(holder);
        assertEquals(List.of("SDL: surface changed 1920x1080", "main: surface ready",
                "main: surface gone", "SDL: surface destroyed"), log());
    }

    @Test
    public void finishingActivityEndsProcess() {
        // Set by hand because these activities are built without start; destroy alone must not
        // kill the process, but finish followed by destroy must.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = NATIVE.getPath();
        Robolectric.buildActivity(GameActivity.class).setup().destroy();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
        c.get().finish();
        c.destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
