package dev.renvotia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

/// The settings screen: every option the game reads, the controller and mods screens, moving saves
/// in and out, saving the logs and re-importing the game. Options are written to the preferences
/// as soon as they change; GameActivity pushes them to the engine when it resumes.
public class SettingsActivity extends Activity {

    private static final ExecutorService JOBS = Executors.newSingleThreadExecutor();

    // Request codes for saving the saves, picking saves to bring in, and saving the logs.
    private static final int REQ_EXPORT = 1;
    private static final int REQ_IMPORT = 2;
    private static final int REQ_LOGS = 3;

    private static final int GREY = 0xff90a4ae;

    private SharedPreferences mPrefs;
    private Button mUndo;
    private TextView mFiles;
    private Button mReimport;

    /// The Hyperspace library this build ships, or null when it has none.
    static File hyperspaceLib(Context context) {
        String dir = context.getApplicationInfo().nativeLibraryDir;
        if (dir == null) return null;
        File lib = new File(dir, "libhyperspace.so");
        return lib.isFile() ? lib : null;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Logs.installCrashHandler(this);
        mPrefs = getSharedPreferences("renvotia", MODE_PRIVATE);

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        body.setPadding(pad, dp(12), pad, pad);

        // The title with the way back to the game beside it.
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this);
        title.setText(R.string.settings_title);
        title.setTextSize(22f);
        title.setTextColor(0xffeceff1);
        title.setPadding(0, dp(8), 0, dp(4));
        top.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        button(top, R.string.set_play, v -> play());
        body.addView(top);

        section(body, R.string.set_graphics, 0);
        // 0 renders at the screen's own height; 720 is the game's own 1280x720.
        choice(body, R.string.set_render, R.string.set_render_desc,
               new int[]{R.string.set_render_sharp, R.string.set_render_fast},
               mPrefs.getFloat("render_height", 0f) == 720f ? 1 : 0,
               i -> mPrefs.edit().putFloat("render_height", i == 1 ? 720f : 0f).apply());
        choice(body, R.string.set_magnifier, R.string.set_magnifier_desc,
               new int[]{R.string.set_mag_auto, R.string.set_mag_on, R.string.set_mag_off},
               mPrefs.getInt("magnifier", 0),
               i -> mPrefs.edit().putInt("magnifier", i).apply());
        choice(body, R.string.set_event_text, R.string.set_event_text_desc,
               new int[]{R.string.set_event_text_normal, R.string.set_event_text_large,
                         R.string.set_event_text_larger},
               mPrefs.getInt("event_text", 0),
               i -> mPrefs.edit().putInt("event_text", i).apply());
        flag(body, R.string.set_event_zoom, R.string.set_event_zoom_desc, "event_zoom", false);
        // The engine reads this one as an int, so the switch stores 0 or 1.
        Switch windowZoom = toggle(body, R.string.set_window_zoom, R.string.set_window_zoom_desc,
                                   mPrefs.getInt("window_zoom", 0) != 0);
        windowZoom.setOnCheckedChangeListener((b, on) ->
                mPrefs.edit().putInt("window_zoom", on ? 1 : 0).apply());
        flag(body, R.string.set_minimap, R.string.set_minimap_desc, "minimap", true);

        section(body, R.string.set_touch, 0);
        flag(body, R.string.set_two_finger, R.string.set_two_finger_desc, "two_finger_pause", true);
        flag(body, R.string.set_haptics, R.string.set_haptics_desc, "haptics", true);
        section(body, R.string.set_controls, R.string.set_controls_body);

        section(body, R.string.set_controller, R.string.set_controller_desc);
        button(row(body), R.string.set_pad_map, v -> startActivity(new Intent(this, ControllerActivity.class)));
        flag(body, R.string.set_pad_magnetism, R.string.set_pad_magnetism_desc, "pad_magnetism", true);
        flag(body, R.string.set_pad_rumble, R.string.set_pad_rumble_desc, "pad_rumble", true);
        flag(body, R.string.set_pad_touchpad, R.string.set_pad_touchpad_desc, "pad_touchpad", true);

        flag(body, R.string.set_resume, R.string.set_resume_desc, "resume_run", false);

        section(body, R.string.set_saves, R.string.set_saves_desc);
        LinearLayout savesRow = row(body);
        button(savesRow, R.string.set_export, v -> exportSaves());
        button(savesRow, R.string.set_import, v -> pickSaves());
        mUndo = button(savesRow, R.string.set_undo_import, v -> confirmUndo());

        section(body, R.string.set_mods, R.string.set_mods_desc);
        button(row(body), R.string.set_mods_button, v -> startActivity(new Intent(this, ModsActivity.class)));

        section(body, R.string.set_files, R.string.set_files_desc);
        mFiles = new TextView(this);
        mFiles.setTextSize(15f);
        mFiles.setTextColor(0xffeceff1);
        mFiles.setPadding(0, dp(8), 0, 0);
        body.addView(mFiles);
        mReimport = button(row(body), R.string.set_reimport, v -> confirmReimport());

        if (Updater.available()) {
            section(body, R.string.set_updates, 0);
            flag(body, R.string.set_check_updates, R.string.set_check_updates_desc, Updater.K_CHECK, true);
        }

        section(body, R.string.set_logs, R.string.set_logs_desc);
        button(row(body), R.string.set_save_logs,
               v -> create(Logs.exportName(), REQ_LOGS));

        ScrollView scroll = new ScrollView(this);
        scroll.setFitsSystemWindows(true);
        scroll.addView(body);
        setContentView(scroll);

        // Reading the executable's build is file work, so the line fills in once it is known.
        // With no game imported there is nothing to describe or re-import.
        mFiles.setVisibility(View.GONE);
        mReimport.setVisibility(View.GONE);
        job(() -> {
            if (!Importer.isInstalled(this)) return null;
            return Importer.isOtherBuild(this)
                   ? getString(R.string.set_files_other, Importer.describeCopy(this))
                   : getString(R.string.set_files_ok);
        }, text -> {
            if (text == null) return;
            mFiles.setText(text);
            mFiles.setVisibility(View.VISIBLE);
            mReimport.setVisibility(View.VISIBLE);
        });
    }

    /// Undo is offered only while a backup is there to go back to. The mods screen makes one too
    /// when it sets a run aside, so this is checked each time the screen comes back.
    @Override
    protected void onResume() {
        super.onResume();
        showUndo();
    }

    private void showUndo() {
        mUndo.setVisibility(SaveTransfer.canUndo(this) ? View.VISIBLE : View.GONE);
    }

    /// Back to the game. GameActivity is single-task, so a game under this screen is brought
    /// forward as it is; when it has ended, a new one starts.
    private void play() {
        startActivity(new Intent(this, GameActivity.class));
        finish();
    }

    private void exportSaves() {
        if (!SaveTransfer.hasSaves(this)) {
            error(getString(R.string.saves_nothing));
            return;
        }
        create(SaveTransfer.exportName(), REQ_EXPORT);
    }

    /// Ask where to write a zip, offering [name].
    private void create(String name, int request) {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/zip");
        i.putExtra(Intent.EXTRA_TITLE, name);
        startActivityForResult(i, request);
    }

    /// Saves, settings and zips of them, several at a time; the files are checked when read.
    private void pickSaves() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(i, REQ_IMPORT);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker returns no data.
        if (result != RESULT_OK || data == null) return;
        if (request == REQ_IMPORT) {
            // Several picked files come as clip data, a single one as the data.
            List<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            if (!uris.isEmpty()) job(() -> SaveTransfer.read(this, uris), this::confirmImport);
            return;
        }
        Uri to = data.getData();
        if (to == null) return;
        if (request == REQ_EXPORT) {
            job(() -> { SaveTransfer.exportTo(this, to); return null; },
                r -> Toast.makeText(this, R.string.saves_exported, Toast.LENGTH_SHORT).show());
        } else if (request == REQ_LOGS) {
            job(() -> { Logs.exportTo(this, to); return null; },
                r -> Toast.makeText(this, R.string.logs_saved, Toast.LENGTH_SHORT).show());
        }
    }

    /// The picked files were read: list what they hold and put them in only when the player says so.
    private void confirmImport(Map<String, byte[]> files) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.saves_confirm_title)
                .setMessage(getString(R.string.saves_confirm, SaveTransfer.describe(this, files)))
                .setPositiveButton(R.string.saves_replace, (d, w) ->
                        job(() -> { SaveTransfer.install(this, files); return null; }, r -> showUndo()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void confirmUndo() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.saves_undo_confirm)
                .setPositiveButton(R.string.saves_undo_yes, (d, w) ->
                        job(() -> { SaveTransfer.undoImport(this); return null; }, r -> showUndo()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void confirmReimport() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.set_reimport_confirm)
                .setPositiveButton(R.string.set_reimport_yes, (d, w) -> job(() -> {
                    // The mods were built from the old copy, so they go with it.
                    Importer.deleteRecursive(Importer.gameDir(this));
                    Mods.turnOff(this);
                    return null;
                }, r -> restart()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /// Start the game afresh in a new task and end this process; with no game files it shows the
    /// importer.
    private void restart() {
        Intent launch = new Intent(this, GameActivity.class);
        // CLEAR_TASK together with NEW_TASK drops the existing task. finishAffinity then ends this
        // screen's activities before the process is killed.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(launch);
        finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /// A section's heading, with its description under it when [desc] is not 0.
    private void section(LinearLayout body, int title, int desc) {
        TextView head = new TextView(this);
        head.setText(title);
        head.setTextSize(14f);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setTextColor(0xff80cbc4);
        head.setPadding(0, dp(20), 0, dp(4));
        body.addView(head);
        if (desc != 0) description(body, desc);
    }

    private void description(LinearLayout body, int text) {
        TextView about = new TextView(this);
        about.setText(text);
        about.setTextSize(14f);
        about.setTextColor(GREY);
        about.setLineSpacing(0, 1.15f);
        body.addView(about);
    }

    /// A switch stored as a boolean under [key].
    private void flag(LinearLayout body, int title, int desc, String key, boolean byDefault) {
        Switch s = toggle(body, title, desc, mPrefs.getBoolean(key, byDefault));
        s.setOnCheckedChangeListener((b, on) -> mPrefs.edit().putBoolean(key, on).apply());
    }

    /// A switch showing [checked], with its description under it. The caller sets the listener
    /// afterwards, so showing the stored value writes nothing.
    private Switch toggle(LinearLayout body, int title, int desc, boolean checked) {
        Switch s = labelled(body, new Switch(this), title, desc);
        s.setChecked(checked);
        return s;
    }

    /// [view] with [title] on it, added with its description under it.
    private <V extends TextView> V labelled(LinearLayout body, V view, int title, int desc) {
        view.setText(title);
        view.setTextSize(16f);
        view.setTextColor(0xffeceff1);
        view.setPadding(0, dp(12), 0, 0);
        body.addView(view);
        description(body, desc);
        return view;
    }

    /// A row of radio buttons, one per label, with [selected] checked; [pick] gets the index picked.
    private void choice(LinearLayout body, int title, int desc, int[] labels, int selected,
                        IntConsumer pick) {
        labelled(body, new TextView(this), title, desc);
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(RadioGroup.HORIZONTAL);
        for (int i = 0; i < labels.length; i++) {
            RadioButton b = new RadioButton(this);
            b.setText(labels[i]);
            b.setTextColor(0xffeceff1);
            b.setPadding(b.getPaddingLeft(), 0, dp(12), 0);
            group.addView(b);
            // Checked once in the group, so the group unchecks it when another is picked.
            if (i == selected) b.setChecked(true);
            int index = i;
            b.setOnClickListener(v -> pick.accept(index));
        }
        body.addView(group);
    }

    private LinearLayout row(LinearLayout body) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(8), 0, 0);
        body.addView(row);
        return row;
    }

    private Button button(LinearLayout row, int label, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                     LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = dp(8);
        row.addView(b, lp);
        return b;
    }

    /// Run [work] on the job thread, then [then] on the UI thread with its result. A failure is
    /// shown with its message instead.
    private <T> void job(Work<T> work, Done<T> then) {
        // One thread, so an install and an undo started quickly after it run in that order.
        JOBS.execute(() -> {
            T result = null;
            Exception error = null;
            try {
                result = work.run();
            } catch (Exception e) {
                error = e;
            }
            T finalResult = result;
            Exception finalError = error;
            runOnUiThread(() -> {
                // The screen may have closed while the work ran; there is nothing left to show on.
                if (isDestroyed()) return;
                if (finalError != null) error(message(finalError));
                else then.done(finalResult);
            });
        });
    }

    /// Off the UI thread, one result back — or the exception it threw.
    private interface Work<T> { T run() throws Exception; }

    /// Back on the UI thread, with the result.
    private interface Done<T> { void done(T result); }

    private void error(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static String message(Exception e) {
        // Some exceptions carry no message. For those, the class name is shown instead.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private int dp(int value) {
        // The value is rounded to whole pixels. For example, density 2.75 turns dp(20) into 55.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
