package dev.renvotia;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The player's FTL mods: zip files (usually .ftl) whose files lie under
 *  the game's own folders. Each is copied into the app's files folder and
 *  kept in a list with its place and switch; apply() builds the modded
 *  game from the ones that are on, reading the game's own files from
 *  ftl.dat, and the engine gets the changed files through an index.
 *
 *  In the files folder:
 *    - mods/          the copies, each under its mod's file name
 *    - mods.json      the list, and the mods folder if one is picked
 *    - mod-build/     the applied build: its files, index.txt (one line a
 *                     changed entry: its name, a tab, the path of its file)
 *                     and applied.json (what it was made from)
 *
 *  Mods from the mods folder are kept in step with it by syncFolder(). */
final class Mods {

    /** What a job is doing and how far along; a total of 0 or less is unknown. */
    interface Progress {
        void onProgress(String what, int done, int total);
    }

    /** One mod, as the screen shows it. */
    static final class Mod {
        /** Its file name: the key, and what the row shows. */
        String file;
        boolean on;
        /** Its copy came in after the last apply. */
        boolean changed;
        /** Why it can't be used, or null. */
        String problem;
        /** Its document id in the mods folder; null for a mod added by hand. */
        String from;
        /** Milliseconds; updated starts equal to added. */
        long added;
        long updated;
    }

    /** The names one add() took in: new ones, and ones that replaced a copy. */
    static final class Added {
        final List<String> added = new ArrayList<>();
        final List<String> updated = new ArrayList<>();
    }

    /** The file is the game's own archive, which belongs to the importer. */
    static final class GameArchiveException extends IOException {
    }

    // What a file turned out to hold.
    private static final int NOT_A_MOD = 0, MOD = 1, HYPERSPACE_MOD = 2, MOD_ZIP = 3, GAME = 4;

    /** The game's own folders, the only places a mod's files go. */
    private static final List<String> GAME_FOLDERS = Arrays.asList("data", "audio", "fonts", "img");

    // Why a folder file is kept in the list unused. The code is stored, the
    // text is looked up when the list is shown.
    private static final String IS_GAME = "game";
    private static final String NOT_MOD = "not_a_mod";
    private static final String SAME_NAME = "same_name";

    private static File modsDir(Context ctx) {
        return new File(ctx.getFilesDir(), "mods");
    }

    private static File stateFile(Context ctx) {
        return new File(ctx.getFilesDir(), "mods.json");
    }

    private static File buildDir(Context ctx) {
        return new File(ctx.getFilesDir(), "mod-build");
    }

    /** Where a picked or folder file lands before it is known to be a mod. */
    private static File incoming(Context ctx) {
        return new File(ctx.getFilesDir(), "mod.incoming");
    }

    // --------------------------------------------------------------------------

    /** Copies a picked file in as a mod, or each mod in a zip of mods. The
     *  game's own archive throws GameArchiveException; any other refusal is
     *  an IOException with the message the screen shows. */
    static Added add(Context ctx, Uri uri, Progress progress) throws IOException {
        ContentResolver cr = ctx.getContentResolver();
        String name = displayName(cr, uri);
        // An .ipa goes to the importer without being copied first.
        if (isIpaName(name)) throw new GameArchiveException();
        File dir = modsDir(ctx);
        dir.mkdirs();
        // An unknown size (-1) passes; the copy then fails by itself if space runs out.
        long size = Importer.querySize(cr, uri);
        if (size > dir.getUsableSpace())
            throw new IOException(ctx.getString(R.string.mods_no_space, name));
        File in = incoming(ctx);
        Added out = new Added();
        try {
            copy(ctx, uri, in, name, size, progress);
            int kind = kind(in);
            if (kind == GAME) throw new GameArchiveException();
            if (kind == NOT_A_MOD)
                throw new IOException(ctx.getString(R.string.mods_not_a_mod, name));
            if (kind == MOD_ZIP) addEach(ctx, in, name, out);
            else keep(ctx, in, name, kind == HYPERSPACE_MOD, out);
        } finally {
            in.delete();
        }
        return out;
    }

    /** Adds each .ftl mod inside a zip of mods; the ones that aren't mods
     *  are passed over. */
    private static void addEach(Context ctx, File zipFile, String name, Added out) throws IOException {
        File one = new File(ctx.getFilesDir(), "mod.incoming.one");
        try (ZipFile zip = new ZipFile(zipFile)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                String path = entry.getName();
                String lower = path.toLowerCase(Locale.ROOT);
                if (entry.isDirectory() || ignored(lower) || !lower.endsWith(".ftl")) continue;
                try (InputStream from = zip.getInputStream(entry)) {
                    write(from, one);
                }
                int kind = kind(one);
                // Folders inside the zip are dropped: the mod goes by its file name.
                if (kind == MOD || kind == HYPERSPACE_MOD)
                    keep(ctx, one, path.substring(path.lastIndexOf('/') + 1), kind == HYPERSPACE_MOD, out);
            }
        } finally {
            one.delete();
        }
        if (out.added.isEmpty() && out.updated.isEmpty())
            throw new IOException(ctx.getString(R.string.mods_not_a_mod, name));
    }

    /** Puts a mod file in place as a mod added by hand. A copy of the same
     *  name is replaced; a name that the folder has is refused. */
    private static void keep(Context ctx, File file, String name, boolean hyperspace, Added out)
            throws IOException {
        change(ctx, (state, mods) -> {
            JSONObject r = find(mods, name);
            // A folder mod changes only in the folder.
            if (r != null && r.has("from"))
                throw new IOException(ctx.getString(R.string.mods_in_folder, name));
            if (!file.renameTo(new File(modsDir(ctx), name)))
                throw new IOException("Couldn't keep " + name);
            long now = System.currentTimeMillis();
            if (r == null) {
                // New mods come on, at the end of the list.
                r = new JSONObject().put("file", name).put("on", true).put("added", now);
                mods.add(r);
                out.added.add(name);
            } else {
                out.updated.add(name);
            }
            r.put("updated", now).put("changed", true).put("hyperspace", hyperspace);
        });
    }

    /** Is the file handed to the screen the game's archive? Told by its
     *  name, so the screen can ask without reading it; a zip of the game
     *  under another name is caught by add(). */
    static boolean isIpa(Context ctx, Uri uri) {
        return isIpaName(displayName(ctx.getContentResolver(), uri));
    }

    private static boolean isIpaName(String name) {
        return name.toLowerCase(Locale.ROOT).endsWith(".ipa");
    }

    /** What a copied file holds. A mod has files under the game's folders;
     *  a zip of mods has .ftl files instead; the game has FTL.app's ftl.dat. */
    private static int kind(File file) {
        boolean mod = false, hyperspace = false, mods = false;
        try (ZipFile zip = new ZipFile(file)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                String name = entry.getName().toLowerCase(Locale.ROOT);
                if (name.endsWith("ftl.app/ftl.dat")) return GAME;
                if (entry.isDirectory() || ignored(name)) continue;
                if (inGameFolder(name)) {
                    mod = true;
                    hyperspace |= isHyperspace(name);
                } else if (name.endsWith(".ftl")) {
                    mods = true;
                }
            }
        } catch (IOException e) {
            // Not a zip at all.
            return NOT_A_MOD;
        }
        if (mod) return hyperspace ? HYPERSPACE_MOD : MOD;
        return mods ? MOD_ZIP : NOT_A_MOD;
    }

    /** The mod's own metadata and the files macOS adds to zips. Names come
     *  lower-cased. */
    private static boolean ignored(String name) {
        return name.startsWith("mod-appendix/") || name.startsWith("__macosx/");
    }

    private static boolean inGameFolder(String name) {
        int slash = name.indexOf('/');
        return slash > 0 && GAME_FOLDERS.contains(name.substring(0, slash));
    }

    /** Hyperspace's own file, which only a Hyperspace mod has. */
    private static boolean isHyperspace(String name) {
        return name.equals("data/hyperspace.xml") || name.equals("data/hyperspace.xml.append");
    }

    // --------------------------------------------------------------------------

    /** The mods, in the player's order. A mod that can't be used has its
     *  problem and is reported off. */
    static List<Mod> load(Context ctx) {
        List<Mod> out = new ArrayList<>();
        for (JSONObject r : mods(state(ctx))) {
            Mod m = new Mod();
            m.file = r.optString("file");
            m.from = r.optString("from", null);
            m.changed = r.optBoolean("changed");
            m.added = r.optLong("added");
            m.updated = r.optLong("updated");
            m.problem = problem(ctx, r);
            // Reported off, so it is never built and Apply never looks due for it. Its own switch
            // is kept for when the problem goes.
            m.on = r.optBoolean("on") && m.problem == null;
            out.add(m);
        }
        return out;
    }

    private static String problem(Context ctx, JSONObject r) {
        String code = r.optString("problem");
        if (code.equals(IS_GAME)) return ctx.getString(R.string.mods_is_game);
        if (code.equals(NOT_MOD)) return ctx.getString(R.string.mods_not_a_mod, r.optString("file"));
        if (code.equals(SAME_NAME)) return ctx.getString(R.string.mods_same_name);
        if (!r.optBoolean("hyperspace")) return null;
        // A Hyperspace mod needs the library, and the library fits only the supported build.
        if (SettingsActivity.hyperspaceLib(ctx) == null) return ctx.getString(R.string.mods_hyperspace);
        if (Importer.isOtherBuild(ctx)) return ctx.getString(R.string.mods_hyperspace_build);
        return null;
    }

    static void setOn(Context ctx, String file, boolean on) throws IOException {
        change(ctx, (state, mods) -> {
            JSONObject r = find(mods, file);
            // A sync can have dropped the mod since its row was drawn.
            if (r != null) r.put("on", on);
        });
    }

    /** Moves a mod one place: -1 up, +1 down. */
    static void move(Context ctx, String file, int by) throws IOException {
        change(ctx, (state, mods) -> {
            int at = mods.indexOf(find(mods, file));
            int to = at + by;
            if (at >= 0 && to >= 0 && to < mods.size()) Collections.swap(mods, at, to);
        });
    }

    /** Removes a mod added by hand, and its copy. A folder mod goes when
     *  its file leaves the folder. */
    static void remove(Context ctx, String file) throws IOException {
        change(ctx, (state, mods) -> {
            JSONObject r = find(mods, file);
            if (r == null || r.has("from")) return;
            mods.remove(r);
            new File(modsDir(ctx), file).delete();
        });
    }

    /** The stored copy's size in bytes. */
    static long size(Context ctx, String file) {
        return new File(modsDir(ctx), file).length();
    }

    // --------------------------------------------------------------------------

    /** The mods folder the player picked, or null. */
    static Uri folder(Context ctx) {
        String uri = state(ctx).optString("folder", null);
        return uri != null ? Uri.parse(uri) : null;
    }

    /** Takes another folder, or none (null). The old folder's mods go with
     *  it, copies and all. */
    static void setFolder(Context ctx, Uri folder) throws IOException {
        change(ctx, (state, mods) -> {
            String uri = folder != null ? folder.toString() : null;
            if (Objects.equals(uri, state.optString("folder", null))) return;
            for (Iterator<JSONObject> it = mods.iterator(); it.hasNext(); ) {
                JSONObject r = it.next();
                if (!r.has("from")) continue;
                forget(ctx, r);
                it.remove();
            }
            // A null removes the folder.
            state.put("folder", uri);
        });
    }

    static String folderName(Context ctx, Uri folder) {
        return displayName(ctx.getContentResolver(), DocumentsContract.buildDocumentUriUsingTree(
                folder, DocumentsContract.getTreeDocumentId(folder)));
    }

    /** A file at the folder's top level, as the folder lists it. */
    private static final class Doc {
        final String id, name;
        final long size, modified;

        Doc(String id, String name, long size, long modified) {
            this.id = id; this.name = name; this.size = size; this.modified = modified;
        }
    }

    /** Brings the list in step with the folder: new and changed files are
     *  copied in, mods whose file left are dropped, and a file that can't be
     *  used stays in the list with its problem. Returns the note for the
     *  screen: null when there is no folder or all went well. */
    static String syncFolder(Context ctx, Progress progress) throws IOException {
        Uri tree = folder(ctx);
        if (tree == null) return null;
        List<Doc> docs = list(ctx, tree);
        // Nothing is dropped on the word of a folder that can't be read.
        if (docs == null) return ctx.getString(R.string.mods_folder_unreadable);
        Set<String> ids = new HashSet<>();
        for (Doc doc : docs) {
            ids.add(doc.id);
            List<JSONObject> mods = mods(state(ctx));
            JSONObject known = fromFolder(mods, doc.id);
            // Size and date tell a changed file; nothing is read for an unchanged one.
            boolean same = known != null && known.optString("file").equals(doc.name)
                    && known.optLong("size") == doc.size && known.optLong("modified") == doc.modified;
            // A file kept out by a mod of its name gets in once that mod is removed.
            if (same && SAME_NAME.equals(known.optString("problem")) && find(mods, doc.name) == null)
                same = false;
            if (!same) take(ctx, tree, doc, progress);
        }
        change(ctx, (state, mods) -> {
            for (Iterator<JSONObject> it = mods.iterator(); it.hasNext(); ) {
                JSONObject r = it.next();
                if (!r.has("from") || ids.contains(r.optString("from"))) continue;
                forget(ctx, r);
                it.remove();
            }
        });
        return null;
    }

    /** The files at the folder's top level, or null when it can't be
     *  listed any more. */
    private static List<Doc> list(Context ctx, Uri tree) {
        Uri kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
                DocumentsContract.getTreeDocumentId(tree));
        List<Doc> docs = new ArrayList<>();
        try (Cursor c = ctx.getContentResolver().query(kids, new String[] { Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED,
                Document.COLUMN_MIME_TYPE }, null, null)) {
            // A provider answers with no cursor when the folder is gone.
            if (c == null) return null;
            while (c.moveToNext()) {
                // Folders inside it are not looked into.
                if (Document.MIME_TYPE_DIR.equals(c.getString(4))) continue;
                docs.add(new Doc(c.getString(0), c.getString(1), c.getLong(2), c.getLong(3)));
            }
        } catch (RuntimeException e) {
            // A SecurityException once the grant is taken back.
            return null;
        }
        return docs;
    }

    /** Copies one new or changed folder file in, or records why it can't
     *  be used. */
    private static void take(Context ctx, Uri tree, Doc doc, Progress progress) throws IOException {
        File in = incoming(ctx);
        String problem = null;
        int kind = NOT_A_MOD;
        JSONObject named = find(mods(state(ctx)), doc.name);
        if (named != null && !named.has("from")) {
            problem = SAME_NAME;
        } else if (isIpaName(doc.name)) {
            problem = IS_GAME;
        } else {
            modsDir(ctx).mkdirs();
            copy(ctx, DocumentsContract.buildDocumentUriUsingTree(tree, doc.id), in, doc.name,
                 doc.size, progress);
            kind = kind(in);
            if (kind == GAME) problem = IS_GAME;
            else if (kind != MOD && kind != HYPERSPACE_MOD) problem = NOT_MOD;
        }
        String code = problem;
        boolean hyperspace = kind == HYPERSPACE_MOD;
        long now = System.currentTimeMillis();
        try {
            change(ctx, (state, mods) -> {
                JSONObject r = fromFolder(mods, doc.id);
                if (r == null) {
                    r = new JSONObject().put("on", true).put("added", now);
                    mods.add(r);
                } else {
                    // The old copy makes way; a renamed file would leave it behind otherwise.
                    forget(ctx, r);
                }
                if (code == null && !in.renameTo(new File(modsDir(ctx), doc.name)))
                    throw new IOException("Couldn't keep " + doc.name);
                r.put("file", doc.name).put("from", doc.id).put("size", doc.size)
                        .put("modified", doc.modified).put("updated", now).put("changed", true)
                        .put("hyperspace", hyperspace).put("problem", code);
            });
        } finally {
            in.delete();
        }
    }

    private static JSONObject fromFolder(List<JSONObject> mods, String id) {
        for (JSONObject r : mods) if (id.equals(r.optString("from", null))) return r;
        return null;
    }

    /** Deletes a folder mod's copy; a file with a problem never had one. */
    private static void forget(Context ctx, JSONObject r) {
        if (!r.has("problem")) new File(modsDir(ctx), r.optString("file")).delete();
    }

    // --------------------------------------------------------------------------

    /** Builds the game from the mods that are on, in list order, and swaps
     *  the build in once it is complete. On failure the old build stays. */
    static void apply(Context ctx, List<Mod> mods, Progress progress) throws IOException {
        List<Mod> on = new ArrayList<>();
        for (Mod m : mods) if (m.on) on.add(m);
        if (on.isEmpty()) {
            turnOff(ctx);
            return;
        }
        File live = buildDir(ctx);
        File next = new File(ctx.getFilesDir(), "mod-build.new");
        Importer.deleteRecursive(next);
        File files = new File(next, "files");
        if (!files.mkdirs()) throw new IOException("cannot create " + files);
        JSONArray names = new JSONArray();
        boolean hyperspace = false;
        try (Pkg game = new Pkg(new File(Importer.gameDir(ctx), "ftl.dat"))) {
            // Every file made so far, under its name in the game (matched without regard to case).
            // Files are numbered rather than named after their paths, so no path in a mod can
            // point outside the build.
            Map<String, File> built = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < on.size(); i++) {
                Mod m = on.get(i);
                progress.onProgress(ctx.getString(R.string.mods_applying, m.file), i, on.size());
                try (ZipFile zip = new ZipFile(new File(modsDir(ctx), m.file))) {
                    for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                        ZipEntry entry = e.nextElement();
                        String path = entry.getName();
                        String lower = path.toLowerCase(Locale.ROOT);
                        if (entry.isDirectory() || !inGameFolder(lower)) continue;
                        hyperspace |= isHyperspace(lower);
                        boolean append = lower.endsWith(".append");
                        if (append) path = path.substring(0, path.length() - ".append".length());
                        File target = built.get(path);
                        byte[] base = null;
                        if (target == null) {
                            target = new File(files, Integer.toString(built.size()));
                            if (append) base = game.read(path);
                            // Kept in the game's own case where the game has the file.
                            built.put(game.has(path) ? game.name(path) : path, target);
                        } else if (append) {
                            // What an earlier mod made of it.
                            try (InputStream made = new FileInputStream(target)) {
                                base = readAll(made);
                            }
                        }
                        try (InputStream from = zip.getInputStream(entry)) {
                            if (!append) write(from, target);
                            else write(append(base != null ? base : new byte[0], readAll(from)), target);
                        }
                    }
                }
                names.put(m.file);
            }
            StringBuilder index = new StringBuilder();
            for (Map.Entry<String, File> e : built.entrySet()) {
                // The path where the file will be once this build is swapped in.
                index.append(e.getKey()).append('\t')
                        .append(new File(new File(live, "files"), e.getValue().getName()).getPath())
                        .append('\n');
            }
            write(index.toString().getBytes(StandardCharsets.UTF_8), new File(next, "index.txt"));
            JSONObject applied = new JSONObject().put("mods", names).put("hyperspace", hyperspace);
            write(applied.toString().getBytes(StandardCharsets.UTF_8), new File(next, "applied.json"));
        } catch (IOException e) {
            Importer.deleteRecursive(next);
            throw e;
        } catch (JSONException e) {
            Importer.deleteRecursive(next);
            throw new IOException(e);
        }
        // The old build steps aside, the new one takes its place, and only then is the old one
        // deleted. Should the move fail, the old build goes back.
        File old = new File(ctx.getFilesDir(), "mod-build.old");
        Importer.deleteRecursive(old);
        if (live.exists() && !live.renameTo(old)) throw new IOException("cannot move the old build aside");
        if (!next.renameTo(live)) {
            old.renameTo(live);
            throw new IOException("cannot move the build into place");
        }
        Importer.deleteRecursive(old);
        change(ctx, (state, list) -> {
            for (JSONObject r : list) r.put("changed", false);
        });
        markChanged(ctx);
    }

    /** The text of add put into base: just before the closing </FTL> tag
     *  where base ends with one, else after it. */
    private static byte[] append(byte[] base, byte[] add) {
        // ISO-8859-1 maps each byte to one char and back, so UTF-8 text passes through untouched.
        String text = new String(base, StandardCharsets.ISO_8859_1);
        String more = new String(add, StandardCharsets.ISO_8859_1);
        int at = text.lastIndexOf("</FTL>");
        String merged = at >= 0 && text.substring(at + "</FTL>".length()).trim().isEmpty()
                ? text.substring(0, at) + more + "\n" + text.substring(at)
                : text + more;
        return merged.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Removes the applied build and its index. */
    static void turnOff(Context ctx) {
        File build = buildDir(ctx);
        if (!build.exists()) return;
        // The index goes first, so a build left half deleted is never handed to the engine.
        new File(build, "index.txt").delete();
        Importer.deleteRecursive(build);
        markChanged(ctx);
    }

    /** The index the engine reads while a build is applied, else null. */
    static File activeIndex(Context ctx) {
        File index = new File(buildDir(ctx), "index.txt");
        return index.isFile() ? index : null;
    }

    /** The names of the mods in the applied build, in order; empty when
     *  none is applied. */
    static List<String> applied(Context ctx) {
        List<String> out = new ArrayList<>();
        JSONArray names = readJson(new File(buildDir(ctx), "applied.json")).optJSONArray("mods");
        for (int i = 0; names != null && i < names.length(); i++) out.add(names.optString(i));
        return out;
    }

    static boolean hyperspaceApplied(Context ctx) {
        return readJson(new File(buildDir(ctx), "applied.json")).optBoolean("hyperspace");
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("mods", Context.MODE_PRIVATE);
    }

    private static void markChanged(Context ctx) {
        // commit, not apply: the screen kills the process straight after.
        prefs(ctx).edit().putBoolean("changed", true).commit();
    }

    /** Have the applied mods changed since this was last asked? Asking
     *  forgets it. */
    static boolean takeChanged(Context ctx) {
        SharedPreferences prefs = prefs(ctx);
        boolean changed = prefs.getBoolean("changed", false);
        if (changed) prefs.edit().remove("changed").commit();
        return changed;
    }

    // --------------------------------------------------------------------------

    /** A change to the list, made on a fresh read of it. */
    private interface Change {
        void make(JSONObject state, List<JSONObject> mods) throws IOException, JSONException;
    }

    /** The list as stored. Reads and changes hold the class's lock, so the
     *  screen never reads a list halfway through a change. */
    private static synchronized JSONObject state(Context ctx) {
        return readJson(stateFile(ctx));
    }

    private static synchronized void change(Context ctx, Change change) throws IOException {
        JSONObject state = state(ctx);
        List<JSONObject> mods = mods(state);
        try {
            change.make(state, mods);
            state.put("mods", new JSONArray(mods));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        write(state.toString().getBytes(StandardCharsets.UTF_8), stateFile(ctx));
    }

    private static List<JSONObject> mods(JSONObject state) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray list = state.optJSONArray("mods");
        for (int i = 0; list != null && i < list.length(); i++) out.add(list.optJSONObject(i));
        return out;
    }

    /** The mod a row of this name stands for. A folder file kept out because
     *  a mod added by hand has its name never is. */
    private static JSONObject find(List<JSONObject> mods, String file) {
        for (JSONObject r : mods)
            if (r.optString("file").equals(file) && !SAME_NAME.equals(r.optString("problem"))) return r;
        return null;
    }

    private static JSONObject readJson(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            // No file yet: nothing added, no folder, nothing applied. Files are only ever
            // replaced whole, so a half-written one is not among the cases.
            return new JSONObject();
        }
    }

    private static String displayName(ContentResolver cr, Uri uri) {
        try (Cursor c = cr.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (RuntimeException e) {}
        // A file Uri, or a provider that keeps the name to itself (or a folder whose grant is
        // gone): the last part of the path, which for a document is its id.
        String segment = uri.getLastPathSegment();
        return segment != null ? segment.substring(segment.lastIndexOf('/') + 1) : "mod";
    }

    /** Copies a picked or folder file to a local file, reporting its name
     *  as it goes. A file that can't be opened gives mods_cant_open. */
    private static void copy(Context ctx, Uri uri, File to, String name, long size, Progress progress)
            throws IOException {
        InputStream in;
        try {
            in = ctx.getContentResolver().openInputStream(uri);
        } catch (IOException | SecurityException e) {
            in = null;
        }
        if (in == null) throw new IOException(ctx.getString(R.string.mods_cant_open, name));
        String what = ctx.getString(R.string.mods_copying, name);
        try (InputStream from = in; OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[65536];
            long done = 0;
            for (int n; (n = from.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                done += n;
                // A size of -1 (unknown) is passed on as is.
                progress.onProgress(what, (int) done, (int) size);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void write(InputStream in, File to) throws IOException {
        try (OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
    }

    /** Writes under a temporary name and renames, so the file holds either
     *  the old contents or the new, never half of them. */
    private static void write(byte[] data, File to) throws IOException {
        File temp = new File(to.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(data);
        }
        if (!temp.renameTo(to)) throw new IOException("Couldn't write " + to.getName());
    }
}
