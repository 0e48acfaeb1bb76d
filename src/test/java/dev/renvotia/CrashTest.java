package dev.renvotia;

import static android.content.DialogInterface.*;
import static dev.renvotia.PlayTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.ZipFile;

/** Crashes are logged and offered at the next start; other builds are noted. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    private static final String OTHER = "00112233445566778899aabbccddeeff";
    private static final Thread.UncaughtExceptionHandler SYSTEM = Thread.getDefaultUncaughtExceptionHandler();
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Launch.nativeLibraries(mApp);
        // A new process: no crash handler yet.
        clear(Logs.class, "sInstalled");
        Thread.setDefaultUncaughtExceptionHandler(SYSTEM);
        newProcess();
    }

    /** A new process starts the game; offers and notes come 1.5 s later. */
    private Activity restart() throws Exception {
        newProcess();
        ShadowAlertDialog.reset();
        Activity a = play(mApp).get();
        Launch.settle(1600);
        return a;
    }

    private static void crash(String why) {
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException(why));
    }

    @Test
    public void aCrashIsLoggedAndTheNextStartOffersTheLogsOrTheMods() throws Exception {
        File logs = Logs.dir(mApp);
        for (int i = 0; i < 6; i++) GameFiles.write(new File(logs, "java-crash-2020010" + i + "-000000.txt"), new byte[1]);
        mApp.getSharedPreferences("renvotia", Context.MODE_PRIVATE).edit().putBoolean("resume_run", true).commit();
        Robolectric.buildActivity(ControllerActivity.class).setup();
        crash("boom");
        String[] kept = logs.list((d, n) -> n.startsWith("java-crash-"));
        Arrays.sort(kept);
        assertEquals("java-crash-20200102-000000.txt", kept[0]);
        assertEquals(5, kept.length);
        assertTrue(new String(Files.readAllBytes(new File(logs, kept[4]).toPath())).contains("boom"));
        assertTrue(new File(logs, "crashed").exists());

        Activity a = restart();
        assertTrue(log(mApp).contains("nativeSetOption resume_run 0"));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.crash_title), shadowOf(offer).getTitle().toString());
        assertEquals(View.GONE, offer.getButton(BUTTON_NEUTRAL).getVisibility());
        click(offer, BUTTON_POSITIVE);
        Intent save = shadowOf(a).getNextStartedActivityForResult().intent;
        assertTrue(save.getStringExtra(Intent.EXTRA_TITLE).matches("FTL logs .*\\.zip"));
        File zip = new File(mApp.getCacheDir(), "logs.zip");
        shadowOf(a).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) Launch.settle(50);
        assertEquals(mApp.getString(R.string.logs_saved), ShadowToast.getTextOfLatestToast());
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            z.stream().forEach(e -> names.add(e.getName()));
        }
        assertTrue(names.toString(), names.containsAll(List.of("device.txt", kept[4], "engine.log")));

        // With mods on, the offer can turn them off and restart in a fresh process.
        applyMod(mApp, "data/blueprints.xml.append");
        crash("again");
        a = restart();
        offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.crash_mods), offer.getButton(BUTTON_NEUTRAL).getText().toString());
        click(offer, BUTTON_NEUTRAL);
        assertNull(Mods.activeIndex(mApp));
        assertEquals(GameActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void anotherBuildAsksAboutHyperspaceModsAndIsNotedOncePerBuild() throws Exception {
        // Applied on the supported build; then another copy was imported.
        GameFiles.install(mApp, GameFiles.SUPPORTED, Map.of());
        applyMod(mApp, "data/hyperspace.xml.append");
        GameFiles.install(mApp, OTHER, Map.of());
        Activity a = Robolectric.buildActivity(GameActivity.class).setup().get();
        AlertDialog ask = dialog();
        assertEquals(mApp.getString(R.string.hs_build_body, Importer.describeCopy(mApp)), shadowOf(ask).getMessage().toString());
        assertFalse(content(a) instanceof SurfaceView);
        click(ask, BUTTON_POSITIVE);
        assertFalse(Mods.hyperspaceApplied(mApp));
        assertTrue(Launch.handSurface(a, 1920, 1080));
        assertTrue(log(mApp).get(0).contains(" - - 1920 1080 "));
        Launch.settle(1600);
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.other_build_title), shadowOf(note).getTitle().toString());
        // Not again for this build; again for the next.
        for (String build : new String[]{OTHER, "ffeeddccbbaa99887766554433221100"}) {
            GameFiles.install(mApp, build, Map.of());
            restart();
            assertEquals(build != OTHER, ShadowAlertDialog.getLatestAlertDialog() != null);
        }
    }
}
