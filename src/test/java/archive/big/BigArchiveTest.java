package archive.big;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testdata.ArchiveBuilder;

public class BigArchiveTest {
   @Rule
   public TemporaryFolder dir = new TemporaryFolder();

   private static byte[] bytes(int n, int seed) {
      byte[] b = new byte[n];
      for (int i = 0; i < n; i++) {
         b[i] = (byte) (i * seed + 1);
      }
      return b;
   }

   /** Entries are read by id from one part, two parts (B across the cut) and three parts (B across both cuts). */
   @Test
   public void entriesAcrossPartCutsReadById() throws Exception {
      byte[] a = bytes(40, 3), b = bytes(300, 7), c = bytes(50, 11);
      ArchiveBuilder builder = new ArchiveBuilder().add(0x20, a).add(0x21, b).add(0x22, c);
      long inB = builder.offsetOf(0x21);
      long[][] cutSets = {{}, {inB + 100}, {inB + 20, inB + 150}};
      for (int k = 0; k < cutSets.length; k++) {
         BigArchive archive = builder.open(dir.getRoot(), "w" + k, cutSets[k]);
         assertTrue(archive.isOpen());
         // C sits in the last part: reading it first leaves that part's stream past B's bytes.
         assertArrayEquals(c, archive.readFile(0x22));
         assertArrayEquals(b, archive.readFile(0x21));
         assertArrayEquals(b, archive.readFile(0x21));
         assertArrayEquals(a, archive.readFile(0x20));
      }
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
