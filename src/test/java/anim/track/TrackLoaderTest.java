package anim.track;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.chunk.scan.SkipChunkReader;
import archive.big.BigArchive;
import archive.big.IntegerFile;
import Common.BinaryReader;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testdata.ArchiveBuilder;

public class TrackLoaderTest {
   @Rule
   public TemporaryFolder dir = new TemporaryFolder();

   /**
    * The same id serves as the archive key and as the loader's root.
    */
   private static final int SCAN_ID = 0xFD000040;

   @Test
   public void lzoPackedContainerUnpacksToPackedBytes() throws Exception {
      byte[] raw = new byte[600];
      for (int i = 0; i < raw.length; i++) {
         // A repeating 12-byte pattern gives the packer something to compress.
         raw[i] = (byte) (i % 12);
      }
      BigArchive archive = new ArchiveBuilder().add(0x10, new byte[4]).add(0xFE000030, ArchiveBuilder.lzoContainer(raw))
            .open(dir.getRoot(), "lzo");
      assertArrayEquals(raw, archive.readFile(0xFE000030));
   }

   /**
    * A container block that says it stores more bytes than follow is refused, not padded with
    * zeros; the reader it is read with peeks without moving, and once closed holds nothing.
    */
   @Test
   public void shortBlockIsRefusedAndReaderPeeksAndCloses() throws Exception {
      // Two length ints of 8, then only 4 data bytes: fewer than the block claims.
      byte[] cut = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(8).putInt(8).putInt(0x01020304).array();
      assertNull(TrackLoader.decompress(cut));

      BinaryReader reader = new BinaryReader(new byte[] {'a', 'b', 0, 0, 0, (byte) 0x80, 0x3F});
      // A true argument peeks, so the position stays at 0 through the next two reads. The string
      // keeps its terminating zero.
      assertEquals("ab\0", reader.readString(true));
      assertEquals(Byte.valueOf((byte) 'a'), reader.readByte(true));
      assertEquals(Short.valueOf((short) ('b' << 8 | 'a')), reader.readShort(true));
      // A false argument consumes the string and its terminator, moving to 3.
      assertEquals("ab\0", reader.readString(false));
      // The bytes 00 00 80 3F read little-endian are 0x3F800000, which is 1.0f.
      assertEquals(Float.valueOf(1f), reader.readFloat(true));
      assertEquals(Float.valueOf(1f), reader.readFloat(false));
      // At the end a read returns null and leaves the position at 7, the full length.
      assertNull(reader.readBytes(1, false));
      assertEquals(7, reader.getPosition());
      reader.close();
      assertFalse(reader.isOpen());
      assertEquals(0, reader.getLength());
   }

   /**
    * A texture scan list (type 5) queues index chunk 0x50; with 0x50 in the skip list processAll
    * reads none of its bytes, so the stream holds only the two scans.
    */
   @Test
   public void skipListMakesProcessAllSkipItsIds() throws Exception {
      // Sixteen bytes in all; with the skip list the position must reach exactly that.
      byte[] stream = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(8).putInt(0x50).put(".txg".getBytes("ISO-8859-1")).putInt(0).array();
      BigArchive archive = new ArchiveBuilder().add(0x10, new byte[4]).add(SCAN_ID, ArchiveBuilder.container(stream))
            .open(dir.getRoot(), "scan");
      File skip = dir.newFile("skip.spe");
      // The skip file is a single little-endian int, 0x50.
      Files.write(skip.toPath(), ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0x50).array());

      TrackLoader skipping = new TrackLoader(SCAN_ID, archive, new IntegerFile(skip), null, null);
      assertTrue(skipping.decode());
      assertEquals(stream.length, skipping.getBits().getPosition());

      TrackLoader reading = new TrackLoader(SCAN_ID, archive, null, null, null);
      // Without the skip list the same stream must fail; the archive holds no 0x50.
      assertFalse(reading.decode());
   }

   /** A skip chunk read per file (untagged loader) takes an int and a 64-byte name per entry and stops at its end. */
   @Test
   public void perFileSkipChunkReadsItsEntriesToTheEnd() throws Exception {
      // Two entries of a 4-byte int and a 64-byte name: 136 zero bytes.
      byte[] chunk = new byte[2 * (4 + 64)];
      BigArchive archive = new ArchiveBuilder().add(0x10, new byte[4]).add(0x61, chunk).open(dir.getRoot(), "skip");
      TrackLoader loader = new TrackLoader(0x10, archive, null, null, null);
      loader.addEntry(new TrackEntry(0x61, SkipChunkReader.class));

      assertTrue(loader.processAll(false));
      // Position 136 shows that both entries were read and that reading stopped at the chunk's
      // end.
      assertEquals(chunk.length, loader.getBits().getPosition());
   }
}
