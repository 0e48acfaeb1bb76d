/*
 * The part of Android that starts the app, for Robolectric: not a test (surefire runs it only when
 * named). It launches the activity given as -Dlaunch.activity (GameActivity by default;
 * SettingsActivity, ModsActivity and ControllerActivity too), with the app's native library folder
 * set to the built stand-ins as Android would set it. A folder given as -Dlaunch.game holding FTL
 * and ftl.dat is first copied into the app's external files folder, the way a player copies the
 * files there. When GameActivity shows the game it gets a 1920x1080 landscape surface, as its
 * window would hand it. Then the screen's texts (and engine.log, once the engine started) are
 * printed, and a picture of the screen is saved as target/launch.png.
 */
package dev.renvotia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class Launch {

    /** Points the app's native library folder at the built stand-ins, as Android would. */
    static void nativeLibraries(Context ctx) {
        ctx.getApplicationInfo().nativeLibraryDir = new File(System.getProperty("native.dir", "target/native"))
                .getAbsolutePath();
    }

    /** Hands the game's surface over as the window would: created, then sized. True if the
     *  activity shows the game. */
    static boolean handSurface(Activity a, int w, int h) {
        View content = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        if (!(content instanceof SurfaceView)) return false;
        SurfaceHolder holder = ((SurfaceView) content).getHolder();
        for (SurfaceHolder.Callback c : shadowOf((SurfaceView) content).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, w, h);
        }
        return true;
    }

    /** Runs the main thread's queue for a while, so threads started by the screen can post back. */
    static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        nativeLibraries(app);
        String game = System.getProperty("launch.game");
        if (game != null && !game.isEmpty()) {
            File ext = app.getExternalFilesDir(null);
            for (String name : new String[]{"FTL", "ftl.dat", "Info.plist"}) {
                File f = new File(game, name);
                if (f.isFile()) Files.copy(f.toPath(), new File(ext, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        String name = System.getProperty("launch.activity", "GameActivity");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("dev.renvotia." + name);
        Activity a = Robolectric.buildActivity(type).setup().get();
        settle(3000);
        boolean playing = handSurface(a, 1920, 1080);
        settle(2500);

        StringBuilder out = new StringBuilder("== " + name + (playing ? " (game running)" : "") + " ==\n");
        texts(a.getWindow().getDecorView(), out);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            out.append("-- dialog --\n");
            texts(d.getWindow().getDecorView(), out);
        }
        File log = new File(Logs.dir(a), "engine.log");
        if (log.isFile()) out.append("-- engine.log --\n").append(new String(Files.readAllBytes(log.toPath())));
        System.out.println(out);

        View root = d != null && d.isShowing() && d instanceof AlertDialog ? d.getWindow().getDecorView()
                : a.getWindow().getDecorView();
        View screen = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        screen.draw(canvas);
        if (root != screen) {
            canvas.translate((screen.getWidth() - root.getWidth()) / 2f, (screen.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
        }
        File png = new File("target/launch.png");
        try (FileOutputStream o = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).length() > 0)
            out.append(v instanceof android.widget.Button ? "[" + ((TextView) v).getText() + "]"
                    : ((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
}
