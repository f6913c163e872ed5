/*
 * Builds a world holding one GAO whose event track carries five keys in different encodings,
 * stores it in a temporary archive and decodes it with TrackLoader. The test then walks from the
 * record header's first row to the GAO, its events decoder and the first track's keys. Rotations
 * are checked as quaternion parts and through the matrix built from them. Packed positions are
 * checked through the text that describe gives.
 */
package app.bitstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Common.data.Matrix4;
import Common.data.Quaternion;
import Common.data.Vector3;
import anim.track.EventTrack;
import anim.track.TrackEntry;
import anim.track.TrackHeader;
import anim.track.TrackLoader;
import archive.big.BigArchive;
import archive.big.IdList;
import archive.big.ResourceIndex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testdata.ArchiveBuilder;
import testdata.WorldBuilder;

/**
 * The key frames of an event track, decoded from a world as SpectrumDecoder reads them: full and
 * compressed rotation keys, and position keys stored as floats or packed into shorts and bytes.
 */
public class SpectrumKeysTest {
   @Rule
   public TemporaryFolder dir = new TemporaryFolder();

   private static ByteBuffer le(int size) {
      return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
   }

   @Test
   public void keysDecodeIntoRotationsAndPositions() throws Exception {
      WorldBuilder w = new WorldBuilder(0x10, 0x11, "Keys");
      // 16384/32767 is about 0.50002, the x part of a 60 degree turn about x (sin 30); the derived
      // real part is sqrt(1 - 0.50002²), about 0.86601.
      WorldBuilder.Track track = WorldBuilder.track(0x8000, 2, 30, 30, 30, 30, 30)
            // rotation, three shorts /32767, the real part (last) derived: 60 degrees about x
            .key(0, 0x80, le(6).putShort((short) 16384).putShort((short) 0).putShort((short) 0).array())
            // rotation, four floats: 90 degrees about z
            .key(1, 0x10, le(16).putFloat(0f).putFloat(0f).putFloat(0.70710677f).putFloat(0.70710677f).array())
            // position, three floats
            .key(2, 0x1, le(12).putFloat(1f).putFloat(2f).putFloat(3f).array())
            // position, three shorts /1024
            .key(3, 0x1000, le(6).putShort((short) 512).putShort((short) -1024).putShort((short) 2048).array())
            // position, byte short byte /1024
            .key(4, 0x2000, le(4).put((byte) 64).putShort((short) 1536).put((byte) -128).array());
      w.gao(0x12, "Animated").events(0x30, track);
      BigArchive archive = new ArchiveBuilder().add(WorldBuilder.ROOT, w.entry()).open(dir.getRoot(), "keys");
      TrackLoader loader = new TrackLoader(WorldBuilder.ROOT, archive, null, new IdList(), new ResourceIndex());

      assertTrue(loader.decode());
      // Row 0 of the record header's object table is a TreeMap, and its first entry holds the GAO
      // built above.
      TreeMap row = (TreeMap) loader.getRecordHeader().getFlags().getFlags().get(0);
      SceneObject gao = (SceneObject) ((TrackEntry) row.firstEntry().getValue()).getDecoder();
      SpectrumDecoder events = (SpectrumDecoder) gao.getEventsRef().getDecoder();
      ArrayList keys = ((EventTrack) events.getFlags().get(0)).getElements();
      // There are five keys, one for each key call, in the order they were added.
      assertEquals(5, keys.size());

      // The quaternion's W, X, Y, Z fields hold x, y, z and then the real part. So W is the x part
      // 0.5 and Z is the derived real part.
      Quaternion packed = ((TrackHeader) keys.get(0)).getUncompQuaternion();
      assertEquals(0.5f, packed.getW(), 1e-4f);
      // A zero short divides to exactly zero, so no tolerance is needed.
      assertEquals(0f, packed.getX(), 0f);
      assertEquals(0.8660254f, packed.getZ(), 1e-4f);
      Matrix4 sixty = Quaternion.toMatrix(null, packed);
      // In row-vector layout a 60 degree turn about x gives m11 = cos 60 and m12 = sin 60.
      assertEquals(0.5f, sixty.getM11(), 1e-4f);
      assertEquals(0.8660254f, sixty.getM12(), 1e-4f);
      assertEquals(-0.8660254f, sixty.getM21(), 1e-4f);
      assertEquals(1f, sixty.getM00(), 1e-4f);

      Matrix4 quarter = Quaternion.toMatrix(null, ((TrackHeader) keys.get(1)).getCase0Quaternion());
      assertEquals(0f, quarter.getM00(), 1e-4f);
      // A quarter turn about z takes x to y: m01 = 1 and m10 = -1.
      assertEquals(1f, quarter.getM01(), 1e-4f);
      assertEquals(-1f, quarter.getM10(), 1e-4f);

      Vector3 position = ((TrackHeader) keys.get(2)).getCase1Vec();
      // Float positions are stored as they are, so the match is exact.
      assertEquals(3f, position.getZ(), 0f);
      // Each short is divided by 1024: 512 gives 0.5, -1024 gives -1.0 and 2048 gives 2.0.
      assertTrue(((TrackHeader) keys.get(3)).describe().contains("Uncompressed Vector: Vector3: X:0.5, Y:-1.0, Z:2.0"));
      // 64/1024 = 0.0625, 1536/1024 = 1.5 and -128/1024 = -0.125.
      assertTrue(((TrackHeader) keys.get(4)).describe().contains("Uncompressed Vector: Vector3: X:0.0625, Y:1.5, Z:-0.125"));
   }
}
