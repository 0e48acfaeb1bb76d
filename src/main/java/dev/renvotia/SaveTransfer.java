package dev.renvotia;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Moving the player's FTL saves in and out as zip files, so they can be
 *  carried between devices or backed up.
 *
 *  Carried from the game's folder:
 *    - prof.sav           the profile
 *    - continue.sav       a run in progress
 *    - settings.ini       the game's settings
 *    - userdefaults.txt
 *    - Hyperspace's own profile and run saves
 *
 *  Save files are checked before they are put in place: each starts with a
 *  version number, and a .sav with any other one is refused. */
final class SaveTransfer {

    static final String PROFILE  = "prof.sav";
    static final String RUN      = "continue.sav";
    static final String SETTINGS = "settings.ini";
    static final String DEFAULTS = "userdefaults.txt";

    /** Hyperspace saves are named like hs_&lt;mod&gt;_prof.sav and
     *  hs_&lt;mod&gt;_continue.sav. */
    private static boolean isModSave(String name) {
        return name.startsWith("hs_") && name.endsWith(".sav");
    }

    // Version number at the start of each save: 9 for a profile, 11 for a run.
    private static final int PROFILE_FORMAT = 9;
    private static final int RUN_FORMAT     = 11;
    private static final int MAX_FILE   = 16 * 1024 * 1024;
    /** How many automatic backups to keep */
    private static final int KEEP_BACKUPS = 3;

    /** The plain game's files worth carrying. */
    private static final List<String> FILES =
            Arrays.asList(RUN, PROFILE, SETTINGS, DEFAULTS);

    /** The folder FTL reads its saves and settings from */
    static File docsDir(Context context) {
        return new File(context.getFilesDir(), "Documents");
    }

    static boolean hasSaves(Context context) {
        for (File file : present(context)) {
            // userdefaults.txt on its own doesn't count as saves.
            if (file.getName().equals(DEFAULTS)) continue;
            return true;
        }
        return false;
    }

    static boolean hasRun(Context context) {
        for (String name : names(context)) {
            if (!isRun(name)) continue;
            // An empty run file doesn't count as a run.
            if (new File(docsDir(context), name).length() > 0) return true;
        }
        return false;
    }

    /** Every file in the folder worth carrying: the plain game's files plus any
     *  Hyperspace mod save, since those are not in FILES. */
    private static List<String> names(Context context) {
        List<String> result = new ArrayList<>(FILES);
        String[] listing = docsDir(context).list();
        if (listing != null) {
            // The listing is sorted so that mod saves come in the same order on every call.
            Arrays.sort(listing);
            for (String name : listing) {
                if (isModSave(name)) result.add(name);
            }
        }
        return result;
    }

    private static List<File> present(Context context) {
        List<File> result = new ArrayList<>();
        for (String name : names(context)) {
            File file = new File(docsDir(context), name);
            if (file.isFile() && file.length() > 0) result.add(file);
        }
        return result;
    }

    /** Writes the saves as a zip file the player can keep anywhere or send to
     *  another device */
    static void exportTo(Context context, Uri destination) throws IOException {
        try (OutputStream out =
                     context.getContentResolver().openOutputStream(destination, "wt")) {
            if (out == null) throw new IOException("Couldn't write the file.");
            zip(present(context), out);
        }
    }

    /** The name to offer when saving */
    static String exportName() {
        return "FTL saves " + stamp() + ".zip";
    }

    private static String stamp() {
        return new SimpleDateFormat("yyyy-MM-dd HHmm", Locale.US).format(new Date());
    }

    // --------------------------------------------------------------------------

    /** Reads the picked files, plain files or .zip archives in any combination,
     *  into a map from the name each will be kept under to its contents.
     *  Nothing is written here. */
    static Map<String, byte[]> read(Context context, List<Uri> sources) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        Map<String, byte[]> result = new LinkedHashMap<>();
        for (Uri source : sources) {
            byte[] data;
            try (InputStream in = resolver.openInputStream(source)) {
                if (in == null) {
                    throw new IOException("Couldn't open the file.");
                }
                // A whole picked file may be up to 64 MiB, since it may be a zip. Each entry
                // inside is held to MAX_FILE.
                data = readAll(in, 64 * 1024 * 1024);
            }
            // The first four bytes "PK" 3 4 open a zip's local file header. Anything else is taken
            // as a single save or settings file.
            if (data.length >= 4 && data[0] == 'P' && data[1] == 'K'
                    && data[2] == 3 && data[3] == 4) {
                readZip(context, data, result);
            } else {
                String name = displayName(resolver, source);
                String kept = storeName(context, name, data);
                if (kept == null) {
                    throw new IOException(context.getString(R.string.saves_not_a_save, name));
                }
                // A later picked file with the same kept name replaces an earlier one.
                result.put(kept, data);
            }
        }
        // This is also reached when the picked zips hold nothing usable.
        if (result.isEmpty()) {
            throw new IOException(context.getString(R.string.saves_none_found));
        }
        return result;
    }

    private static void readZip(Context context, byte[] data, Map<String, byte[]> result)
            throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                String name = entry.getName();
                // Skip the metadata files macOS adds to zips
                if (name.contains("__MACOSX")) continue;
                // Folders inside the zip are dropped. Two entries with the same file name end as
                // one, the later one winning.
                name = name.substring(name.lastIndexOf('/') + 1);
                byte[] file = readAll(zip, MAX_FILE);
                String kept = storeName(context, name, file);
                if (kept == null) continue;
                // A profile already taken in is only replaced by a file that
                // is actually named prof.sav
                if (kept.equals(PROFILE) && result.containsKey(PROFILE)
                        && !name.equals(PROFILE)) continue;
                result.put(kept, file);
            }
        }
    }

    private static byte[] readAll(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            // A file of exactly the limit is accepted. Reading stops as soon as the total goes
            // past it.
            if (out.size() > limit) {
                throw new IOException("That file is too big to be an FTL save.");
            }
        }
        return out.toByteArray();
    }

    /** Returns the file name the file will be kept under, or null if it is
     *  neither a save nor a settings file. A .sav in the wrong format is
     *  refused with an exception. */
    private static String storeName(Context context, String name, byte[] data)
            throws IOException {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.equals(DEFAULTS)) return DEFAULTS;
        // Any settings*.ini is kept as settings.ini; other ini files are skipped
        if (lower.endsWith(".ini")) {
            // The match ignores case, so Settings_old.INI is kept as settings.ini.
            return lower.startsWith("settings") ? SETTINGS : null;
        }
        if (!lower.endsWith(".sav")) return null;

        // The version is the first four bytes, read little-endian. A .sav shorter than four bytes
        // gets -1, which matches neither format, so it is refused.
        int version = data.length >= 4 ? le32(data, 0) : -1;
        // The original name is tested here, not the lower-cased one, so HS_x_prof.sav or a name
        // with a space falls through and is kept as prof.sav or continue.sav by its version. An
        // hs_ save ending in neither _continue.sav nor _prof.sav is kept without any version
        // check.
        if (isModSave(name) && name.matches("[A-Za-z0-9_.-]+")) {
            if (name.endsWith("_continue.sav") && version != RUN_FORMAT) {
                throw new IOException(context.getString(R.string.saves_bad_format, name));
            }
            if (name.endsWith("_prof.sav") && version != PROFILE_FORMAT) {
                throw new IOException(context.getString(R.string.saves_bad_format, name));
            }
            return name;
        }
        // Other saves go by their version number, not by their name
        if (version == RUN_FORMAT) return RUN;
        if (version == PROFILE_FORMAT) return PROFILE;
        throw new IOException(context.getString(R.string.saves_bad_format, name));
    }

    private static int le32(byte[] data, int offset) {
        return (data[offset] & 0xff)
                | (data[offset + 1] & 0xff) << 8
                | (data[offset + 2] & 0xff) << 16
                | (data[offset + 3] & 0xff) << 24;
    }

    /** Writes the files into the folder, after backing up what was there so
     *  Undo can put it back. */
    static void install(Context context, Map<String, byte[]> files) throws IOException {
        File dir = docsDir(context);
        dir.mkdirs();
        // The backup is made before anything is written. If it fails, the folder is left
        // untouched.
        backUp(context);
        for (Map.Entry<String, byte[]> entry : files.entrySet()) {
            write(new File(dir, entry.getKey()), entry.getValue());
        }
    }

    // --------------------------------------------------------------------------

    static boolean canUndo(Context context) {
        return backups(context).length > 0;
    }

    private static File backupDir(Context context) {
        return new File(context.getFilesDir(), "save-backups");
    }

    private static File[] backups(Context context) {
        // listFiles gives null when the folder doesn't exist yet.
        File[] found = backupDir(context).listFiles((dir, name) -> name.endsWith(".zip"));
        if (found == null) return new File[0];
        // Oldest first, by modification time, so the last one is the newest.
        Arrays.sort(found, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        return found;
    }

    private static void backUp(Context context) throws IOException {
        File dir = backupDir(context);
        dir.mkdirs();
        // The millisecond part keeps two backups made within the same minute from sharing a name.
        File backup = new File(dir, "saves " + stamp() + " "
                + System.currentTimeMillis() % 100000 + ".zip");
        try (OutputStream out = new FileOutputStream(backup)) {
            zip(present(context), out);
        }
        // Keep only the newest KEEP_BACKUPS backups
        File[] all = backups(context);
        // The oldest are deleted first. With five backups, indices 0 and 1 go and three are left.
        for (int i = 0; i + KEEP_BACKUPS < all.length; i++) {
            all[i].delete();
        }
    }

    static void undoImport(Context context) throws IOException {
        File[] all = backups(context);
        if (all.length == 0) return;
        File backup = all[all.length - 1];

        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(backup))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!FILES.contains(entry.getName()) && !isModSave(entry.getName())) continue;
                files.put(entry.getName(), readAll(zip, MAX_FILE));
            }
        }

        File dir = docsDir(context);
        // Mod saves in the backup are written back; others are left alone
        for (Map.Entry<String, byte[]> entry : files.entrySet()) {
            // A mod save that isn't in the backup is left in place, even if an import added it.
            if (isModSave(entry.getKey())) write(new File(dir, entry.getKey()), entry.getValue());
        }
        // The plain game's files missing from the backup are removed
        for (String name : FILES) {
            File target = new File(dir, name);
            if (files.containsKey(name)) {
                write(target, files.get(name));
            } else {
                // A plain game file that wasn't there at backup time is removed, bringing the
                // folder back to how it was.
                target.delete();
            }
        }
        // The backup is deleted only after every write has succeeded, so each undo steps one
        // backup further back. If a write throws, the backup stays and undo can be tried again.
        backup.delete();
    }

    // --------------------------------------------------------------------------

    /** Deletes the run saves, after making a backup so an undo brings them
     *  back. Does nothing if there is no run. */
    static void setRunAside(Context context) throws IOException {
        if (!hasRun(context)) return;
        backUp(context);
        for (String name : names(context)) {
            File file = new File(docsDir(context), name);
            // A run file that is already gone is not an error.
            if (isRun(name) && file.exists() && !file.delete()) {
                throw new IOException("Couldn't set the run aside");
            }
        }
    }

    private static boolean isRun(String name) {
        return name.equals(RUN) || (isModSave(name) && name.endsWith("_continue.sav"));
    }

    // --------------------------------------------------------------------------

    /** One line per file that will be brought in, for the confirmation */
    static String describe(Context context, Map<String, byte[]> files) {
        StringBuilder out = new StringBuilder();
        for (String name : files.keySet()) {
            String line;
            if (isRun(name)) {
                String[] summary = runSummary(files.get(name));
                line = summary != null
                        ? context.getString(R.string.saves_item_run, summary[0],
                                Integer.parseInt(summary[1]))
                        : context.getString(R.string.saves_item_run_plain);
            } else if (name.equals(PROFILE) || (isModSave(name) && name.endsWith("_prof.sav"))) {
                line = context.getString(R.string.saves_item_profile);
            } else if (name.equals(SETTINGS)) {
                line = context.getString(R.string.saves_item_settings);
            } else continue;
            if (isModSave(name)) {
                line += context.getString(R.string.saves_item_mods, modName(name));
            }
            if (out.length() > 0) out.append('\n');
            out.append(line);
        }
        return out.toString();
    }

    /** The mod set's name, taken from a Hyperspace save's file name */
    private static String modName(String name) {
        int end = name.lastIndexOf(name.endsWith("_continue.sav") ? "_continue.sav" : "_prof.sav");
        // The "hs_" prefix is cut off, so hs_abc_continue.sav gives "abc". An empty mod name, as
        // in hs__prof.sav, shows as "Hyperspace".
        return end > 3 ? name.substring(3, end) : "Hyperspace";
    }

    /** The name and the sector number read from a run save; null if they are
     *  not where expected, and the caller says only that a run is there. */
    private static String[] runSummary(byte[] data) {
        try {
            // The run save holds a length at byte 32 and the name at byte 36. After that comes
            // another length-prefixed string, then the sector. Out-of-range reads throw and are
            // caught below.
            int nameLength = le32(data, 32);
            if (nameLength <= 0 || nameLength > 64) return null;
            String name = new String(data, 36, nameLength, StandardCharsets.UTF_8);
            int offset = 36 + nameLength;
            // Skip the length-prefixed string that follows
            offset += 4 + le32(data, offset);
            int sector = le32(data, offset);
            // A sector outside 1 to 8 means the layout wasn't as expected.
            if (sector < 1 || sector > 8) return null;
            return new String[]{name, Integer.toString(sector)};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String displayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {}
        String segment = uri.getLastPathSegment();
        // When the provider gives no display name, the part of the last path segment after its
        // last '/' is used instead.
        return segment != null ? segment.substring(segment.lastIndexOf('/') + 1) : "file";
    }

    // --------------------------------------------------------------------------

    private static void write(File target, byte[] data) throws IOException {
        // The data reaches the disk under a temporary name before the rename. If the app dies part
        // way, the target holds either the old contents or the new, never half of them.
        File temp = new File(target.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(data);
            out.getFD().sync();
        }
        if (!temp.renameTo(target)) {
            throw new IOException("Couldn't write " + target.getName());
        }
    }

    private static void zip(List<File> files, OutputStream stream) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(stream)) {
            byte[] buffer = new byte[16 * 1024];
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        zip.write(buffer, 0, n);
                    }
                }
                zip.closeEntry();
            }
            // finish writes the zip's central directory. Closing the zip then ends its compressor,
            // after a failure too; that closes the caller's stream as well, which the caller's own
            // close finds already closed.
            zip.finish();
        }
    }
}
