/*
 * Checks LogSender end to end: after a start and two files written to the data folder, send must
 * open a share chooser wrapping ACTION_SEND with a content URI. That URI must serve a zip of the
 * logs through the app's own provider, with name and size available from a query.
 */
package com.draradex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

public class LogSenderTest extends GameTest {
    @Test
    public void sendZipsLogsAndServesThemToChooser() throws Exception {
        GameActivity a = start(NATIVE);
        File ext = a.getExternalFilesDir(null);
        // The zip must hold both written files plus device.txt, which the test never writes.
        write(new File(ext, "draradex.ini"), "fps_limit=2\n".getBytes());
        write(new File(ext, "app_process64_d3d9.log"), "d3d9\n".getBytes());
        LogSender.send(a);
        Intent chooser = chooser(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.draradex.game.logs/" + LogSender.ZIP, uri.toString());

        ContentResolver resolver = a.getContentResolver();
        Set<String> names = new HashSet<>();
        try (ZipInputStream z = new ZipInputStream(resolver.openInputStream(uri))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) names.add(e.getName());
        }
        assertTrue(names.toString(), names.containsAll(List.of("draradex.ini", "app_process64_d3d9.log", "device.txt")));
        // Column 0 is the name and column 1 the size, which must match the zip kept in the cache
        // folder.
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(LogSender.ZIP, c.getString(0));
            assertEquals(new File(a.getCacheDir(), LogSender.ZIP).length(), c.getLong(1));
        }
        // Only the zip's own name is served; any other path fails to open.
        assertThrows(FileNotFoundException.class, () ->
                resolver.openInputStream(Uri.parse("content://com.draradex.game.logs/other.zip")));
    }
}
