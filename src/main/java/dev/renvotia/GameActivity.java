/*
 * Runs either an import screen that copies game files into app storage, or a native game engine
 * drawn on a SurfaceView, and routes Android input and lifecycle events between the two. onCreate
 * picks the path: imports run on worker threads and post back to mMain, and on success call
 * startGame, which builds the surface. The first landscape surfaceChanged starts the engine once
 * per process, guarded by the static sNativeStarted, so a recreated activity only re-attaches.
 * Touch, mouse, key, gamepad and DualSense touchpad events are translated into native calls, and
 * the package-private methods near the end are called by the engine and post their dialog or UI
 * work to the main thread.
 */
package dev.renvotia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CombinedVibration;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Map;

import np.dcc.protect.EntryPoint;

/** The main activity. With no game it shows the importer; otherwise it runs the engine. */
public class GameActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Request codes for startActivityForResult: onActivityResult sends REQ_LOGS to saveLogs,
     * REQ_TREE to a folder import, and anything else to an archive import.
     */
    private static final int REQ_ARCHIVE = 1;
    private static final int REQ_TREE = 2;
    private static final int REQ_LOGS = 3;

    /**
     * Static so that it outlives the activity within the process: set just before nativeStart in
     * surfaceChanged, it gates nearly every native call, and startGame uses it to attach to a
     * running engine instead of starting a new one.
     */
    private static boolean sNativeStarted;

    /**
     * Main-thread handler; import threads, the engine thread and delayed dialogs all post their UI
     * work here.
     */
    private final Handler mMain = new Handler(Looper.getMainLooper());
    /**
     * Ensures System.loadLibrary runs at most once for each activity instance.
     */
    private boolean mLibLoaded;

    // importer UI
    private Button mPickArchive;
    /**
     * Importer widgets stay null until showImporter builds them; setBusy and the posted progress
     * update check for that before touching them.
     */
    private Button mPickFolder;
    private ProgressBar mProgress;
    private TextView mStatus;

    // game UI
    private SurfaceView mSurface;
    /**
     * Button bitmask from the last mouse press or release event, XORed with the new state in
     * onMouse to find which buttons changed.
     */
    private int mMouseButtons;
    /**
     * Time of the last posted progress update, used by progress to throttle them.
     */
    private long mLastProgressUi;
    /**
     * Set by onGameExit before finishing; onDestroy then kills the process, and confirmQuit and
     * onHang do nothing.
     */
    private boolean mExiting;
    /**
     * Non-null only while the quit dialog is up, so confirmQuit never stacks a second one.
     */
    private AlertDialog mQuitDialog;
    /**
     * Non-null while the engine's text dialog is up; dispatchKeyEvent then lets keys reach the
     * dialog instead of the engine.
     */
    private AlertDialog mTextDialog;

    // gamepad
    private final float[] mAxes = new float[8];
    /**
     * Last connection state reported through nativePadConnected, so the engine hears only changes.
     */
    private boolean mPadPresent;
    /**
     * Device id of the pad last used or claimed, -1 for none; volatile because padRumble reads it
     * directly on its caller's thread.
     */
    private volatile int mPadDevice = -1;
    /**
     * Registered in onResume and removed in onPause; any device change triggers a full rescan of
     * pads and the touchpad.
     */
    private final InputManager.InputDeviceListener mPadListener = new InputManager.InputDeviceListener() {
        @Override
        public void onInputDeviceAdded(int id) {
            scanPads();
        }

        @Override
        public void onInputDeviceChanged(int id) {
            scanPads();
        }

        @Override
        public void onInputDeviceRemoved(int id) {
            scanPads();
        }
    };

    // DualSense touchpad
    private int mTouchpad = -1;
    /**
     * Touchpad axis ranges that onCapturedPointer divides by; they start at 1 so the division is
     * defined before findTouchpad sets them.
     */
    private float mTouchpadW = 1, mTouchpadH = 1;
    /**
     * Mirrors the pad_touchpad preference, refreshed in pushOptions.
     */
    private boolean mTouchpadOn = true;
    /**
     * Set when mouse events arrive and cleared when the touchpad's events arrive uncaptured;
     * updateCapture wants pointer capture only while it is false.
     */
    private boolean mMouseInUse;

    static {
        EntryPoint.stub(22);
    }

    /** Asks whether to drop the Hyperspace mods before starting on another build of the game. */
    private void askAboutHyperspaceMods() {
        // The dialog cannot be cancelled, so one of three outcomes always follows: play with the
        // mods turned off, open settings and close this activity, or close the task.
        new AlertDialog.Builder(this).setTitle(R.string.hs_build_title)
                .setMessage(getString(R.string.hs_build_body, Importer.describeCopy(this)))
                .setCancelable(false)
                .setPositiveButton(R.string.hs_build_play, (d, w) -> {
                    Mods.turnOff(this);
                    startGame();
                })
                .setNeutralButton(R.string.settings_short, (d, w) -> {
                    startActivity(new Intent(this, SettingsActivity.class));
                    finish();
                })
                .setNegativeButton(R.string.hang_close, (d, w) -> finishAndRemoveTask())
                .show();
    }

    /** Side insets for the display cutout, the screen's DPI and the render settings, handed to
     *  the engine at start. */
    private float[] computeLayout(int w, int h) {
        // The insets start at zero and stay zero below API 28 or when there is no root inset or
        // cutout.
        float left = 0, right = 0;
        WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
        if (insets != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cut = insets.getDisplayCutout();
            if (cut != null) {
                left = cut.getSafeInsetLeft();
                right = cut.getSafeInsetRight();
            }
        }

        // Both sides get the larger inset, unless the 4:3 side margins already clear the cutout.
        float side = Math.max(left, right);
        // Example: a 2400x1080 screen has a 4:3 area 1440 wide, leaving 480 px on each side, so a
        // 100 px cutout is dropped to 0; on a 1440x1080 screen the margin is 0, so any positive
        // cutout is kept.
        if (side <= (w - h * 4f / 3f) / 2f) side = 0;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Averages the two axis DPIs, falling back to densityDpi when xdpi is not positive.
        float dpi = dm.xdpi > 0 ? (dm.xdpi + dm.ydpi) / 2 : dm.densityDpi;
        SharedPreferences sp = getSharedPreferences("renvotia", MODE_PRIVATE);
        // Zero defaults for render height and magnifier are handed to the engine unchanged.
        float renderHeight = sp.getFloat("render_height", 0f);
        int magnifier = sp.getInt("magnifier", 0);
        // left, top, right, bottom, dpi, render height, magnifier, reserved
        return new float[]{side, 0, side, 0, dpi, renderHeight, magnifier, 0};
    }

    /**
     * Converts dp to pixels with rounding; with density 2.75, dp(24) gives 66.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Hides the status and navigation bars; with the swipe behaviour, a swipe shows them only
     * briefly. API 30 and later use the insets controller, older versions the visibility flags.
     */
    private void enterImmersive() {
        View decor = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController c = decor.getWindowInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
            return;
        }
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Builds a 360dp-wide button with an 8dp top margin and the text in its own case.
     */
    private Button makeButton(String text, View.OnClickListener on) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setOnClickListener(on);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(360), LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Empty strings stand for no mod index and no Hyperspace library; layout is the eight-value
     * array from computeLayout.
     */
    private native void nativeStart(String ftlPath, String dataDir, String docsDir, String cacheDir,
            String logsDir, String modIndex, String hsLib, int w, int h, int hz, float[] layout);
    private native void nativeSurfaceChanged(Surface surface, int w, int h);
    private native void nativeSurfaceDestroyed();
    /**
     * Action codes as sent by onMouse: 0 move, 1 and 2 primary press and release, 3 and 4
     * secondary, 5 and 6 tertiary, 7 scroll with the wheel value.
     */
    private native void nativeMouse(int action, float x, float y, float wheel);
    /**
     * Action codes as sent by onSurfaceTouch: 0 down, 1 move, 3 up, 4 cancel, with the pointer id
     * so the engine can tell fingers apart.
     */
    private native void nativeTouch(int action, int pointer, float x, float y);
    private native void nativeKey(int keyCode, boolean down);
    private native void nativePadAxes(float[] axes);
    private native void nativePadButton(int keyCode, boolean down);
    private native void nativePadConnected(boolean connected, String name);
    private native void nativePadTrackpad(int fingers, float x, float y, boolean click);
    private native void nativeBack();
    private native void nativePause();
    private native void nativeLowMemory();
    private native void nativeResume();
    private native void nativeQuit();
    private native void nativeSetOption(String key, float value);

    /** Hands the player's settings to the engine. Called when the engine starts and on every
     *  resume, since settings can change in between. */
    private void pushOptions() {
        // Every option goes through one float channel: booleans become 1 or 0, and integer choices
        // are passed as their value.
        SharedPreferences sp = getSharedPreferences("renvotia", MODE_PRIVATE);
        nativeSetOption("magnifier", sp.getInt("magnifier", 0));
        nativeSetOption("two_finger_pause", sp.getBoolean("two_finger_pause", true) ? 1f : 0f);
        nativeSetOption("minimap", sp.getBoolean("minimap", true) ? 1f : 0f);
        nativeSetOption("haptics", sp.getBoolean("haptics", true) ? 1f : 0f);
        nativeSetOption("event_text", sp.getInt("event_text", 0));
        nativeSetOption("window_zoom", sp.getInt("window_zoom", 0));
        nativeSetOption("event_zoom", sp.getBoolean("event_zoom", false) ? 1f : 0f);

        // What each pad button does. Reset first, so no stale binding is left behind.
        nativeSetOption("pad_map_reset", 1f);
        // Each entry of the saved map becomes a "pad_btn_<key>" option whose value is the action
        // it is bound to.
        for (Map.Entry<Integer, Integer> e : PadMap.load(sp).entrySet())
            nativeSetOption("pad_btn_" + e.getKey(), e.getValue());

        nativeSetOption("pad_magnetism", sp.getBoolean("pad_magnetism", true) ? 1f : 0f);
        nativeSetOption("pad_rumble", sp.getBoolean("pad_rumble", true) ? 1f : 0f);
        // A developer flag rather than a setting: switched on by the presence of this file.
        nativeSetOption("pad_debug", new File(getFilesDir(), "logs/pad-debug").exists() ? 1f : 0f);
        // Takes the touchpad setting before updateCapture, so turning it off in settings releases
        // capture on the next resume.
        mTouchpadOn = sp.getBoolean("pad_touchpad", true);
        updateCapture();
    }
    private native void nativeAttach();
    private native void nativeAlertResult(int button);
    private native void nativeTextResult(String text, boolean accepted);

    /**
     * Rounded refresh rate, for example 59.94 Hz becomes 60; 60 is also used when there is no
     * default display.
     */
    private int refreshRate() {
        Display d = getWindowManager().getDefaultDisplay();
        return d != null ? Math.round(d.getRefreshRate()) : 60;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The crash handler is installed before either the import or the game path runs.
        Logs.installCrashHandler(this);
        // A game archive opened with the app is imported unless a game is already in place; an
        // installed game starts (or re-attaches); otherwise the automatic import is tried.
        Uri incoming = incomingGame(getIntent());
        // An archive opened with the app is ignored when a game is already installed; the
        // installed game starts instead.
        if (incoming != null && !Importer.isInstalled(this)) {
            showImporter(null);
            runImport(false, incoming);
        } else if (Importer.isInstalled(this)) {
            startGame();
        } else {
            tryAutoImportThenShowImporter();
        }
        // The update check runs whichever path was taken.
        Updater.check(this);
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        Uri incoming = incomingGame(i);
        // Only imports while the importer is showing and idle; setBusy disables the archive button
        // during an import, so a second one cannot overlap it.
        if (incoming != null && mSurface == null && mPickArchive != null
                && mPickArchive.isEnabled())
            runImport(false, incoming);
    }

    /** A game archive handed to the app with VIEW; plain launches carry no data. */
    private static Uri incomingGame(Intent i) {
        // Returns null for a null intent or any action other than VIEW.
        if (i == null || !Intent.ACTION_VIEW.equals(i.getAction())) return null;
        return i.getData();
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent e) {
        // The touchpad check comes first because findTouchpad also accepts a Sony device that
        // reports a mouse source, whose events would otherwise be treated as a real mouse.
        if (mSurface != null && sNativeStarted && touchpadWithoutCapture(e)) return true;
        if (mSurface != null && sNativeStarted && e.isFromSource(InputDevice.SOURCE_MOUSE))
            return onMouse(e);
        if (mSurface != null && sNativeStarted && e.isFromSource(InputDevice.SOURCE_JOYSTICK)
                && e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Remembers the pad that last moved, so rumble goes to the pad in use.
            mPadDevice = e.getDeviceId();
            mAxes[0] = e.getAxisValue(MotionEvent.AXIS_X);
            mAxes[1] = e.getAxisValue(MotionEvent.AXIS_Y);
            mAxes[2] = e.getAxisValue(MotionEvent.AXIS_Z);
            mAxes[3] = e.getAxisValue(MotionEvent.AXIS_RZ);
            // Triggers take the larger of the trigger and brake or gas axes, since a pad may
            // report on either.
            mAxes[4] = Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER), e.getAxisValue(MotionEvent.AXIS_BRAKE));
            mAxes[5] = Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER), e.getAxisValue(MotionEvent.AXIS_GAS));
            mAxes[6] = e.getAxisValue(MotionEvent.AXIS_HAT_X);
            mAxes[7] = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
            // All eight axes go out in one call, in the fixed order stick X, Y, Z, RZ, left
            // trigger, right trigger, hat X, hat Y.
            nativePadAxes(mAxes);
            return true;
        }
        return super.dispatchGenericMotionEvent(e);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int code = e.getKeyCode();
        // Pad keys are checked first so a D-pad press from a gamepad takes the pad path rather
        // than the keyboard path; repeats are dropped, so the engine gets one down per press.
        // While the text dialog is up, keys fall through to the system and reach the dialog.
        if (mSurface != null && sNativeStarted && mTextDialog == null && isPadEvent(e)) {
            mPadDevice = e.getDeviceId();
            if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) nativePadButton(code, true);
            else if (e.getAction() == KeyEvent.ACTION_UP) nativePadButton(code, false);
            return true;
        }
        // Back and the volume keys stay with the system.
        if (mSurface != null && sNativeStarted && code != KeyEvent.KEYCODE_BACK
                && code != KeyEvent.KEYCODE_VOLUME_UP && code != KeyEvent.KEYCODE_VOLUME_DOWN
                && code != KeyEvent.KEYCODE_VOLUME_MUTE && mTextDialog == null) {
            if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) nativeKey(code, true);
            else if (e.getAction() == KeyEvent.ACTION_UP) nativeKey(code, false);
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In the game, back goes to the engine.
        if (keyCode == KeyEvent.KEYCODE_BACK && mSurface != null) {
            nativeBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // On the importer screen back keeps its default behaviour and finishes the activity.
        if (mSurface != null) {
            nativeBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        InputManager im = getSystemService(InputManager.class);
        // Callbacks arrive on the main thread through mMain, matching the threads the other pad
        // code runs on.
        if (im != null)
            im.registerInputDeviceListener(mPadListener, mMain);
        if (mSurface != null && sNativeStarted) {
            // Options are pushed before nativeResume so the engine resumes with settings changed
            // while it was away; scanPads picks up pads that came or went while the listener was
            // unregistered.
            pushOptions();
            nativeResume();
            enterImmersive();
            scanPads();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSurface != null && sNativeStarted) nativePause();
        InputManager im = getSystemService(InputManager.class);
        if (im != null) im.unregisterInputDeviceListener(mPadListener);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the running-low, running-critical and complete-or-higher levels reach the engine.
        if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL
                || level >= TRIM_MEMORY_COMPLETE) {
            if (sNativeStarted) nativeLowMemory();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the process and the static engine flag survive, and the next activity
        // re-attaches to the running engine.
        if (mExiting) {
            // The game has exited; end the process with it.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // updateCapture needs window focus, so capture is released on focus loss and requested
        // again on gain.
        if (focus && mSurface != null) enterImmersive();
        updateCapture();
    }

    // ─── importer ───────────────────────────────────────────────────────────

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled picker or one with no data does nothing.
        if (res != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        if (uri == null) return;
        if (req == REQ_LOGS) {
            saveLogs(uri);
            return;
        }
        // REQ_ARCHIVE and REQ_TREE both reach here, with the tree flag telling them apart.
        runImport(req == REQ_TREE, uri);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) { }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (!sNativeStarted) {
            // Example: a 1080x2400 portrait surface is skipped, and the later 2400x1080 one starts
            // the engine.
            if (w < h) return;   // wait for a landscape surface before starting the engine
            // Set before nativeStart, so later surface changes skip this block and only pass the
            // new surface on.
            sNativeStarted = true;
            File data = Importer.gameDir(this);
            File docs = SaveTransfer.docsDir(this);
            File cache = new File(getCacheDir(), "ftl");
            File logs = Logs.dir(this);
            // The documents, cache and log directories are created before their paths reach the
            // engine.
            docs.mkdirs();
            cache.mkdirs();
            logs.mkdirs();
            OldSaves.repair(this);
            // The crash flag is read and then cleared, so the next launch sees only a crash of
            // this run.
            boolean lastRunCrashed = Logs.crashedLastTime(this);
            Logs.clearCrashFlag(this);

            File modIndex = Mods.activeIndex(this);
            SharedPreferences renvotia = getSharedPreferences("renvotia", MODE_PRIVATE);
            File hsLib = SettingsActivity.hyperspaceLib(this);
            // The Hyperspace library is only handed over while its mods are applied.
            boolean offerHyperspace = hsLib != null && Mods.hyperspaceApplied(this);
            nativeStart(new File(data, "FTL").getPath(), data.getPath(), docs.getPath(),
                    cache.getPath(), logs.getPath(), modIndex != null ? modIndex.getPath() : "",
                    offerHyperspace ? hsLib.getPath() : "", w, h, refreshRate(),
                    computeLayout(w, h));
            // Options go out right after the start, then resume_run is set separately, since it
            // depends on the crash and mod-change checks.
            pushOptions();
            boolean modStateChanged = Mods.takeChanged(this);
            // No resuming a run after a crash or a change of mods.
            nativeSetOption("resume_run", !lastRunCrashed && !modStateChanged
                    && renvotia.getBoolean("resume_run", false) ? 1f : 0f);
            scanPads();
            // A crash report offer takes priority; the other-build note is then not scheduled for
            // this start.
            if (lastRunCrashed)
                mMain.postDelayed(this::offerCrashLogs, 1500);
            else if (Importer.isOtherBuild(this))
                mMain.postDelayed(this::noteOtherBuild, 1500);
        }
        // Ask for 60 fps where the OS allows it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Any failure from the frame-rate request is ignored.
            try { holder.getSurface().setFrameRate(60f, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT); } catch (Exception ignored) { }
        }
        // Runs on every call, the first one included, so the engine always gets the current
        // surface and size.
        nativeSurfaceChanged(holder.getSurface(), w, h);
    }

    /**
     * The importer is shown first so the status is visible while the background check runs.
     */
    private void tryAutoImportThenShowImporter() {
        // Try an import with no chosen source first; the picker stays up if it fails.
        showImporter(null);
        setBusy(true, getString(R.string.import_checking));
        new Thread(() -> {
            boolean ok;
            String err = null;
            try {
                // Files the player copied into the external files folder come first.
                if (!Importer.importFromExternalDir(this, this::progress))
                    Importer.importArchive(this, null, this::progress);
                // Success means no exception was thrown; the external-folder import returning true
                // skips the archive attempt.
                ok = true;
            } catch (Exception e) {
                ok = false;
                err = e.getMessage();
            }
            // Copies into final locals so the posted lambda can capture them.
            boolean success = ok;
            String error = err;
            mMain.post(() -> {
                if (success) startGame();
                else setBusy(false, error);
            });
        }, "import").start();
    }

    /**
     * Rebuilds the whole importer screen on each call and replaces the content view; a null
     * message shows the default body text.
     */
    private void showImporter(String message) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        int pad = dp(24);
        col.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText(R.string.import_title);
        title.setTextSize(24);
        title.setTextColor(0xFFE8F5E9);
        title.setGravity(Gravity.CENTER);
        col.addView(title);
        TextView body = new TextView(this);
        body.setText(message == null ? getString(R.string.import_body) : message);
        body.setTextSize(16);
        body.setTextColor(0xFFB0BEC5);
        body.setGravity(Gravity.CENTER);
        body.setPadding(0, dp(16), 0, dp(16));
        col.addView(body);
        mPickArchive = makeButton(getString(R.string.import_pick_ipa), v -> pickArchive());
        mPickFolder = makeButton(getString(R.string.import_pick_folder), v -> pickFolder());
        col.addView(mPickArchive);
        col.addView(mPickFolder);
        col.addView(makeButton(getString(R.string.settings_short),
                v -> startActivity(new Intent(this, SettingsActivity.class))));
        mProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        mProgress.setVisibility(View.GONE);
        // Maximum of 1000, so progress reports completion in tenths of a percent.
        mProgress.setMax(1000);
        col.addView(mProgress, new LinearLayout.LayoutParams(dp(360), LinearLayout.LayoutParams.WRAP_CONTENT));
        mStatus = new TextView(this);
        mStatus.setTextColor(0xFF90A4AE);
        mStatus.setGravity(Gravity.CENTER);
        col.addView(mStatus);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xFF0B1016);
        scroll.addView(col);
        setContentView(scroll);
    }

    /**
     * Returns early while the importer widgets do not exist. The bar starts indeterminate and
     * turns determinate once progress reports a total.
     */
    private void setBusy(boolean busy, String status) {
        if (mPickArchive == null) return;
        mPickArchive.setEnabled(!busy);
        mPickFolder.setEnabled(!busy);
        mProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
        mProgress.setIndeterminate(true);
        mStatus.setText(status == null ? "" : status);
    }

    // ─── the game ───────────────────────────────────────────────────────────

    private void startGame() {
        // Only asked before the engine starts; a running engine is attached without the question.
        if (!sNativeStarted && Importer.isOtherBuild(this) && Mods.hyperspaceApplied(this)) {
            askAboutHyperspaceMods();
            return;
        }
        // The library is loaded before any native method can be called on this instance.
        if (!mLibLoaded) {
            System.loadLibrary("renvotia");
            mLibLoaded = true;
        }

        // Replaces the importer content with a fresh surface; this activity becomes its holder
        // callback, so surfaceChanged will start or resize the engine.
        mSurface = new SurfaceView(this);
        mSurface.getHolder().addCallback(this);
        mSurface.setOnTouchListener(this::onSurfaceTouch);
        mSurface.setOnCapturedPointerListener((v, e) -> onCapturedPointer(e));
        mSurface.setFocusable(true);
        mSurface.setFocusableInTouchMode(true);
        mSurface.setDefaultFocusHighlightEnabled(false);
        setContentView(mSurface);
        enterImmersive();
        // The engine is already running: attach it to this activity.
        if (sNativeStarted) nativeAttach();
    }

    private void updateCapture() {
        // Does nothing before the game surface exists.
        if (mSurface == null) return;
        // Capture the pointer for the DualSense touchpad while no mouse is in use.
        boolean want = mTouchpad >= 0 && mTouchpadOn && !mMouseInUse && hasWindowFocus()
                && sNativeStarted;
        // Capture is requested or released only when the current state differs from the wanted
        // one, so repeated calls are harmless.
        if (want && !mSurface.hasPointerCapture())
            mSurface.requestPointerCapture();
        else if (!want && mSurface.hasPointerCapture())
            mSurface.releasePointerCapture();
    }

    /** Captured touchpad events go to the engine as finger count, normalised position and click. */
    private boolean onCapturedPointer(MotionEvent e) {
        // Capture is released through updateCapture once mMouseInUse is set, and returning false
        // leaves the event unhandled.
        if (e.getDeviceId() != mTouchpad || !e.isFromSource(InputDevice.SOURCE_TOUCHPAD)) {
            // Not the touchpad: a real mouse. Give the pointer back.
            // Any captured event not from the touchpad's SOURCE_TOUCHPAD marks a mouse in use and
            // releases capture.
            mMouseInUse = true;
            updateCapture();
            return false;
        }
        // Example: two fingers down reports 2; when one lifts, its POINTER_UP still counts 2
        // pointers and is corrected to 1; the final UP reports 0.
        int fingers = e.getActionMasked() == MotionEvent.ACTION_UP
                || e.getActionMasked() == MotionEvent.ACTION_CANCEL
                ? 0 : e.getPointerCount();
        // The lifting finger is still counted in its own POINTER_UP event.
        if (e.getActionMasked() == MotionEvent.ACTION_POINTER_UP) fingers = e.getPointerCount() - 1;
        boolean click = (e.getButtonState() & MotionEvent.BUTTON_PRIMARY) != 0;
        // Only the first pointer's position is sent, normalised by the touchpad range: x 960 on a
        // 1920-wide pad gives 0.5.
        nativePadTrackpad(fingers,
                e.getX(0) / mTouchpadW, e.getY(0) / mTouchpadH, click);
        return true;
    }

    private boolean onSurfaceTouch(View v, MotionEvent e) {
        // The touchpad's uncaptured events are swallowed here too, as they are in
        // dispatchGenericMotionEvent.
        if (touchpadWithoutCapture(e)) return true;

        // A mouse reports through the surface's touch listener too.
        if (e.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) {
            mMouseInUse = true;
            return onMouse(e);
        }
        // The action index picks the pointer that went down or up; move and cancel events carry
        // all pointers, so every pointer is sent for those.
        int idx = e.getActionIndex();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                nativeTouch(0, e.getPointerId(idx), e.getX(idx), e.getY(idx));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                nativeTouch(3, e.getPointerId(idx), e.getX(idx), e.getY(idx));
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < e.getPointerCount(); i++)
                    nativeTouch(1, e.getPointerId(i), e.getX(i), e.getY(i));
                return true;
            case MotionEvent.ACTION_CANCEL:
                for (int i = 0; i < e.getPointerCount(); i++)
                    nativeTouch(4, e.getPointerId(i), e.getX(i), e.getY(i));
                return true;
        }
        // Any other touch action is left unhandled.
        return false;
    }

    /**
     * The position of the first pointer is used for every action.
     */
    private boolean onMouse(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_BUTTON_PRESS:
            case MotionEvent.ACTION_BUTTON_RELEASE: {
                int buttons = e.getButtonState();
                // Example: previous state primary only, new state primary and secondary; the XOR
                // leaves only the secondary bit, so code 3 is sent.
                int changed = buttons ^ mMouseButtons;
                if ((changed & MotionEvent.BUTTON_PRIMARY) != 0)
                    nativeMouse((buttons & MotionEvent.BUTTON_PRIMARY) != 0 ? 1 : 2, x, y, 0);
                if ((changed & MotionEvent.BUTTON_SECONDARY) != 0)
                    nativeMouse((buttons & MotionEvent.BUTTON_SECONDARY) != 0 ? 3 : 4, x, y, 0);
                if ((changed & MotionEvent.BUTTON_TERTIARY) != 0)
                    nativeMouse((buttons & MotionEvent.BUTTON_TERTIARY) != 0 ? 5 : 6, x, y, 0);
                // Stored after sending, so the next event compares against this state.
                mMouseButtons = buttons;
                return true;
            }
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_HOVER_MOVE:
                nativeMouse(0, x, y, 0);
                return true;
            case MotionEvent.ACTION_SCROLL:
                nativeMouse(7, x, y, e.getAxisValue(MotionEvent.AXIS_VSCROLL));
                return true;
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_HOVER_EXIT:
                return true;
        }
        // Every mouse event is consumed, including actions not listed, so none reaches the default
        // handling.
        return true;
    }

    /**
     * Matches only the known touchpad device, with the touchpad enabled, sending a pointer-class
     * event.
     */
    private boolean touchpadWithoutCapture(MotionEvent e) {
        // The touchpad's events arriving uncaptured: swallow them and try to capture again.
        if (mTouchpad < 0 || e.getDeviceId() != mTouchpad || !mTouchpadOn
                || !e.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) return false;
        // Clearing the mouse flag lets updateCapture take the pointer again.
        mMouseInUse = false;
        updateCapture();
        return true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The engine is told before the surface goes away.
        nativeSurfaceDestroyed();
    }

    private void noteOtherBuild() {
        // Runs after a delay, so the activity may already be finishing.
        if (isFinishing()) return;
        SharedPreferences sp = getSharedPreferences("renvotia", MODE_PRIVATE);
        // Shown once per build.
        String tag = String.valueOf(Importer.buildId(this));
        // The first time, getString returns null and the comparison fails, so the note is shown;
        // the tag is saved before showing, so dismissing it any way still counts.
        if (tag.equals(sp.getString("other_build_noted", null))) return;
        sp.edit().putString("other_build_noted", tag).apply();

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(R.string.other_build_title)
                .setMessage(getString(R.string.other_build_body,
                        Importer.describeCopy(this)))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(d -> enterImmersive())
                .create();
        // Shown through showDialog to keep the system bars hidden.
        showDialog(dlg);
    }

    private void offerCrashLogs() {
        // Also posted with a delay, hence the same finishing check.
        if (isFinishing()) return;
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(R.string.crash_title)
                .setMessage(R.string.crash_body)
                .setPositiveButton(R.string.set_save_logs, (d, w) -> {
                    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("application/zip");
                    i.putExtra(Intent.EXTRA_TITLE, Logs.exportName());
                    // The chosen location returns through onActivityResult with REQ_LOGS and is
                    // passed to saveLogs.
                    startActivityForResult(i, REQ_LOGS);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(d -> enterImmersive());
        // The mod option is offered only while an active mod index exists.
        if (Mods.activeIndex(this) != null)
            b.setNeutralButton(R.string.crash_mods, (d, w) -> {
                // Turn the mods off and restart in a fresh process.
                Mods.turnOff(this);
                Intent relaunch = new Intent(this, GameActivity.class);
                // The relaunch runs in a new, cleared task, and killing this process resets the
                // static engine flag, so the engine starts fresh with mods off.
                relaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(relaunch);
                finishAffinity();
                android.os.Process.killProcess(android.os.Process.myPid());
            });
        showDialog(b.create());
    }

    private void pickArchive() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // Any file type can be picked; no type filter is set.
        i.setType("*/*");
        startActivityForResult(i, REQ_ARCHIVE);
    }

    private void pickFolder() {
        // The tree URI comes back with REQ_TREE and is imported as a folder.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_TREE);
    }

    private void runImport(boolean tree, Uri uri) {
        // Disables both pick buttons for the duration, which also blocks onNewIntent from starting
        // another import.
        setBusy(true, getString(R.string.import_copying));
        new Thread(() -> {
            String err = null;
            try {
                if (tree) Importer.importTree(this, uri, this::progress);
                else Importer.importArchive(this, uri, this::progress);
            } catch (Exception e) {
                err = e.getMessage();
            }
            final String error = err;
            mMain.post(() -> {
                // An import that threw nothing but left no installed game still counts as a
                // failure, with the generic failed message.
                if (error != null || !Importer.isInstalled(this))
                    setBusy(false, error != null ? error : getString(R.string.import_failed));
                else
                    startGame();
            });
        }, "import").start();
    }

    /**
     * The export runs on its own thread; the toast shows the error message or the saved message on
     * the main thread.
     */
    private void saveLogs(Uri to) {
        new Thread(() -> {
            String err = null;
            try { Logs.exportTo(this, to); }
            catch (Exception e) { err = e.getMessage(); }
            String error = err;
            mMain.post(() -> Toast.makeText(this,
                error != null ? error : getString(R.string.logs_saved),
                Toast.LENGTH_SHORT).show());
        }, "logs").start();
    }

    /**
     * Called on the import thread; updates less than 100 ms apart are dropped, so the bar and text
     * may lag the latest state.
     */
    private void progress(String what, long done, long total) {
        long now = System.currentTimeMillis();
        if (now - mLastProgressUi < 100) return;   // don't flood the UI thread on tiny files
        mLastProgressUi = now;
        mMain.post(() -> {
            if (mProgress == null) return;
            mProgress.setIndeterminate(total <= 0);
            // Example: 52428800 of 104857600 bytes sets progress to 500 of 1000, and the status
            // shows 52428800 >> 20 = 50 whole MiB.
            if (total > 0) mProgress.setProgress((int) (done * 1000 / total));
            mStatus.setText(getString(R.string.import_progress, what, done >> 20));
        });
    }

    private void scanPads() {
        // Does nothing before the engine starts, since its results go to native calls.
        if (!sNativeStarted) return;
        String name = null;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice dev = InputDevice.getDevice(id);
            if (dev == null || dev.isVirtual() || !isGamepad(dev)) continue;
            // The first non-virtual device that passes isGamepad supplies the name.
            name = dev.getName();
            // Only claim the device if none is claimed, or the claimed one is gone.
            if (mPadDevice < 0 || InputDevice.getDevice(mPadDevice) == null) mPadDevice = id;
            break;
        }
        // The touchpad is looked up and capture re-checked on every scan, so an unplugged
        // DualSense releases capture.
        findTouchpad();
        updateCapture();
        boolean present = name != null;
        // The engine hears only about changes in presence, not each rescan.
        if (present != mPadPresent) {
            mPadPresent = present;
            nativePadConnected(present, name);
        }
    }

    private void findTouchpad() {
        // Reset first, so a removed device leaves no stale id.
        mTouchpad = -1;
        // SOURCE_TOUCHPAD and the vendor id are read from API 31 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        // A Sony device that reports a touchpad or a mouse.
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice dev = InputDevice.getDevice(id);
            if (dev == null || dev.isVirtual() || dev.getVendorId() != 0x054C) continue;
            if (!dev.supportsSource(InputDevice.SOURCE_TOUCHPAD)
                    && !dev.supportsSource(InputDevice.SOURCE_MOUSE))
                continue;
            InputDevice.MotionRange rx = dev.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_TOUCHPAD);
            InputDevice.MotionRange ry = dev.getMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_TOUCHPAD);
            // Axis ranges fall back to 1920 and 1080 when the device reports none or a
            // non-positive range.
            if (rx != null && rx.getRange() > 0) mTouchpadW = rx.getRange(); else mTouchpadW = 1920;
            if (ry != null && ry.getRange() > 0) mTouchpadH = ry.getRange(); else mTouchpadH = 1080;
            // The first matching device wins.
            mTouchpad = id;
            return;
        }
    }

    /** A device that declares itself a gamepad or a joystick. */
    static boolean isGamepad(InputDevice d) {
        int s = d.getSources();
        // Each check needs all bits of the source constant, not just a shared class bit.
        return (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /** A gamepad button, or a D-pad key coming from a gamepad or joystick. */
    private static boolean isPadEvent(KeyEvent e) {
        int code = e.getKeyCode();
        // D-pad keys count only from a gamepad or joystick, so keyboard arrow keys take the
        // keyboard path to nativeKey.
        if (KeyEvent.isGamepadButton(code)) return true;
        return (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
                || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)
                && (e.isFromSource(InputDevice.SOURCE_GAMEPAD)
                || e.isFromSource(InputDevice.SOURCE_JOYSTICK));
    }

    // ─── dialogs ──────────────────────────────────────────────────────────────

    /** Called on the game thread; the dialog goes up on the main one. */
    void requestTextInput(String title, String initial) {
        mMain.post(() -> {
            // Dismissing an older dialog runs its dismiss listener, which reports a cancel for
            // that request; its identity check keeps it from clearing the new dialog.
            if (mTextDialog != null) {
                mTextDialog.dismiss();
            }
            EditText input = new EditText(this);
            input.setSingleLine(true);
            input.setText(initial);
            input.setSelection(input.getText().length());
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            // One-element array so the lambdas can share a flag; it ensures exactly one result per
            // dialog, with the dismiss listener reporting a cancel only when no button or editor
            // action has answered.
            final boolean[] answered = {false};
            final AlertDialog textDialog = new AlertDialog.Builder(this)
                    .setTitle(title != null && !title.isEmpty() ? title : getString(R.string.text_input_title))
                    .setView(input)
                    .setPositiveButton(android.R.string.ok, (d, w) -> {
                        answered[0] = true;
                        nativeTextResult(input.getText().toString(), true);
                    })
                    .setNegativeButton(android.R.string.cancel, (d, w) -> {
                        answered[0] = true;
                        nativeTextResult(initial, false);
                    })
                    .setOnDismissListener(d -> {
                        if (!answered[0]) nativeTextResult(initial, false);
                        if (mTextDialog == d) mTextDialog = null;
                        enterImmersive();
                    })
                    .create();
            input.setOnEditorActionListener((v, actionId, event) -> {
                // Accepts the Done action or an Enter key down that arrives as IME_NULL, as
                // hardware keyboards send.
                boolean action = actionId == EditorInfo.IME_ACTION_DONE
                        || (actionId == EditorInfo.IME_NULL && event != null
                            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && event.getAction() == KeyEvent.ACTION_DOWN);
                if (!action) return false;
                answered[0] = true;
                nativeTextResult(input.getText().toString(), true);
                // Dismissing still runs the listener, which now sees the answer and only clears
                // the field and restores immersive mode.
                textDialog.dismiss();
                return true;
            });
            // Stored before showing, so dispatchKeyEvent stops sending keys to the engine while
            // the dialog is up.
            mTextDialog = textDialog;
            textDialog.show();
            input.requestFocus();
            // The soft keyboard is asked for 150 ms after the dialog is shown and the field has
            // focus.
            input.postDelayed(() -> {
                InputMethodManager imm =
                    (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }, 150);
        });
    }

    /** Closes the text dialog without reporting a result. */
    void cancelTextInput() {
        // The field is cleared and the listener removed before dismissing, so no result goes to
        // the engine, and immersive mode is restored here instead.
        mMain.post(() -> {
            if (mTextDialog == null) return;
            AlertDialog dismissing = mTextDialog;
            mTextDialog = null;
            dismissing.setOnDismissListener(null);
            dismissing.dismiss();
            enterImmersive();
        });
    }

    /** @param labels up to three button captions: positive, negative, neutral. */
    void showAlert(String title, String body, String[] labels) {
        // Not cancellable, so the dialog closes only through a button, and each button reports its
        // index: 0 positive, 1 negative, 2 neutral.
        mMain.post(() -> {
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(body)
                .setCancelable(false);
            if (labels.length > 0) b.setPositiveButton(labels[0], (d, w) -> nativeAlertResult(0));
            if (labels.length > 1) b.setNegativeButton(labels[1], (d, w) -> nativeAlertResult(1));
            if (labels.length > 2) b.setNeutralButton(labels[2], (d, w) -> nativeAlertResult(2));
            // With no labels, a single OK button reports 0.
            if (labels.length == 0) b.setPositiveButton(android.R.string.ok,
                (d, w) -> nativeAlertResult(0));
            b.setOnDismissListener(d -> enterImmersive());
            showDialog(b.create());
        });
    }

    /** Shows a dialog without bringing the system bars back: the window is kept unfocusable
     *  while it is shown and its bars are hidden, then made focusable again. */
    void showDialog(AlertDialog d) {
        // Without a window the dialog is shown plainly.
        Window w = d.getWindow();
        if (w == null) {
            d.show();
            return;
        }
        w.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        d.show();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = w.getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // Below API 30 the dialog copies the activity's current visibility flags, which
            // enterImmersive set.
            w.getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
        }
        // Focus is given back after the bars are hidden, so the dialog can take input.
        w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    void showFatal(String message) {
        // The only way out is OK, which closes the task.
        mMain.post(() -> new AlertDialog.Builder(this)
                .setTitle(R.string.fatal_title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d, w) -> finishAndRemoveTask())
                .show());
    }

    void confirmQuit() {
        mMain.post(() -> {
            // Also skipped once the game is exiting.
            if (mQuitDialog != null || mExiting) return;   // don't stack quit dialogs
            mQuitDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.quit_title)
                .setPositiveButton(R.string.quit_yes, (d, w) -> nativeQuit())
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.settings_short, (d, w) ->
                        startActivity(new Intent(this, SettingsActivity.class)))
                .setOnDismissListener(d -> { mQuitDialog = null; enterImmersive(); })
                .create();
            showDialog(mQuitDialog);
        });
    }

    /** A dialog closed: restore immersive mode while in the game. */
    void dialogClosed() { if (mSurface != null) enterImmersive(); }

    void onGameExit() {
        mMain.post(() -> {
            // Set before finishing so onDestroy kills the process.
            mExiting = true;
            finishAndRemoveTask();
        });
    }

    /** The game stopped responding: offer to close it or wait. */
    void onHang() {
        mMain.post(() -> {
            // No hang dialog once exiting or finishing.
            if (mExiting || isFinishing()) return;
            AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(R.string.hang_title)
                .setMessage(R.string.hang_body)
                .setPositiveButton(R.string.hang_close, (dialog, which) -> {
                    finishAndRemoveTask();
                    // Killing the process right after finishing also stops the unresponsive
                    // engine.
                    android.os.Process.killProcess(android.os.Process.myPid());
                })
                .setNegativeButton(R.string.hang_wait, null)
                .setOnDismissListener(dialog -> enterImmersive())
                .create();
            showDialog(dlg);
        });
    }

    /** Rumbles the current gamepad; best-effort, errors are ignored. */
    void padRumble(float amplitude, int millis) {
        // Reads the current pad id on the caller's thread without posting to the main thread; a
        // missing id or a device that is gone ends the call.
        InputDevice dev = mPadDevice >= 0 ? InputDevice.getDevice(mPadDevice) : null;
        if (dev == null) return;
        // Scales 0 to 1 onto the 1 to 255 amplitude range a one-shot effect accepts: 0.5 gives
        // 128, 0 is raised to 1, and 2.0 is capped at 255.
        int level = Math.max(1, Math.min(255, Math.round(amplitude * 255)));
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Drive all of the pad's motors together.
                VibratorManager vm = dev.getVibratorManager();
                int[] ids = vm.getVibratorIds();
                if (ids.length == 0) return;   // no motor
                // One effect is played on every motor in parallel.
                vm.vibrate(CombinedVibration.createParallel(
                        VibrationEffect.createOneShot(millis, level)));
            } else {
                Vibrator v = dev.getVibrator();
                // Before API 31, the device's single vibrator is used when it has one.
                if (v != null && v.hasVibrator())
                    v.vibrate(VibrationEffect.createOneShot(millis, level));
            }
        } catch (RuntimeException ignored) {
        }
    }
    /** Plays a haptic effect on the surface from the main thread. */
    void haptic(int kind) {
        mMain.post(() -> {
            if (mSurface == null) return;
            int effect;
            switch (kind) {
                // Kind 1 is a long press and kind 3 a context click; any other kind falls to the
                // default confirm effect, or VIRTUAL_KEY before API 30.
                case 1:  effect = HapticFeedbackConstants.LONG_PRESS;        break;
                case 3:  effect = HapticFeedbackConstants.CONTEXT_CLICK;     break;
                default: effect = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? HapticFeedbackConstants.CONFIRM
                        : HapticFeedbackConstants.VIRTUAL_KEY;               break;
            }
            // Skipped when no game surface exists.
            mSurface.performHapticFeedback(effect);
        });
    }

    /** Opens a link; failures are ignored. */
    void openUrl(String url) {
        mMain.post(() -> {
            try {
                // Failures, such as no app to handle the link, are swallowed.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {
            }
        });
    }

}
