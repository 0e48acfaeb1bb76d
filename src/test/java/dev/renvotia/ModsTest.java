/*
 * Drives ModsActivity under Robolectric on top of a supported game installed with one XML file and
 * one PNG. It then checks what the Mods store holds and what the applied build's index points to.
 * Files reach the screen through the add button's picker result. Each step waits with waitFor,
 * which idles the main looper until Add is enabled again, the activity is finishing or a dialog
 * appears. The tests cover adding, ordering and switching mods, archives that hold mods or the
 * game, a synced folder, Hyperspace gating and a failed apply.
 */
package dev.renvotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The mods screen, the game it builds, and the rules for adding, syncing and Hyperspace. */
@RunWith(RobolectricTestRunner.class)
public class ModsTest {

    private Context mApp;
    /**
     * The cache folder, where each test writes the files it picks.
     */
    private File mDir;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mDir = mApp.getCacheDir();
        Map<String, byte[]> dat = new LinkedHashMap<>();
        // The installed data holds just these two entries; mods are matched against these names,
        // and img/Ship.png keeps the game's case.
        dat.put("data/blueprints.xml", bytes("<FTL><ship/></FTL>\n"));
        dat.put("img/Ship.png", bytes("old"));
        GameFiles.install(mApp, GameFiles.SUPPORTED, dat);
    }

    @Test
    public void modsAreAddedSwitchedMovedAppliedAndTurnedOff() throws Exception {
        ModsActivity a = open();
        // A replaces the PNG under a lower-case name and appends to blueprints; B appends too and
        // carries a mod-appendix file; C, as a .zip, adds a new XML file.
        pick(a, zip(mDir, "A.ftl", "img/ship.png", "new", "data/blueprints.xml.append", "<a/>"),
                zip(mDir, "B.ftl", "data/blueprints.xml.append", "<b/>", "mod-appendix/metadata.xml", "<m/>"),
                zip(mDir, "C.zip", "data/extra.xml", "<c/>"));
        assertEquals(mApp.getString(R.string.mods_added_many, 3), ShadowToast.getTextOfLatestToast());
        List<CheckBox> rows = rows(a);
        assertEquals(3, rows.size());
        // Each new row starts checked, and its text holds the added label with 1 KB and an empty
        // second argument.
        for (CheckBox row : rows)
            assertTrue(row.getText().toString(), row.isChecked()
                    && row.getText().toString().contains(mApp.getString(R.string.mods_row_added, "1 KB", "")));
        // Unchecking the third row turns C off, and the up item in the second row's menu puts B
        // first; both are awaited in the stored list before going on.
        rows.get(2).performClick();
        waitFor(() -> !Mods.load(mApp).get(2).on);
        menu(a, 1, R.string.mods_up);
        waitFor(() -> Mods.load(mApp).get(0).file.equals("B.ftl"));

        // Apply finishes the screen and starts GameActivity.
        button(a, R.string.mods_apply).performClick();
        waitFor(a::isFinishing);
        assertEquals(GameActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The game's own case, B's text before A's, both inside </FTL>; C is off and not in it.
        Map<String, String> built = index();
        // Only game files that some mod changes are indexed: C is off, so data/extra.xml is
        // absent, and B's mod-appendix file never enters the build.
        assertEquals(Set.of("img/Ship.png", "data/blueprints.xml"), built.keySet());
        assertEquals("new", built.get("img/Ship.png"));
        // Each appended text gets its own newline and goes before the closing tag, in list order.
        assertEquals("<FTL><ship/><b/>\n<a/>\n</FTL>\n", built.get("data/blueprints.xml"));
        assertEquals(List.of("B.ftl", "A.ftl"), Mods.applied(mApp));
        assertFalse(Mods.hyperspaceApplied(mApp));
        // takeChanged reports a change once and clears it, so the second call is false.
        assertTrue(Mods.takeChanged(mApp));
        assertFalse(Mods.takeChanged(mApp));

        ModsActivity b = open();
        // Turning mods off asks first; confirming drops the index and the applied list and marks a
        // change again.
        button(b, R.string.mods_turn_off).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(b::isFinishing);
        assertNull(Mods.activeIndex(mApp));
        assertTrue(Mods.applied(mApp).isEmpty());
        assertTrue(Mods.takeChanged(mApp));
    }

    @Test
    public void zipsOfModsTheGameAndFilesThatArentMods() throws Exception {
        ModsActivity a = open();
        // pack.zip holds two .ftl archives, one of them in a subfolder, plus a text file;
        // notes.zip holds no mod; gone.ftl is never written, so it cannot be opened.
        pick(a, zip(mDir, "pack.zip", "X.ftl", zipBytes("data/x.xml", "<x/>"), "sub/Y.ftl", zipBytes("img/y.png", "y"),
                        "readme.txt", "hi"),
                zip(mDir, "notes.zip", "readme.txt", "hi"), new File(mDir, "gone.ftl"));
        // Mods found inside pack.zip are stored under their base names, in archive order.
        assertEquals("X.ftl", Mods.load(mApp).get(0).file);
        assertEquals("Y.ftl", Mods.load(mApp).get(1).file);
        // One dialog reports the added count first, then a line for each refused file.
        String said = message();
        assertTrue(said, said.startsWith(mApp.getString(R.string.mods_added_many, 2)));
        assertTrue(said, said.contains(mApp.getString(R.string.mods_not_a_mod, "notes.zip")));
        assertTrue(said, said.contains(mApp.getString(R.string.mods_cant_open, "gone.ftl")));

        // The game's archive goes to the importer: opened with the screen by its name, or picked
        // as a zip holding FTL.app's ftl.dat.
        Importer.deleteRecursive(Importer.gameDir(mApp));
        Uri ipa = Uri.fromFile(zip(mDir, "FTL.ipa", "Payload/FTL.app/FTL", "x"));
        // With the game removed, an ACTION_VIEW of FTL.ipa on this screen is handed on with the
        // same data Uri to the next started activity.
        ModsActivity b = Robolectric.buildActivity(ModsActivity.class, new Intent(Intent.ACTION_VIEW, ipa)).setup().get();
        assertEquals(ipa, shadowOf(b).getNextStartedActivity().getData());
        ModsActivity c = open();
        // A zip holding Payload/FTL.app/ftl.dat counts as the game by its contents, not its name,
        // and is sent on as ACTION_VIEW.
        File game = zip(mDir, "game.zip", "Payload/FTL.app/ftl.dat", "x");
        pick(c, game);
        Intent go = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, go.getAction());
        assertEquals(Uri.fromFile(game), go.getData());
        // Neither game archive became a mod; the list still holds the two from pack.zip.
        assertEquals(2, Mods.load(mApp).size());
    }

    @Test
    public void theFolderIsKeptInStep() throws Exception {
        File root = new File(mDir, "root");
        // The folder holds a mod, a mod with the same name as one added by hand, the game's
        // archive and a zip with no mod.
        zip(root, "F.ftl", "data/f.xml", "1");
        zip(root, "Hand.ftl", "data/h.xml", "1");
        zip(root, "FTL.ipa", "Payload/FTL.app/FTL", "x");
        zip(root, "notes.zip", "readme.txt", "hi");
        ModsActivity a = open();
        // Hand.ftl is added by hand before the folder is chosen, so the hand copy keeps that name.
        pick(a, zip(mDir, "Hand.ftl", "data/h.xml", "2"));
        button(a, R.string.mods_folder_choose).performClick();
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(GameFiles.serve(root)));
        waitFor(() -> button(a, R.string.mods_add).isEnabled());
        // The folder's Hand.ftl is listed with the same-name problem beside the hand-added one,
        // FTL.ipa as the game and notes.zip as not a mod; only F.ftl is taken from the folder.
        assertEquals(Set.of("Hand.ftl", "F.ftl from the folder", "Hand.ftl: " + mApp.getString(R.string.mods_same_name),
                "FTL.ipa: " + mApp.getString(R.string.mods_is_game),
                "notes.zip: " + mApp.getString(R.string.mods_not_a_mod, "notes.zip")), listed());
        // A hand pick whose name is already in the folder is refused with the in-folder message.
        pick(a, zip(mDir, "F.ftl", "data/f.xml", "3"));
        assertEquals(mApp.getString(R.string.mods_in_folder, "F.ftl"), message());

        // Changed, new and removed files, seen when the screen comes back.
        zip(root, "F.ftl", "data/f.xml", "22");
        zip(root, "G.ftl", "img/g.png", "g");
        new File(root, "notes.zip").delete();
        // A new screen rescans the folder: G is added, notes.zip's entry goes, and F is marked
        // changed with an updated time unlike its added time, giving Hand, F, the second Hand,
        // FTL.ipa and G.
        ModsActivity b = open();
        waitFor(() -> listed().contains("G.ftl from the folder"));
        assertEquals(5, listed().size());
        Mods.Mod changed = Mods.load(mApp).stream().filter(m -> m.file.equals("F.ftl")).findFirst().get();
        assertTrue(changed.changed && changed.updated != changed.added);

        // A folder that can't be read changes nothing and says so.
        assertTrue(root.renameTo(new File(mDir, "moved")));
        ModsActivity c = open();
        waitFor(() -> texts(c).contains(mApp.getString(R.string.mods_folder_unreadable)));
        // The unreadable-folder notice shows, yet all five entries from the last scan remain.
        assertEquals(5, listed().size());

        // Stopping the sync asks first; confirming clears the folder and every entry taken from
        // it, leaving only the hand-added mod.
        button(c, R.string.mods_folder_stop).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> Mods.folder(mApp) == null);
        assertEquals(Set.of("Hand.ftl"), listed());
    }

    @Test
    public void hyperspaceModsNeedTheLibraryAndTheSupportedBuild() throws Exception {
        ModsActivity a = open();
        // A mod that appends to hyperspace.xml is marked as a Hyperspace mod.
        pick(a, zip(mDir, "HS.ftl", "data/hyperspace.xml.append", "<hs/>"));
        CheckBox row = rows(a).get(0);
        assertTrue(row.getText().toString().endsWith(mApp.getString(R.string.mods_hyperspace)));
        // This class's setUp never calls Launch.nativeLibraries, so the row is unchecked and
        // disabled and Apply is disabled too.
        assertFalse(row.isChecked() || row.isEnabled() || button(a, R.string.mods_apply).isEnabled());

        Launch.nativeLibraries(mApp);
        // With the libraries but a build id other than the supported one, the mod's problem is the
        // wrong-build message.
        GameFiles.install(mApp, "ffeeddccbbaa99887766554433221100", Map.of());
        assertEquals(mApp.getString(R.string.mods_hyperspace_build), Mods.load(mApp).get(0).problem);
        GameFiles.install(mApp, GameFiles.SUPPORTED, Map.of());
        // A new screen on the supported build lets Apply run, and the applied build is recorded as
        // Hyperspace.
        ModsActivity b = open();
        button(b, R.string.mods_apply).performClick();
        waitFor(b::isFinishing);
        assertTrue(Mods.hyperspaceApplied(mApp));
    }

    @Test
    public void anUpdatedModIsMarkedAndAFailedApplyKeepsTheBuild() throws Exception {
        ModsActivity a = open();
        pick(a, zip(mDir, "A.ftl", "img/ship.png", "one"));
        button(a, R.string.mods_apply).performClick();
        waitFor(a::isFinishing);
        ModsActivity b = open();
        // Picking A again with new contents replaces it; the toast says updated and the row ends
        // with the changed mark.
        pick(b, zip(mDir, "A.ftl", "img/ship.png", "two"));
        assertEquals(mApp.getString(R.string.mods_updated, "A.ftl"), ShadowToast.getTextOfLatestToast());
        assertTrue(rows(b).get(0).getText().toString().endsWith(mApp.getString(R.string.mods_changed)));

        // ftl.dat is overwritten with plain text, so the next apply fails while reading it.
        GameFiles.write(new File(Importer.gameDir(mApp), "ftl.dat"), bytes("not a package at all"));
        button(b, R.string.mods_apply).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The failure shows in a dialog, the previous build still serves the old PNG, and A stays
        // marked changed.
        assertEquals(mApp.getString(R.string.mods_apply_failed, "ftl.dat isn't in the expected format"), message());
        assertEquals("one", index().get("img/Ship.png"));
        assertTrue(Mods.load(mApp).get(0).changed);
    }

    // ─── helpers ─────────────────────────────────────────────────────────────

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** A zip of path and contents (a String or bytes) pairs. */
    private static byte[] zipBytes(Object... files) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            // Arguments alternate path and contents, so their count must be even; contents that
            // are not a String must be a byte array.
            for (int i = 0; i < files.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) files[i]));
                z.write(files[i + 1] instanceof String ? bytes((String) files[i + 1]) : (byte[]) files[i + 1]);
            }
        }
        return out.toByteArray();
    }

    private static File zip(File dir, String name, Object... files) throws Exception {
        File f = new File(dir, name);
        GameFiles.write(f, zipBytes(files));
        return f;
    }

    private static ModsActivity open() {
        return Robolectric.buildActivity(ModsActivity.class).setup().get();
    }

    /** Picks the files through the screen's picker and waits for the copies. */
    private static void pick(ModsActivity a, File... files) throws Exception {
        button(a, R.string.mods_add).performClick();
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent data = new Intent();
        // One file goes as the result's data Uri; several go as ClipData items, the first passed
        // to newRawUri with an empty label.
        if (files.length == 1) data.setData(Uri.fromFile(files[0]));
        else {
            ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
            for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
            data.setClipData(clip);
        }
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, data);
        // The copies count as done once Add is enabled again.
        waitFor(() -> button(a, R.string.mods_add).isEnabled());
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Polls every 20 ms for up to 10 seconds, idling the main looper before each check so work
        // posted to the UI thread runs; on timeout it throws AssertionError.
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    /**
     * Depth-first collection of every view of the given type, the root included.
     */
    private static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    private static List<CheckBox> rows(Activity a) {
        return all(a.getWindow().getDecorView(), CheckBox.class, new ArrayList<>());
    }

    private static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        for (TextView t : all(a.getWindow().getDecorView(), TextView.class, new ArrayList<>())) out.add(t.getText().toString());
        return out;
    }

    /**
     * Returns the first Button whose text equals the label exactly; unlike ImportTest's lookup,
     * there is no substring matching.
     */
    private static Button button(Activity a, int label) {
        for (Button b : all(a.getWindow().getDecorView(), Button.class, new ArrayList<>()))
            if (b.getText().toString().equals(a.getString(label))) return b;
        throw new AssertionError("no button " + a.getString(label));
    }

    /** Picks an item from a row's menu. */
    private static void menu(Activity a, int row, int label) {
        // The row's menu button is the first ImageButton beside its CheckBox; the item whose title
        // matches is passed straight to the popup's click listener.
        all((View) rows(a).get(row).getParent(), ImageButton.class, new ArrayList<>()).get(0).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++)
            if (menu.getMenu().getItem(i).getTitle().toString().equals(a.getString(label)))
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
    }

    /**
     * The message of the most recent AlertDialog from any screen.
     */
    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(d).getMessage().toString();
    }

    /** Each mod as "name", with " from the folder" or ": its problem". */
    private Set<String> listed() {
        Set<String> out = new java.util.HashSet<>();
        for (Mods.Mod m : Mods.load(mApp))
            out.add(m.file + (m.problem != null ? ": " + m.problem : m.from != null ? " from the folder" : ""));
        return out;
    }

    /** The applied build: each indexed name and its file's text. */
    private Map<String, String> index() throws Exception {
        Map<String, String> out = new HashMap<>();
        // Each index line is a name, a tab, then the path of the file that holds its contents.
        for (String line : Files.readAllLines(Mods.activeIndex(mApp).toPath())) {
            String[] f = line.split("\t");
            out.put(f[0], new String(Files.readAllBytes(Paths.get(f[1])), StandardCharsets.UTF_8));
        }
        return out;
    }
}
