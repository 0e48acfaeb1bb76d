/*
 * Cuts an extra block out of prof.sav when the file doesn't read as a plain profile, and prunes
 * hs..._version.sav files that have no matching profile. repair drives the work. It reads prof.sav
 * whole and asks hyperspacePart for the byte span between the ship list and the vanilla tail. It
 * copies prof.sav and continue.sav aside under the prefix lastPrefix picks, then rewrites prof.sav
 * with that span cut out. Reader walks the little-endian, length-prefixed layout and records
 * overruns in its ok flag instead of throwing. Every write goes through a temp file and a rename,
 * and any exception is logged and swallowed.
 */
package dev.renvotia;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Moves the Hyperspace data that pre-release builds wrote into prof.sav out into an
 * hs..._prof.sav file beside the newest hs..._version.sav, backing up prof.sav and continue.sav
 * under the same prefix first, and removes hs..._version.sav files that have no profile.
 */
final class OldSaves {

  private static final String TAG = "RenvoTia";

  private OldSaves() { }

  /** Whether the rest of the buffer reads as the end of a vanilla profile, with nothing left over. */
  private static boolean gameTailFits(Reader r) {
    // Consumes a fixed run of 24 ints, two score lists, ten ints and up to five groups of int,
    // string, string, int; the tail only matches if this uses up the buffer exactly.
    for (int i = 0; i < 24; i++) r.i32();
    r.scores(r.count());
    r.scores(r.count());
    for (int i = 0; i < 10; i++) r.i32();
    for (int i = 0; i < 5 && r.ok; i++) {
      r.i32(); r.str(); r.str(); r.i32();
    }
    // A short buffer clears ok, and leftover bytes mean more data than a vanilla tail, so either
    // case rejects.
    return r.ok && r.buf.remaining() == 0;
  }

  /** The [start, end) span of Hyperspace's data inside prof.sav, or null if there is none or the
   * file doesn't read as expected. */
  static int[] hyperspacePart(byte[] b) {
    // Parsing starts at byte 8, past a header that isn't read here, and the first count is the
    // number of ship entries.
    Reader r = new Reader(b, 8);
    int n = r.count();
    while (r.ok && n > 0) {
      final String ship = r.str();
      r.i32();
      // Names containing _VICTORY carry three more ints, and skipping them is needed to stay
      // aligned with everything that follows.
      if (ship.contains("_VICTORY")) { r.i32(); r.i32(); r.i32(); }
      n--;
    }
    if (!r.ok) return null;
    // already a plain vanilla profile
    if (gameTailFits(r.copy())) return null;
    // The extra block runs from here through a fixed sequence of string lists, name/int pair lists
    // and nested score lists.
    final int from = r.buf.position();
    for (int m = r.count(); r.ok && m > 0; m--) r.str();
    r.pairs(r.count());
    r.pairs(r.count());
    for (int m = r.count(); r.ok && m > 0; m--) { r.str(); r.pairs(r.count()); }
    r.pairs(r.count());
    for (int m = r.count(); r.ok && m > 0; m--) { r.str(); r.scores(r.count()); }
    r.pairs(r.count());
    final int to = r.buf.position();
    // The span counts only if a vanilla tail follows it exactly; e.g. a ship list ending at 500
    // and a block ending at 900 gives {500, 900}.
    return r.ok && gameTailFits(r.copy()) ? new int[] { from, to } : null;
  }

  /** The prefix of the most recently modified hs..._version.sav, or "hs" if there is none. */
  private static String lastPrefix(File docs) {
    String[] names = docs.list();
    if (names == null) return "hs";
    long newest = Long.MIN_VALUE; String prefix = "hs";
    for (String n : names) {
      if (!n.startsWith("hs") || !n.endsWith("_version.sav")) continue;
      long t = new File(docs, n).lastModified();
      // Because of >=, a tie goes to the later name in list order; for hs3_version.sav, stripping
      // the 12-character suffix leaves hs3.
      if (t >= newest) { newest = t; prefix = n.substring(0, n.length() - "_version.sav".length()); }
    }
    return prefix;
  }

  private static byte[] read(File f) throws IOException {
    try (InputStream in = new FileInputStream(f)) {
      // The whole file is held in memory; a read returning 0 or -1 ends the loop early, and the
      // check below turns that into an error.
      int n = (int) f.length(); byte[] b = new byte[n];
      int got;
      for (got = 0; got < n; ) { int r = in.read(b, got, n - got); if (r <= 0) break; got += r; }
      if (got != n) throw new IOException("Short read of " + f);
      return b;
    }
  }

  static void repair(Context context) {
    try {
      File docs = SaveTransfer.docsDir(context);
      File prof = new File(docs, "prof.sav");
      if (prof.isFile()) {
        byte[] profile = read(prof);
        int[] span = hyperspacePart(profile);
        if (span != null) {
          final String prefix = lastPrefix(docs);
          File keep = new File(docs, prefix + "_prof.sav");
          // An existing backup is never overwritten, so running this again keeps the first copy.
          if (!keep.exists()) write(keep, profile, 0, profile.length);
          File cont = new File(docs, "continue.sav");
          File keepCont = new File(docs, prefix + "_continue.sav");
          if (cont.isFile() && !keepCont.exists()) {
            byte[] c = read(cont);
            write(keepCont, c, 0, c.length);
          }
          // The new profile is the bytes before span[0] followed by the bytes from span[1]; e.g.
          // 1000 bytes with span {500, 900} leaves 600.
          byte[] trimmed = new byte[profile.length - (span[1] - span[0])];
          System.arraycopy(profile, 0, trimmed, 0, span[0]);
          System.arraycopy(profile, span[1], trimmed, span[0], profile.length - span[1]);
          // prof.sav is only rewritten after both backups succeed, so a failure before this point
          // leaves it untouched.
          write(prof, trimmed, 0, trimmed.length);
          Log.i(TAG, "saves: moved Hyperspace's profile out of prof.sav to " + keep.getName());
        }
      }
      // version files with no profile beside them are removed
      String[] names = docs.list();
      if (names == null) return;
      for (String n : names) {
        if (!n.startsWith("hs") || !n.endsWith("_version.sav")) continue;
        String stem = n.substring(0, n.length() - "_version.sav".length());
        // A stem such as hs3 is kept only if hs3_prof.sav exists, and this pass runs even when
        // prof.sav needed no change.
        if (!new File(docs, stem + "_prof.sav").exists()) {
          if (new File(docs, n).delete()) Log.i(TAG, "saves: removed " + n + ", which had no profile");
        }
      }
    } catch (Exception e) {
      Log.w(TAG, "saves: couldn't check for pre-release Hyperspace saves", e);
    }
  }

  /** Writes to a temporary file, syncs it and renames it over the target. */
  private static void write(File f, byte[] b, int off, int len) throws IOException {
    File tmp = new File(f.getPath() + ".tmp");
    try (FileOutputStream out = new FileOutputStream(tmp)) {
      out.write(b, off, len);
      out.getFD().sync();
    }
    // renameTo reports failure by returning false rather than throwing, so it is checked here.
    if (!tmp.renameTo(f)) throw new IOException("Couldn't write " + f);
  }

  /**
   * Callers read on after a failure and test ok once at the end, because i32 and str return 0 or
   * "" instead of throwing.
   */
  private static final class Reader {
    final ByteBuffer buf;
    boolean ok = true;
    Reader(byte[] data, int p) {
      buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
      ((Buffer) buf).position(p);
    }
    Reader copy() {
      // The copy wraps the same array but has its own position, and ok carries over so a failed
      // reader stays failed.
      Reader r = new Reader(buf.array(), buf.position());
      r.ok = ok;
      return r;
    }
    /**
     * Counts outside 0..100000 clear ok and yield 0, so a corrupt length ends the loops that use
     * it.
     */
    int count() { int n = i32(); if (n < 0 || n > 100_000) ok = false; return ok ? n : 0; }
    int i32() {
      if (buf.remaining() < 4) { ok = false; return 0; }
      return buf.getInt();
    }
    void pairs(int n) { while (ok && n-- > 0) { str(); i32(); } }
    void scores(int n) { while (ok && n-- > 0) { str(); str(); for (int i = 0; i < 5; i++) i32(); } }
    /**
     * A string is a byte count followed by that many UTF-8 bytes, with no terminator.
     */
    String str() {
      int n = count();
      if (!ok || buf.remaining() < n) { ok = false; return ""; }
      String s = new String(buf.array(), buf.position(), n, StandardCharsets.UTF_8);
      ((Buffer) buf).position(buf.position() + n);
      return s;
    }
  }
}
