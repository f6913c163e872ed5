package archive.big;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testdata.ArchiveBuilder;

public class BigArchiveTest {
   @Rule
   public TemporaryFolder dir = new TemporaryFolder();

   /**
    * Each seed gives distinct content, wrapping at 256: bytes(3, 7) is 1, 8, 15.
    */
   private static byte[] bytes(int n, int seed) {
      byte[] b = new byte[n];
      for (int i = 0; i < n; i++) {
         b[i] = (byte) (i * seed + 1);
      }
      return b;
   }

   /**
    * Entries are read by id from one part, two parts (B across the cut), three parts (B across both
    * cuts) and three parts where A spans the first cut and B starts in the short middle part and runs
    * on into the longer last one.
    */
   @Test
   public void entriesAcrossPartCutsReadById() throws Exception {
      byte[] a = bytes(40, 3), b = bytes(300, 7), c = bytes(50, 11);
      ArchiveBuilder builder = new ArchiveBuilder().add(0x20, a).add(0x21, b).add(0x22, c);
      long inB = builder.offsetOf(0x21);
      // Cuts: none; 100 into B; 20 and 150 into B; 20 before B (inside A) and 30 into B, which
      // leaves a 50-byte middle part.
      long[][] cutSets = {{}, {inB + 100}, {inB + 20, inB + 150}, {inB - 20, inB + 30}};
      for (int k = 0; k < cutSets.length; k++) {
         // A name per cut set keeps one set's part files from overwriting another's.
         BigArchive archive = builder.open(dir.getRoot(), "w" + k, cutSets[k]);
         assertTrue(archive.isOpen());
         // C sits in the last part: reading it first leaves that part's stream past B's bytes.
         assertArrayEquals(c, archive.readFile(0x22));
         assertArrayEquals(b, archive.readFile(0x21));
         // A second read of B must return the same bytes, so it cannot depend on where the first
         // read left the stream.
         assertArrayEquals(b, archive.readFile(0x21));
         assertArrayEquals(a, archive.readFile(0x20));
      }
   }

   /** The part files that this process holds open (Linux lists its open files under /proc/self/fd). */
   public static int handlesOn(File... parts) throws Exception {
      int n = 0;
      // This only works on Linux.
      try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
         for (Path fd : fds) {
            for (File part : parts) {
               try {
                  // The links name resolved paths, so the part's path is resolved too, in case the
                  // temporary folder sits behind a symlink.
                  n += Files.readSymbolicLink(fd).equals(part.toPath().toRealPath()) ? 1 : 0;
               } catch (IOException gone) {
                  // a handle closed since it was listed
               }
            }
         }
      }
      return n;
   }

   /** closeFiles releases every part of an open archive, which then refuses reads. */
   @Test
   public void closeReleasesEveryPart() throws Exception {
      ArchiveBuilder builder = new ArchiveBuilder().add(0x20, bytes(40, 3)).add(0x21, bytes(300, 7));
      File[] parts = builder.write(dir.getRoot(), "c", builder.offsetOf(0x21) + 100);
      BigArchive archive = new BigArchive(parts);
      assertArrayEquals(bytes(300, 7), archive.readFile(0x21));
      // One cut gives two parts, and reading B holds both of them open.
      assertEquals(2, handlesOn(parts));
      assertTrue(archive.closeFiles());
      assertEquals(0, handlesOn(parts));
      assertFalse(archive.isOpen());
      assertNull(archive.readFile(0x21));
   }

   /** An open that fails on a corrupt table or on a missing later part leaves no part open. */
   @Test
   public void failedOpenLeavesNoPartOpen() throws Exception {
      ArchiveBuilder builder = new ArchiveBuilder().add(0x20, bytes(40, 3)).add(0x21, bytes(300, 7));
      byte[] image = builder.build();
      image[36] = 0; // fileCount: no sub-FAT record
      File corrupt = dir.newFile("corrupt.bf");
      Files.write(corrupt.toPath(), image);
      BigArchive archive = new BigArchive(corrupt);
      // The constructor must close anything it opened before it failed.
      assertEquals(0, handlesOn(corrupt));
      assertFalse(archive.isOpen());

      // Cuts at B's start and 100 into B make three parts; the third is then swapped for a file
      // that does not exist.
      File[] parts = builder.write(dir.getRoot(), "m", builder.offsetOf(0x21), builder.offsetOf(0x21) + 100);
      File[] missing = {parts[0], parts[1], new File(dir.getRoot(), "m.bf9")};
      archive = new BigArchive(missing);
      // The two existing parts were opened first, so both must have been released.
      assertEquals(0, handlesOn(parts));
      assertFalse(archive.isOpen());
   }

   @Test
   public void fileWithoutBigMagicIsRefused() throws Exception {
      byte[] image = new ArchiveBuilder().add(0x20, bytes(8, 1)).build();
      image[0] = 'X';
      File file = dir.newFile("bad.bf");
      Files.write(file.toPath(), image);
      assertFalse(new BigArchive(file).isOpen());
   }
}
