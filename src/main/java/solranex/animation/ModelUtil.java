package solranex.animation;

import Common.data.GeometryTriangleChunk;
import Common.data.Matrix4;

import anim.track.TrackEntry;
import app.anim.codec.ArrayCodec;
import app.anim.codec.MultiTextureNode;
import app.bitstream.EntryList;
import app.bitstream.SceneObject;
import app.bitstream.TableEntry;
import app.bitstream.TypeDispatcher;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Static helpers over SceneObject trees: the child (bone) list of an object, its geometry and
 * material dispatchers, its world matrix and a text description.
 */
public final class ModelUtil {

  /**
   * One scratch matrix is reused by every refreshBone call instead of allocating one per bone.
   */
  private static Matrix4 tmpMatrix = new Matrix4();

  private ModelUtil() {
  }

  /**
   * Returns the rows of the object's emitter table, one TreeMap per child holding its TrackEntry
   * (the same rows SkinDeformer walks), or null when the object has no such table.
   */
  public static ArrayList getChildEntries(SceneObject object) {
    TrackEntry emitter;
    EntryList entryList;
    // Null on each missing link: no object, no emitter reference, or a decoder that is not a
    // TableEntry.
    if (object == null || (emitter = object.getEmitterRef()) == null || !(emitter.getDecoder() instanceof TableEntry)) {
      return null;
    }
    if ((entryList = ((TableEntry) emitter.getDecoder()).getFlags()) == null) {
      return null;
    }
    // Each element is a TreeMap whose first entry holds the child's TrackEntry, as indexOfChild
    // reads it.
    return entryList.getFlags();
  }

  /**
   * Returns the position of child among the parent's child entries, or null when it is not one.
   */
  public static Integer indexOfChild(SceneObject parent, SceneObject child) {
    ArrayList children;
    if ((children = getChildEntries(parent)) == null) {
      return null;
    }
    for (int i = 0; i < children.size(); i++) {
      // Only the first entry of each row is looked at, so every row must hold at least one entry.
      TrackEntry entry = (TrackEntry) ((TreeMap) children.get(i)).firstEntry().getValue();
      // Matched by identity, not by equals.
      if (entry != null && entry.getDecoder() == child) {
        return i;
      }
    }
    return null;
  }

  /**
   * Returns the dispatcher of the object's geometry. For a LOD list (type 8) its first level is
   * returned.
   */
  public static TypeDispatcher getGeometryDispatcher(SceneObject object) {
    if (object == null || object.getLightRef2() == null || !(object.getLightRef2().getDecoder() instanceof TypeDispatcher)) {
      return null;
    }
    TypeDispatcher dispatcher = (TypeDispatcher) object.getLightRef2().getDecoder();
    // Type 8 holds an array of level references. Only level 0 is used, and a missing or
    // non-dispatcher first level gives null rather than the list itself.
    if (dispatcher.getFlags() != null && dispatcher.getFlags().intValue() == 8) {
      TrackEntry[] levels = ((ArrayCodec) dispatcher.getPropertyLists()).getRefs();
      if (levels == null || levels.length == 0 || levels[0] == null || !(levels[0].getDecoder() instanceof TypeDispatcher)) {
        return null;
      }
      return (TypeDispatcher) levels[0].getDecoder();
    }
    return dispatcher;
  }

  /**
   * Returns the dispatcher of the object's material (a texture node or a list of them).
   */
  public static TypeDispatcher getMaterialDispatcher(SceneObject object) {
    if (object == null || object.getGeometryRef() == null || !(object.getGeometryRef().getDecoder() instanceof TypeDispatcher)) {
      return null;
    }
    return (TypeDispatcher) object.getGeometryRef().getDecoder();
  }

  /**
   * Merges the flags of the materials the chunks use, resolved as ModelRenderer.drawMeshes does.
   * The blend bits 0xC0 of the result tell how many chunks are deferred: 0x40 when all of them
   * are, 0x80 when only some are.
   */
  public static int getMaterialFlags(GeometryTriangleChunk[] chunks, TypeDispatcher matType, TypeDispatcher[] matRefs) {
    int flags = 0;
    int deferred = 0;
    if (chunks == null) {
      return 0;
    }
    for (int i = 0; i < chunks.length; i++) {
      MultiTextureNode material = null;
      // Type 4 picks a material per chunk by its material number; type 5 is a single texture node
      // used for every chunk.
      if (matType != null && matType.getFlags() != null && matType.getFlags().intValue() == 4) {
        // A material number past the end falls back to the last reference: number 7 with 3
        // references uses matRefs[2].
        TypeDispatcher ref = chunks[i].getMaterialNum().intValue() <= matRefs.length - 1 ? matRefs[chunks[i].getMaterialNum().intValue()] : matRefs[matRefs.length - 1];
        if (ref != null && ref.getFlags() != null && ref.getFlags().intValue() == 5) {
          material = (MultiTextureNode) ref.getPropertyLists();
        }
      } else if (matType != null && matType.getFlags() != null && matType.getFlags().intValue() == 5) {
        // Every chunk takes matRefs[0], so matRefs must hold at least one entry.
        material = (MultiTextureNode) matRefs[0].getPropertyLists();
      }
      // A chunk without a resolvable material adds no flags and is not deferred, but it still
      // counts in chunks.length, so it rules out 0x40.
      if (material == null || material.getValue() == null) {
        continue;
      }
      // The blend bits are stripped from each material, so the result's 0xC0 reflects only the
      // chunk count.
      flags |= material.getValue().intValue() & ~0xC0;
      if ((material.getValue().intValue() & 0xC0) != 0) {
        deferred++;
      }
    }
    if (deferred > 0) {
      // With 3 chunks, all 3 deferred gives 0x40, 1 of 3 gives 0x80, and none leaves both bits
      // clear.
      flags |= deferred == chunks.length ? 0x40 : 0x80;
    }
    return flags;
  }

  /**
   * Recomputes the world transform (transformA) of an attached bone (flag 0x400000) from its
   * transform relative to its parent (transformD) and the parent's world transform.
   */
  public static void refreshBone(SceneObject bone) {
    // Only bones flagged 0x400000 that have a relative transform and a SceneObject parent are
    // recomputed. All others keep their world transform.
    if (bone == null || (bone.getFlags2().intValue() & 0x400000) == 0 || bone.getTransformD() == null
            || bone.getRefA() == null || !(bone.getRefA().getDecoder() instanceof SceneObject)) {
      return;
    }
    // The parent is not refreshed here first.
    SkinDeformer.computeBoneTransform(bone, (SceneObject) bone.getRefA().getDecoder(), tmpMatrix, true);
  }

  /**
   * Writes the object's world matrix, in Matrix4.toFloatArray order, into out (16 floats).
   */
  public static void computeWorldMatrix(SceneObject object, float[] out) {
    // Refreshed first, so an attached bone's matrix follows its parent's current world transform.
    // out must hold at least 16 floats.
    refreshBone(object);
    // object must not be null and must have a world transform, unlike in refreshBone.
    System.arraycopy(object.getTransformA().toFloatArray(Boolean.TRUE, Boolean.TRUE), 0, out, 0, 16);
  }

  /**
   * Appends the object's name, parent and transforms to out (a new builder when null) and returns it.
   */
  public static StringBuilder describe(SceneObject object, StringBuilder out) {
    if (out == null) {
      out = new StringBuilder();
    }
    out.append("Name: ").append(object.getTrimmedName()).append("\n");
    // The parent line appears only when the reference decodes to a SceneObject; otherwise it is
    // left out.
    if (object.getRefA() != null && object.getRefA().getDecoder() instanceof SceneObject) {
      out.append("Parent: ").append(((SceneObject) object.getRefA().getDecoder()).getTrimmedName()).append("\n");
    }
    if (object.getTransformA() != null) {
      out.append("World transform:\n").append(object.getTransformA()).append("\n");
    }
    if (object.getTransformD() != null) {
      out.append("Transform relative to parent:\n").append(object.getTransformD()).append("\n");
    }
    return out;
  }
}
