package com.draradex.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The host's part of a start: native library folder, a clean environment, the logs of SDL and main. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    /** The stand-in native libraries, as given to the JVM. */
    static final File NATIVE = new File(System.getProperty("java.library.path"));

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void resetHost() {
        ShadowOs.env.clear();
        ShadowVulkan.vulkan = 0;
    }

    static GameActivity start(File libDir) {
        ShadowLog.clear();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libDir.getPath();
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** What the SDL and native stand-ins logged, as "tag: message". */
    static List<String> log() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogs())
            if (i.tag.equals("SDL") || i.tag.equals("main")) out.add(i.tag + ": " + i.msg);
        return out;
    }

    /** The libraries that SDL was asked to load, in order. */
    static List<String> loads() {
        List<String> out = new ArrayList<>();
        for (String l : log())
            if (l.startsWith("SDL: load ")) out.add(l.substring("SDL: load ".length()));
        return out;
    }

    /** Waits for LogSender's worker to start the share chooser. */
    static Intent chooser(Activity a) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(25);
        }
        return null;
    }

    static File write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
        return f;
    }
}
