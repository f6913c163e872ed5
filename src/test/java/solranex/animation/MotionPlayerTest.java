package solranex.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import Common.data.Matrix4;
import Common.data.TrackInfo;
import Common.data.Vector3;
import anim.track.TrackEntry;
import anim.track.TrackLoader;
import app.bitstream.SceneObject;
import archive.big.BigArchive;
import archive.big.IdList;
import archive.big.ResourceIndex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testdata.ArchiveBuilder;
import testdata.WorldBuilder;

/**
 * An object with two bones plays its actions through MotionPlayer: action 0 turns bone 0 from 30
 * to 90 degrees about z and moves bone 1 from (1,2,3) to (3,6,9) in 30 frames; action 1 turns
 * bone 0 from 0 to 60 degrees and moves bone 1 from (0,0,5) to (0,0,15); action 2 moves bone 1
 * from (10,0,0) to (20,0,0). Speed 64 plays 60 frames a second, so each action lasts 0.5 s.
 * Rotation tracks have no GAO of their own (flag 0x8000) and are stepped inline; position tracks
 * are stepped key by key (stepSegment).
 */
public class MotionPlayerTest {
   @Rule
   public TemporaryFolder dir = new TemporaryFolder();

   private SceneObject walker;
   private final MotionPlayer player = new MotionPlayer();

   private static byte[] floats(float... values) {
      // Keys are read as little-endian 4-byte floats, so the buffer must use that order, not
      // Java's default big-endian.
      ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
      for (float v : values) {
         b.putFloat(v);
      }
      return b.array();
   }

   /** A rotation about z as a key stores it: the vector part, then the real part. */
   private static byte[] turn(double degrees) {
      // A rotation of d degrees about z is the unit quaternion with half-angle d/2; for 60 degrees
      // the key is (0, 0, 0.5, 0.866).
      double half = Math.toRadians(degrees) / 2;
      return floats(0, 0, (float) Math.sin(half), (float) Math.cos(half));
   }

   private static WorldBuilder.Track rotations(double from, double to) {
      // Flag 0x8000 marks a rotation track with no GAO of its own. Keys at frames 0 and 1 span the
      // track's 30 frames.
      return WorldBuilder.track(0x8000, 0, 30, 0).key(0, 0x10, turn(from)).key(1, 0x10, turn(to));
   }

   private static WorldBuilder.Track moves(float[] from, float[] to) {
      // Position keys (type 0x1) hold three floats, x, y, z.
      return WorldBuilder.track(0, 1, 30, 0).key(0, 0x1, floats(from)).key(1, 0x1, floats(to));
   }

   /**
    * Decodes the world; action 0 holds a transition: asked for action 1, play {playId, flags,
    * length}. Action 2, asked for action 0, plays it blending over 5 frames (transition flag 0x80
    * plays the outgoing action at 255 frames a second).
    */
   private void load(int playId, int flags, int length) throws Exception {
      load(playId, flags, length, moves(new float[] {1, 2, 3}, new float[] {3, 6, 9}));
   }

   /** As load, with walkMoves as action 0's track of bone 1. */
   private void load(int playId, int flags, int length, WorldBuilder.Track walkMoves) throws Exception {
      WorldBuilder w = new WorldBuilder(0x10, 0x11, "Anim");
      // Speed 64 plays 60 frames a second, so each 30-frame action lasts 0.5 s.
      WorldBuilder.Element walk = WorldBuilder.element(0x30, 1, 64, 0, rotations(30, 90),
            walkMoves).transition(1, playId, flags, length);
      WorldBuilder.Element run = WorldBuilder.element(0x31, 1, 64, 0, rotations(0, 60),
            moves(new float[] {0, 0, 5}, new float[] {0, 0, 15}));
      WorldBuilder.Element intro = WorldBuilder.element(0x32, 1, 64, 0,
            moves(new float[] {10, 0, 0}, new float[] {20, 0, 0})).transition(0, 0, 0x80, 4);
      w.object(0x13, "Bone0");
      w.object(0x14, "Bone1");
      // Skeleton bones follow this order: 0x13 is bone 0 and 0x14 is bone 1. Action indices follow
      // the list order: walk 0, run 1, intro 2.
      w.gao(0x12, "Walker").skeleton(0x40, 0x41, 0x13, 0x14)
            .actions(0x20, w.action(0x21, -1, walk), w.action(0x22, -1, run), w.action(0x23, -1, intro));
      walker = decode(w);
   }

   /** Decodes the world as the program does and returns its first GAO. */
   private SceneObject decode(WorldBuilder w) throws Exception {
      BigArchive archive = new ArchiveBuilder().add(WorldBuilder.ROOT, w.entry()).open(dir.getRoot(), "anim");
      TrackLoader loader = new TrackLoader(WorldBuilder.ROOT, archive, null, new IdList(), new ResourceIndex());
      assertTrue(loader.decode());
      // The first row of the record's flag table holds the decoded GAOs; its lowest key is the
      // walker.
      TreeMap row = (TreeMap) loader.getRecordHeader().getFlags().getFlags().get(0);
      return (SceneObject) ((TrackEntry) row.firstEntry().getValue()).getDecoder();
   }

   /** The walker's own bone (its skeleton rows hold copies of the bone GAOs) number index. */
   private Matrix4 bone(int index) {
      // Child entries keep the skeleton's bone order, so index 0 is Bone0.
      TreeMap row = (TreeMap) ModelUtil.getChildEntries(walker).get(index);
      return ((SceneObject) ((TrackEntry) row.firstEntry().getValue()).getDecoder()).getTransformA();
   }

   private void step(float seconds) {
      // Elapsed time is per step, not cumulative: two steps of 0.25 s reach the end of a 0.5 s
      // action.
      player.setElapsed(seconds);
      player.updateTrack(walker);
   }

   /**
    * A turn of d about z: m00 = m11 = cos d, m01 = sin d, m10 = -sin d. m22 = 1 shows the z axis
    * is untouched.
    */
   private static void assertTurn(double degrees, Matrix4 m) {
      float c = (float) Math.cos(Math.toRadians(degrees));
      float s = (float) Math.sin(Math.toRadians(degrees));
      assertEquals(c, m.getM00(), 1e-5f);
      assertEquals(s, m.getM01(), 1e-5f);
      assertEquals(-s, m.getM10(), 1e-5f);
      assertEquals(c, m.getM11(), 1e-5f);
      assertEquals(1f, m.getM22(), 1e-5f);
   }

   private static void assertAt(float x, float y, float z, Matrix4 m) {
      Vector3 t = m.getTranslation();
      assertEquals(x, t.getX(), 1e-5f);
      assertEquals(y, t.getY(), 1e-5f);
      assertEquals(z, t.getZ(), 1e-5f);
   }

   @Test
   public void bonesTakeTheKeysAtFirstAndLastFrameAndInterpolateBetween() throws Exception {
      load(1, 0, 0);
      player.playTrack(walker, 0, true);
      // A zero step still applies the pose, so the first keys show at once.
      step(0f);
      assertTurn(30, bone(0));
      assertAt(1, 2, 3, bone(1));

      // 0.25 s is 15 of 30 frames, halfway: 30 to 60 degrees, and (1,2,3) to (2,4,6).
      step(0.25f);
      assertTurn(60, bone(0));
      assertAt(2, 4, 6, bone(1));

      step(0.25f);
      assertTurn(90, bone(0));
      assertAt(3, 6, 9, bone(1));
      // the action has ended: later steps leave the last pose
      step(0.25f);
      assertTurn(90, bone(0));
      assertAt(3, 6, 9, bone(1));
   }

   /**
    * The table sends the request for action 1 through action 2, blending out of action 0 over 5
    * frames; action 1 follows when action 2 ends.
    */
   @Test
   public void transitionPlaysTheTablesActionFirst() throws Exception {
      load(2, 0, 4);
      player.playTrack(walker, 0, true);
      step(0f);
      player.playTrack(walker, 1, false);
      // Index A is the action actually playing, here the table's action 2 rather than the
      // requested 1.
      assertEquals(2, walker.getIndexA());

      step(0.25f);
      // Halfway through action 2, x is 10 + 0.5 * 10 = 15. Action 2 has no rotation track, so bone
      // 0 keeps 30 degrees.
      assertAt(15, 0, 0, bone(1));
      assertTurn(30, bone(0));
      // 0.25 s finish action 2, the other 0.25 s go into action 1
      step(0.5f);
      assertEquals(1, walker.getIndexA());
      // 0.25 s into action 1 is halfway: 0 to 60 gives 30 degrees, and z goes from 5 to 15, giving
      // 10.
      assertTurn(30, bone(0));
      assertAt(0, 0, 10, bone(1));
   }

   /** Transition flag 1 starts action 1 as far through as action 0 had got, on every track. */
   @Test
   public void transitionWithSeekFlagStartsAtTheSameProgress() throws Exception {
      load(1, 1, 0);
      player.playTrack(walker, 0, true);
      step(0f);
      step(0.25f);
      player.playTrack(walker, 1, false);
      // 30 degrees and z = 10 are action 1's halfway values, not its first keys (0 degrees, z =
      // 5).
      step(0f);
      assertEquals(1, walker.getIndexA());
      assertTurn(30, bone(0));
      assertAt(0, 0, 10, bone(1));
   }

   /**
    * Action 2, of one track, is the last action of the record and loops nowhere, so when the table
    * blends out of it into action 0 just before its end, the blend ends with action 2's last phase.
    */
   @Test
   public void blendOutOfTheLastActionEndsWithIt() throws Exception {
      load(1, 0, 0);
      player.playTrack(walker, 2, true);
      step(0f);
      // 0.45 s is 27 of action 2's 30 frames.
      step(0.45f);
      player.playTrack(walker, 0, false);
      step(0.02f);
      assertEquals(0, walker.getIndexA());
      // Action 0 turns 60 degrees in 0.5 s. After 0.02 s that is 30 + 60 * 0.02 / 0.5 = 32.4.
      assertTurn(32.4, bone(0));
   }

   /**
    * Bone 1's first key runs through a speed curve of two segments: rate 0.5 up to 0.25 s, then
    * 1.5, so 0.4 s is 0.7 of the way. After its last key comes a loop key of no length whose group
    * (0x1000) holds no other key, so the loop is passed over and the track stays at its end.
    */
   @Test(timeout = 10000)
   public void speedCurveAndLoopKeyWithoutFirstKey() throws Exception {
      // the curve: 2 segments, rate 0.5, start 0.25, rate 1.5 (the first start, 0, is implied)
      byte[] curve = floats(1, 2, 3, Float.intBitsToFloat(2), 0.5f, 0.25f, 1.5f);
      // The key's first three floats are the start position (1,2,3). The curve follows them, and
      // the key size counts 4 bytes more than the curve.
      load(1, 0, 0, WorldBuilder.track(0, 1, 30, 0, 0).sizedKey(0, 4 + curve.length, 0x9, curve)
            .key(1, 0x1, floats(3, 6, 9)).frameFlags(2, 0x1200));
      player.playTrack(walker, 0, true);
      step(0f);
      step(0.4f);
      // Curve progress at 0.4 s: 0.25 * 0.5 + 0.15 * 1.5 = 0.35 of 0.5 s, which is 0.7. So (1,2,3)
      // + 0.7 * (2,4,6) = (2.4, 4.8, 7.2).
      assertAt(2.4f, 4.8f, 7.2f, bone(1));
      // This step runs past the end, across the loop key. The test timeout fails a step that never
      // returns.
      step(0.25f);
      assertTurn(90, bone(0));
   }

   /** The render queue files a depth key of negative zero as zero, in the first slot. */
   @Test
   public void renderQueueTakesNegativeZero() {
      NodeGrid grid = new NodeGrid();
      assertNotNull(grid.addNode(-0.0f));
      assertEquals(1, grid.getNodeSlots()[0].getItems().size());
   }

   /**
    * A skinned mesh is placed by its bones, as the render window draws it each frame: a vertex
    * takes its bone's translation. The bar's layer flags leave bit 15 clear, so x is mirrored.
    */
   @Test
   public void skinnedVerticesFollowTheirBones() throws Exception {
      WorldBuilder w = new WorldBuilder(0x10, 0x11, "Skin");
      // weights 1 (float bits) whose low 16 bits name the vertex: 0 on BoneL, 1 and 2 on BoneR
      w.gao(0x12, "Bar").mesh(0x20, new float[] {-4, 0, 0, 4, 0, 0, 4, 1, 0}, new int[] {0, 1, 2})
            .skin(0, new int[] {0, 0x3F800000}, new int[] {1, 0x3F800001, 0x3F800002}).bones(0x13, -1, 0x14, -1);
      w.object(0x13, "BoneL");
      w.object(0x14, "BoneR");
      SceneObject bar = decode(w);
      ((SceneObject) ((TrackInfo) bar.getIndexCounts().get(1)).getAnimation().getDecoder()).getTransformA().getTranslation().setY(3F);
      Vector3[] raw = {new Vector3(-4F, 0F, 0F), new Vector3(4F, 0F, 0F), new Vector3(4F, 1F, 0F)};
      Vector3[] placed = {new Vector3(), new Vector3(), new Vector3()};
      assertTrue(SkinDeformer.applyDeformation(bar, raw, placed));
      // Vertex 0 follows BoneL, which has no translation, so it is only mirrored: x -4 becomes 4.
      assertEquals(4F, placed[0].getX(), 1e-5F);
      assertEquals(0F, placed[0].getY(), 1e-5F);
      assertEquals(-4F, placed[1].getX(), 1e-5F);
      assertEquals(3F, placed[1].getY(), 1e-5F);
      assertEquals(4F, placed[2].getY(), 1e-5F);
   }

   /**
    * BoneL names group slot 0, where no matrix is stored, so its vertex stays where it is; BoneR,
    * handled first, is placed as in skinnedVerticesFollowTheirBones.
    */
   @Test
   public void boneWithoutMatrixLeavesItsVerticesInPlace() throws Exception {
      WorldBuilder w = new WorldBuilder(0x10, 0x11, "Skin");
      w.gao(0x12, "Bar").mesh(0x20, new float[] {-4, 0, 0, 4, 0, 0, 4, 1, 0}, new int[] {0, 1, 2})
            .skin(0, new int[] {0, 0x3F800000}, new int[] {1, 0x3F800001, 0x3F800002}).bones(0x13, 0, 0x14, -1);
      w.object(0x13, "BoneL");
      w.object(0x14, "BoneR");
      SceneObject bar = decode(w);
      ((SceneObject) ((TrackInfo) bar.getIndexCounts().get(1)).getAnimation().getDecoder()).getTransformA().getTranslation().setY(3F);
      Vector3[] raw = {new Vector3(-4F, 0F, 0F), new Vector3(4F, 0F, 0F), new Vector3(4F, 1F, 0F)};
      Vector3[] placed = {new Vector3(), new Vector3(), new Vector3()};
      assertTrue(SkinDeformer.applyDeformation(bar, raw, placed));
      // Vertex 0 keeps x = -4: not even the mirroring is applied to it.
      assertEquals(-4F, placed[0].getX(), 1e-5F);
      assertEquals(0F, placed[0].getY(), 1e-5F);
      assertEquals(-4F, placed[1].getX(), 1e-5F);
      assertEquals(3F, placed[1].getY(), 1e-5F);
   }
}
