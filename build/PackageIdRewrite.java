/*
 * Rewrites an APK in place so that its resources carry a new package id. Every entry is read into
 * memory first. resources.arsc and compiled XML entries are patched inside their byte arrays, and
 * then the whole archive is written back under the same names and compression methods. chunks
 * walks the nested chunk headers and hands off to type for table type chunks and to value for each
 * typed value. id swaps the top byte of a resource id when it equals FROM. The target id lives in
 * the static field to, so main must set it before any walk.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Build step: aapt (1) always gives the app's resources package id 0x7f, while R.java holds 0x67
 * (the id the plug-in host gives this bundle). This moves every resource of the APK to the given
 * package id: the package chunk of resources.arsc, and each reference to the package in it and in
 * the compiled XML files, found by walking their chunks.
 * <p>
 * Usage: java PackageIdRewrite.java APK 0x67
 */
public class PackageIdRewrite {
  private static final int FROM = 0x7f;
  /**
   * Target package id from the command line. id and the package case of chunks both read it, so
   * main sets it before the first entry is read.
   */
  private static int to;

  public static void main(String[] args) throws Exception {
    File apk = new File(args[0]);
    // Integer.decode accepts hex with a 0x prefix, so "0x67" gives 103; a plain "103" gives the
    // same value.
    to = Integer.decode(args[1]);
    List<ZipEntry> entries = new ArrayList<>();
    List<byte[]> contents = new ArrayList<>();
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(apk))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        // The buffer wraps this same array, so the puts made by chunks change the bytes that are
        // written back later.
        byte[] data = in.readAllBytes();
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // resources.arsc is walked from its first chunk. An .xml entry is walked only when it is
        // longer than one 8-byte header and its first chunk type is 0x0003; text XML fails that
        // check and is copied unchanged.
        if (e.getName().equals("resources.arsc")) {
          chunks(b, 0, data.length);
        } else if (e.getName().endsWith(".xml") && data.length > 8 && b.getShort(0) == 0x0003) {
          chunks(b, 0, data.length);
        }
        entries.add(e);
        contents.add(data);
      }
    }
    // Opening the output truncates the APK, which is why every entry was read into memory before
    // this point.
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
      for (int i = 0; i < entries.size(); i++) {
        byte[] data = contents.get(i);
        // A fresh entry carries only the name and the method, because the old sizes and CRC no
        // longer match the patched data.
        ZipEntry e = new ZipEntry(entries.get(i).getName());
        e.setMethod(entries.get(i).getMethod());
        // ZipOutputStream needs the size, compressed size and CRC of a STORED entry before
        // putNextEntry. For DEFLATED entries it computes them while writing.
        if (e.getMethod() == ZipEntry.STORED) {
          CRC32 crc = new CRC32();
          crc.update(data);
          e.setSize(data.length);
          e.setCompressedSize(data.length);
          e.setCrc(crc.getValue());
        }
        out.putNextEntry(e);
        out.write(data);
        out.closeEntry();
      }
    }
  }

  /** Walks the chunks that lie between start and end. */
  private static void chunks(ByteBuffer b, int start, int end) {
    // Each chunk header is 8 bytes: type (u16), header size (u16) and total size (u32). The loop
    // stops when fewer than 8 bytes remain before end.
    for (int at = start; at + 8 <= end; ) {
      int type = b.getShort(at) & 0xffff;
      int headerSize = b.getShort(at + 2) & 0xffff;
      int size = b.getInt(at + 4);
      switch (type) {
        case 0x0002: // table
        case 0x0003: // xml tree
          // Container chunks: their children start right after their own header and end at the
          // chunk's total size.
          chunks(b, at + headerSize, at + size);
          break;
        case 0x0200: // package
          // The package id is the first field after the 8-byte chunk header. Only FROM is
          // replaced, so a package with another id keeps it, but its children are still walked.
          if (b.getInt(at + 8) == FROM) {
            b.putInt(at + 8, to);
          }
          chunks(b, at + headerSize, at + size);
          break;
        case 0x0201: // type
          type(b, at, headerSize);
          break;
        case 0x0180: // xml resource map: attribute ids
          // The map is an array of 32-bit attribute ids after the header, and each one goes
          // through id. For example, 0x7f010003 becomes 0x67010003 when to is 0x67.
          for (int i = at + headerSize; i + 4 <= at + size; i += 4) {
            b.putInt(i, id(b.getInt(i)));
          }
          break;
        case 0x0102: { // xml start element
          int ext = at + headerSize;
          // These offsets are relative to the attribute extension after the header: first
          // attribute at +8, size of one attribute at +10, count at +12. Each attribute's typed
          // value sits 12 bytes in, after its namespace, name and raw value indices.
          int attrStart = b.getShort(ext + 8) & 0xffff;
          int attrSize = b.getShort(ext + 10) & 0xffff;
          int count = b.getShort(ext + 12) & 0xffff;
          for (int i = 0; i < count; i++) {
            value(b, ext + attrStart + i * attrSize + 12);
          }
          break;
        }
        case 0x0104: // xml cdata
          // The cdata's typed value follows its 4-byte string index after the header.
          value(b, at + headerSize + 4);
          break;
        default:
          break;
      }
      // Moves on to the next sibling chunk. Children were already handled by the recursive calls
      // above.
      at += size;
    }
  }

  /** A type chunk: its entries, simple (one value) or complex (a parent and a map of values). */
  private static void type(ByteBuffer b, int at, int headerSize) {
    // The entry count is at +12 and the start of the entry data at +16, both relative to the
    // chunk. The table of 32-bit entry offsets follows the header.
    int count = b.getInt(at + 12);
    int entriesStart = at + b.getInt(at + 16);
    for (int i = 0; i < count; i++) {
      int offset = b.getInt(at + headerSize + i * 4);
      // An offset of -1 marks an entry that this configuration does not have.
      if (offset == -1) {
        continue;
      }
      int entry = entriesStart + offset;
      int size = b.getShort(entry) & 0xffff;
      int flags = b.getShort(entry + 2) & 0xffff;
      // Flag 0x0001 marks a complex entry. A simple entry has its one value right after the entry
      // header, whose size is the entry's first u16.
      if ((flags & 0x0001) == 0) {
        value(b, entry + size);
      } else {
        // In a complex entry, the parent at +8 is a resource id too, and the map count is at +12.
        // Each 12-byte map holds a name id followed by its value.
        b.putInt(entry + 8, id(b.getInt(entry + 8)));
        int maps = b.getInt(entry + 12);
        for (int m = 0; m < maps; m++) {
          int map = entry + size + m * 12;
          b.putInt(map, id(b.getInt(map)));
          value(b, map + 4);
        }
      }
    }
  }

  /** A Res_value: only references and attributes name a package. */
  private static void value(ByteBuffer b, int at) {
    // The data type is the fourth byte of the value and the data is the 32-bit word at +4. Types
    // 0x01 and 0x02 are the only ones changed here.
    int dataType = b.get(at + 3) & 0xff;
    if (dataType == 0x01 || dataType == 0x02) {
      b.putInt(at + 4, id(b.getInt(at + 4)));
    }
  }

  private static int id(int id) {
    // Only the top byte is replaced; the type and entry bytes are kept. For example, 0x7f020001
    // with to 0x67 gives 0x67020001, while 0x01010000 stays as it is.
    return (id >>> 24) == FROM ? (to << 24) | (id & 0x00ffffff) : id;
  }
}
