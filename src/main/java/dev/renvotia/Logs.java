/*
 * Captures uncaught Java exceptions as timestamped stack-trace files in logs/, and exports that
 * directory as a zip. On a crash, the installed handler prunes older crash files, writes a new
 * one, and creates the crashed marker last; it then passes the exception on to whatever handler
 * was installed before. crashedLastTime and clearCrashFlag read and delete that marker on a later
 * launch. exportTo writes a generated device report first, then every regular file in logs/ except
 * the marker.
 */
package dev.renvotia;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Crash handling and log export:
 *
 *  * a Java exception is written to logs/java-crash-*.txt;
 *  * the marker file {@code crashed} is set, so the next launch can tell the last exit
 *    was a crash;
 *  * {@link #exportName} / {@link #exportTo} pack the whole logs/ directory plus a small
 *    device.txt report into a zip.
 */
final class Logs {
    /**
     * Upper bound on java-crash files once a new one has been written; pruning leaves one fewer so
     * the new file brings the count back to this.
     */
    private static final int KEEP_JAVA_CRASHES = 5;

    /**
     * Stops a second install, which would capture the first handler as previous and write every
     * crash twice.
     */
    private static boolean sInstalled;

    /** logs/ directory inside the app's internal storage. */
    static File dir(Context context) {
        return new File(context.getFilesDir(), "logs");
    }

    /** Last exit was a crash (set by the crash handler). */
    static boolean crashedLastTime(Context context) {
        return marker(context).exists();
    }

    static void clearCrashFlag(Context context) {
        //noinspection ResultOfMethodCallIgnored
        marker(context).delete();
    }

    /** Suggested file name for the exported zip. */
    static String exportName() {
        return "FTL logs " + stamp("yyyy-MM-dd HHmm") + ".zip";
    }

    /** Writes the zip archive to the given uri. Throws on I/O failure. */
    static void exportTo(Context context, Uri uri) throws IOException {
        // The marker is left out because it is a flag and not a log; listFiles gives null when
        // logs/ does not exist yet, so an export still succeeds with only device.txt.
        File[] files = dir(context).listFiles(
                (dir, name) -> !name.equals("crashed"));
        if (files == null) {
            files = new File[0];
        }
        // Sorting by path puts the timestamped crash files in chronological order inside the zip.
        Arrays.sort(files);
        // Mode "wt" truncates, so exporting over an existing document leaves no stale bytes at its
        // end.
        try (OutputStream output = context.getContentResolver().openOutputStream(uri, "wt")) {
            if (output == null) {
                throw new IOException("Couldn't write the file.");
            }
            ZipOutputStream zip = new ZipOutputStream(output);
            // device.txt is always the first entry, built fresh at export time rather than read
            // from disk.
            zip.putNextEntry(new ZipEntry("device.txt"));
            zip.write(deviceInfo(context).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            byte[] buffer = new byte[16 * 1024];
            for (File file : files) {
                // Subdirectories are skipped; only regular files are copied.
                if (!file.isFile()) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    // read returns -1 at end of stream, so the loop ends there.
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        zip.write(buffer, 0, read);
                    }
                }
                zip.closeEntry();
            }
            // finish writes the zip central directory before the try block closes the underlying
            // stream; the ZipOutputStream itself is never closed.
            zip.finish();
        }
    }

    /** Installs the Java crash handler (idempotent). */
    static void installCrashHandler(Context context) {
        if (sInstalled) {
            return;
        }
        sInstalled = true;
        // The handler holds only this File, resolved from the application context.
        File logs = dir(context.getApplicationContext());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                //noinspection ResultOfMethodCallIgnored
                logs.mkdirs();
                File[] old = logs.listFiles((dir, name) -> name.startsWith("java-crash-"));
                // Example: with 5 old files the loop deletes only index 0 (i <= 0), leaving 4;
                // with 7 it deletes indices 0 to 2, again leaving 4.
                if (old != null && old.length >= KEEP_JAVA_CRASHES) {
                    // Names embed a yyyyMMdd-HHmmss stamp, so name order is age order and the
                    // oldest come first.
                    Arrays.sort(old);
                    for (int i = 0; i <= old.length - KEEP_JAVA_CRASHES; i++) {
                        //noinspection ResultOfMethodCallIgnored
                        old[i].delete();
                    }
                }
                File log = new File(logs, "java-crash-" + stamp("yyyyMMdd-HHmmss") + ".txt");
                try (PrintWriter writer = new PrintWriter(new FileWriter(log))) {
                    writer.println("Uncaught exception in thread \"" + thread.getName() + "\"");
                    throwable.printStackTrace(writer);
                }
                //noinspection ResultOfMethodCallIgnored
                new File(logs, "crashed").createNewFile();
            } catch (Throwable ignored) {
                // never let the crash handler itself throw
            }
            // Runs even when logging failed, because the catch above swallows every Throwable.
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }

    private static File marker(Context context) {
        return new File(dir(context), "crashed");
    }

    private static String stamp(String pattern) {
        // Locale.US keeps the digits ASCII, so crash file names sort the same on every device.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    private static String deviceInfo(Context context) {
        StringBuilder text = new StringBuilder();
        // Stays "?" if the package lookup throws.
        String version = "?";
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        text.append("app ").append(version).append('\n')
                .append("device ").append(Build.MANUFACTURER).append(' ')
                .append(Build.MODEL).append(" (").append(Build.DEVICE).append(")\n")
                .append("android ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n")
                .append("abis ").append(String.join(",", Build.SUPPORTED_ABIS)).append('\n')
                .append("display ").append(metrics.widthPixels).append('x')
                .append(metrics.heightPixels).append(" @ ").append(metrics.densityDpi)
                .append(" dpi\n")
                .append("game files ").append(Importer.isInstalled(context)
                        ? "imported" : "missing").append('\n');
        // Version and build lines are added only when Importer reports the game files as
        // installed.
        if (Importer.isInstalled(context)) {
            String gameVersion = Importer.version(context);
            text.append("game version ").append(gameVersion != null ? gameVersion : "unknown")
                    .append(", build ").append(Importer.buildId(context))
                    .append(Importer.isOtherBuild(context) ? " (not the 1.6.21 build)"
                            : " (1.6.21)").append('\n');
        }
        // Every entry in the renvotia preferences is listed as its key and value.
        for (Map.Entry<String, ?> setting : context.getSharedPreferences(
                "renvotia", Context.MODE_PRIVATE).getAll().entrySet()) {
            text.append("setting ").append(setting.getKey()).append(" = ")
                    .append(setting.getValue()).append('\n');
        }
        // One line per entry in the saves directory, giving its name and length in bytes; nothing
        // is listed when listFiles returns null.
        File[] saves = SaveTransfer.docsDir(context).listFiles();
        if (saves != null) {
            for (File save : saves) {
                text.append("save ").append(save.getName()).append(' ')
                        .append(save.length()).append('\n');
            }
        }
        return text.toString();
    }
}
