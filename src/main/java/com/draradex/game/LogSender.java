/*
 * Gathers diagnostic files into one zip in the app cache and hands it to the system share sheet.
 * send runs collect on a background thread, then posts either the chooser or an error toast back
 * to the main thread. The same class, acting as a ContentProvider under AUTHORITY, serves that
 * cache file to the receiving app, answering openFile with a read-only descriptor and query with
 * its name and size. Both sides rely on the fixed cache path built from ZIP, so collect must
 * finish before the share URI is opened.
 */
package com.draradex.game;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Отправка логов через штатный share-диалог: логи собираются в zip в кэше,
 * а этот ContentProvider отдаёт его получателю.
 */
public class LogSender extends ContentProvider {
    /**
     * The share URI is built from this authority, so it must match the authority this provider is
     * registered under for recipients to reach openFile.
     */
    static final String AUTHORITY = "com.draradex.game.logs";
    static final String ZIP = "outlast-logs.zip";

    /** Собирает логи в фоновом потоке и открывает выбор приложения для отправки. */
    static void send(Context c) {
        // The toast is shown on the calling thread, so send is expected to be called on a thread
        // with a looper, normally the main thread.
        Toast.makeText(c, "Собираю логи...", Toast.LENGTH_SHORT).show();
        // File copying and the logcat dump can take a while, so they run off the caller's thread.
        new Thread(() -> {
            try {
                collect(c);
                Intent s = new Intent(Intent.ACTION_SEND).setType("application/zip")
                        .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + AUTHORITY + "/" + ZIP))
                        .putExtra(Intent.EXTRA_SUBJECT, "Outlast Android logs").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // ClipData нужен, чтобы право чтения дошло до получателя EXTRA_STREAM
                s.setClipData(ClipData.newRawUri(ZIP, s.getParcelableExtra(Intent.EXTRA_STREAM)));
                Intent chooser = Intent.createChooser(s, "Отправить логи")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Starting an activity and showing toasts go through the main looper;
                // FLAG_ACTIVITY_NEW_TASK lets a non-activity Context start the chooser.
                new Handler(Looper.getMainLooper()).post(() -> { try { c.startActivity(chooser); } catch (Exception e) {
                        Toast.makeText(c, "Логи: " + e, Toast.LENGTH_LONG).show(); } });
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(c, "Не удалось собрать логи: " + e
                                + (e.getCause() != null ? " / " + e.getCause() : ""), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Static synchronized locks the class, so two sends never write the same .part file at once.
     */
    static synchronized File collect(Context c) throws Exception {
        File ext = c.getExternalFilesDir(null);
        // Runs go one at a time; each writes a new file and renames it over the zip that the
        // provider serves, so a recipient still reading the previous zip keeps it whole.
        File out = new File(c.getCacheDir(), ZIP), part = new File(c.getCacheDir(), ZIP + ".part");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(part))) {
            // Paths are relative to the external files dir; Launch.log, for example, is stored in
            // the zip simply as "Launch.log".
            List<String> rels = new ArrayList<>(Arrays.asList(
                    "outlast-native.log", "outlast-native.prev.log", "app_process64_d3d9.log", "draradex.ini", "OLGame/Logs/Launch.log"));
            // плюс все .ini из папки конфигов игры
            String cfgDir = "native_c/Users/Player/Documents/My Games/Outlast/OLGame/Config/";
            // list() returns null when the config folder is missing or unreadable, and then only
            // the fixed files are added.
            String[] cfgFiles = new File(ext, cfgDir).list();
            if (cfgFiles != null)
                for (String f : cfgFiles)
                    if (f.toLowerCase().endsWith(".ini")) rels.add(cfgDir + f);
            for (String rel : rels) {
                File f = new File(ext, rel);
                if (!f.isFile() || !f.canRead()) continue; // отсутствующие файлы пропускаем
                try (InputStream in = new FileInputStream(f)) {
                    // Entries are named by file name only, so a config .ini that shares a name
                    // with a top-level file makes putNextEntry throw; the catch logs it and the
                    // loop moves on.
                    zip.putNextEntry(new ZipEntry(f.getName()));
                    copy(in, zip);
                    zip.closeEntry();
                } catch (Exception e) {
                    Log.w("draradex", "logs: " + rel + ": " + e);
                }
            }
            try {
                // -d dumps the buffer and exits instead of following it, -t 40000 keeps only the
                // most recent 40000 lines, and threadtime adds timestamps and thread ids.
                Process lc = Runtime.getRuntime().exec(
                        new String[]{"logcat", "-d", "-v", "threadtime", "-t", "40000"});
                zip.putNextEntry(new ZipEntry("logcat.txt"));
                try (InputStream in = lc.getInputStream()) { copy(in, zip); }
                zip.closeEntry();
            } catch (Exception e) { Log.w("draradex", "logs: logcat: " + e); }
            // SOC_MODEL exists only from API 31 (S), so older devices report Build.HARDWARE
            // instead.
            String dev = Build.MANUFACTURER + " " + Build.MODEL
                    + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                    + ", " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL : Build.HARDWARE)
                    + ", " + Build.SUPPORTED_ABIS[0]
                    + "\napp " + c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName
                    + "\n" + heat(c);
            zip.putNextEntry(new ZipEntry("device.txt"));
            zip.write(dev.getBytes("UTF-8"));
            zip.closeEntry();
        }
        // The rename runs after try-with-resources has closed the stream, so the zip directory is
        // fully written before the file becomes visible under the served name.
        if (!part.renameTo(out)) throw new IOException("rename " + part + " -> " + out);
        return out;
    }

    /** Температурный статус (API 29+) и данные батареи для device.txt. */
    private static String heat(Context c) {
        StringBuilder s = new StringBuilder();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                s.append("thermal status ")
                        .append(((PowerManager) c.getSystemService(Context.POWER_SERVICE))
                                .getCurrentThermalStatus()).append('\n');
            // With a null receiver this only returns the last sticky battery broadcast and
            // registers nothing.
            Intent b = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius: 352 becomes 35.2 C; a missing
            // level shows as -1.
            if (b != null) s.append("battery ").append(b.getIntExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, 0) / 10f)
                    .append(" C, ").append(b.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1))
                    .append("%, plugged ").append(b.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0)).append('\n');
        } catch (Exception e) { s.append("heat: ").append(e).append('\n'); }
        return s.toString();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        // Copying stops when read returns 0 or -1.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }

    // ---- ContentProvider: отдаёт собранный zip ------------------------------------
    private File file() { return new File(getContext().getCacheDir(), ZIP); }

    @Override public String getType(Uri uri) { return "application/zip"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last path segment is checked, so any path ending in ZIP opens the same cache
        // file.
        if (!ZIP.equals(uri.getLastPathSegment())) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] p, String sel, String[] selArgs, String sort) {
        MatrixCursor cur = new MatrixCursor(new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        // DISPLAY_NAME and SIZE let the recipient label the attachment; length() is 0 if collect
        // has not produced the file yet.
        cur.addRow(new Object[] { ZIP, file().length() });  // имя и размер вложения для получателя
        return cur;
    }

    /**
     * There is nothing to set up here, because the file is produced later by collect.
     */
    @Override public boolean onCreate() { return true; }
    /**
     * The provider is read-only, so insert, delete and update change nothing.
     */
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
