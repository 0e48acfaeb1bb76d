package dev.renvotia;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Copies the game files (FTL, ftl.dat and, if present, Info.plist) into
 * internal storage and inspects the installed executable. Every import
 * route ends in finish(), which rejects unusable executables.
 */
final class Importer {

	/** LC_UUID of the supported build, as hex. */
	private static final String SUPPORTED_BUILD = "873d2b34d7073d6bab83267bf4c5bbc0";

	interface Progress {
		void onProgress(String file, long done, long total);
	}

	/** Game directory (internal storage). */
	static File gameDir(Context ctx) {
		return new File(ctx.getFilesDir(), "game");
	}

	/** Is a full game installed? */
	static boolean isInstalled(Context ctx) {
		File dir = gameDir(ctx);
		// The size thresholds reject empty or truncated copies without reading them.
		return new File(dir, "FTL").length() > 1000000
			&& new File(dir, "ftl.dat").length() > 10000000;
	}

	/** Installed version (CFBundleShortVersionString) from Info.plist,
	 *  which may be a binary or an XML plist. */
	static String version(Context ctx) {
		File plist = new File(gameDir(ctx), "Info.plist");
		// Files over 1 MiB are not read, which also keeps the int cast of the length in range.
		if (!plist.isFile() || plist.length() > 1 << 20) return null;
		byte[] data = new byte[(int) plist.length()];
		try (RandomAccessFile in = new RandomAccessFile(plist, "r")) {
			in.readFully(data);
		} catch (IOException e) {
			return null;
		}
		try {
			if (data.length > 40 && new String(data, 0, 8, StandardCharsets.US_ASCII).equals("bplist00")) {
				return binaryPlistString(data, "CFBundleShortVersionString");
			}
		} catch (RuntimeException e) {
			return null;
		}
		// The value is limited to between 1 and 40 characters other than '<'.
		Matcher m = Pattern.compile("<key>CFBundleShortVersionString</key>\\s*<string>([^<]{1,40})</string>").matcher(new String(data, StandardCharsets.UTF_8));
		return m.find() ? m.group(1).trim() : null;
	}

	/** Short description of the installed copy: its version, unless it
	 *  is unknown or 1.6.21, in which case it is called another build. */
	static String describeCopy(Context ctx) {
		String v = version(ctx);
		return v != null && !v.equals("1.6.21") ? ctx.getString(R.string.copy_version, v) : ctx.getString(R.string.copy_other_build);
	}

	/** String value stored under key in a binary plist's root dictionary. */
	private static String binaryPlistString(byte[] data, String key) {
		// Trailer layout is fixed by the bplist00 format. Only ASCII and
		// UTF-16 strings are read; anything else gives null.
		int n = data.length;
		// The bplist00 trailer is the last 32 bytes: offset size, ref size, then three 8-byte
		// big-endian fields. The length check of more than 40 in version() keeps these reads
		// inside the array. Malformed offsets throw and are caught there.
		int offSize = data[n - 26] & 0xff;
		int objRefSize = data[n - 25] & 0xff;
		long numObjects = readBigEndian(data, n - 24, 8);
		long offTableStart = readBigEndian(data, n - 8, 8);
		int topObject = (int) readBigEndian(data, n - 16, 8);
		int rootOffset = (int) readBigEndian(data, (int) offTableStart + topObject * offSize, offSize);
		if ((data[rootOffset] & 0xF0) != 0xD0) return null;
		int[] header = plistLength(data, rootOffset);
		for (int i = 0; i < header[0]; i++) {
			int keyRef = (int) readBigEndian(data, header[1] + i * objRefSize, objRefSize);
			// A dictionary stores all key refs first and then all value refs, so value i sits
			// header[0] refs past key i. With 3 entries and 1-byte refs, key 0 is at header[1] and
			// value 0 is at header[1] + 3.
			int valRef = (int) readBigEndian(data, header[1] + (header[0] + i) * objRefSize, objRefSize);
			if (keyRef >= numObjects || valRef >= numObjects) return null;
			String entryKey = plistString(data, (int) readBigEndian(data, (int) offTableStart + keyRef * offSize, offSize));
			if (key.equals(entryKey)) return plistString(data, (int) readBigEndian(data, (int) offTableStart + valRef * offSize, offSize));
		}
		return null;
	}

	private static long readBigEndian(byte[] data, int off, int len) {
		long value = 0;
		for (int i = 0; i < len; i++) value = (value << 8) | (data[off + i] & 0xff);
		return value;
	}

	/** Plist object header: returns {count, bytesOffset}. */
	private static int[] plistLength(byte[] data, int off) {
		int info = data[off] & 0x0F;
		// A low nibble below 15 is the count itself, so 0xD3 means a 3-entry dictionary whose refs
		// start at off + 1. A nibble of 15 means an int object follows instead. For example, 0x5F
		// 0x10 0x1E gives intLen 1 << 0 = 1 and count 30, with bytes starting at off + 3.
		if (info != 0x0F) return new int[] { info, off + 1 };
		int intLen = 1 << (data[off + 1] & 0x0F);
		return new int[] { (int) readBigEndian(data, off + 2, intLen), off + 2 + intLen };
	}

	private static String plistString(byte[] data, int off) {
		int type = data[off] & 0xF0;
		int[] header = plistLength(data, off);
		if (type == 0x50) return new String(data, header[1], header[0], StandardCharsets.US_ASCII);
		// The count for UTF-16 strings is in 2-byte units, so the byte length is doubled.
		if (type == 0x60) return new String(data, header[1], 2 * header[0], StandardCharsets.UTF_16BE);
		return null;
	}

	/** Build id: the LC_UUID of the installed executable's arm64 slice,
	 *  as hex. Reads the load commands only. */
	static String buildId(Context ctx) {
		try (RandomAccessFile in = new RandomAccessFile(new File(gameDir(ctx), "FTL"), "r")) {
			long arch = arm64Slice(in);
			byte[] cmds = arch < 0 ? null : loadCommands(in, arch);
			if (cmds == null) return null;
			int ncmds = readLittleEndian32(cmds, 0);
			// c + 24 <= length keeps the 8-byte command header and the 16 UUID bytes after it
			// inside the array.
			for (int c = 4, done = 0; done < ncmds && c + 24 <= cmds.length; done++) {
				int cmd = readLittleEndian32(cmds, c);
				int size = readLittleEndian32(cmds, c + 4);
				if (cmd == 0x1B) {
					StringBuilder id = new StringBuilder();
					for (int i = 0; i < 16; i++)
						id.append(Character.forDigit((cmds[c + 8 + i] >> 4) & 0xf, 16))
							.append(Character.forDigit(cmds[c + 8 + i] & 0xf, 16));
					return id.toString();
				}
				// A zero or negative command size would never advance c, so scanning stops there.
				if (size <= 0) return null;
				c += size;
			}
		} catch (IOException e) {}
		return null;
	}

	/** Does the zip entry name the file, either at the top level or
	 *  directly inside a .app directory that is not under __MACOSX? */
	private static boolean isAppFile(String entry, String name) {
		if (entry.equals(name)) return true;
		if (!entry.endsWith("/" + name)) return false;
		// "Payload/FTL.app/FTL" gives the directory "Payload/FTL.app" and matches.
		// "__MACOSX/Payload/FTL.app/FTL" and "FTL.app/Contents/FTL" do not match.
		String dir = entry.substring(0, entry.length() - name.length() - 1);
		return dir.endsWith(".app") && !dir.contains("__MACOSX");
	}

	private static long arm64Slice(RandomAccessFile in) throws IOException {
		// FatHeader in disk (big-endian) order. A file without a fat
		// header is taken as a single slice starting at offset 0.
		// Returns -1 for a fat file without an arm64 slice.
		in.seek(0);
		// RandomAccessFile.readInt is big-endian, which matches the fat header as stored on disk.
		if (in.readInt() != 0xCAFEBABE) return 0;
		int archs = in.readInt();
		long arch = -1;
		for (int i = 0; i < archs; i++) {
			int cputype = in.readInt();
			in.readInt(); // cpusubtype
			int offset = in.readInt();
			in.readInt(); // size
			in.readInt(); // align
			// The fat offset is an unsigned 32-bit value, so it is masked to avoid a negative
			// seek. If several arm64 entries exist, the last one wins.
			if (cputype == 0x100000C) arch = offset & 0xFFFFFFFFL;
		}
		return arch;
	}

	/** Load commands of the slice at arch, prefixed by ncmds (a Mach-O
	 *  slice header is little-endian, whatever the fat header says).
	 *  Null unless that is a 64-bit arm64 binary. */
	private static byte[] loadCommands(RandomAccessFile in, long arch) throws IOException {
		in.seek(arch);
		byte[] header = new byte[32];
		in.readFully(header);
		if (readLittleEndian32(header, 0) != 0xFEEDFACF || readLittleEndian32(header, 4) != 0x100000C) return null;
		int sizeofcmds = readLittleEndian32(header, 20);
		// The 1 MiB cap bounds the allocation below. A negative value comes from a size field
		// whose top bit is set.
		if (sizeofcmds < 0 || sizeofcmds > (1 << 20)) return null; // implausible header
		byte[] cmds = new byte[4 + sizeofcmds];
		// ncmds sits at byte 16 of the 32-byte mach_header_64. Copying it to the front lets
		// callers parse commands from offset 4 of one array.
		System.arraycopy(header, 16, cmds, 0, 4); // ncmds at the front
		in.readFully(cmds, 4, sizeofcmds);
		return cmds;
	}

	/** Inspect just enough of an executable to reject one that cannot
	 *  run: no arm64 slice, not a 64-bit binary, or still FairPlay
	 *  encrypted. Returns the reason, or null if it looks usable. */
	static String checkExecutable(File file) {
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			long arch = arm64Slice(in);
			if (arch < 0) return "The FTL executable has no 64-bit (arm64) code.";
			byte[] cmds = loadCommands(in, arch);
			if (cmds == null) return "The FTL executable isn't a 64-bit iOS binary.";

			int ncmds = readLittleEndian32(cmds, 0);
			for (int c = 4, done = 0; done < ncmds && c + 8 <= cmds.length; done++) {
				int cmd = readLittleEndian32(cmds, c);
				int size = readLittleEndian32(cmds, c + 4);
				// For an encryption-info command, the word at offset 16 is the encryption flag.
				// Nonzero means the slice is still encrypted.
				if (cmd == 0x2C && readLittleEndian32(cmds, c + 16) != 0) {
					return "This FTL executable is still FairPlay-encrypted, so it can't run here. An unencrypted copy of the app is required.";
				}
				// A zero or negative command size would never advance c, so scanning stops there.
				if (size <= 0) break;
				c += size;
			}
		} catch (IOException e) {
			return "Couldn't read the FTL executable: " + e.getMessage();
		}
		return null;
	}

	private static int readLittleEndian32(byte[] data, int offset) {
		// Bytes CF FA ED FE read as 0xFEEDFACF.
		return (data[offset] & 0xff)
			| ((data[offset + 1] & 0xff) << 8)
			| ((data[offset + 2] & 0xff) << 16)
			| ((data[offset + 3] & 0xff) << 24);
	}

	static void deleteRecursive(File f) {
		// listFiles() returns null for a plain file or a missing path, so this also deletes single
		// files. A path that does not exist is a no-op.
		File[] kids = f.listFiles();
		if (kids != null) for (File k : kids) deleteRecursive(k);
		f.delete();
	}

	/** Imports FTL and ftl.dat (and Info.plist, if there) from the app's
	 *  external files directory and deletes them there afterwards.
	 *  False if the two files are not both present. */
	static boolean importFromExternalDir(Context ctx, Progress progress) throws IOException {
		File dir = ctx.getExternalFilesDir(null);
		if (dir == null) return false;
		File f = new File(dir, "FTL");
		File d = new File(dir, "ftl.dat");
		if (!f.isFile() || !d.isFile()) return false;
		File tmp = new File(ctx.getFilesDir(), "import.tmp");
		// Leftovers from an interrupted import are cleared first, so mkdirs() can create a fresh
		// directory.
		deleteRecursive(tmp);
		if (!tmp.mkdirs()) throw new IOException("cannot create " + tmp);
		File plist = new File(dir, "Info.plist");
		copyFile(f, new File(tmp, "FTL"), progress);
		copyFile(d, new File(tmp, "ftl.dat"), progress);
		if (plist.isFile()) copyFile(plist, new File(tmp, "Info.plist"), progress);
		finish(ctx, tmp, gameDir(ctx));
		// The source files are removed only after finish() succeeds. If it throws, they stay for
		// another attempt. A missing Info.plist makes delete() return false, and nothing else
		// happens.
		f.delete();
		d.delete();
		plist.delete();
		return true;
	}

	private static void copyFile(File from, File to, Progress progress) throws IOException {
		try (InputStream in = new FileInputStream(from);
			 OutputStream out = new FileOutputStream(to)) {
			long total = from.length(), done = 0;
			byte[] buf = new byte[65536];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
				done += n;
				progress.onProgress(to.getName(), done, total);
			}
		}
	}

	/** Depth-bounded search of the chosen tree for the directory that
	 *  holds both FTL and ftl.dat. Returns its document id, or null. */
	private static String findAppDir(ContentResolver cr, Uri tree, String dir, int depth) {
		if (childId(cr, tree, dir, "ftl.dat") != null
			&& childId(cr, tree, dir, "FTL") != null) return dir;
		// The current directory is checked before the depth test. Directories down to depth 4 are
		// therefore examined, but only those at depth 0 to 3 are listed. Search is depth-first,
		// and the first hit wins.
		if (depth > 3) return null;
		Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, dir);
		try (Cursor kids = cr.query(uri, new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE }, null, null, null)) {
			while (kids != null && kids.moveToNext()) {
				if (!DocumentsContract.Document.MIME_TYPE_DIR.equals(kids.getString(1))) continue;
				String found = findAppDir(cr, tree, kids.getString(0), depth + 1);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static String childId(ContentResolver cr, Uri tree, String dir, String name) {
		Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, dir);
		try (Cursor kids = cr.query(uri, new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null)) {
			while (kids != null && kids.moveToNext())
				if (name.equals(kids.getString(1))) return kids.getString(0);
		}
		return null;
	}

	/** Copy the game files from a folder chosen through the document tree. */
	static void importTree(Context ctx, Uri tree, Progress progress) throws IOException {
		ContentResolver cr = ctx.getContentResolver();
		String dir = findAppDir(cr, tree, DocumentsContract.getTreeDocumentId(tree), 0);
		if (dir == null) throw new IOException("Couldn't find FTL and ftl.dat in that folder.");
		File tmp = new File(ctx.getFilesDir(), "import.tmp");
		deleteRecursive(tmp);
		if (!tmp.mkdirs()) throw new IOException("cannot create " + tmp);
		for (String name : new String[] { "FTL", "ftl.dat", "Info.plist" }) {
			String id = childId(cr, tree, dir, name);
			if (id == null) {
				// Info.plist is optional, while FTL and ftl.dat are required.
				if (name.equals("Info.plist")) continue;
				throw new IOException("Missing " + name);
			}
			Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, id);
			// The size is -1 when the provider does not report one, and that value is passed on as
			// the progress total.
			long total = querySize(cr, uri), done = 0;
			try (InputStream in = cr.openInputStream(uri); OutputStream out = new FileOutputStream(new File(tmp, name))) {
				byte[] buf = new byte[65536];
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
					done += n;
					progress.onProgress(name, done, total);
				}
			}
		}
		finish(ctx, tmp, gameDir(ctx));
	}

	static long querySize(ContentResolver cr, Uri uri) {
		try (Cursor c = cr.query(uri, new String[] { DocumentsContract.Document.COLUMN_SIZE }, null, null, null)) {
			if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
		} catch (Exception e) {}
		return -1;
	}

	/** Counts the bytes read through it. */
	private static final class CountingStream extends FilterInputStream {
		long count;
		CountingStream(InputStream in) { super(in); }
		@Override public int read() throws IOException {
			int b = super.read();
			// A return of -1 at end of stream adds nothing to the count.
			if (b >= 0) count++;
			return b;
		}
		@Override public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			if (n > 0) count += n;
			return n;
		}
	}

	/** Unpack FTL, ftl.dat and Info.plist from the picked archive, or from
	 *  the bundled game.ipa asset when there is none. */
	static void importArchive(Context ctx, Uri content, Progress progress) throws IOException {
		File out = gameDir(ctx);
		File tmp = new File(ctx.getFilesDir(), "import.tmp");
		deleteRecursive(tmp);
		if (!tmp.mkdirs()) throw new IOException("cannot create " + tmp);
		boolean exe = false, dat = false;
		// Progress reports the compressed bytes read from the archive so far.
		try (InputStream in = content != null ? ctx.getContentResolver().openInputStream(content) : ctx.getAssets().open("game.ipa");
			 CountingStream counter = new CountingStream(new BufferedInputStream(in, 1 << 16));
			 ZipInputStream zin = new ZipInputStream(counter)) {
			byte[] buf = new byte[1 << 16];
			for (ZipEntry ze; (ze = zin.getNextEntry()) != null; ) {
				String name = ze.getName();
				// A later matching entry overwrites the file written from an earlier one.
				String dest = isAppFile(name, "FTL") ? "FTL" : isAppFile(name, "ftl.dat") ? "ftl.dat" : isAppFile(name, "Info.plist") ? "Info.plist" : null;
				if (dest == null) continue;
				try (OutputStream f = new FileOutputStream(new File(tmp, dest))) {
					for (int n; (n = zin.read(buf)) > 0; ) {
						f.write(buf, 0, n);
						// Total is passed as 0 because the compressed length of the archive is not
						// known here.
						progress.onProgress(dest, counter.count, 0);
					}
				}
				exe |= dest.equals("FTL");
				dat |= dest.equals("ftl.dat");
			}
		}
		if (!exe || !dat) throw new IOException("This file doesn't look like FTL for iPad: the files FTL and ftl.dat (from FTL.app) were not found in it.");
		finish(ctx, tmp, out);
	}

	private static void finish(Context ctx, File tmp, File out) throws IOException {
		File exe = new File(tmp, "FTL");
		String problem = checkExecutable(exe);
		if (problem != null) {
			deleteRecursive(tmp);
			throw new IOException(problem);
		}
		// The executable is checked before the old install is deleted, so a rejected import leaves
		// the current game in place. tmp and out are both under getFilesDir(), so the rename stays
		// on one filesystem.
		deleteRecursive(out);
		if (!tmp.renameTo(out)) throw new IOException("cannot move imported files into place");
		// This is reached only after the new files are in place.
		Mods.turnOff(ctx);
	}

	/** Is a build other than the supported one installed? */
	static boolean isOtherBuild(Context ctx) {
		if (!isInstalled(ctx)) return false;
		return !SUPPORTED_BUILD.equals(buildId(ctx));
	}
}
