/*
 * Runs GameActivity on an installed game with a 1920 by 1080 surface and checks engine.log, where
 * each call into the native side appears as one line, against the exact lines expected. setUp
 * clears the static flag that records the engine's start, so each test begins as a new process and
 * its log opens with nativeStart. Tests note the log's length and compare only what follows.
 * Static helpers set up the session, build motion events and answer dialogs. The tests cover
 * start-up arguments and options, input, the engine's requests and dialogs, and when the
 * Hyperspace library is passed.
 */
package dev.renvotia;

import static android.content.DialogInterface.*;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.*;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;

/** The game session, as the engine stand-in's engine.log records it. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Launch.nativeLibraries(mApp);
        newProcess();
        // Deleting the log makes this session's nativeStart the first line a test reads.
        new File(Logs.dir(mApp), "engine.log").delete();
    }

    /** The engine starts once per process; a new process has not started it. */
    static void newProcess() throws Exception {
        // With sNativeStarted false, the next GameActivity calls nativeStart instead of only
        // attaching.
        clear(GameActivity.class, "sNativeStarted");
    }

    static void clear(Class<?> c, String flag) throws Exception {
        // The field must be a static boolean, since it is set with a null target.
        java.lang.reflect.Field f = c.getDeclaredField(flag);
        f.setAccessible(true);
        f.setBoolean(null, false);
    }

    static ActivityController<GameActivity> play(Context app) throws Exception {
        // Installs the supported game only when none is present, so a game a test installed itself
        // stays.
        if (!Importer.isInstalled(app)) GameFiles.install(app, GameFiles.SUPPORTED, Map.of());
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
        // handSurface must report success, and the idle lets main-looper work run before the log
        // is read.
        assertTrue(Launch.handSurface(c.get(), 1920, 1080));
        idle();
        return c;
    }

    static List<String> log(Context app) throws Exception {
        return Files.readAllLines(new File(Logs.dir(app), "engine.log").toPath());
    }

    private List<String> logFrom(int line) throws Exception {
        // Everything logged after the first line entries, that is, since a test noted the log's
        // length.
        return log(mApp).subList(line, log(mApp).size());
    }

    static View content(Activity a) {
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    /** Adds and applies a mod of one file, as the mods screen does. */
    static void applyMod(Context app, String entry) throws Exception {
        // The zip is named by the entry's hash code, so each entry gets its own mod file, and its
        // single entry holds <ship/>.
        File zip = new File(app.getCacheDir(), entry.hashCode() + ".ftl");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry(entry));
            z.write("<ship/>".getBytes());
        }
        Mods.add(app, Uri.fromFile(zip), (w, d, t) -> { });
        // Applies every stored mod, including any added earlier, with empty callbacks.
        Mods.apply(app, Mods.load(app), (w, d, t) -> { });
    }

    /** Axis, value pairs. */
    static PointerCoords at(float... axisValue) {
        PointerCoords c = new PointerCoords();
        // Even positions hold axis constants, cast back to int; an odd-length call reads past the
        // end.
        for (int i = 0; i < axisValue.length; i += 2) c.setAxisValue((int) axisValue[i], axisValue[i + 1]);
        return c;
    }

    static MotionEvent event(int action, int source, int buttons, PointerCoords... pc) {
        PointerProperties[] pp = new PointerProperties[pc.length];
        // Pointer ids run 0, 1 and so on in coordinate order; obtain gets zero times, meta state
        // and flags, precision 1 and device 0, with the given action, buttons and source.
        for (int i = 0; i < pc.length; i++) (pp[i] = new PointerProperties()).id = i;
        return obtain(0, 0, action, pc.length, pp, pc, 0, buttons, 1, 1, 0, 0, source, 0);
    }

    private static PointerCoords xy(float x, float y) {
        return at(AXIS_X, x, AXIS_Y, y);
    }

    private static List<String> lines(String items) {
        // Splits on commas, so no expected item may contain one.
        return List.of(items.split(","));
    }

    @Test
    public void theEngineStartsOnceWithTheFoldersLayoutAndSettings() throws Exception {
        SharedPreferences sp = mApp.getSharedPreferences("renvotia", Context.MODE_PRIVATE);
        // Settings the start has to carry: magnifier 2, minimap off, a render height of 720 and
        // resume on.
        sp.edit().putInt("magnifier", 2).putBoolean("minimap", false).putFloat("render_height", 720)
                .putBoolean("resume_run", true).commit();
        // All zeros: no ships, an empty block from an old Hyperspace, then an empty profile.
        File docs = SaveTransfer.docsDir(mApp);
        GameFiles.write(new File(docs, "prof.sav"), new byte[264]);
        ActivityController<GameActivity> c = play(mApp);

        File game = Importer.gameDir(mApp);
        // Each option gets its own nativeSetOption line, because the replaced commas let lines()
        // split them apart.
        String options = ("nativeSetOption magnifier 2,two_finger_pause 1,minimap 0,haptics 1,event_text 0,window_zoom 0,"
                + "event_zoom 0,pad_map_reset 1,pad_btn_96 1,pad_btn_97 3,pad_btn_99 4,pad_btn_102 6,pad_btn_103 5,"
                + "pad_btn_104 8,pad_btn_105 2,pad_btn_107 7,pad_btn_108 3,pad_btn_109 7,pad_magnetism 1,pad_rumble 1,"
                + "pad_debug 0").replace(",", ",nativeSetOption ");
        // Split on spaces, the seventh and eighth fields of nativeStart are the mods index and the
        // Hyperspace library, both - here since nothing is applied; after the options, resume_run
        // goes out on its own, then the surface size.
        assertEquals(lines("nativeStart " + game + "/FTL " + game + " " + docs + " " + new File(mApp.getCacheDir(), "ftl")
                + " " + Logs.dir(mApp) + " - - 1920 1080 60 0 0 0 0 160 720 2 0," + options + ",nativeSetOption resume_run 1,nativeSurfaceChanged surface 1920 1080"), log(mApp));
        // The start leaves prof.sav 28 bytes shorter at 236, while hs_prof.sav has the full 264.
        assertEquals(236, new File(docs, "prof.sav").length());
        assertEquals(264, new File(docs, "hs_prof.sav").length());

        int from = log(mApp).size();
        // A new surface size and a low-memory trim each log one line.
        Launch.handSurface(c.get(), 2400, 1080);
        c.get().onTrimMemory(GameActivity.TRIM_MEMORY_RUNNING_LOW);
        // A setting changed while paused goes out on resume; the new activity only re-attaches.
        sp.edit().putInt("magnifier", 1).commit();
        // Recreating pauses; the new activity then attaches without a second nativeStart, resends
        // the options with magnifier 1 and resumes, and resume_run is not sent again.
        c.recreate();
        assertEquals(lines("nativeSurfaceChanged surface 2400 1080,nativeLowMemory,nativePause,nativeAttach,"
                + options.replace("magnifier 2", "magnifier 1") + ",nativeResume"), logFrom(from));
    }

    @Test
    public void inputReachesTheEngine() throws Exception {
        GameActivity a = play(mApp).get();
        int from = log(mApp).size();
        View surface = content(a);
        // The second pointer's index is packed into the action with ACTION_POINTER_INDEX_SHIFT.
        int touch = InputDevice.SOURCE_TOUCHSCREEN, second = 1 << ACTION_POINTER_INDEX_SHIFT;
        // Each touch event logs one nativeTouch line per pointer it concerns: both pointers on the
        // move, but only the changing one on a pointer down or up.
        surface.dispatchTouchEvent(event(ACTION_DOWN, touch, 0, xy(10, 20)));
        surface.dispatchTouchEvent(event(ACTION_POINTER_DOWN | second, touch, 0, xy(10, 20), xy(30, 40)));
        surface.dispatchTouchEvent(event(ACTION_MOVE, touch, 0, xy(11, 21), xy(31, 41)));
        surface.dispatchTouchEvent(event(ACTION_POINTER_UP | second, touch, 0, xy(11, 21), xy(31, 41)));
        surface.dispatchTouchEvent(event(ACTION_UP, touch, 0, xy(11, 21)));

        int mouse = InputDevice.SOURCE_MOUSE;
        // Five mouse events give five lines, because the repeated press below logs nothing.
        a.dispatchGenericMotionEvent(event(ACTION_BUTTON_PRESS, mouse, BUTTON_PRIMARY, xy(50, 60)));
        for (int i = 0; i < 2; i++)  // the second brings no change
            a.dispatchGenericMotionEvent(event(ACTION_BUTTON_PRESS, mouse, BUTTON_PRIMARY | BUTTON_SECONDARY, xy(50, 60)));
        a.dispatchGenericMotionEvent(event(ACTION_BUTTON_RELEASE, mouse, BUTTON_SECONDARY, xy(50, 60)));
        a.dispatchGenericMotionEvent(event(ACTION_HOVER_MOVE, mouse, 0, xy(70, 80)));
        a.dispatchGenericMotionEvent(event(ACTION_SCROLL, mouse, 0, at(AXIS_X, 70, AXIS_Y, 80, AXIS_VSCROLL, -1)));

        for (int code : new int[]{KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_BUTTON_A}) {
            // The repeat is not passed on, so each key logs only a down and an up: W as keycode 51
            // and BUTTON_A as pad button 96.
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
            a.dispatchKeyEvent(down);
            a.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, 1, 1));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        // The axes are logged in a fixed order, with one axis this event leaves unset showing as
        // 0.
        a.dispatchGenericMotionEvent(event(ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, 0, at(AXIS_X, .5f, AXIS_Y, -.5f,
                AXIS_Z, .25f, AXIS_BRAKE, .75f, AXIS_RTRIGGER, 1, AXIS_HAT_X, -1, AXIS_HAT_Y, 1)));
        // Back goes to the engine, which asks the quit question; quit ends the game and the task.
        a.onBackPressed();
        AlertDialog quit = dialog();
        assertEquals(mApp.getString(R.string.quit_title), shadowOf(quit).getTitle().toString());
        click(quit, BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals(lines("nativeTouch 0 0 10 20,nativeTouch 0 1 30 40,nativeTouch 1 0 11 21,nativeTouch 1 1 31 41,"
                + "nativeTouch 3 1 31 41,nativeTouch 3 0 11 21,nativeMouse 1 50 60 0,nativeMouse 3 50 60 0,"
                + "nativeMouse 2 50 60 0,nativeMouse 0 70 80 0,nativeMouse 7 70 80 -1,nativeKey 51 1,nativeKey 51 0,"
                + "nativePadButton 96 1,nativePadButton 96 0,nativePadAxes 0.5 -0.5 0.25 0 0.75 1 -1 1,nativeBack,"
                + "nativeQuit"), logFrom(from));
    }

    @Test
    public void theEnginesRequestsAreAnswered() throws Exception {
        GameActivity a = play(mApp).get();
        int from = log(mApp).size();
        // Text input: OK, cancel, Enter and a dismissal each give one result.
        for (int way = 0; way < 4; way++) {
            a.requestTextInput("Name", "Kestrel");
            AlertDialog d = dialog();
            EditText in = (EditText) shadowOf(d).getView();
            in.setText("Ares" + way);
            if (way < 2) d.getButton(way == 0 ? BUTTON_POSITIVE : BUTTON_NEGATIVE).performClick();
            if (way == 2) in.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            if (way == 3) d.cancel();
            idle();
        }
        // A second request replaces an open dialog, and the engine can still cancel the new one.
        a.requestTextInput("Name", "one");
        idle();
        // The second request closes the first, which logs one with 0; the engine's cancel of two
        // adds no line, as the expected lines show.
        a.requestTextInput("Name", "two");
        AlertDialog two = dialog();
        a.cancelTextInput();
        idle();
        assertFalse(two.isShowing());
        // Alerts: each button gives its index; with no labels there is still OK.
        int[] buttons = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL, BUTTON_POSITIVE};
        for (int i = 0; i < 4; i++) {
            a.showAlert("Jump", "Ready?", i < 3 ? new String[]{"Yes", "No", "Later"} : new String[0]);
            AlertDialog d = dialog();
            if (i == 3) assertEquals(mApp.getString(android.R.string.ok), d.getButton(BUTTON_POSITIVE).getText().toString());
            click(d, buttons[i]);
        }
        assertEquals(lines("nativeTextResult Ares0 1,nativeTextResult Kestrel 0,nativeTextResult Ares2 1,"
                + "nativeTextResult Kestrel 0,nativeTextResult one 0,nativeAlertResult 0,nativeAlertResult 1,nativeAlertResult 2,nativeAlertResult 0"),
                logFrom(from));

        // Haptic request 1 shows as long-press feedback on the content view.
        a.haptic(1);
        idle();
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(content(a)).lastHapticFeedbackPerformed());
        a.padRumble(1, 200);  // no pad: nothing to rumble, and nothing throws

        // The hang dialog: wait keeps the game; close ends the task and the process.
        for (int button : new int[]{BUTTON_NEGATIVE, BUTTON_POSITIVE}) {
            a.onHang();
            click(dialog(), button);
            assertEquals(button == BUTTON_POSITIVE, a.isFinishing());
            assertEquals(a.isFinishing(), ShadowProcess.wasKilled(Process.myPid()));
        }
        // A fatal error, on the activity the engine is attached to now.
        GameActivity b = Robolectric.buildActivity(GameActivity.class).setup().get();
        b.showFatal("Can't open the game data");
        AlertDialog d = dialog();
        assertEquals("Can't open the game data", shadowOf(d).getMessage().toString());
        click(d, BUTTON_POSITIVE);
        assertTrue(b.isFinishing());
    }

    @Test
    public void theHyperspaceLibraryGoesOutOnlyWithItsMods() throws Exception {
        // resume_run is on, so the resume_run 0 logged below comes from the mods having changed.
        mApp.getSharedPreferences("renvotia", Context.MODE_PRIVATE).edit().putBoolean("resume_run", true).commit();
        GameFiles.install(mApp, GameFiles.SUPPORTED, Map.of());
        String lib = new File(mApp.getApplicationInfo().nativeLibraryDir, "libhyperspace.so").getPath();
        // First a plain blueprint mod, then a Hyperspace one added on top; each round restarts as
        // a new process with a fresh log.
        for (String entry : new String[]{"data/blueprints.xml.append", "data/hyperspace.xml.append"}) {
            applyMod(mApp, entry);
            setUp();  // a new process
            play(mApp);
            // start[6] is the applied index path, and start[7] the library path or - when no
            // Hyperspace mod is applied.
            String[] start = log(mApp).get(0).split(" ");
            assertEquals(Mods.activeIndex(mApp).getPath(), start[6]);
            assertEquals(entry.contains("hyperspace") ? lib : "-", start[7]);
            // No alert means the library loaded without a fatal error.
            assertNull("the library loaded", ShadowAlertDialog.getLatestAlertDialog());
            // The mods changed: the run is not resumed.
            assertTrue(log(mApp).contains("nativeSetOption resume_run 0"));
        }
    }
}
