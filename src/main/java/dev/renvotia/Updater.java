package dev.renvotia;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Looks for a new release of the port at startup and, if there is one, downloads it and hands it to
 *  Android's installer. Never more than once per launch, never blocking the game, and the player
 *  can switch it off. */
final class Updater
{
	static final String K_CHECK = "check_updates";

	private static final String TAG = "RenvoTia";
	private static final int TIMEOUT_MS = 10000;
	// upper bound for the release answer, so an oversized one can't eat the memory
	private static final int MAX_JSON = 1 << 20;
	// upper bound for the downloaded APK
	private static final long MAX_APK = 512L << 20;
	private static final String ACTION_INSTALL = "dev.renvotia.UPDATE_INSTALLED";
	private static final String K_SKIP = "update_skip";

	// the check runs at most once per launch
	private static boolean sChecked;

	private Updater() {}

	/** Whether this build has an updater at all. */
	static boolean available()
	{
		return true;
	}

	/** Checks for a newer release, at most once a launch, on a thread of its own so the game isn't
	 *  held up. */
	static void check(final GameActivity a)
	{
		// The flag is set before the preference check and any network work, so a disabled, failed
		// or empty check is not repeated while this process lives, even if the activity is
		// recreated.
		if (!available() || sChecked) return;
		sChecked = true;
		SharedPreferences sp = a.getSharedPreferences("renvotia", Context.MODE_PRIVATE);
		// clear whatever the last update left behind
		deleteTree(dir(a));
		if (!sp.getBoolean(K_CHECK, true)) return;

		// This is read on the calling thread. An unreadable version gives "", which newer() never
		// beats, so no offer is made.
		final String mine = version(a);
		new Thread(() -> {
			Release r;
			try { r = latest(); }
			catch (Exception e)
			{
				// no network, no answer, GitHub under weather - all we can do is come back later
				Log.w(TAG, "update: no answer from GitHub (" + e + ")");
				return;
			}
			if (r == null)
			{
				Log.i(TAG, "update: " + BuildInfo.UPDATE_REPO + " has no releases");
				return;
			}
			// This is also false when either version isn't of the form x.y.z.
			if (!newer(r.tag, mine))
			{
				Log.i(TAG, "update: " + mine + " is the latest release");
				return;
			}
			if (r.url == null) { Log.w(TAG, "update: release " + r.tag + " has no .apk"); return; }
			// Skipping matches the exact tag, so any later release is offered again.
			if (r.tag.equals(sp.getString(K_SKIP, null)))
			{
				// the player chose to skip this version
				Log.i(TAG, "update: " + r.tag + " available, skipped by the player");
				return;
			}
			Log.i(TAG, "update: " + r.tag + " available (this is " + mine + ")");
			a.runOnUiThread(() -> offer(a, r, mine));
		}, "updater").start();
	}

	private static final class Release
	{
		String tag;
		String url;
		long size = -1;
		String sha256;
	}

	private static void offer(final GameActivity a, final Release r, String mine)
	{
		// The check thread can finish after the activity has closed.
		if (a.isFinishing() || a.isDestroyed()) return;
		SharedPreferences sp = a.getSharedPreferences("renvotia", Context.MODE_PRIVATE);
		AlertDialog dlg = new AlertDialog.Builder(a)
			.setTitle(R.string.update_title)
			.setMessage(a.getString(R.string.update_body, r.tag, mine))
			.setPositiveButton(R.string.update_now, (d, w) -> download(a, r))
			.setNegativeButton(R.string.update_later, null)
			.setNeutralButton(R.string.update_skip, (d, w) -> sp.edit().putString(K_SKIP, r.tag).apply())
			.setOnDismissListener(d -> a.dialogClosed())
			.create();
		a.showDialog(dlg);
	}

	// ── download ────────────────────────────────────────────────────────────────────────────────

	private static void download(final GameActivity a, final Release r)
	{
		LinearLayout lay = new LinearLayout(a);
		lay.setOrientation(LinearLayout.VERTICAL);
		// This is 24dp in pixels. At density 2.0 it gives 48 px at the sides and 24 px at the top.
		int pad = Math.round(24 * a.getResources().getDisplayMetrics().density);
		lay.setPadding(pad, pad / 2, pad, 0);
		ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
		bar.setMax(1000);
		TextView txt = new TextView(a);
		lay.addView(bar);
		lay.addView(txt);

		// A one-element array lets the button lambda set the flag and the worker read it.
		final boolean[] cancel = { false };
		// The dialog is not cancelable, so only the Cancel button closes it early, and that button
		// also sets the cancel flag.
		AlertDialog dlg = new AlertDialog.Builder(a)
			.setTitle(a.getString(R.string.update_downloading, r.tag))
			.setView(lay)
			.setCancelable(false)
			.setNegativeButton(android.R.string.cancel, (d, w) -> cancel[0] = true)
			.setOnDismissListener(d -> a.dialogClosed())
			.create();
		a.showDialog(dlg);

		final File apk = new File(dir(a), "ftl.apk");
		new Thread(() -> {
			String err = null;
			try
			{
				fetch(r, apk, cancel, (done, total) ->
					a.runOnUiThread(() -> {
						// Progress is in tenths of a percent against setMax(1000). For example, 96
						// MB of 192 MB gives 500. An unknown total (-1) is skipped, which avoids
						// dividing by zero.
						if (total > 0) bar.setProgress((int)(done * 1000 / total));
						// Math.max shows an unknown total as 0 MB, because -1 >> 20 would still be
						// -1.
						txt.setText(String.format(Locale.ROOT, "%d / %d MB", done >> 20, Math.max(total, 0) >> 20));
					}));
				// A cancelled download never reaches the installer. If install throws, the error
				// is shown like a download failure.
				if (!cancel[0]) install(a, apk);
			}
			catch (Exception e)
			{
				Log.e(TAG, "update: download failed", e);
				err = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			final String msg = err;
			a.runOnUiThread(() -> {
				dlg.dismiss();
				// A cancellation closes the dialog quietly, with no error.
				if (msg != null && !cancel[0]) failed(a, msg);
			});
			// only failures and cancellations clean up here; the next launch clears the rest
			if (err != null || cancel[0]) deleteTree(dir(a));
		}, "updater").start();
	}

	private static void failed(GameActivity a, String msg)
	{
		if (a.isFinishing() || a.isDestroyed()) return;
		a.showDialog(new AlertDialog.Builder(a)
			.setTitle(R.string.update_failed_title)
			.setMessage(a.getString(R.string.update_failed_body, msg))
			.setPositiveButton(android.R.string.ok, null)
			.setOnDismissListener(d -> a.dialogClosed())
			.create());
	}

	private interface Progress { void at(long done, long total); }

	private static void fetch(Release r, File out, boolean[] cancel, Progress prog) throws Exception
	{
		// Each download starts from an emptied update directory.
		deleteTree(out.getParentFile());
		out.getParentFile().mkdirs();
		HttpURLConnection c = open(r.url);
		try
		{
			int code = c.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
			MessageDigest dig = MessageDigest.getInstance("SHA-256");
			// The release's own size is preferred over Content-Length. With neither, the total
			// stays -1.
			long total = r.size > 0 ? r.size : c.getContentLengthLong();
			long done = 0, last = 0;
			try (InputStream in = c.getInputStream();
			     OutputStream o = new FileOutputStream(out))
			{
				byte[] buf = new byte[65536];
				int n;
				while ((n = in.read(buf)) > 0)
				{
					// The cancel returns without an error and leaves a partial file, which
					// download() then deletes.
					if (cancel[0]) return;
					o.write(buf, 0, n);
					dig.update(buf, 0, n);
					done += n;
					// The limit is checked after writing, so up to one extra buffer can land on
					// disk before the abort.
					if (done > MAX_APK) throw new IOException("the download is too large");
					// Updates are posted at most every 256 KiB so the UI thread isn't flooded. The
					// call after the loop reports the exact end.
					if (done - last >= 256 * 1024) { last = done; prog.at(done, total); }
				}
			}
			prog.at(done, total);
			// When the size is known, a stream that ends early counts as a failure.
			if (r.size > 0 && done != r.size)
				throw new IOException("download incomplete (" + done + " of " + r.size + " bytes)");
			// GitHub hands over the release's own checksum; verifying against it catches a corrupted
			// transfer before Android's installer gets the chance to.
			if (r.sha256 != null)
			{
				StringBuilder hex = new StringBuilder();
				// Each byte becomes two lowercase hex digits, so 32 bytes give 64 characters. The
				// comparison ignores case.
				for (byte b : dig.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
				if (!hex.toString().equalsIgnoreCase(r.sha256))
					throw new IOException("the download doesn't match the release's checksum");
			}
		}
		finally { c.disconnect(); }
	}

	private static void install(final GameActivity a, File apk) throws IOException
	{
		final Context app = a.getApplicationContext();
		PackageInstaller pi = app.getPackageManager().getPackageInstaller();
		PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(
			PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		sp.setAppPackageName(app.getPackageName());
		sp.setSize(apk.length());
		int id = pi.createSession(sp);
		PackageInstaller.Session s = pi.openSession(id);
		// set once the receiver is registered, so a failed commit can take it back
		BroadcastReceiver waiting = null;
		try
		{
			try (InputStream in = new FileInputStream(apk);
			     OutputStream o = s.openWrite("ftl.apk", 0, apk.length()))
			{
				byte[] buf = new byte[65536];
				int n;
				while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
				// fsync makes sure the written bytes are on disk before commit.
				s.fsync(o);
			}
			BroadcastReceiver rcv = new BroadcastReceiver()
			{
				// set once unregistered, so a later report is ignored
				private boolean done;
				@Override public void onReceive(Context ctx, Intent i)
				{
					if (done) return;
					// STATUS_PENDING_USER_ACTION is not an ending: the broadcast fires again with
					// the real result once the player has confirmed, and needs the receiver waiting
					// for it
					if (i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
					    != PackageInstaller.STATUS_PENDING_USER_ACTION)
					{
						done = true;
						app.unregisterReceiver(this);
					}
					onInstallStatus(a, i);
				}
			};
			IntentFilter f = new IntentFilter(ACTION_INSTALL);
			// not exported: only our own PendingIntent is meant to reach it. Below API 33 the
			// signature permission does that, since only this app's broadcasts hold it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				app.registerReceiver(rcv, f, Context.RECEIVER_NOT_EXPORTED);
			else
				app.registerReceiver(rcv, f, "dev.renvotia.UPDATE_INSTALLED_PERMISSION", null);
			waiting = rcv;
			// Using the session id as the request code keeps each session's PendingIntent apart
			// under FLAG_UPDATE_CURRENT. From API 31 it must be mutable so the installer can add
			// its status extras.
			s.commit(PendingIntent.getBroadcast(app, id,
				new Intent(ACTION_INSTALL).setPackage(app.getPackageName()),
				PendingIntent.FLAG_UPDATE_CURRENT
					| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)).getIntentSender());
			Log.i(TAG, "update: handed " + apk.length() + " bytes to the installer");
		}
		catch (IOException | RuntimeException e)
		{
			// A session that can't be committed is abandoned, and no report will come for it.
			if (waiting != null) app.unregisterReceiver(waiting);
			s.abandon();
			throw e;
		}
		finally { s.close(); }
	}

	private static void onInstallStatus(GameActivity a, Intent i)
	{
		// A missing status counts as a failure.
		int st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
		if (st == PackageInstaller.STATUS_PENDING_USER_ACTION)
		{
			// Android asks the player to confirm the install
			Intent c = i.getParcelableExtra(Intent.EXTRA_INTENT);
			if (c != null)
			{
				// Starting an activity from the application context requires a new task.
				c.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				a.getApplicationContext().startActivity(c);
			}
			return;
		}
		// On success nothing is shown, because the package is being replaced.
		if (st == PackageInstaller.STATUS_SUCCESS) return;
		String msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
		Log.w(TAG, "update: not installed (" + st + ", " + msg + ")");
		if (st == PackageInstaller.STATUS_FAILURE_ABORTED) return;  // the player said no
		if (!a.isFinishing()) failed(a, msg != null ? msg : String.valueOf(st));
	}

	// ── github ──────────────────────────────────────────────────────────────────────────────────

	private static Release latest() throws Exception
	{
		HttpURLConnection c = open("https://api.github.com/repos/" + BuildInfo.UPDATE_REPO + "/releases/latest");
		c.setRequestProperty("Accept", "application/vnd.github+json");
		try
		{
			int code = c.getResponseCode();
			// A null result is logged by check() as no releases.
			if (code == HttpURLConnection.HTTP_NOT_FOUND) return null;   // no releases yet
			if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream())
			{
				byte[] buf = new byte[16384];
				int n;
				while ((n = in.read(buf)) > 0)
				{
					bo.write(buf, 0, n);
					// The size is checked after each write, so at most MAX_JSON plus one 16 KiB
					// read is buffered.
					if (bo.size() > MAX_JSON) throw new IOException("answer too large");
				}
			}
			JSONObject j = new JSONObject(new String(bo.toByteArray(), StandardCharsets.UTF_8));
			Release r = new Release();
			r.tag = j.getString("tag_name");
			JSONArray assets = j.optJSONArray("assets");
			// The first asset whose name ends in .apk wins, ignoring case. If there is none, url
			// stays null.
			for (int k = 0; assets != null && k < assets.length(); k++)
			{
				JSONObject a = assets.getJSONObject(k);
				if (a.optString("name").toLowerCase(Locale.ROOT).endsWith(".apk"))
				{
					r.url = a.getString("browser_download_url");
					// This is -1 when absent. fetch() then falls back to Content-Length and skips
					// the length check.
					r.size = a.optLong("size", -1);
					// "sha256:abc…", when the API sends it; without it the download goes unchecked
					String d = a.optString("digest", "");
					// "sha256:" is 7 characters and the digest is 64 hex characters, 71 in total.
					// substring(7) keeps only the digest.
					if (d.startsWith("sha256:") && d.length() == 71) r.sha256 = d.substring(7);
					break;
				}
			}
			return r;
		}
		finally { c.disconnect(); }
	}

	// ── helpers ─────────────────────────────────────────────────────────────────────────────────

	private static HttpURLConnection open(String spec) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection)new URL(spec).openConnection();
		// only https addresses are fetched
		if (!"https".equals(c.getURL().getProtocol()))
			throw new IOException("not https: " + spec);
		c.setConnectTimeout(TIMEOUT_MS);
		c.setReadTimeout(TIMEOUT_MS);
		c.setInstanceFollowRedirects(true);
		c.setRequestProperty("User-Agent", "ftl-android-updater");
		return c;
	}

	private static int[] parse(String v)
	{
		if (v == null) return null;
		// One leading "v" is dropped, so "v1.2.10" becomes {1, 2, 10}. "1.2" and "1.2.3-beta" give
		// null.
		if (v.startsWith("v")) v = v.substring(1);
		String[] p = v.split("\\.");
		if (p.length != 3) return null;
		try { return new int[]{ Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]) }; }
		catch (NumberFormatException e) { return null; }
	}

	/** Whether r is a higher version than m */
	static boolean newer(String r, String m)
	{
		int[] a = parse(r), b = parse(m);
		if (a == null || b == null) return false;
		for (int i = 0; i < 3; i++)
			if (a[i] != b[i]) return a[i] > b[i];
		return false;
	}

	private static String version(Context a)
	{
		try { return a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName; }
		catch (Exception e) { return ""; }
	}

	private static File dir(Context a) { return new File(a.getCacheDir(), "update"); }

	private static void deleteTree(File f)
	{
		// listFiles gives null for a plain file or a missing path, which ends the recursion. The
		// result of delete is ignored.
		File[] kids = f.listFiles();
		if (kids != null) for (File k : kids) deleteTree(k);
		f.delete();
	}
}
