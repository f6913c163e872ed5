package testdata;

import archive.big.BigArchive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import org.anarres.lzo.LzoCompressor1x_1;
import org.anarres.lzo.lzo_uintp;

/**
 * Builds a BIG archive (FORMATS.md §1): a 44-byte header, one sub-FAT record, the FAT, empty name
 * records, the directory terminator, then each entry as [u32 length][bytes] in the order added.
 * Tagged roots (worlds, texture banks, type-4 sound banks, scan lists) must be wrapped with
 * {@link #container} or {@link #lzoContainer} first; type-3 sound banks are stored raw.
 */
public final class ArchiveBuilder {
   private final ArrayList<Integer> ids = new ArrayList<>();
   private final ArrayList<byte[]> entries = new ArrayList<>();
   /**
    * Any version but 37 uses the 84-byte name records.
    */
   private int version = 34;

   /** Adds an entry with this FAT id and payload; returns this builder. */
   public ArchiveBuilder add(int id, byte[] payload) {
      ids.add(id);
      entries.add(payload);
      return this;
   }

   /** Sets the header version (default 34; 37 switches the readers to the HD layouts). */
   public ArchiveBuilder version(int version) {
      this.version = version;
      return this;
   }

   /** Global offset of the length prefix of the entry with this id (to choose a cut inside it). */
   public long offsetOf(int id) {
      long offset = dataStart();
      for (int i = 0; i < ids.size(); i++) {
         if (ids.get(i) == id) {
            return offset;
         }
         offset += 4 + entries.get(i).length;
      }
      throw new IllegalArgumentException("no entry " + Integer.toHexString(id));
   }

   /** The whole archive as one byte array (part files joined). */
   public byte[] build() {
      int n = ids.size();
      int nameSize = version == 37 ? 88 : 84;
      // The FAT follows the 44-byte header and the single 24-byte sub-FAT record, at 68.
      int fatPos = 44 + 24;
      long size = dataStart();
      for (byte[] e : entries) {
         size += 4 + e.length;
      }
      // The whole archive must fit one int-sized array.
      ByteBuffer b = ByteBuffer.allocate((int) size).order(ByteOrder.LITTLE_ENDIAN);
      // The magic and these four ints are the first 20 header bytes; the next line's six ints
      // complete the 44.
      b.put(new byte[] {'B', 'I', 'G', 0}).putInt(version).putInt((int) size).putInt(fatPos).putInt(44);
      b.putInt(0).putInt(0).putInt(0).putInt(n).putInt(1).putInt(-1);
      b.putInt(n).putInt(0).putInt(fatPos).putInt(-1).putInt(0).putInt(0);
      long offset = dataStart();
      for (int i = 0; i < n; i++) {
         // Each FAT entry is 8 bytes: the global offset of the entry's length prefix, then its id.
         b.putInt((int) offset).putInt(ids.get(i));
         offset += 4 + entries.get(i).length;
      }
      // Name records and the 4-byte terminator are left as the zeros allocate gives.
      b.position(b.position() + n * nameSize + 4);
      for (byte[] e : entries) {
         b.putInt(e.length).put(e);
      }
      return b.array();
   }

   /** Writes the archive into dir as name.bf, name.bf1, ... cut at the given global offsets; returns the parts in order. */
   public File[] write(File dir, String name, long... cuts) throws IOException {
      byte[] all = build();
      File[] parts = new File[cuts.length + 1];
      long from = 0;
      for (int i = 0; i < parts.length; i++) {
         // Cuts must ascend. A cut past the end would make copyOfRange pad that part with zeros.
         long to = i < cuts.length ? cuts[i] : all.length;
         parts[i] = new File(dir, name + ".bf" + (i == 0 ? "" : String.valueOf(i)));
         try (FileOutputStream out = new FileOutputStream(parts[i])) {
            out.write(Arrays.copyOfRange(all, (int) from, (int) to));
         }
         from = to;
      }
      return parts;
   }

   /** Writes the archive as by {@link #write} and opens it with BigArchive. */
   public BigArchive open(File dir, String name, long... cuts) throws IOException {
      return new BigArchive(write(dir, name, cuts));
   }

   /** Wraps bytes in a container of one stored block (raw size == stored size), as TrackLoader.decompress reads it. */
   public static byte[] container(byte[] raw) {
      return block(raw.length, raw, raw.length);
   }

   /** Wraps bytes in a container of one LZO1X-packed block; the bytes must pack smaller than they are. */
   public static byte[] lzoContainer(byte[] raw) {
      // This is the LZO1X worst-case output bound, so compress cannot overrun the buffer.
      byte[] packed = new byte[raw.length + raw.length / 16 + 64 + 3];
      lzo_uintp packedLength = new lzo_uintp();
      new LzoCompressor1x_1().compress(raw, 0, raw.length, packed, 0, packedLength);
      // A block whose stored size equals its raw size is read as stored, so packing that does not
      // shrink cannot be told apart.
      if (packedLength.value >= raw.length) {
         throw new IllegalArgumentException("bytes do not pack smaller");
      }
      return block(raw.length, packed, packedLength.value);
   }

   private static byte[] block(int rawSize, byte[] stored, int storedSize) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The 8-byte block head is the raw size, then the stored size, both little-endian.
      ByteBuffer head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(rawSize).putInt(storedSize);
      out.write(head.array(), 0, 8);
      out.write(stored, 0, storedSize);
      return out.toByteArray();
   }

   private long dataStart() {
      // For one entry at version 34: 44 + 24 + 1 * (8 + 84) + 4 = 164.
      return 44 + 24 + ids.size() * (8L + (version == 37 ? 88 : 84)) + 4;
   }
}
