/*
 * Drives GameActivity under Robolectric through each way a game arrives: a failed first try at
 * launch, files left in the app's external folder, a picked archive or folder, and an archive
 * opened with the app. It also calls Importer directly to check refusals and the build and version
 * rules. The screen tests build the activity and feed the picker's result back through the shadow
 * activity. They then poll with settle until the game's SurfaceView appears or the importer's
 * buttons come back on, and read the outcome from Importer's queries and the visible texts.
 */
package dev.renvotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The importer screen and each way a game comes in. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /**
     * The application context, set before each test; every file the tests write goes under its
     * cache or external folder.
     */
    private Context mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Launch.nativeLibraries(mApp);
    }

    /**
     * Archive contents in insertion order, FTL before ftl.dat; a null argument leaves that entry
     * out, which is how the refusal test builds an archive with no ftl.dat.
     */
    private static Map<String, byte[]> files(byte[] ftl, byte[] dat) {
        Map<String, byte[]> m = new LinkedHashMap<>();
        if (ftl != null) m.put("FTL", ftl);
        if (dat != null) m.put("ftl.dat", dat);
        return m;
    }

    /**
     * Builds data-file bytes with no entries through a scratch file in the cache folder; every
     * call reuses the same scratch path.
     */
    private byte[] dat() throws Exception {
        return GameFiles.dat(new File(mApp.getCacheDir(), "scratch.dat"), new LinkedHashMap<>());
    }

    /**
     * Collects the text of every TextView under v, depth first, including buttons since Button is
     * a TextView; the same list is filled and returned.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * The game counts as started once the content frame's first child is a SurfaceView; while the
     * importer is showing, the launch test finds something else there.
     */
    private static boolean playing(Activity a) {
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0) instanceof SurfaceView;
    }

    /** Waits for the import thread (the importer's buttons are off meanwhile), then reports
     *  whether the game started. */
    private boolean settle(Activity a) throws Exception {
        // Polls in up to 300 rounds of Launch.settle(100), stopping early once the game shows or
        // the pick-archive button is enabled again; the result is read afresh, so a timed-out wait
        // returns false instead of throwing.
        for (int i = 0; i < 300 && !playing(a)
                && !findButton(a, mApp.getString(R.string.import_pick_ipa)).isEnabled(); i++)
            Launch.settle(100);
        return playing(a);
    }

    @Test
    public void launchWithNoGameShowsTheImporterAndTheFailedTry() throws Exception {
        Activity a = Robolectric.buildActivity(GameActivity.class).setup().get();
        // With nothing installed and no external files, launch ends on the importer; this wait
        // gives the start-up attempt time to fail and post its status line.
        Launch.settle(1500);
        List<String> t = texts(a.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(t.contains(mApp.getString(R.string.import_title)));
        assertTrue(t.contains(mApp.getString(R.string.import_pick_ipa)));
        assertTrue(t.contains(mApp.getString(R.string.import_pick_folder)));
        assertTrue(t.contains(mApp.getString(R.string.settings_short)));
        // No game.ipa is shipped: the asset's error is what the status line shows.
        assertTrue(t.toString(), t.stream().anyMatch(s -> s.contains("game.ipa")));
        assertFalse(playing(a));
    }

    @Test
    public void filesInTheExternalFolderAreImportedAtLaunch() throws Exception {
        File ext = mApp.getExternalFilesDir(null);
        // A supported FTL and an empty ftl.dat in the external folder are picked up at launch with
        // no picker.
        GameFiles.write(new File(ext, "FTL"), GameFiles.ftl(GameFiles.SUPPORTED, false, false));
        GameFiles.writeDat(new File(ext, "ftl.dat"), new LinkedHashMap<>());
        Activity a = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertPlaying(a);
        assertTrue(Importer.isInstalled(mApp));
        // Importing moves the files out, so neither is left in the external folder.
        assertFalse(new File(ext, "FTL").exists());
        assertFalse(new File(ext, "ftl.dat").exists());
    }

    /**
     * Writes the archive to cache/game.ipa, presses pick and answers the ACTION_OPEN_DOCUMENT
     * request with that file's Uri; it waits but asserts nothing about the outcome, so callers
     * check success or refusal themselves.
     */
    private Activity pickArchive(Map<String, byte[]> app) throws Exception {
        File ipa = new File(mApp.getCacheDir(), "game.ipa");
        GameFiles.writeIpa(ipa, app);
        Activity a = Robolectric.buildActivity(GameActivity.class).setup().get();
        Launch.settle(500);
        Button pick = findButton(a, mApp.getString(R.string.import_pick_ipa));
        pick.performClick();
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ipa)));
        settle(a);
        return a;
    }

    private void assertPlaying(Activity a) throws Exception {
        boolean playing = settle(a);
        // On failure the assertion message is every visible text, which includes the importer's
        // status line.
        assertTrue(texts(a.getWindow().getDecorView(), new ArrayList<>()).toString(), playing);
    }

    /**
     * findViewsWithText matches case-insensitively on contained text, so the first Button among
     * the matches is taken; an AssertionError names a label with no button.
     */
    private static Button findButton(Activity a, String label) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v instanceof Button) return (Button) v;
        throw new AssertionError("no button " + label);
    }

    @Test
    public void aPickedArchiveIsImportedAndTheGameStarts() throws Exception {
        // Here the FTL's second flag is true and an Info.plist gives 1.6.21; with the supported
        // build this reads back as the version and not as another build.
        Map<String, byte[]> app = files(GameFiles.ftl(GameFiles.SUPPORTED, true, false), dat());
        app.put("Info.plist", GameFiles.plist("1.6.21"));
        Activity a = pickArchive(app);
        assertTrue(playing(a));
        assertEquals("1.6.21", Importer.version(mApp));
        assertFalse(Importer.isOtherBuild(mApp));
    }

    @Test
    public void archivesThatCantRunAreRefusedAndTheGameStays() throws Exception {
        // An installed game with a different build id is the baseline that each refused archive
        // must leave alone.
        GameFiles.install(mApp, "00112233445566778899aabbccddeeff", new LinkedHashMap<>());
        File installed = new File(Importer.gameDir(mApp), "FTL");
        // Straight through the importer: the game already installed stays as it was.
        for (Map<String, byte[]> app : List.of(files(GameFiles.ftl(GameFiles.SUPPORTED, false, false), null),
                files(GameFiles.ftl(GameFiles.SUPPORTED, false, true), dat()))) {
            // Two refusals: an FTL with no ftl.dat reports files not found, and an FTL with its
            // third flag set plus a data file reports it is still FairPlay-encrypted; the expected
            // text is chosen by whether the map holds ftl.dat.
            File ipa = new File(mApp.getCacheDir(), "bad.ipa");
            GameFiles.writeIpa(ipa, app);
            try {
                Importer.importArchive(mApp, Uri.fromFile(ipa), (f, d, t) -> { });
                // Reached only if importArchive returned normally, which fails the test.
                throw new AssertionError("imported");
            } catch (java.io.IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(app.containsKey("ftl.dat")
                        ? "still FairPlay-encrypted" : "were not found"));
            }
            assertEquals("00112233445566778899aabbccddeeff", Importer.buildId(mApp));
        }
        assertTrue(installed.isFile());
    }

    @Test
    public void theImporterShowsWhyAnArchiveWasRefused() throws Exception {
        // Two million zero bytes stand as FTL; the refusal reason becomes the status text and
        // nothing is installed.
        Activity a = pickArchive(files(new byte[2_000_000], dat()));
        assertFalse(playing(a));
        assertTrue(texts(a.getWindow().getDecorView(), new ArrayList<>()).contains(
                "The FTL executable isn't a 64-bit iOS binary."));
        assertFalse(Importer.isInstalled(mApp));
    }

    @Test
    public void aPickedFolderIsSearchedForTheGame() throws Exception {
        // The game sits two levels down under Games/FTL.app beside an empty Other folder, so the
        // import has to search the tree and not just read its root.
        File root = new File(mApp.getCacheDir(), "root");
        File app = new File(root, "Games/FTL.app");
        GameFiles.write(new File(app, "FTL"), GameFiles.ftl(GameFiles.SUPPORTED, false, false));
        GameFiles.writeDat(new File(app, "ftl.dat"), new LinkedHashMap<>());
        new File(root, "Other").mkdirs();
        // GameFiles.serve exposes root as a tree Uri, which answers the ACTION_OPEN_DOCUMENT_TREE
        // request below.
        Uri tree = GameFiles.serve(root);
        Activity a = Robolectric.buildActivity(GameActivity.class).setup().get();
        Launch.settle(500);
        findButton(a, mApp.getString(R.string.import_pick_folder)).performClick();
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.getAction());
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(tree));
        assertPlaying(a);
        assertEquals(GameFiles.SUPPORTED, Importer.buildId(mApp));
    }

    @Test
    public void anArchiveOpenedWithTheAppIsImported() throws Exception {
        File ipa = new File(mApp.getCacheDir(), "game.ipa");
        GameFiles.writeIpa(ipa, files(GameFiles.ftl(GameFiles.SUPPORTED, false, false), dat()));
        // An ACTION_VIEW intent carrying the archive's file Uri starts the activity directly, with
        // no picker.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(ipa), mApp, GameActivity.class);
        Activity a = Robolectric.buildActivity(GameActivity.class, view).setup().get();
        assertPlaying(a);
    }

    @Test
    public void buildAndVersionRules() throws Exception {
        assertNull(Importer.version(mApp));
        GameFiles.install(mApp, GameFiles.SUPPORTED, new LinkedHashMap<>());
        assertEquals(GameFiles.SUPPORTED, Importer.buildId(mApp));
        assertFalse(Importer.isOtherBuild(mApp));
        // Unknown version: "another build".
        assertEquals(mApp.getString(R.string.copy_other_build), Importer.describeCopy(mApp));
        File dir = Importer.gameDir(mApp);
        // Replacing only FTL changes the build id, so the id is read from the executable, and a
        // differing id counts as another build.
        GameFiles.write(new File(dir, "FTL"), GameFiles.ftl("ffeeddccbbaa99887766554433221100", true, false));
        assertEquals("ffeeddccbbaa99887766554433221100", Importer.buildId(mApp));
        assertTrue(Importer.isOtherBuild(mApp));
        // A version readable from an XML Info.plist is shown in place of the other-build text.
        GameFiles.write(new File(dir, "Info.plist"), GameFiles.plist("1.6.13"));
        assertEquals(mApp.getString(R.string.copy_version, "1.6.13"), Importer.describeCopy(mApp));
        // A binary plist is read as well, yet with this build id the description goes back to the
        // other-build text although the version is known; in the picked-archive test, 1.6.21 with
        // the supported build is not another build.
        GameFiles.write(new File(dir, "Info.plist"), binaryPlist("CFBundleShortVersionString", "1.6.21"));
        assertEquals("1.6.21", Importer.version(mApp));
        assertEquals(mApp.getString(R.string.copy_other_build), Importer.describeCopy(mApp));
        // Cut short: no longer a full game, so no other build either.
        try (RandomAccessFile f = new RandomAccessFile(new File(dir, "ftl.dat"), "rw")) { f.setLength(100); }
        // A 100-byte ftl.dat stops the copy counting as another build, while the build id is still
        // read from FTL.
        assertFalse(Importer.isOtherBuild(mApp));
        assertNotNull(Importer.buildId(mApp));
    }

    /** A bplist00 whose root dictionary holds one ASCII string under one key. */
    private static byte[] binaryPlist(String key, String value) {
        // Object 0 is the dictionary, 1 the key and 2 the value; every offset is stored in one
        // byte, so the whole plist must stay under 256 bytes.
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        b.writeBytes("bplist00".getBytes());
        int dict = b.size();
        // 0xD1 marks a dictionary of one pair; the two bytes after it are the key's object ref 1
        // and the value's object ref 2.
        b.write(0xD1); b.write(1); b.write(2);
        int k = b.size();
        // 0x5F is an ASCII string whose length follows as an int object, and 0x10 a one-byte int;
        // a 26-character key such as CFBundleShortVersionString is too long for the length nibble,
        // which only reaches 14.
        b.write(0x5F); b.write(0x10); b.write(key.length()); b.writeBytes(key.getBytes());
        int v = b.size();
        // The value's length goes in the low nibble, so it must be at most 14 characters; 1.6.21
        // gives 0x56.
        b.write(0x50 | value.length()); b.writeBytes(value.getBytes());
        int table = b.size();
        // Offset table: after the 8-byte header the dictionary is at 8 and the key at 11; with a
        // 26-character key the value is at 40 and the table starts at 47.
        b.write(dict); b.write(k); b.write(v);
        // The 32-byte trailer is big-endian, so each small count goes in the last byte of its
        // field.
        byte[] trailer = new byte[32];
        trailer[6] = 1; trailer[7] = 1;  // offset and ref sizes
        trailer[15] = 3;                 // objects
        trailer[23] = 0;                 // top object
        trailer[31] = (byte) table;      // offset table
        b.writeBytes(trailer);
        return b.toByteArray();
    }
}
