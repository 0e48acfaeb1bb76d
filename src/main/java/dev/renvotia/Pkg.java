/*
 * Opens ftl.dat once, checks its header and indexes every entry by name into a case-insensitive
 * map. The file stays open so read can seek to an entry's data later, and callers must close it.
 * ByteBuffer's default big-endian order is used for the header and table. read is synchronized
 * because every read shares one RandomAccessFile and its file position.
 */
package dev.renvotia;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads FTL's ftl.dat package: a header, an entry table and a name table, followed by the entry
 * data, each entry either stored or deflated.
 */
final class Pkg implements Closeable {

  private static final int MAGIC = 0x504B470A;       // "PKG\n"
  /**
   * The header is 16 bytes: magic, two shorts for header size and entry size, then entry count and
   * name table length.
   */
  private static final int HEADER_SIZE = 16;
  /**
   * Each table entry is five ints.
   */
  private static final int ENTRY_SIZE = 20;

  private static final class Entry {
    /**
     * size is the stored byte count read from disk; len is only used to size the output buffer.
     */
    final String name; final long off; final int size, len; final boolean deflated;

    Entry(String name, long off, int size, int len, boolean deflated) {
      this.name = name; this.off = off; this.size = size; this.len = len; this.deflated = deflated;
    }
  }

  private final RandomAccessFile mFile;
  // entry names are looked up without regard to case
  private final Map<String, Entry> mEntries = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  Pkg(File f) throws IOException {
    mFile = new RandomAccessFile(f, "r");
    try {
      byte[] h = new byte[HEADER_SIZE];
      mFile.readFully(h);
      ByteBuffer b = ByteBuffer.wrap(h);
      if (b.getInt() != MAGIC)
        throw new IOException("ftl.dat isn't in the expected format");
      int headerSize = b.getShort(), entrySize = b.getShort();
      if (headerSize != HEADER_SIZE || entrySize != ENTRY_SIZE)
        throw new IOException("ftl.dat isn't in the expected format");
      int count = b.getInt(), nameLen = b.getInt();
      // The entry table directly follows the header, and the name table directly follows the entry
      // table.
      byte[] meta = new byte[count * ENTRY_SIZE], names = new byte[nameLen];
      mFile.readFully(meta); mFile.readFully(names);
      ByteBuffer me = ByteBuffer.wrap(meta);
      for (int i = 0; i < count; i++) {
        // The first int of each entry is skipped.
        me.getInt();
        int np = me.getInt(), doff = me.getInt(), size = me.getInt(), len = me.getInt();
        // low 24 bits: name offset; bit 24: deflated
        int p = np & 0x00ffffff;
        // The name runs up to a NUL byte or the end of the name table.
        int e = p;
        while (e < nameLen && names[e] != 0) e++;
        String name = new String(names, p, e - p, StandardCharsets.UTF_8);
        // The offset is read as unsigned so values past 2 GiB stay positive; a later entry with the
        // same name in any case replaces an earlier one.
        mEntries.put(name, new Entry(name,
            doff & 0xFFFF_FFFFL, size, len, ((np >>> 24) & 1) != 0));
      }
    } catch (IOException | RuntimeException e) {
      // No object reaches the caller, so the file is closed here.
      mFile.close();
      throw e;
    }
  }

  @Override public void close() throws IOException { mFile.close(); }

  boolean has(String name) { return mEntries.containsKey(name); }

  /** The entry's name in its own case, or null. */
  String name(String name) { Entry e = mEntries.get(name); return e != null ? e.name : null; }

  /** Entry names starting with a prefix, compared without regard to case. */
  List<String> names(String prefix) {
    List<String> out = new ArrayList<>();
    // Locale.ROOT keeps case folding independent of the device language.
    String p = prefix.toLowerCase(Locale.ROOT);
    for (String n : mEntries.keySet())
      if (n.toLowerCase(Locale.ROOT).startsWith(p)) out.add(n);
    return out;
  }

  /** The uncompressed contents of an entry, or null if there is no such entry. */
  synchronized byte[] read(String name) throws IOException {
    Entry e = mEntries.get(name);
    if (e == null) return null;
    byte[] stored = new byte[e.size];
    mFile.seek(e.off);
    mFile.readFully(stored);
    if (!e.deflated) return stored;
    Inflater inf = new Inflater();
    try {
      inf.setInput(stored);
      // Starts at len bytes, or 64 if len is smaller, and grows as needed.
      ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(e.len, 64));
      byte[] buf = new byte[65536];
      while (!inf.finished()) {
        int n = inf.inflate(buf);
        // Stops when inflate makes no progress and wants more input or a dictionary, returning
        // what was inflated so far.
        if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break;
        out.write(buf, 0, n);
      }
      return out.toByteArray();
    } catch (DataFormatException ex) {
      // Corrupt deflate data surfaces as an IOException naming the entry.
      throw new IOException("ftl.dat: " + name + " is damaged");
    } finally { inf.end(); }
  }
}
