package app.bitstream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Common.BinaryReader;
import Common.data.Action;
import Common.data.TransitionPlay;
import Common.data.GeometryTriangleData;
import Common.data.KeyframeData;
import Common.data.Matrix4;
import Common.data.SubTexture;
import Common.data.TransitionKey;
import Common.data.Vector3;
import anim.track.BaseTrackDecoder;
import anim.track.EventTrack;
import anim.track.TrackEntry;
import anim.track.TrackLoader;
import app.anim.codec.MeshNode;
import app.anim.codec.MultiTextureNode;
import app.anim.modifiers.ExtraFieldsModifier;
import app.anim.modifiers.GroupModifier;
import app.anim.modifiers.TargetModifier;
import archive.big.BigArchive;
import archive.big.IdList;
import archive.big.ResourceIndex;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testdata.ArchiveBuilder;
import testdata.WorldBuilder;

public class WorldDecodeTest {
   @Rule
   public TemporaryFolder dir = new TemporaryFolder();

   private TrackLoader load(WorldBuilder world) throws Exception {
      return load(world.stream());
   }

   /** A loader whose root stream (blocked, as a world's) is these bytes. */
   private TrackLoader load(byte[] stream) throws Exception {
      // Each call gets a new folder, so one test can load several archives.
      BigArchive archive = new ArchiveBuilder().add(WorldBuilder.ROOT, ArchiveBuilder.container(stream)).open(dir.newFolder(), "world");
      // A fresh IdList and ResourceIndex per loader keep one load's state out of the next.
      return new TrackLoader(WorldBuilder.ROOT, archive, null, new IdList(), new ResourceIndex());
   }

   private static ByteBuffer le(int size) {
      return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
   }

   private static SceneObject gao(RecordHeader header, int index) {
      // GAOs sit in the order they were added to the builder; each row's first entry holds the
      // object.
      TreeMap row = (TreeMap) header.getFlags().getFlags().get(index);
      return (SceneObject) ((TrackEntry) row.firstEntry().getValue()).getDecoder();
   }

   /** The world's GAOs, geometry, modifier chain, actions and events decode as written. */
   @Test
   public void worldDecodesWithItsObjectsAndParts() throws Exception {
      WorldBuilder w = new WorldBuilder(0x10, 0x11, "TestWorld");
      WorldBuilder.Element walk = WorldBuilder.element(0x22, 3, 2, 1,
            WorldBuilder.track(0x8000, 5, 10, 20)).transition(1, 1, 0x10, 4);
      w.gao(0x12, "MeshGao").mesh(0x14, new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0}, new int[] {0, 1, 2})
            .groupModifier(3, 42)
            .actions(0x20, w.action(0x21, 0, walk, WorldBuilder.element(0x22, 1, 1, 2)))
            .events(0x23, WorldBuilder.track(0x8000, 7, 30), WorldBuilder.track(0x8000, 8, 1, 2));
      w.gao(0x13, "EmptyGao");
      TrackLoader loader = load(w);

      assertTrue(loader.decode());
      RecordHeader header = loader.getRecordHeader();
      assertEquals("TestWorld", header.getName());
      // Only the two GAOs added are counted.
      assertEquals(2, header.getFlags().getFlags().size());
      SceneObject mesh = gao(header, 0);
      assertEquals("MeshGao", mesh.getTrimmedName());
      // 0x4000000: the linking pass gave the object with actions its animation transform
      assertEquals(0x1000 | 0x4000 | 0x2000 | 0x2 | 0x2000000 | 0x4000000, mesh.getFlags2().intValue());
      assertEquals("EmptyGao", gao(header, 1).getTrimmedName());

      MeshNode geometry = (MeshNode) ((TypeDispatcher) mesh.getLightRef2().getDecoder()).getPropertyLists();
      // Vertex 1 is the second triple, (1, 0, 0).
      Vector3 v1 = geometry.getVertices()[1];
      assertEquals(1f, v1.getX(), 0f);
      GeometryTriangleData tri = geometry.getGroups()[0].getTriangles()[0];
      // The third index of the triangle {0, 1, 2}.
      assertEquals(2, tri.getVertex3Id().intValue());

      GroupModifier group = (GroupModifier) mesh.getItemNodes().get(0);
      assertEquals(3, group.getTypeId().intValue());
      // 42 and type 3 are the values given to groupModifier.
      assertEquals(42, ((KeyframeData) group.getPoints().get(0)).getValues().get(0));

      // The action list's first reference decodes to the action record.
      ExtendedRecord actions = (ExtendedRecord) ((TrackEntry) ((BasicRecord) mesh.getRefB().getDecoder())
            .getPropertyLists().get(0)).getDecoder();
      assertEquals(2, actions.getActions().size());
      Action first = (Action) actions.getActions().get(0);
      // The element's numbers after its id are the loop count, speed and play mode, in that order.
      assertEquals(3, first.getLoopNum().intValue());
      assertEquals(2, first.getSpeed().intValue());
      assertEquals(1, first.getPlayMode().intValue());
      // transition(1, 1, 0x10, 4) gives target 1, flags 0x10 and length 4.
      assertEquals(1, ((TransitionKey) first.getTransition().getFindEntries().get(0)).getTargetId().intValue());
      TransitionPlay play = (TransitionPlay) first.getTransition().getPlayEntries().get(0);
      assertEquals(0x10, play.getFlags().intValue());
      assertEquals(4, play.getLength().intValue());
      // The second element was given no transition, so it stays null.
      assertEquals(null, ((Action) actions.getActions().get(1)).getTransition());
      SpectrumDecoder phase = (SpectrumDecoder) ((TrackEntry) actions.getEventsRefs().get(1)).getDecoder();
      assertEquals(2, ((EventTrack) phase.getFlags().get(0)).getFrameNum().intValue());

      SpectrumDecoder events = (SpectrumDecoder) mesh.getEventsRef().getDecoder();
      assertEquals(2, events.getFlags().size());
      EventTrack second = (EventTrack) events.getFlags().get(1);
      // track(0x8000, 8, 1, 2) gives bone id 8, and its two trailing values give two frames.
      assertEquals(8, second.getBoneId().intValue());
      assertEquals(2, second.getFrameNum().intValue());
   }

   /**
    * The linking pass after the world decodes the skeleton, animation shape and default events of
    * an object with actions, and links the copied bone to the object as its father.
    */
   @Test
   public void linkingPassDecodesAndLinksTheSkeleton() throws Exception {
      WorldBuilder w = new WorldBuilder(0x10, 0x11, "Linked");
      w.gao(0x12, "Owner").shape(0x40, (byte) 0, (byte) 0, (byte) 1).skeleton(0x41, 0x42, 0x31)
            .defaultEvents(0x43, WorldBuilder.track(0x8000, 1, 5));
      // The bone names the owner 0x12 as its father; the identity check below depends on that.
      w.object(0x31, "Bone").father(0x12, 0, 1, 0);
      TrackLoader loader = load(w);

      assertTrue(loader.decode());
      RecordHeader header = loader.getRecordHeader();
      SceneObject owner = gao(header, 0);
      assertTrue(owner.getCameraRef2().getDecoder() instanceof CompactBlock);
      // The default events give one track, read in the linking pass.
      assertEquals(1, ((SpectrumDecoder) owner.getRenderRef().getDecoder()).getFlags().size());
      TableEntry skeleton = (TableEntry) owner.getEmitterRef().getDecoder();
      TrackEntry boneEntry = (TrackEntry) ((TreeMap) skeleton.getFlags().getFlags().get(0)).firstEntry().getValue();
      SceneObject bone = (SceneObject) boneEntry.getDecoder();
      assertEquals("Bone", bone.getTrimmedName());
      // The bone's parent is the owner object itself, not an equal copy.
      assertSame(owner, bone.getRefA().getDecoder());
   }

   /**
    * A mesh with skin, bone blocks, two UV sets, colours, links, a triangle chunk with its info,
    * indices and vertex chunks, and a child decodes, and so does one with UV flags but no vertices;
    * written back (decode with encode) each gives the bytes it was read from.
    */
   @Test
   public void meshesDecodeAndWriteBackWhatTheyRead() throws Exception {
      // These exact bytes are the expectation for the write-back below, so any change here changes
      // what is compared.
      ByteBuffer full = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(2).putInt(1).putInt(1).putInt(1).putInt(0xC0DE0008).putInt(0xC0DE2003)
            .putShort((short) 3).putShort((short) 1).putShort((short) 5).putShort((short) 1);
      for (int r = 0; r < 3; r++) {
         full.putFloat(r == 0 ? 1 : 0).putFloat(r == 1 ? 1 : 0).putFloat(r == 2 ? 1 : 0).putFloat(0);
      }
      full.putFloat(0).putFloat(0).putFloat(0).putFloat(1).putInt(0).putInt(7)
            .putInt(1).putInt(1).putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(1).putFloat(0)
            .putShort((short) 4).putShort((short) 1).putShort((short) 9)
            .putFloat(0).putFloat(0).putFloat(0).putFloat(1).putFloat(0).putFloat(0)
            .putShort((short) 11).putShort((short) 12).putShort((short) 13).putShort((short) 14).putInt(2);
      for (int f = 0; f < 8; f++) {
         full.putFloat(f);
      }
      full.putInt(0xFF0000FF).putFloat(0.25f).putFloat(0.75f)
            .putInt(1).putInt(0).putInt(1).putInt(2)
            .putShort((short) 0).putShort((short) 1).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0)
            .putInt(0).putInt(0).putInt(21).putInt(22).putShort((short) 31).putShort((short) 32)
            .putInt(1).putInt(41).putInt(1).putInt(2).putShort((short) 0).putShort((short) 1).putShort((short) 1).putShort((short) 0)
            .putInt(1).putFloat(0.5f).putFloat(2).putInt(51).putInt(1).putShort((short) 0xC0DE).putShort((short) 1);
      ByteBuffer empty = ByteBuffer.allocate(68).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0).putInt(0).putInt(0).putInt(0).putInt(1).putInt(0).putInt(0)
            .putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(0).putInt(0).putInt(0);
      // full is cut to what was written; empty fills its 68 bytes exactly (7 ints, 8 floats, 2
      // ints).
      byte[][] bodies = {Arrays.copyOf(full.array(), full.position()), empty.array()};
      WorldBuilder w = new WorldBuilder(0x10, 0x11, "Meshes");
      w.gao(0x12, "Full").mesh(0x14, bodies[0]);
      w.gao(0x13, "NoVertices").mesh(0x15, bodies[1]);
      TrackLoader loader = load(w);

      assertTrue(loader.decode());
      for (int g = 0; g < 2; g++) {
         MeshNode mesh = (MeshNode) ((TypeDispatcher) gao(loader.getRecordHeader(), g).getLightRef2().getDecoder()).getPropertyLists();
         // Cleared for each mesh, so each comparison sees only that mesh's bytes.
         loader.getWriter().clear();
         // Marked done first, since writing asks each decoder to be done.
         mesh.setDone(true);
         assertTrue(mesh.decode(loader, true, true));
         assertArrayEquals(bodies[g], loader.getWriter().toByteArray());
      }
   }

   /** A target modifier and an extra-fields modifier whose flags have bit 8 (its entry id not to be read) decode in a GAO's chain. */
   @Test
   public void targetAndExtraFieldsModifiersDecode() throws Exception {
      WorldBuilder w = new WorldBuilder(0x10, 0x11, "Modifiers");
      w.gao(0x12, "Modified").modifier(0, 0, -1, 0).modifier(9, 0, 0, 8, 0, 0x60);
      TrackLoader loader = load(w);

      assertTrue(loader.decode());
      SceneObject gao = gao(loader.getRecordHeader(), 0);
      assertTrue(gao.getItemNodes().get(0) instanceof TargetModifier);
      assertTrue(gao.getItemNodes().get(1) instanceof ExtraFieldsModifier);
      // With bit 8 set the entry id 0x60 is not read, so it never enters the cache.
      assertFalse(loader.getCache().containsKey(0x60));
   }

   /**
    * A world read and written back gives the same bytes: the list of WOWs, the record header, the
    * entry collection and the GAOs with each modifier's own header value. Read again, the same
    * reader lists the WOW once.
    */
   @Test
   public void worldWritesBackAsItWasRead() throws Exception {
      WorldBuilder w = new WorldBuilder(0x10, 0x11, "RoundTrip");
      w.gao(0x12, "Modified").modifier(5, 0x1234);
      w.gao(0x13, "Plain");
      BigArchive archive = new ArchiveBuilder().add(WorldBuilder.ROOT, w.entry()).open(dir.getRoot(), "world");
      TrackLoader loader = new TrackLoader(WorldBuilder.ROOT, archive, null, new IdList(), new ResourceIndex());
      // The same reader is decoded twice; the second pass checks that it lists the WOW once.
      RecordReader reader = new RecordReader();
      assertTrue(reader.decode(loader, true, false));

      // writing asks each decoder to be done; the reader marks only itself
      RecordHeader header = reader.getFlags();
      header.setDone(true);
      header.getFlags().setDone(true);
      gao(header, 0).setDone(true);
      gao(header, 1).setDone(true);
      ((BaseTrackDecoder) gao(header, 0).getItemNodes().get(0)).setDone(true);
      // With encode on, the bytes go to the loader's writer and are compared whole with the built
      // stream.
      assertTrue(reader.decode(loader, true, true));
      assertArrayEquals(w.stream(), loader.getWriter().toByteArray());

      // A fresh loader with the same reader: its WOW list must not grow to two.
      assertTrue(reader.decode(new TrackLoader(WorldBuilder.ROOT, archive, null, new IdList(), new ResourceIndex()), true, false));
      assertEquals(1, reader.getPropertyLists().size());
   }

   /**
    * An object's action list and an action record whose second action alone has a shape, read and
    * written back, give the same bytes and keep their actions.
    */
   @Test
   public void actionsWriteBackAsTheyWereRead() throws Exception {
      WorldBuilder w = new WorldBuilder(0x10, 0x11, "Actions");
      w.gao(0x12, "Actor").actions(0x20,
            w.action(0x21, 0, WorldBuilder.element(0x22, 3, 2, 1, WorldBuilder.track(0x8000, 5, 10)).transition(1, 1, 0x10, 4),
                  WorldBuilder.element(-1, 1, 1, 2).shape(0x23, (byte) 0, (byte) 1, (byte) 2)),
            w.action(0x24, 0, WorldBuilder.element(0x22, 1, 1, 0)));
      TrackLoader loader = load(w);
      assertTrue(loader.decode());
      BasicRecord list = (BasicRecord) gao(loader.getRecordHeader(), 0).getRefB().getDecoder();
      ExtendedRecord record = (ExtendedRecord) ((TrackEntry) list.getPropertyLists().get(0)).getDecoder();

      list.setDone(true);
      assertTrue(list.decode(loader, true, true));
      // The list must give back exactly the bytes the builder wrote for entry 0x20.
      assertArrayEquals(w.written(0x20), loader.getWriter().toByteArray());
      // Cleared so that the record's bytes are compared on their own.
      loader.getWriter().clear();
      record.setDone(true);
      assertTrue(record.decode(loader, true, true));
      assertArrayEquals(w.written(0x21), loader.getWriter().toByteArray());
      assertEquals(2, record.getActions().size());
   }

   /** A bone with a skeleton of its own keeps it in the copy that the owner's skeleton holds. */
   @Test
   public void copiedBoneKeepsItsOwnSkeleton() throws Exception {
      WorldBuilder w = new WorldBuilder(0x10, 0x11, "Nested");
      w.gao(0x12, "Owner").skeleton(0x41, 0x42, 0x31);
      w.object(0x31, "Bone").skeleton(0x44, 0x45, 0x32);
      w.object(0x32, "Leaf");
      TrackLoader loader = load(w);

      assertTrue(loader.decode());
      TableEntry skeleton = (TableEntry) gao(loader.getRecordHeader(), 0).getEmitterRef().getDecoder();
      TrackEntry boneEntry = (TrackEntry) ((TreeMap) skeleton.getFlags().getFlags().get(0)).firstEntry().getValue();
      SceneObject bone = (SceneObject) boneEntry.getDecoder();
      assertEquals("Bone", bone.getTrimmedName());
      TableEntry boneSkeleton = (TableEntry) bone.getEmitterRef().getDecoder();
      TrackEntry leafEntry = (TrackEntry) ((TreeMap) boneSkeleton.getFlags().getFlags().get(0)).firstEntry().getValue();
      assertEquals("Leaf", ((SceneObject) leafEntry.getDecoder()).getTrimmedName());
   }

   /** An object not read yet, so without flags, prints as such. */
   @Test
   public void objectNotReadYetPrints() {
      assertEquals("<name not read>", new SceneObject().toString());
   }

   /**
    * A layer's colour write mask follows its flags each time they are set; a world cut short in
    * its mesh's triangle group or in its material's layer does not decode, nor a transform cut
    * short.
    */
   @Test
   public void layerMaskFollowsFlagsAndCutWorldFails() throws Exception {
      WorldBuilder w = new WorldBuilder(0x10, 0x11, "Layered");
      w.gao(0x12, "MeshGao").mesh(0x14, new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0}, new int[] {0, 1, 2})
            .multiTexture(0x15, 0);
      TrackLoader loader = load(w);
      assertTrue(loader.decode());
      MultiTextureNode material = (MultiTextureNode) ((TypeDispatcher) gao(loader.getRecordHeader(), 0).getGeometryRef().getDecoder()).getPropertyLists();
      SubTexture layer = (SubTexture) material.getMaterials().get(0);
      // 15 sets all four mask bits; once 0x20 is set, only the low three (7) remain.
      assertEquals(15, layer.getColorWriteEnable());
      // as the renderer sets 0x20 on a layer: colour writes stay, alpha writes go
      layer.setSubtextureFlags(layer.getSubtextureFlags() | 0x20);
      assertEquals(7, layer.getColorWriteEnable());

      byte[] stream = w.stream();
      // cut inside the layer
      assertFalse(load(Arrays.copyOf(stream, stream.length - 12)).decode());
      WorldBuilder bare = new WorldBuilder(0x10, 0x11, "Bare");
      bare.gao(0x12, "MeshGao").mesh(0x14, new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0}, new int[] {0, 1, 2});
      stream = bare.stream();
      // cut inside the triangle group's header
      assertFalse(load(Arrays.copyOf(stream, stream.length - 36)).decode());
      // a transform that ends before its flags
      assertFalse(new Matrix4().readFrom(new BinaryReader(new byte[64])));
   }

   /** A record header with another magic or version stops the decoding. */
   @Test
   public void worldWithWrongMagicOrVersionFails() throws Exception {
      assertTrue(load(new WorldBuilder(0x10, 0x11, "Ok")).decode());
      assertFalse(load(new WorldBuilder(0x10, 0x11, "Bad").magic(".wol")).decode());
      assertFalse(load(new WorldBuilder(0x10, 0x11, "Bad").version(2)).decode());
   }

   /**
    * A stream that ends where a length is due fails the decoding instead of throwing: the script
    * pair's, its function list's, the function code's, and a script block's ".snk" section's and
    * ".smd" block's.
    */
   @Test
   public void truncatedStreamsFailInsteadOfThrowing() throws Exception {
      WorldBuilder w = new WorldBuilder(0x10, 0x11, "Cut");
      w.gao(0x12, "Pair").script(0x30, 0x31, 0x32, "speed");
      assertFalse(load(w.skip(0x30)).decode());
      // A fresh builder for each case, so each failure comes from one cut alone.
      w = new WorldBuilder(0x10, 0x11, "Cut");
      w.gao(0x12, "List").script(0x30, 0x31, 0x32, "speed");
      assertFalse(load(w.skip(0x31, 0x32)).decode());
      w = new WorldBuilder(0x10, 0x11, "Cut");
      w.gao(0x12, "Code").functionCode(0x33);
      assertFalse(load(w.skip(0x33)).decode());
      w = new WorldBuilder(0x10, 0x11, "Cut");
      // The ".snk" tag is followed by nothing, so the section's length is missing.
      w.gao(0x12, "Sink").scriptBlock(0x34, le(4).put(".snk".getBytes("ISO-8859-1")).array());
      assertFalse(load(w).decode());
      w = new WorldBuilder(0x10, 0x11, "Cut");
      // Four ints and the ".smd" tag, then nothing, so the block's length is missing.
      w.gao(0x12, "Smd").scriptBlock(0x34, le(20).putInt(0).putInt(8).putInt(1).putInt(0x35).put(".smd".getBytes("ISO-8859-1")).array());
      assertFalse(load(w).decode());
   }

   /**
    * Blocks are read as long as they say: the data skipper takes the byte after one with both top
    * bits set, a list block's count byte 200 is 200 keys, and a trailer whose counts do not add up
    * or a table entry with bytes past its fields fails the decoding.
    */
   @Test
   public void blocksAreReadToTheirLength() throws Exception {
      // 0xC1 has both top bits set, so 0x40 is taken with it rather than read as a block of its
      // own.
      TrackLoader loader = load(le(14).putInt(6).putInt(6).put((byte) 0xC1).put((byte) 0x40).putInt(0).array());
      loader.addEntry(new TrackEntry(0x50, DataSkipper.class));
      assertTrue(loader.processAll(false));

      // The count byte 200 is read unsigned, not as -56. With 3 pad bytes and 200 four-byte keys
      // the block is 4 + 800 = 804 bytes, as its length says.
      ByteBuffer list = le(8 + 800).putInt(804).put((byte) 200).put(new byte[3]);
      while (list.hasRemaining()) {
         list.putInt(-1);
      }
      loader = load(list.array());
      loader.addEntry(new TrackEntry(0x51, ListBlock.class));
      assertTrue(loader.processAll(false));
      // 808 is the 4-byte length plus the 804 bytes of the block, with nothing left unread.
      assertEquals(808, loader.getBits().getPosition());

      WorldBuilder w = new WorldBuilder(0x10, 0x11, "Trailer");
      w.gao(0x12, "Shapes").trailer(0x36, le(18).putInt(-1).array());
      assertTrue(load(w).decode());
      w = new WorldBuilder(0x10, 0x11, "Trailer");
      w.gao(0x12, "Shapes").trailer(0x36, le(18).putInt(-1).put((byte) 2).put((byte) 0).put((byte) 1).array());
      // The counts 2, 0 and 1 do not add up, so the same 18 bytes now fail.
      assertFalse(load(w).decode());

      w = new WorldBuilder(0x10, 0x11, "Group");
      w.gao(0x12, "Leader").group(0x37, 0x38, 0x13);
      w.object(0x13, "Member");
      assertTrue(load(w).decode());
      // Four bytes past the table entry's fields fail the decoding.
      assertFalse(load(w.pad(0x37, 4)).decode());
   }

   /** The archive's first-file-index entry decodes its function list, variables and function code. */
   @Test
   public void firstFileIndexEntryDecodes() throws Exception {
      // Only the two ids are set; the rest of the 2044 bytes stay zero.
      ByteBuffer pair = ByteBuffer.allocate(2044).order(ByteOrder.LITTLE_ENDIAN).putInt(0x101).putInt(0x102);
      ByteBuffer list = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(0x103).put(".ofc".getBytes("ISO-8859-1"));
      ByteBuffer vars = ByteBuffer.allocate(4 + 12 + 4 + 30 + 8 + 4 + 20).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(12).putInt(0).putInt(1).putShort((short) 32).putShort((short) 0)
            .putInt(30).put(ByteBuffer.allocate(30).put("speed".getBytes("ISO-8859-1")).array())
            .putInt(0).putInt(0).putInt(0).putInt(0x103);
      ByteBuffer code = ByteBuffer.allocate(4 + 4 + 8 + 4 + 4).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0).putInt(8).putInt(7).putShort((short) 1).put((byte) 0).put((byte) 0).putInt(0).putInt(0);
      byte[] bytes = new ArchiveBuilder().add(0x100, pair.array()).add(0x101, list.array()).add(0x102, vars.array())
            .add(0x103, code.array()).build();
      // The little-endian int at byte 40 is set to 0x100 after building, making that file the
      // first-file-index entry.
      ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(40, 0x100);
      File file = dir.newFile("pair.bf");
      try (FileOutputStream out = new FileOutputStream(file)) {
         out.write(bytes);
      }

      TrackLoader loader = new TrackLoader(0x100, new BigArchive(new File[] {file}), null, new IdList(), null);
      assertTrue(loader.decode());
      // The function list's first id is 0x103, as written into list.
      assertEquals(0x103, ((FunctionList) loader.getCache().get(0x101)).getEntryIds().get(0));
      Variables variables = (Variables) loader.getCache().get(0x102);
      assertEquals("speed", variables.getVariableNames().get(0));
      assertNotNull(loader.getCache().get(0x103));
   }
}
