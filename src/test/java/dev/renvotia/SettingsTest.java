/*
 * Robolectric tests that drive the settings screen by finding shown text and clicking it, then
 * check the result in shared preferences, the save folder, zips written through a content URI,
 * dialogs and toasts. open builds the activity, click presses a label, answer takes the picker the
 * screen started and feeds it a result, and until pumps the main looper while background work
 * ends. ShadowAlertDialog only reports the latest dialog, so a test notes that dialog before
 * acting and dialogAfter waits for a different one.
 */
package dev.renvotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** The settings screen, its saves, logs and game files. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context mApp;
    private File mDocs;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Launch.nativeLibraries(mApp);
        // The folder that export reads and import writes; it is created here so tests can drop
        // saves into it directly.
        mDocs = SaveTransfer.docsDir(mApp);
        mDocs.mkdirs();
    }

    private Activity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Runs the main thread until [done] holds, for at most five seconds. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each pass, so a wait that already holds returns without
        // idling. Each pass checks the five-second deadline, runs queued main-thread work, then
        // sleeps 20 ms so background threads can progress.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(20)) {
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            // On timeout the message carries the latest dialog's text, which usually explains a
            // stall such as an error dialog.
            assertTrue("timed out" + (shown != null ? ": " + message(shown) : ""),
                       System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The shown view with exactly this text, or null. */
    private static View find(View v, String text) {
        // Hidden subtrees count as absent, which lets tests check that a button such as
        // undo-import is not offered.
        if (v.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares characters only, so styled text still matches; the search is
        // depth-first and the first match wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private void click(Activity a, int label) {
        View v = find(a.getWindow().getDecorView(), mApp.getString(label));
        // A missing label fails with the label's own text as the message.
        assertNotNull(mApp.getString(label), v);
        v.performClick();
    }

    /** Waits for a dialog newer than [before] and returns it. */
    private static AlertDialog dialogAfter(AlertDialog before) throws InterruptedException {
        // Dialogs are compared by identity; passing null waits for any dialog at all.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    /** The picker the screen asked for, answered with [result]. */
    private static Intent answer(Activity a, String action, Intent result) {
        // The started request is taken off the queue, so each call pairs with exactly one picker
        // the screen launched, and the action is checked before RESULT_OK is delivered.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(action, asked.getAction());
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, result);
        return asked;
    }

    /** A document the picker hands back for writing, kept in [file]. */
    private Intent document(File file) throws Exception {
        Uri uri = Uri.parse("content://dev.renvotia.test.picked/" + file.getName());
        // The shadow content resolver hands out a stream into this file when the screen opens the
        // URI for writing, so the written zip can be read back afterwards.
        shadowOf(mApp.getContentResolver()).registerOutputStream(uri, new FileOutputStream(file));
        return new Intent().setData(uri);
    }

    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Names come back in stored order, so callers can assert the order the export writes.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        return names;
    }

    /** A save of the given format number, filled with [value] after it. */
    private static byte[] save(int format, int value) {
        // Byte 0 holds the format, bytes 1 to 3 stay zero and bytes 4 to 39 hold the value;
        // save(9, 1) is 9, 0, 0, 0 then thirty-six 1s. In these tests format 9 is a profile, 11 a
        // run save and 5 is refused.
        byte[] b = new byte[40];
        b[0] = (byte) format;
        Arrays.fill(b, 4, b.length, (byte) value);
        return b;
    }

    @Test
    public void switchesAndChoicesLandUnderTheKeysTheGameReads() {
        Activity a = open();
        SharedPreferences sp = mApp.getSharedPreferences("renvotia", Context.MODE_PRIVATE);
        click(a, R.string.set_minimap);
        click(a, R.string.set_window_zoom);
        click(a, R.string.set_render_fast);
        click(a, R.string.set_mag_off);
        click(a, R.string.set_event_text_larger);
        assertFalse(sp.getBoolean("minimap", true));
        assertEquals(1, sp.getInt("window_zoom", 0));
        // The fast render choice stores 720 as the render height.
        assertEquals(720f, sp.getFloat("render_height", 0f), 0f);
        assertEquals(2, sp.getInt("magnifier", 0));
        assertEquals(2, sp.getInt("event_text", 0));
        // A screen opened afterwards shows what was stored.
        Activity again = open();
        View sharp = find(again.getWindow().getDecorView(), mApp.getString(R.string.set_render_sharp));
        // The reopened screen reads the stored choice, so the sharp option is not checked.
        assertFalse(((android.widget.RadioButton) sharp).isChecked());
    }

    @Test
    public void savesExportImportWithConfirmationAndUndo() throws Exception {
        Activity a = open();
        // Nothing to export yet.
        click(a, R.string.set_export);
        // With an empty save folder no picker is started; a dialog says there is nothing to
        // export.
        assertEquals(mApp.getString(R.string.saves_nothing), message(dialogAfter(null)));

        byte[] oldProfile = save(9, 1);
        Files.write(new File(mDocs, "prof.sav").toPath(), oldProfile);
        Files.write(new File(mDocs, "continue.sav").toPath(), save(11, 2));
        File out = new File(mApp.getCacheDir(), "out.zip");
        click(a, R.string.set_export);
        Intent asked = answer(a, Intent.ACTION_CREATE_DOCUMENT, document(out));
        // The export picker is offered the name SaveTransfer.exportName gives.
        assertEquals(SaveTransfer.exportName(), asked.getStringExtra(Intent.EXTRA_TITLE));
        // The toast appears only once the zip has been written, so the entries are read after it.
        until(() -> mApp.getString(R.string.saves_exported).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("continue.sav", "prof.sav"), entries(out));

        // A profile under any name, and a zip: its settings*.ini and hs_ save are kept, another
        // ini is not, and a second profile not named prof.sav does not replace the first.
        byte[] newProfile = save(9, 3);
        File mine = new File(mApp.getCacheDir(), "mine.sav");
        Files.write(mine.toPath(), newProfile);
        File zip = new File(mApp.getCacheDir(), "pack.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            String[] names = {"FTL/hs_mymod_continue.sav", "Settings_old.ini", "other.ini", "copy_prof.sav"};
            byte[][] bodies = {save(11, 4), "a=1".getBytes(), "b=2".getBytes(), save(9, 5)};
            for (int i = 0; i < names.length; i++) {
                z.putNextEntry(new ZipEntry(names[i]));
                z.write(bodies[i]);
            }
        }
        // Before any import the undo button is not shown.
        assertNull(find(a.getWindow().getDecorView(), mApp.getString(R.string.set_undo_import)));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(a, R.string.set_import);
        Intent picked = new Intent();
        // Two picked documents arrive as clip data: a profile under the name mine.sav and the zip.
        picked.setClipData(ClipData.newRawUri("", Uri.fromFile(mine)));
        picked.getClipData().addItem(new ClipData.Item(Uri.fromFile(zip)));
        asked = answer(a, Intent.ACTION_OPEN_DOCUMENT, picked);
        assertTrue(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        AlertDialog confirm = dialogAfter(before);
        assertEquals(mApp.getString(R.string.saves_confirm_title), shadowOf(confirm).getTitle().toString());
        String listed = message(confirm);
        assertTrue(listed, listed.contains(mApp.getString(R.string.saves_item_profile)));
        // The run save hs_mymod_continue.sav is listed as a plain run followed by the mod name
        // taken from between the prefix and the suffix.
        assertTrue(listed, listed.contains(mApp.getString(R.string.saves_item_run_plain)
                + mApp.getString(R.string.saves_item_mods, "mymod")));
        assertTrue(listed, listed.contains(mApp.getString(R.string.saves_item_settings)));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> find(a.getWindow().getDecorView(), mApp.getString(R.string.set_undo_import)) != null);
        // prof.sav now holds mine.sav's bytes; copy_prof.sav from the zip, filled with 5s, did not
        // replace it.
        assertTrue(Arrays.equals(newProfile, Files.readAllBytes(new File(mDocs, "prof.sav").toPath())));
        // Settings_old.ini is stored under the name settings.ini.
        assertEquals("a=1", new String(Files.readAllBytes(new File(mDocs, "settings.ini").toPath())));
        assertTrue(new File(mDocs, "hs_mymod_continue.sav").isFile());
        assertFalse(new File(mDocs, "other.ini").exists());

        // Undo puts the folder back as it was.
        before = ShadowAlertDialog.getLatestAlertDialog();
        click(a, R.string.set_undo_import);
        AlertDialog undo = dialogAfter(before);
        assertEquals(mApp.getString(R.string.saves_undo_confirm), message(undo));
        undo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The undo button goes away once the folder has been restored.
        until(() -> find(a.getWindow().getDecorView(), mApp.getString(R.string.set_undo_import)) == null);
        assertTrue(Arrays.equals(oldProfile, Files.readAllBytes(new File(mDocs, "prof.sav").toPath())));
        // settings.ini did not exist before the import, so undo removes it rather than emptying
        // it.
        assertFalse(new File(mDocs, "settings.ini").exists());

        // A .sav of another format is refused with its message, and nothing is asked.
        File bad = new File(mApp.getCacheDir(), "bad.sav");
        Files.write(bad.toPath(), save(5, 0));
        before = ShadowAlertDialog.getLatestAlertDialog();
        click(a, R.string.set_import);
        answer(a, Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(Uri.fromFile(bad)));
        // The refusal names the file, and no confirmation dialog comes before it.
        assertEquals(mApp.getString(R.string.saves_bad_format, "bad.sav"), message(dialogAfter(before)));
    }

    @Test
    public void savedLogsHoldTheDeviceReportAndLogsButNotTheCrashMarker() throws Exception {
        File logs = Logs.dir(mApp);
        logs.mkdirs();
        // Each file holds its own name as text.
        for (String name : new String[]{"engine.log", "java-crash-20250101-120000.txt", "crashed"})
            Files.write(new File(logs, name).toPath(), name.getBytes());
        Activity a = open();
        File out = new File(mApp.getCacheDir(), "logs.zip");
        click(a, R.string.set_save_logs);
        Intent asked = answer(a, Intent.ACTION_CREATE_DOCUMENT, document(out));
        assertTrue(asked.getStringExtra(Intent.EXTRA_TITLE).endsWith(".zip"));
        until(() -> mApp.getString(R.string.logs_saved).equals(ShadowToast.getTextOfLatestToast()));
        // The crashed marker is left out and a device.txt report is added ahead of the logs.
        assertEquals(Arrays.asList("device.txt", "engine.log", "java-crash-20250101-120000.txt"), entries(out));
    }

    @Test
    public void gameFilesLineAndReimport() throws Exception {
        // The supported build is installed with no extra files, so the screen reports the files as
        // fine.
        GameFiles.install(mApp, GameFiles.SUPPORTED, new LinkedHashMap<>());
        Activity ok = open();
        String okLine = mApp.getString(R.string.set_files_ok);
        until(() -> find(ok.getWindow().getDecorView(), okLine) != null);

        // Another build, with mods applied on it.
        GameFiles.install(mApp, "00112233445566778899aabbccddeeff", new LinkedHashMap<>());
        GameFiles.write(new File(Importer.gameDir(mApp), "Info.plist"), GameFiles.plist("1.6.13"));
        File mod = new File(mApp.getCacheDir(), "big.ftl");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(mod))) {
            z.putNextEntry(new ZipEntry("data/blueprints.xml"));
            z.write("<FTL></FTL>".getBytes());
        }
        // The progress callbacks are ignored; add and apply run to the end before returning.
        Mods.add(mApp, Uri.fromFile(mod), (w, d, t) -> { });
        Mods.apply(mApp, Mods.load(mApp), (w, d, t) -> { });
        // Applying the mod leaves an active mod index that the reimport must clear.
        assertNotNull(Mods.activeIndex(mApp));

        Activity a = open();
        String other = mApp.getString(R.string.set_files_other, mApp.getString(R.string.copy_version, "1.6.13"));
        until(() -> find(a.getWindow().getDecorView(), other) != null);
        click(a, R.string.set_reimport);
        AlertDialog confirm = dialogAfter(null);
        assertEquals(mApp.getString(R.string.set_reimport_confirm), message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        // Once the restart has been started, the game folder is gone, the mod index is cleared and
        // the process has been killed.
        assertFalse(Importer.gameDir(mApp).exists());
        assertNull(Mods.activeIndex(mApp));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // The restart lands on the importer.
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), restart.getComponent().getClassName());
        // CLEAR_TASK makes the restart replace the task rather than stack on the settings screen.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Activity game = Robolectric.buildActivity(GameActivity.class, restart).setup().get();
        // With the game folder gone, the game activity shows the importer.
        assertNotNull(find(game.getWindow().getDecorView(), mApp.getString(R.string.import_title)));
    }
}
