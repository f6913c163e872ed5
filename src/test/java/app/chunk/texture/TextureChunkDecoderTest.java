package app.chunk.texture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import anim.track.TextureElem;
import anim.track.TrackLoader;
import archive.big.BigArchive;
import archive.big.ResourceIndex;

import Common.ImageConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testdata.ArchiveBuilder;
import testdata.WorldBuilder;

/**
 * A world whose material refers to texture keys T32 and T4, then a texture bank read with the same
 * ResourceIndex (FORMATS.md §5.2): pass 1 headers (T32 type 1, T4 type 7 pointing at raw key RAW
 * and palette blob PAL, RAW type 6), pass 2 the palette, pass 3 T32's 2x2 BGRA pixels, pass 4
 * T4's 4-bit pixels (a type-6 chunk without the signature).
 */
public class TextureChunkDecoderTest {
   @Rule
   public TemporaryFolder dir = new TemporaryFolder();

   /**
    * Both loaders below share one ResourceIndex, so the bank's texture chunks land in the elements
    * the world registered under T32 and T4.
    */
   private static final int BANK = 0xFF800010;
   private static final int T32 = 0x100, T4 = 0x200, RAW = 0x300, PAL = 0x400;

   private final ByteArrayOutputStream out = new ByteArrayOutputStream();

   /**
    * Writes v as four little-endian bytes; write(int) keeps only the low 8 bits, so 0x12345678
    * goes out as 78 56 34 12.
    */
   private void i(int v) {
      out.write(v);
      out.write(v >> 8);
      out.write(v >> 16);
      out.write(v >> 24);
   }

   /**
    * Two little-endian bytes, so 2 goes out as 02 00.
    */
   private void s(int v) {
      out.write(v);
      out.write(v >> 8);
   }

   /** [len] + 32-byte chunk header; signed = the 0xCAD01234 signature, else the type sits in the top nibble. */
   private void header(int len, int type, int depth, int w, int h, boolean signed) {
      // The length counts the 32 header bytes plus any payload after them, so T4's header with its
      // 12 bytes of keys declares 44.
      i(len);
      // Unsigned chunks carry the type in the top nibble instead: type 6 gives 0x60000000.
      i(signed ? 0 : type << 28);
      s(0);
      out.write(type);
      out.write(depth);
      s(w);
      s(h);
      i(0);
      i(0);
      i(signed ? 0xCAD01234 : 0);
      i(signed ? 0x00FF00FF : 0);
      i(signed ? 0xC0DEC0DE : 0);
   }

   /** T4's pixels at this depth code (0x50: 4-bit, 0x40: 8-bit indices). */
   private byte[] bank(int paletteSize, int depth, byte... pixels) {
      header(32, 1, 0, 0, 0, true);
      header(44, 7, 0, 0, 0, true);
      // T4's header payload: the raw pixel key, the palette key and a trailing -1.
      i(RAW);
      i(PAL);
      i(-1);
      header(32, 6, depth, 2, 2, true);
      // Pass 2: a byte-count prefix, then 4-byte entries, so 64 gives 16 entries and 60 gives 15.
      i(paletteSize);
      for (int k = 0; k < paletteSize / 4; k++) {
         // Entry k goes out as bytes k, 16+k, 32+k, 0xFF, so index 2 should decode to RGBA 34, 18,
         // 2, -1, where -1 is 0xFF as a signed byte.
         i(0xFF000000 | (32 + k) << 16 | (16 + k) << 8 | k);
      }
      // 32 header bytes, an 18-byte image header and 16 pixel bytes, which is 2x2 pixels at 4
      // bytes each.
      header(32 + 18 + 16, 1, 0, 0, 0, true);
      out.write(new byte[12], 0, 12);
      s(2);
      s(2);
      // 32 bits per pixel, matching the 16 bytes of pixels for 2x2.
      out.write(32);
      out.write(0);
      for (int k = 0; k < 16; k++) {
         out.write(k);
      }
      // The last chunk has no signature, so its type is read from the top nibble of its second
      // word.
      header(32 + pixels.length, 6, depth, 2, 2, false);
      out.write(pixels, 0, pixels.length);
      return ArchiveBuilder.container(out.toByteArray());
   }

   private ResourceIndex decodeWorldThenBank(int paletteSize, boolean bankDecodes) throws Exception {
      // With the 4-bit depth 0x50, bytes 0x01 and 0x23 hold indices 0, 1, 2, 3, high nibble first.
      return decodeWorldThenBank(paletteSize, bankDecodes, 0x50, (byte) 0x01, (byte) 0x23);
   }

   private ResourceIndex decodeWorldThenBank(int paletteSize, boolean bankDecodes, int depth, byte... pixels) throws Exception {
      BigArchive archive = new ArchiveBuilder().add(WorldBuilder.ROOT, worldWithTextures())
            .add(BANK, bank(paletteSize, depth, pixels)).open(dir.getRoot(), "tex");
      ResourceIndex index = new ResourceIndex();
      assertTrue(new TrackLoader(WorldBuilder.ROOT, archive, null, null, index).decode());
      assertEquals(2, index.getResourceCount());
      assertEquals(bankDecodes, new TrackLoader(BANK, archive, null, null, index).decode());
      return index;
   }

   private static byte[] worldWithTextures() {
      WorldBuilder world = new WorldBuilder(0x10, 0x11, "TexWorld");
      world.gao(0x12, "Textured").mesh(0x13, new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0}, new int[] {0, 1, 2})
            .textures(0x20, T32, T4);
      return world.entry();
   }

   @Test
   public void worldTexturesDecodeFromBankToRgbaPixels() throws Exception {
      ResourceIndex index = decodeWorldThenBank(64, true);
      TextureElem t32 = index.getResource(T32), t4 = index.getResource(T4);
      // BGRA -> RGBA, rows bottom-up, as ModelRenderer uploads getExtraData() at getMinimum() x getMaximum()
      assertArrayEquals(new byte[] {10, 9, 8, 11, 14, 13, 12, 15, 2, 1, 0, 3, 6, 5, 4, 7}, t32.getExtraData());
      // indices 0,1 / 2,3 (high nibble first) through the 16 x 4-byte palette, rows bottom-up
      assertArrayEquals(new byte[] {34, 18, 2, -1, 35, 19, 3, -1, 32, 16, 0, -1, 33, 17, 1, -1}, t4.getExtraData());
      assertEquals(2, t4.getMinimum().intValue());
      assertEquals(2, t4.getMaximum().intValue());
   }

   @Test
   public void paletteOfUnacceptedSizeIsRefused() throws Exception {
      // 60 bytes are 15 entries, so the palette is refused; T4 stays registered but has no pixels.
      ResourceIndex index = decodeWorldThenBank(60, false);
      assertNull(index.getResource(T4).getExtraData());
   }

   /**
    * An 8-bit index one past a 16-entry palette leaves the texture without pixels as any index
    * past it does; a PNG that cannot be written, or a file no image reader takes, gives no bytes.
    */
   @Test
   public void indexPastPaletteAndUnwritableOrUnreadableImagesGiveNoPixels() throws Exception {
      // With the 8-bit depth 0x40, index 16 is one past the 16 entries that the 64-byte palette
      // holds.
      ResourceIndex index = decodeWorldThenBank(64, true, 0x40, (byte) 0, (byte) 1, (byte) 15, (byte) 16);
      assertNull(index.getResource(T4).getExtraData());

      // The "missing" directory is never created, so a PNG cannot be written there.
      String unwritable = new File(dir.getRoot(), "missing/t.png").getPath();
      assertNull(new ImageConverter().convertPalette(new byte[] {0x01}, new byte[64], 2, 1, 0x50, unwritable));
      assertNull(new ImageConverter().convertRaw(new byte[4], 1, 1, 32, unwritable));
      File text = dir.newFile("t.png");
      Files.write(text.toPath(), "not an image".getBytes("ISO-8859-1"));
      assertNull(ImageConverter.loadImageBytes(text));
   }
}
