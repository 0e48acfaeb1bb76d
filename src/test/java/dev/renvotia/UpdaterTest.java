/*
 * Tests the update check a launch runs against a local ReleaseServer that serves one folder named
 * as a release tag. launch clears the once-per-process flag, starts GameActivity and waits for a
 * new "update:" log line and, when that line announces a release, for the offer dialog. update
 * presses "update now" and waits for the download dialog to close. The Installer shadow keeps the
 * downloaded bytes and the commit receiver, so tests can compare them and send Android's status
 * report themselves.
 */
package dev.renvotia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The update check at the start, the offer, the download and the hand-over to Android's installer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdaterTest.Installer.class)
public class UpdaterTest {

    /** Android's installer session, keeping the bytes written to it and the receiver of its report:
     *  Robolectric's own drops the bytes and reports at commit without a status, where Android
     *  puts one in. */
    @Implements(PackageInstaller.Session.class)
    public static class Installer extends ShadowPackageInstaller.ShadowSession {
        /**
         * Every byte written to any session stream; setUp replaces it because static fields
         * outlive a test.
         */
        static ByteArrayOutputStream sWritten;
        /**
         * Null until commit, so it staying null shows no install was committed.
         */
        static IntentSender sReport;

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            return new FilterOutputStream(super.openWrite(name, offset, length)) {
                // FilterOutputStream sends its array writes through write(int), so bulk writes
                // also land here; nothing reaches the wrapped stream.
                @Override public void write(int b) { sWritten.write(b); }
            };
        }

        @Implementation
        @Override
        protected void commit(IntentSender report) { sReport = report; }
    }

    private Context mApp;
    private ReleaseServer mServer;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Launch.nativeLibraries(mApp);
        Installer.sWritten = new ByteArrayOutputStream();
        Installer.sReport = null;
    }

    @After
    public void tearDown() {
        // The server is closed so it does not outlive the test.
        if (mServer != null) mServer.close();
    }

    /** Serves a release: a folder named as the tag holding one .apk of n bytes (none for n < 0). */
    private byte[] serve(String tag, int n) throws Exception {
        File dir = new File(mApp.getCacheDir(), "releases/" + tag);
        dir.mkdirs();
        byte[] apk = new byte[Math.max(n, 0)];
        // Seeding with n makes the bytes repeat for the same size.
        new Random(n).nextBytes(apk);
        // A negative n writes no file, leaving the folder with no .apk.
        if (n >= 0) Files.write(new File(dir, "ftl.apk").toPath(), apk);
        if (mServer != null) mServer.close();
        mServer = new ReleaseServer(dir);
        return apk;
    }

    private static void await(int tenths, BooleanSupplier done) throws Exception {
        // Stops as soon as the condition holds; on timeout it returns quietly and callers assert
        // afterwards.
        for (int i = 0; i < tenths && !done.getAsBoolean(); i++) Launch.settle(100);
    }

    private static List<String> updateLog() {
        return ShadowLog.getLogs().stream().map(l -> l.msg).filter(m -> m.startsWith("update:"))
                .collect(Collectors.toList());
    }

    private static String lastLog() {
        List<String> l = updateLog();
        // Fails if nothing has been logged with the "update:" prefix.
        return l.get(l.size() - 1);
    }

    /** Starts the app as a new launch (the check runs once a process) and waits up to the given
     *  tenths of a second for the check to end; gives the offer, if one shows. */
    private AlertDialog launch(int tenths) throws Exception {
        Field checked = Updater.class.getDeclaredField("sChecked");
        checked.setAccessible(true);
        // The check runs once a process, so the static flag is cleared through reflection before
        // each simulated launch.
        checked.setBoolean(null, false);
        // Only log lines after this count end the wait.
        int logged = updateLog().size();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Robolectric.buildActivity(GameActivity.class).setup();
        // Done once a new line is logged and it either announces no release or a new dialog has
        // appeared.
        await(tenths, () -> updateLog().size() > logged && (!lastLog().contains(" available (")
                || ShadowAlertDialog.getLatestAlertDialog() != before));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no new dialog showed or it was already closed.
        if (d == before || !d.isShowing()) return null;
        assertEquals(mApp.getString(R.string.update_title), shadowOf(d).getTitle().toString());
        return d;
    }

    /** Clicks "update now" and waits for the download to end; gives its dialog. */
    private AlertDialog update(AlertDialog offer) throws Exception {
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the dialog shown next; a quick download may already have closed it
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The progress dialog is the one shown right after the offer; the latest dialog may be a
        // failure report instead.
        AlertDialog d = (AlertDialog) shown.get(shown.indexOf(offer) + 1);
        await(50, () -> !d.isShowing());
        return d;
    }

    @Test
    public void aNewerReleaseIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] apk = serve("1.1.0", 2_500_000);
        AlertDialog offer = launch(50);
        assertNotNull(offer);
        assertEquals(mApp.getString(R.string.update_body, "1.1.0", "1.0.0"), shadowOf(offer).getMessage().toString());

        AlertDialog progress = update(offer);
        assertEquals(mApp.getString(R.string.update_downloading, "1.1.0"), shadowOf(progress).getTitle().toString());
        LinearLayout lay = (LinearLayout) shadowOf(progress).getView();
        // 1000 is a full bar, and 2,500,000 bytes read as 2 MB whether megabytes are counted as
        // 1,000,000 or 1,048,576 bytes.
        assertEquals(1000, ((ProgressBar) lay.getChildAt(0)).getProgress());
        assertEquals("2 / 2 MB", ((TextView) lay.getChildAt(1)).getText().toString());
        List<PackageInstaller.SessionInfo> sessions = mApp.getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals(mApp.getPackageName(), sessions.get(0).getAppPackageName());
        // The bytes handed to the installer match the served file exactly.
        assertArrayEquals(apk, Installer.sWritten.toByteArray());

        // Android reports the install; on success the app is being replaced and nothing more shows.
        Installer.sReport.sendIntent(mApp, 0,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A success report shows no new dialog.
        assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aDownloadThatIsNotTheReleaseFailsAndLeavesNoFile() throws Exception {
        File update = new File(mApp.getCacheDir(), "update");
        for (int cut : new int[]{0, 1000}) {
            // A file of the same length with other bytes fails the checksum; one 1000 bytes short
            // fails as incomplete.
            String why = cut == 0 ? "checksum" : "incomplete";
            serve("1.1.0", 300_000);
            AlertDialog offer = launch(50);
            // The file changes after the answer: the same size with other bytes, or cut short.
            byte[] other = new byte[300_000 - cut];
            Arrays.fill(other, (byte) 7);
            // The file is swapped after the offer, so the download no longer matches what the
            // release announced.
            Files.write(new File(mApp.getCacheDir(), "releases/1.1.0/ftl.apk").toPath(), other);
            update(offer);
            AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(failed.isShowing());
            assertEquals(mApp.getString(R.string.update_failed_title), shadowOf(failed).getTitle().toString());
            assertTrue(shadowOf(failed).getMessage().toString().contains(why));
            // The partial download is removed, possibly after the dialog shows, so its removal is
            // awaited.
            await(50, () -> !update.exists());
            assertFalse(update.exists());
            assertNull(Installer.sReport);
        }
    }

    @Test
    public void aSkippedReleaseIsNotOfferedAgainButALaterOneIs() throws Exception {
        serve("1.1.0", 1000);
        launch(50).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Skipping stores the skipped tag under update_skip.
        assertEquals("1.1.0", mApp.getSharedPreferences("renvotia", Context.MODE_PRIVATE).getString("update_skip", null));
        assertNull(launch(50));
        assertEquals("update: 1.1.0 available, skipped by the player", lastLog());
        serve("1.2.0", 1000);
        // A higher tag than the skipped one is offered again.
        AlertDialog later = launch(50);
        assertEquals(mApp.getString(R.string.update_body, "1.2.0", "1.0.0"), shadowOf(later).getMessage().toString());
    }

    @Test
    public void aReleaseNoNewerOrNotXyzIsNotOffered() throws Exception {
        // An equal tag, a lower one, one with two parts and one with a suffix all give the same
        // "latest release" log and no offer.
        for (String tag : new String[]{"1.0.0", "0.9.12", "1.1", "1.1.0-beta"}) {
            serve(tag, 1000);
            assertNull(tag, launch(50));
            assertEquals("update: 1.0.0 is the latest release", lastLog());
        }
    }

    @Test
    public void switchedOffNoRequestAndWithNoReleaseNoOffer() throws Exception {
        serve("1.1.0", 1000);
        mApp.getSharedPreferences("renvotia", Context.MODE_PRIVATE).edit().putBoolean(Updater.K_CHECK, false).commit();
        assertNull(launch(10));
        // With the check switched off, nothing is logged, so no request was made.
        assertTrue(updateLog().isEmpty());

        mApp.getSharedPreferences("renvotia", Context.MODE_PRIVATE).edit().putBoolean(Updater.K_CHECK, true).commit();
        serve("1.2.0", -1);
        assertNull(launch(50));
        assertEquals("update: " + BuildInfo.UPDATE_REPO + " has no releases", lastLog());
    }
}
