package dev.renvotia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/// The modding screen: the mods, each with on/off, reorder and remove, and the folder they can be
/// synced from. "Apply" builds the game from the mods that are on and restarts it. Every job runs on
/// [JOBS] through [job], which drives the screen's one progress bar.
public class ModsActivity extends Activity {

    private static final ExecutorService JOBS = Executors.newSingleThreadExecutor();

    // Request codes for the file picker and the folder picker.
    private static final int REQ_ADD = 1;
    private static final int REQ_FOLDER = 2;

    private static final int GREY = 0xff90a4ae;
    private static final int AMBER = 0xffffcc80;

    private LinearLayout mList;
    private TextView mStatus;
    private Button mApply;
    private Button mAdd;
    private Button mOff;

    // The folder: its name, the line under it, pick and stop; and the progress line and bar of the footer.
    private TextView mFolderName;
    private TextView mFolderText;
    private Button mFolderPick;
    private Button mFolderStop;
    private ProgressBar mProgress;
    private TextView mDoing;

    // Running jobs that hold the screen busy, whether a copy is reporting progress, and the last folder sync's note.
    private int mJobs;
    private boolean mCopying;
    private String mFolderError;

    private List<Mods.Mod> mMods;
    private List<String> mApplied;

    /// Whether a job holds the screen, so the controls that would start another are disabled.
    private boolean busy() {
        return mJobs > 0 || mCopying;
    }

    /// Open the picker — several files at a time.
    private void pick() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(i, REQ_ADD);
    }

    /// Open the folder picker at the current folder, so "Change…" lands where you are.
    private void pickFolder() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        Uri current = Mods.folder(this);
        if (current != null) i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, current);
        startActivityForResult(i, REQ_FOLDER);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker returns no data, so both pickers stop here.
        if (result != RESULT_OK || data == null) return;
        if (request == REQ_FOLDER) {
            useFolder(data.getData());
            return;
        }
        if (request != REQ_ADD) return;

        // Several can be picked at once; they come as clip data, a single one as the data.
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        add(uris);
    }

    /// What adding a batch of files came to: the mods added and updated, the errors, and the game's own
    /// archive if one turned up among them.
    private static final class Outcome {
        Uri game;
        final List<String> added = new ArrayList<>();
        final List<String> updated = new ArrayList<>();
        final StringBuilder errors = new StringBuilder();
    }

    private void add(List<Uri> uris) {
        job(true, () -> {
            Outcome out = new Outcome();
            for (Uri u : uris) {
                try {
                    Mods.Added a = Mods.add(this, u, this::progress);
                    out.added.addAll(a.added);
                    out.updated.addAll(a.updated);
                } catch (Mods.GameArchiveException g) {
                    // When several game archives are picked, the last one is kept. Any mod results
                    // in the batch are then dropped and the import goes ahead.
                    out.game = u;
                } catch (Exception e) {
                    // One bad file does not stop the rest; its message is collected for one report.
                    out.errors.append(e.getMessage()).append('\n');
                }
            }
            return out;
        }, (out, error) -> {
            if (error != null) { error(message(error)); return; }
            if (out.game != null) { importGame(out.game); return; }
            StringBuilder msg = new StringBuilder();
            if (out.added.size() == 1) msg.append(getString(R.string.mods_added_one, out.added.get(0)));
            else if (out.added.size() > 1)
                msg.append(getString(R.string.mods_added_many, out.added.size()));
            if (!out.updated.isEmpty()) {
                // Added and updated share one line, separated by a space. Errors go under them
                // after a blank line.
                if (msg.length() > 0) msg.append(' ');
                msg.append(getString(R.string.mods_updated, String.join(", ", out.updated)));
            }
            if (out.errors.length() > 0) {
                if (msg.length() > 0) msg.append("\n\n");
                // The collected errors end in a newline, which trim removes. With errors,
                // everything is shown in a dialog instead of a toast.
                error(msg.append(out.errors.toString().trim()).toString());
            } else if (msg.length() > 0) {
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /// A file opened with or shared to this screen.
    private void handleIncoming(Intent intent) {
        Uri incoming = null;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            incoming = intent.getData();
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            incoming = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (incoming == null) return;
        // The game's own archive goes to the importer; anything else is added as a mod.
        if (Mods.isIpa(this, incoming)) {
            importGame(incoming);
            return;
        }
        add(Collections.singletonList(incoming));
    }

    /// Hand the game's archive to [GameActivity] to import, unless a game is already installed.
    private void importGame(Uri game) {
        if (Importer.isInstalled(this)) {
            error(getString(R.string.mods_game_already));
            return;
        }
        Intent open = new Intent(Intent.ACTION_VIEW, game, this, GameActivity.class);
        // The read grant on the archive is passed on to GameActivity, which is started in its own
        // task.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(open);
        finish();
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Logs.installCrashHandler(this);

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        body.setPadding(pad, dp(12), pad, dp(8));

        TextView title = new TextView(this);
        title.setText(R.string.mods_title);
        title.setTextSize(22f);
        title.setTextColor(0xffeceff1);
        title.setPadding(0, dp(8), 0, dp(4));
        body.addView(title);

        TextView about = new TextView(this);
        about.setText(getString(R.string.mods_about) + "\n\n"
                      + (Importer.isOtherBuild(this)
                         ? getString(R.string.mods_about_other_build, Importer.describeCopy(this))
                         : getString(SettingsActivity.hyperspaceLib(this) != null
                                     ? R.string.mods_about_hs : R.string.mods_about_no_hs)));
        about.setTextSize(14f);
        about.setTextColor(GREY);
        about.setLineSpacing(0, 1.15f);
        body.addView(about);

        mStatus = new TextView(this);
        mStatus.setTextSize(15f);
        mStatus.setTextColor(0xff80cbc4);
        mStatus.setTypeface(Typeface.DEFAULT_BOLD);
        mStatus.setPadding(0, dp(16), 0, dp(4));
        body.addView(mStatus);

        mList = new LinearLayout(this);
        mList.setOrientation(LinearLayout.VERTICAL);
        body.addView(mList);

        // The folder, below the mod list it feeds.
        TextView folderTitle = new TextView(this);
        folderTitle.setText(R.string.mods_folder);
        folderTitle.setTextSize(14f);
        folderTitle.setTypeface(Typeface.DEFAULT_BOLD);
        folderTitle.setTextColor(0xff80cbc4);
        folderTitle.setPadding(0, dp(20), 0, dp(4));
        body.addView(folderTitle);

        mFolderName = new TextView(this);
        mFolderName.setTextSize(15f);
        mFolderName.setTextColor(0xffeceff1);
        body.addView(mFolderName);

        mFolderText = new TextView(this);
        mFolderText.setTextSize(14f);
        mFolderText.setLineSpacing(0, 1.15f);
        body.addView(mFolderText);

        LinearLayout folderRow = new LinearLayout(this);
        folderRow.setOrientation(LinearLayout.HORIZONTAL);
        folderRow.setPadding(0, dp(8), 0, 0);
        mFolderPick = button(folderRow, R.string.mods_folder_choose, v -> pickFolder());
        mFolderStop = button(folderRow, R.string.mods_folder_stop, v -> confirmStopFolder());
        body.addView(folderRow);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);

        LinearLayout footer = new LinearLayout(this);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(pad, 0, pad, dp(12));

        // What is running and how far along: one line of text over a bar.
        mDoing = new TextView(this);
        mDoing.setTextSize(14f);
        mDoing.setTextColor(GREY);
        mDoing.setPadding(0, dp(8), 0, 0);
        footer.addView(mDoing);

        mProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        mProgress.setMax(1000);
        footer.addView(mProgress);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(8), 0, 0);
        mAdd = button(row, R.string.mods_add, v -> pick());
        mApply = button(row, R.string.mods_apply, v -> checkRun(this::apply));
        mOff = button(row, R.string.mods_turn_off, v -> confirmOff());
        for (Button b : new Button[]{mAdd, mApply, mOff}) {
            // button() gave each button LinearLayout params, so this cast holds. Width 0 with
            // weight 1 splits the row into three equal parts.
            LinearLayout.LayoutParams wide = (LinearLayout.LayoutParams) b.getLayoutParams();
            wide.width = 0;
            wide.weight = 1f;
        }
        footer.addView(row);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);
        // Height 0 with weight 1 lets the scroll take all the space left over, which keeps the
        // footer pinned at the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                           0, 1f));
        root.addView(footer);
        setContentView(root);

        // The views must exist before handleIncoming, because its job calls refresh.
        refresh();
        // Only on first creation, so a recreated screen does not take the same file in again.
        if (saved == null) handleIncoming(getIntent());
    }

    /// A file opened or shared while the screen is already open.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that getIntent returns this newest intent rather than the one the screen was
        // created with.
        setIntent(intent);
        handleIncoming(intent);
    }

    /// Re-sync the folder each time the screen comes back; a failure becomes the folder's line.
    @Override
    protected void onResume() {
        super.onResume();
        if (Mods.folder(this) != null)
            job(false, () -> Mods.syncFolder(this, this::progress),
                (note, error) -> mFolderError = error != null ? message(error) : note);
    }

    /// Rebuild the list and every control from the stored mod state.
    private void refresh() {
        // Job callbacks can arrive after the screen is gone, and then there is nothing to draw
        // into.
        if (isDestroyed()) return;
        // Read once, so the list and the buttons agree about being busy.
        boolean busy = busy();
        // progress() compares against this to decide whether a full refresh is needed.
        mShownBusy = busy;
        mMods = Mods.load(this);
        mApplied = Mods.applied(this);

        mList.removeAllViews();
        if (mMods.isEmpty()) {
            TextView none = new TextView(this);
            none.setText(R.string.mods_none);
            none.setTextSize(15f);
            none.setTextColor(0xffcfd8dc);
            none.setPadding(0, dp(8), 0, dp(8));
            mList.addView(none);
        }
        boolean changedApplied = false;
        for (int i = 0; i < mMods.size(); i++) {
            mList.addView(row(i));
            Mods.Mod m = mMods.get(i);
            // An applied mod that changed since — Apply is what puts the new copy in.
            if (m.on && m.changed && mApplied.contains(m.file)) changedApplied = true;
        }

        // Apply is due when the applied set differs from the wanted one, or an applied mod changed.
        boolean stale = !mApplied.equals(wanted()) || changedApplied;
        if (mApplied.isEmpty()) {
            mStatus.setText(stale ? R.string.mods_status_pending : R.string.mods_status_off);
        } else {
            mStatus.setText(getResources().getQuantityString(
                    stale ? R.plurals.mods_status_on_pending : R.plurals.mods_status_on,
                    mApplied.size(), mApplied.size()));
        }
        mApply.setEnabled(!busy && stale);
        mOff.setEnabled(!busy && !mApplied.isEmpty());
        mAdd.setEnabled(!busy);

        Uri folder = Mods.folder(this);
        mFolderName.setVisibility(folder != null ? View.VISIBLE : View.GONE);
        if (folder != null) mFolderName.setText(Mods.folderName(this, folder));

        // The line under the name: the last sync's note if there is one, otherwise what the folder is for.
        mFolderText.setText(folder == null ? getString(R.string.mods_folder_none)
                            : mFolderError != null ? mFolderError : getString(R.string.mods_folder_about));
        // Amber marks only a sync note. The default texts stay grey.
        mFolderText.setTextColor(folder != null && mFolderError != null ? AMBER : GREY);
        mFolderPick.setText(folder == null ? R.string.mods_folder_choose : R.string.mods_folder_change);
        mFolderStop.setVisibility(folder != null ? View.VISIBLE : View.GONE);
        mFolderPick.setEnabled(!busy);
        mFolderStop.setEnabled(!busy);

        mProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
        mDoing.setVisibility(busy && mDoing.length() > 0 ? View.VISIBLE : View.GONE);
        // With the screen idle, the line is cleared and the bar reset to indeterminate. The next
        // job shows an open-ended bar until its first count arrives.
        if (!busy) {
            mDoing.setText("");
            mProgress.setIndeterminate(true);
        }
    }

    /// One mod's row: the switch with the name and a note under it, and a more-menu for reordering
    /// and removing. Toggling runs [Mods#setOn] as a job, off the UI thread.
    private View row(int i) {
        Mods.Mod m = mMods.get(i);
        LinearLayout line = new LinearLayout(this);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);

        CheckBox box = new CheckBox(this);
        box.setChecked(m.on);
        SpannableStringBuilder text = new SpannableStringBuilder(m.file);
        if (m.problem != null) {
            // A mod with a problem shows the problem in amber instead of its details.
            note(text, m.problem, AMBER);
        } else {
            // Size and date in grey; an amber line when an applied mod has changed since.
            note(text, details(m),GREY);
            if (m.on && m.changed && mApplied.contains(m.file)) note(text, getString(R.string.mods_changed), AMBER);
        }
        box.setText(text);
        box.setTextSize(16f);
        box.setTextColor(0xffeceff1);
        box.setPadding(box.getPaddingLeft(), dp(6), box.getPaddingRight(), dp(6));
        box.setEnabled(!busy() && m.problem == null);
        // The listener is set after setChecked, so showing the stored state does not start a job.
        // The job's own refresh then rebuilds this row from the stored state.
        box.setOnCheckedChangeListener((b, on) -> job(false, () -> {
            Mods.setOn(this, m.file, on);
            return null;
        }, null));
        line.addView(box, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // The menu only where it has something to offer: a move with more than one mod, or removing a
        // mod that is not from the folder.
        if (m.problem == null && (mMods.size() > 1 || m.from == null)) {
            ImageButton more = new ImageButton(this);
            more.setImageResource(android.R.drawable.ic_menu_more);
            more.setBackgroundColor(0);
            more.setContentDescription(getString(R.string.mods_more));
            more.setEnabled(!busy());
            // The index i is captured here. It stays valid because every change rebuilds the rows
            // through refresh.
            more.setOnClickListener(v -> menu(v, i));
            line.addView(more);
        }
        return line;
    }

    private void menu(View anchor, int i) {
        Mods.Mod m = mMods.get(i);
        PopupMenu menu = new PopupMenu(this, anchor);
        // Item ids: 1 moves up, 2 moves down, 3 removes. Up is sent as -1.
        if (i > 0) menu.getMenu().add(0, 1, 0, R.string.mods_up);
        if (i < mMods.size() - 1) menu.getMenu().add(0, 2, 0, R.string.mods_down);
        // A folder mod is not offered for removal: it is removed by removing its file from the folder.
        if (m.from == null)
            menu.getMenu().add(0, 3, 0, R.string.mods_remove);
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1 || item.getItemId() == 2)
                job(false, () -> { Mods.move(this, m.file, item.getItemId() == 1 ? -1 : 1); return null; }, null);
            else confirmRemove(m.file);
            return true;
        });
        menu.show();
    }

    private void confirmRemove(String file) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.mods_remove)
                .setMessage(getString(R.string.mods_remove_confirm, file))
                .setPositiveButton(R.string.mods_remove, (d, w) ->
                        job(false, () -> { Mods.remove(this, file); return null; }, null))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /// Sync the folder, rebuild the game from what is switched on, and restart into it.
    private void apply() {
        job(true, () -> {
            // Syncs first, then loads the mods afresh rather than using mMods, so mods the sync
            // just added or dropped are part of what is built.
            Mods.syncFolder(this, this::progress);
            Mods.apply(this, Mods.load(this), this::progress);
            return null;
        }, (r, error) -> {
            if (error != null) { error(getString(R.string.mods_apply_failed, message(error))); return; }
            restart();
        });
    }

    private void confirmOff() {
        // With a run in progress, the run dialog serves as the confirmation, so only one dialog is
        // shown.
        if (SaveTransfer.hasRun(this)) {
            checkRun(this::turnOff);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.mods_turn_off)
                .setMessage(R.string.mods_turn_off_confirm)
                .setPositiveButton(R.string.mods_restart, (d, w) -> turnOff())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void turnOff() {
        // This runs on the UI thread, not as a job, because the process is killed straight after.
        Mods.turnOff(this);
        restart();
    }

    /// With a run in progress, ask first whether to set it aside or keep it, then go on with [then].
    private void checkRun(Runnable then) {
        if (!SaveTransfer.hasRun(this)) { then.run(); return; }
        new AlertDialog.Builder(this)
                .setTitle(R.string.mods_run_title)
                .setMessage(R.string.mods_run_body)
                .setPositiveButton(R.string.mods_run_aside, (d, w) -> {
                    try {
                        SaveTransfer.setRunAside(this);
                    } catch (Exception e) {
                        // Setting the run aside failed: say so and go no further.
                        error(e.getMessage());
                        return;
                    }
                    then.run();
                })
                .setNeutralButton(R.string.mods_run_keep, (d, w) -> then.run())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /// A mod's footnote: its size, and when it was added or last updated.
    private String details(Mods.Mod m) {
        String size = size(Mods.size(this, m.file));
        String date = DateUtils.formatDateTime(this, m.updated,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
        // `updated` starts at `added`, so a difference means the mod has been updated since.
        boolean updated = m.updated != m.added;
        if (m.from != null)
            return getString(updated ? R.string.mods_row_folder_updated : R.string.mods_row_folder_added,
                             size, date);
        return getString(updated ? R.string.mods_row_updated : R.string.mods_row_added, size, date);
    }

    /// Append a smaller line in the given colour under the name.
    private static void note(SpannableStringBuilder text, String line, int colour) {
        text.append('\n');
        int at = text.length();
        text.append(line);
        // The spans are exclusive at both ends, so a later note appended after this one does not
        // take on its size or colour.
        text.setSpan(new RelativeSizeSpan(0.85f), at, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(colour), at, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static String size(long bytes) {
        // Below 1 MiB the size is shown in whole KB, rounded down but at least 1: 300 bytes gives
        // "1 KB" and 5000 bytes gives "4 KB".
        if (bytes < (1 << 20)) return Math.max(1, bytes >> 10) + " KB";
        // 1.048576e6 is 2^20, so 3,145,728 bytes gives "3.0 MB". Locale.ROOT keeps the decimal
        // point a dot.
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1.048576e6);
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

    /// The folder was picked: persist the grant, take it as the folder, and sync what is in it.
    private void useFolder(Uri folder) {
        if (folder == null) return;
        try {
            // Only a persisted grant lets the folder be read again after a restart. Without it the
            // folder is not set at all.
            getContentResolver().takePersistableUriPermission(folder,
                                                              Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            error(message(e));
            return;
        }
        // Cleared first, so a note from the old folder is not shown while the new one syncs.
        mFolderError = null;
        job(true, () -> {
            Mods.setFolder(this, folder);
            return Mods.syncFolder(this, this::progress);
        }, (note, error) -> {
            // The sync's note, or its failure, becomes the folder's line; a failure is also shown
            // in a dialog.
            mFolderError = error != null ? message(error) : note;
            if (error != null) error(message(error));
        });
    }

    private void confirmStopFolder() {
        // Nothing to stop when no folder is set.
        Uri folder = Mods.folder(this);
        if (folder == null) return;
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.mods_folder_stop_confirm, Mods.folderName(this, folder)))
                .setPositiveButton(R.string.mods_folder_stop, (d, w) -> job(false, () -> {
                    Mods.setFolder(this, null);
                    return null;
                }, (r, error) -> {
                    mFolderError = null;
                    // The line is cleared whether or not stopping the folder succeeded.
                    if (error != null) error(message(error));
                }))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /// The names of the mods that are on — what Apply builds from, where [#mApplied] is what it did.
    /// They differ whenever a switch has been flipped and not yet applied.
    private List<String> wanted() {
        List<String> wanted = new ArrayList<>();
        for (Mods.Mod m : mMods) if (m.on) wanted.add(m.file);
        return wanted;
    }

    /// Run [work] on the job thread, with the screen still usable meanwhile. With [busy] the screen
    /// counts as busy until it is done. [then] runs on the UI thread with the result or the exception.
    private <T> void job(boolean busy, Work<T> work, Done<T> then) {
        if (busy) {
            // Counted and refreshed before the work is queued, so the controls are already
            // disabled when the click handler returns.
            mJobs++;
            refresh();
        }
        // JOBS has a single thread, so jobs run one at a time in the order they were started. A
        // toggle followed by Apply is therefore applied with the toggle already stored. The
        // executor is static, so it outlives a recreated screen.
        JOBS.execute(() -> {
            // Cleared at the start of each job, so a job whose first progress line matches the
            // last one of the job before still gets it posted.
            mShownWhat = null;
            T result = null;
            Exception error = null;
            // Whatever is thrown, something must come back: with [busy] held, a lost job is a progress
            // bar pinned on for the rest of the run, and nothing left that can release it. A null
            // [then] means the caller has nothing to add: a failure is still told.
            try {
                result = work.run();
            } catch (Exception e) {
                error = e;
            }
            T finalResult = result;
            Exception finalError = error;
            runOnUiThread(() -> {
                // mCopying is cleared when any job ends, including one that never reported
                // progress.
                if (busy) mJobs--;
                // Because one job runs at a time, clearing this here cannot cut short another
                // job's progress.
                mCopying = false;
                if (then != null) then.done(finalResult, finalError);
                else if (finalError != null) error(message(finalError));
                refresh();
            });
        });
    }

    /// Off the UI thread, one result back — or the exception it threw.
    private interface Work<T> { T run() throws Exception; }

    /// Back on the UI thread, with the result and whatever was thrown.
    private interface Done<T> { void done(T result, Exception error); }

    /// The progress line last shown, so a repeat of it is swallowed rather than queueing another
    /// UI-thread hop; and whether the last refresh showed the screen busy.
    private String mShownWhat;
    private int mShownPercent;
    private boolean mShownBusy;

    /// Where in its pass a job is; called from the job thread.
    private void progress(String what, int done, int total) {
        // The multiply is done in long so a large done count cannot overflow int. For example, 3
        // of 8 gives 37, and a total of 0 or less gives 0 with an indeterminate bar.
        int percent = total > 0 ? (int) (done * 100L / total) : 0;
        if (what.equals(mShownWhat) && percent == mShownPercent) return;
        mShownWhat = what;
        mShownPercent = percent;
        runOnUiThread(() -> {
            // Progress means a copy is running, even for a job that did not mark the screen busy.
            mCopying = true;
            mDoing.setText(what);
            mProgress.setIndeterminate(total <= 0);
            // The bar's max is 1000, so 37 percent draws 370. The floor of 10 keeps a sliver
            // showing at 0 percent.
            mProgress.setProgress(Math.max(percent * 10, 10));
            // A full refresh only when the screen is not yet shown busy; otherwise just the line.
            if (!mShownBusy) refresh(); else mDoing.setVisibility(View.VISIBLE);
        });
    }

    private void error(String message) {
        if (isDestroyed()) return;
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

    /// Start the game afresh in a new task and end this process, so the changed game is loaded.
    private void restart() {
        Intent launch = new Intent(this, GameActivity.class);
        // CLEAR_TASK together with NEW_TASK drops the existing task. finishAffinity then ends this
        // screen's activities before the process is killed.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(launch);
        finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
