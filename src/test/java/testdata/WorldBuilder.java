package testdata;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the bytes of a type-1 world track (FORMATS.md §3): the world list, one ".wow" record
 * header, its entry collection and the GAOs with their parts. Every object is given with its id;
 * {@link #stream()} writes each object once, [int length][body], in the order the loader's queue
 * asks for it (including the linking pass after the world), so tests only say what is where.
 * Put {@link #entry()} into an archive under a type-1 id (e.g. {@link #ROOT}) with ArchiveBuilder.
 */
public final class WorldBuilder {
   /** A type-1 (world) track id. */
   public static final int ROOT = 0xFF000001;

   private final int wowId;
   private final String name;
   private final int collectionId;
   private String magic = ".wow";
   private int version = 3;
   private final List<Integer> members = new ArrayList<>();
   private final Map<Integer, Part> parts = new HashMap<>();
   private final Set<Integer> skipped = new HashSet<>();

   /** A world "name" with record header wowId whose entry collection has id collectionId. */
   public WorldBuilder(int wowId, int collectionId, String name) {
      this.wowId = wowId;
      this.collectionId = collectionId;
      this.name = name;
   }

   /** Replaces the record header magic (".wow"). */
   public WorldBuilder magic(String magic) {
      this.magic = magic;
      return this;
   }

   /** Replaces the record header version (3). */
   public WorldBuilder version(int version) {
      this.version = version;
      return this;
   }

   /** Adds a GAO to the world's entry collection and returns it. */
   public Gao gao(int id, String name) {
      members.add(id);
      return object(id, name);
   }

   /** A GAO that is not in the entry collection (e.g. a bone only listed in a skeleton). */
   public Gao object(int id, String name) {
      Gao gao = new Gao(id, name);
      put(gao);
      return gao;
   }

   /** Leaves these objects out of the stream, as a loader with them in its skip list reads none of their bytes. */
   public WorldBuilder skip(int... ids) {
      for (int id : ids) {
         skipped.add(id);
      }
      return this;
   }

   /** Adds count zero bytes to the end of object id's body, past what its reader takes. */
   public WorldBuilder pad(int id, int count) {
      // This works only for ids added through this builder. The record header and entry collection
      // are made in Writer.run and are not in parts.
      parts.get(id).padding = count;
      return this;
   }

   /** The decompressed root stream. */
   public byte[] stream() {
      return stream(this);
   }

   /** The root stream of a world merged from these WOWs (their ids apart), as an archive entry. */
   public static byte[] merged(WorldBuilder... wows) {
      return ArchiveBuilder.container(stream(wows));
   }

   /** The list of WOWs, then each WOW's objects. */
   private static byte[] stream(WorldBuilder... wows) {
      // The world list is its byte size, then one 8-byte [int id][".wow"] entry per WOW, so two
      // WOWs give 16. The entry always says ".wow"; magic() changes only the record header.
      Out out = new Out().i(8 * wows.length);
      for (WorldBuilder wow : wows) {
         out.i(wow.wowId).str(".wow", 4);
      }
      for (WorldBuilder wow : wows) {
         // Each WOW's objects follow the whole list, in argument order. Every Writer has its own
         // cache, so an id shared by two WOWs would be written twice.
         out.bytes(wow.new Writer().run());
      }
      return out.bytes();
   }

   /** The object with this id as the stream holds it: [int length][body]. */
   public byte[] written(int id) {
      Out body = new Out();
      parts.get(id).body(body);
      byte[] b = body.bytes();
      return new Out().i(b.length).bytes(b).bytes();
   }

   /** The root stream wrapped as an archive entry (one stored container block). */
   public byte[] entry() {
      return ArchiveBuilder.container(stream());
   }

   private void put(Part part) {
      // Ids are unique across all parts of one builder. This includes the texture ids material()
      // reserves after its own id and the parts action() adds.
      if (parts.put(part.id, part) != null) {
         throw new IllegalArgumentException("id used twice: " + Integer.toHexString(part.id));
      }
   }

   /** An object of the world: its id, body and the ids it queues, in order. */
   private abstract static class Part {
      final int id;
      boolean repeatable = true;
      boolean framed = true;
      int padding;

      Part(int id) {
         this.id = id;
      }

      abstract void body(Out out);

      List<Integer> queued() {
         return new ArrayList<>();
      }
   }

   /** A GAO (".gao", SceneObject); the setters add the flags2 bits their bytes need. */
   public final class Gao extends Part {
      private final String name;
      private int flags;
      private int visFlags;
      private int meshId = -1;
      private int materialId = -1;
      private int layerFlags = 8;
      private int fatherId = -1;
      private float[] fatherOffset;
      private int eventsA = -1, eventsB = -1, eventsC = -1, actionsId = -1;
      private int eventsId = -1;
      private final List<Integer> groupTypeIds = new ArrayList<>();
      private final List<List<int[]>> groupPoints = new ArrayList<>();
      private final List<int[]> modifiers = new ArrayList<>();
      private int[] bones;
      private int matrixCount;
      private int groupId;
      private int lightId = -1;
      private int scriptId = -1;
      private int scriptBlockId = -1;
      private int trailerId = -1;
      private int codeId = -1;

      Gao(int id, String name) {
         super(id);
         this.name = name;
      }

      /** Ors bits into flags2 (e.g. 0x4000 with {@link #mesh} to be drawn directly). */
      public Gao flags(int bits) {
         flags |= bits;
         return this;
      }

      /** Sets the visual flags. */
      public Gao visFlags(int visFlags) {
         this.visFlags = visFlags;
         return this;
      }

      /** Geometry: TypeDispatcher id (type 1, MeshNode) with x,y,z triples, one group of triangles (vertex index triples) and optional vertex colours (0xAABBGGRR). */
      public Gao mesh(int id, float[] xyz, int[] triangles, int... colors) {
         flags |= 0x1000 | 0x4000;
         meshId = id;
         put(new Mesh(id, xyz, triangles, colors));
         return this;
      }

      /** Geometry given as the MeshNode body (FORMATS.md §3.7): TypeDispatcher id of type 1 with these bytes. */
      public Gao mesh(int id, byte[] meshBody) {
         flags |= 0x1000 | 0x4000;
         meshId = id;
         put(new Raw(id, true, new Out().i(1).bytes(meshBody).bytes()));
         return this;
      }

      /** Material of the mesh (give {@link #mesh} too): TypeDispatcher id of type 4 listing textureCount texture nodes (type 3, ids id+1...). */
      public Gao material(int id, int textureCount) {
         materialId = id;
         put(new Materials(id, textureCount));
         // This reserves ids id+1 to id+textureCount for the texture nodes; any of them already
         // used throws.
         for (int t = 1; t <= textureCount; t++) {
            put(new Materials(id + t, -1));
         }
         return this;
      }

      /** Material of the mesh (give {@link #mesh} too): TypeDispatcher id of type 5 (MultiTextureNode) with these material flags and one untextured layer. */
      public Gao multiTexture(int id, int materialFlags) {
         materialId = id;
         // Count -2 makes the node type 5, and key then holds the material flags rather than a
         // texture.
         put(new Materials(id, -2));
         ((Materials) parts.get(id)).key = materialFlags;
         return this;
      }

      /** A {@link #material} whose texture nodes refer to these texture keys (ResourceIndex entries). */
      public Gao textures(int id, int... textureKeys) {
         material(id, textureKeys.length);
         for (int t = 0; t < textureKeys.length; t++) {
            ((Materials) parts.get(id + 1 + t)).key = textureKeys[t];
         }
         return this;
      }

      /** The father GAO (flag 0x400000) and the local offset to it. */
      public Gao father(int id, float x, float y, float z) {
         flags |= 0x1000 | 0x400000;
         fatherId = id;
         fatherOffset = new float[] {x, y, z};
         return this;
      }

      /** Actions (flag 0x2): BasicRecord basicId with one slot per ExtendedRecord given. */
      public Gao actions(int basicId, ActionRecord... records) {
         flags |= 0x1000 | 0x2;
         actionsId = basicId;
         int[] keys = new int[records.length];
         for (int i = 0; i < records.length; i++) {
            keys[i] = records[i].id;
         }
         put(new Basic(basicId, keys));
         return this;
      }

      /** Default events (flag 0x2, first id): a SpectrumDecoder read in the linking pass. */
      public Gao defaultEvents(int id, Track... tracks) {
         // eventsA, B and C are written beside the actions id, but only Writer.processNode queues
         // them.
         flags |= 0x1000 | 0x2;
         eventsA = id;
         putSpectrum(id, tracks);
         return this;
      }

      /** Animation shape (flag 0x2, second id): a CompactBlock of (bone, index, vertex) byte triples. */
      public Gao shape(int id, byte... triples) {
         flags |= 0x1000 | 0x2;
         eventsB = id;
         put(new Shape(id, triples));
         return this;
      }

      /** Skeleton (flag 0x2, third id): TableEntry tableId whose EntryList listId holds the bone GAOs. */
      public Gao skeleton(int tableId, int listId, int... boneIds) {
         flags |= 0x1000 | 0x2;
         eventsC = tableId;
         put(new Table(tableId, listId));
         put(new IdList(listId, boneIds, true));
         return this;
      }

      /** Event/animation record (flags 0x2000, 0x2000000): a SpectrumDecoder with these tracks. */
      public Gao events(int id, Track... tracks) {
         flags |= 0x2000 | 0x2000000;
         eventsId = id;
         putSpectrum(id, tracks);
         return this;
      }

      /** Bones (flags 0x200000, 0x1000000): pairs of bone GAO id (-1 = none) and first index. */
      public Gao bones(int... idIndexPairs) {
         flags |= 0x1000 | 0x200000 | 0x1000000;
         bones = idIndexPairs;
         return this;
      }

      /** Shape matrices (flag 0x200000 without 0x1000000): count identity matrices. */
      public Gao shapeMatrices(int count) {
         flags |= 0x1000 | 0x200000;
         matrixCount = count;
         return this;
      }

      /** Group (flags 0x2000, 0x800000): TableEntry tableId whose EntryList listId holds these GAOs. */
      public Gao group(int tableId, int listId, int... memberIds) {
         flags |= 0x2000 | 0x800000;
         groupId = tableId;
         put(new Table(tableId, listId));
         put(new IdList(listId, memberIds, true));
         return this;
      }

      /** Skin of the {@link #mesh} (flag 0xC0DE2002): one {map, weight...} array per bone. */
      public Gao skin(int skinFlags, int[]... skinBones) {
         ((Mesh) parts.get(meshId)).skinFlags = skinFlags;
         ((Mesh) parts.get(meshId)).skin = skinBones;
         return this;
      }

      /** Light (flags 0x2000, 0x10): TypeDispatcher id of type 2 (LightNode) with these light flags and colour. */
      public Gao light(int id, int lightFlags, int color) {
         flags |= 0x2000 | 0x10;
         lightId = id;
         put(new Light(id, lightFlags, color));
         return this;
      }

      /** Scripting (flags 0x2000, 0x20): PairDecoder pairId of a FunctionList (one ".ova" entry: variablesId) and a Variables with these names at offsets 0, 4, 8... */
      public Gao script(int pairId, int functionListId, int variablesId, String... variableNames) {
         flags |= 0x2000 | 0x20;
         scriptId = pairId;
         put(new Script(pairId, functionListId, variablesId, null));
         put(new Script(functionListId, variablesId, 0, null));
         put(new Script(variablesId, 0, 0, variableNames));
         return this;
      }

      /** Adds to the modifier chain (flag 0x2000) a GroupModifier with this type id and one point of these values. */
      public Gao groupModifier(int typeId, int... values) {
         flags |= 0x2000;
         groupTypeIds.add(typeId);
         // List.of on the int array gives a one-element list holding that array as the first
         // point.
         groupPoints.add(new ArrayList<>(List.of(values)));
         return this;
      }

      /** Adds to the modifier chain (flag 0x2000), after the group modifiers, a modifier of this type and header value with these ints as its body. */
      public Gao modifier(int type, int header, int... body) {
         flags |= 0x2000;
         int[] m = Arrays.copyOf(new int[] {type, header}, 2 + body.length);
         System.arraycopy(body, 0, m, 2, body.length);
         modifiers.add(m);
         return this;
      }

      /** Adds a point with these values to the last {@link #groupModifier}. */
      public Gao morphPoint(int... values) {
         groupPoints.get(groupPoints.size() - 1).add(values);
         return this;
      }

      /** Script block (flags 0x2000, 0x8000000): a ScriptBlock read from these bytes, which have no length first. */
      public Gao scriptBlock(int id, byte... body) {
         flags |= 0x2000 | 0x8000000;
         scriptBlockId = id;
         put(new Raw(id, false, body));
         return this;
      }

      /** Trailer (flag 0x200): a TrailerBlock with this body after its length. */
      public Gao trailer(int id, byte... body) {
         flags |= 0x200;
         trailerId = id;
         put(new Raw(id, true, body));
         return this;
      }

      /** Function code (flag 0x100): a FunctionCode with this body after its length. */
      public Gao functionCode(int id, byte... body) {
         flags |= 0x100;
         codeId = id;
         put(new Raw(id, true, body));
         return this;
      }

      /** Sets the material number of the {@link #mesh}'s triangle chunk (0); with several numbers, the triangles are split evenly into one chunk per number. */
      public Gao chunkMaterial(int... materialNums) {
         ((Mesh) parts.get(meshId)).materialNums = materialNums;
         return this;
      }

      /** Makes texture node t of the {@link #material} a MultiTextureNode (type 5, material flags 0) whose one layer takes this texture key. */
      public Gao layerTexture(int t, int textureKey) {
         // t counts from 0, so node t has id materialId + 1 + t. material() must come first.
         Materials node = (Materials) parts.get(materialId + 1 + t);
         node.count = -2;
         node.key = 0;
         node.layerKey = textureKey;
         return this;
      }

      @Override
      void body(Out o) {
         // The body starts with ".gao", int 0, flags, visual flags, six zero bytes, then a 68-byte
         // identity matrix.
         o.str(".gao", 4).i(0).i(flags).i(visFlags).bytes(new byte[6]).identity();
         o.f(0).f(0).f(0).f(0).f(0).f(0);
         // The mesh, father, events and bone sections are read only under 0x1000, which is why
         // those setters set it too. Bits set through flags() alone write nothing here.
         if ((flags & 0x1000) != 0) {
            if ((flags & 0x4000) != 0) {
               o.i(meshId).i(materialId).i(layerFlags).i(0).i(0);
            }
            if ((flags & 0x400000) != 0) {
               o.i(fatherId);
               for (int r = 0; r < 3; r++) {
                  // The rotation rows are identity and the fourth row holds the offset. This is
                  // the same 68-byte layout as Out.identity, with a translation.
                  o.f(r == 0 ? 1 : 0).f(r == 1 ? 1 : 0).f(r == 2 ? 1 : 0).f(0);
               }
               o.f(fatherOffset[0]).f(fatherOffset[1]).f(fatherOffset[2]).f(1).i(0);
            }
            if ((flags & 0x2) != 0) {
               o.i(eventsA).i(eventsB).i(eventsC).i(actionsId);
            }
            if ((flags & 0x1000000) != 0) {
               // This writes the count of pairs: bones(7, 0, -1, 4) writes 2, then 7, 0, -1, 4.
               // 0x1000000 takes precedence over 0x200000, so bones and shape matrices never both
               // appear.
               o.i(bones.length / 2);
               for (int v : bones) {
                  o.i(v);
               }
            } else if ((flags & 0x200000) != 0) {
               o.i(matrixCount);
               for (int m = 0; m < matrixCount; m++) {
                  o.identity();
               }
            }
         }
         if ((flags & 0x2000) != 0) {
            // The second int is 1 only when some modifier follows, in step with the -1 that ends
            // the chain below.
            o.i(groupId).i(groupPoints.isEmpty() && modifiers.isEmpty() ? 0 : 1).f(1).f(100).s(0).b(0).b(0).s(0);
            // The optional ids come in this fixed order (script, events, script block, light),
            // whatever order the setters were called in.
            if ((flags & 0x20) != 0) {
               o.i(scriptId);
            }
            if ((flags & 0x2000000) != 0) {
               o.i(eventsId);
            }
            if ((flags & 0x8000000) != 0) {
               o.i(scriptBlockId);
            }
            if ((flags & 0x10) != 0) {
               o.i(lightId);
            }
            for (int m = 0; m < groupPoints.size(); m++) {
               // Each group modifier has a fixed head with its type id and point count. Each point
               // is then [value count][0.0f][1.0f][values], so morphPoint(3, 4) adds 2, 0.0f,
               // 1.0f, 3, 4.
               o.i(4).i(0).i(0xAA).i(0).i(groupTypeIds.get(m)).i(1).i(groupPoints.get(m).size());
               o.i(1).i(0).f(0.5f).f(0.5f).f(0.5f);
               for (int[] values : groupPoints.get(m)) {
                  o.i(values.length).f(0).f(1);
                  for (int v : values) {
                     o.i(v);
                  }
               }
            }
            // Plain modifiers always follow all group modifiers.
            for (int[] m : modifiers) {
               o.i(m[0]);
               for (int v = 1; v < m.length; v++) {
                  o.i(m[v]);
               }
            }
            if (!groupPoints.isEmpty() || !modifiers.isEmpty()) {
               o.i(-1);
            }
         }
         // The trailer id slot is present when either 0x200 or 0x400 is set; trailer() sets only
         // 0x200.
         if ((flags & 0x600) != 0) {
            o.i(trailerId);
         }
         if ((flags & 0x100) != 0) {
            o.i(codeId);
         }
         // The name is length-prefixed ISO-8859-1 with no terminator. Characters outside that
         // charset become '?'.
         byte[] n = name.getBytes(StandardCharsets.ISO_8859_1);
         o.i(n.length).bytes(n);
      }

      @Override
      List<Integer> queued() {
         List<Integer> q = new ArrayList<>();
         // Queue order follows the body: mesh, material, father, actions, bones, group, script,
         // events, script block, light, trailer, code. The eventsA, B and C ids are left out
         // because the linking pass queues them.
         if (meshId != -1) q.add(meshId);
         if (materialId != -1) q.add(materialId);
         if (fatherId != -1) {
            // The father is queued twice. GAOs are cached, so the second is dropped and the father
            // is written once.
            q.add(fatherId);
            q.add(fatherId);
         }
         if (actionsId != -1) q.add(actionsId);
         for (int b = 0; bones != null && b < bones.length; b += 2) {
            if (bones[b] != -1) q.add(bones[b]);
         }
         // groupId defaults to 0, not -1, so 0 means no group.
         if (groupId != 0) q.add(groupId);
         if (scriptId != -1) q.add(scriptId);
         if (eventsId != -1) q.add(eventsId);
         if (scriptBlockId != -1) q.add(scriptBlockId);
         if (lightId != -1) q.add(lightId);
         if (trailerId != -1) q.add(trailerId);
         if (codeId != -1) q.add(codeId);
         return q;
      }
   }

   /** An action record (ExtendedRecord) to pass to {@link Gao#actions}; adds its own parts. */
   public ActionRecord action(int id, int loopStart, Element... elements) {
      ActionRecord r = new ActionRecord(id, loopStart, elements);
      put(r);
      for (Element e : elements) {
         // An events record already present is reused, for example one from defaultEvents or an
         // earlier action. One given without tracks must be added elsewhere. Shape ids always get
         // a new part, so a shape id used twice throws.
         if (e.eventsId != -1 && e.tracks != null && !parts.containsKey(e.eventsId)) {
            putSpectrum(e.eventsId, e.tracks);
         }
         if (e.shapeId != -1) {
            put(new Shape(e.shapeId, e.triples));
         }
      }
      return r;
   }

   /** An action element: event record eventsId (its tracks, or none if that record is given elsewhere), loops, speed, play mode. */
   public static Element element(int eventsId, int loops, int speed, int mode, Track... tracks) {
      // No tracks gives null, which action() reads as a record given elsewhere.
      return new Element(eventsId, loops, speed, mode, tracks.length == 0 ? null : tracks);
   }

   /** An event track with these flags (0x8000 = no GAO), bone id and frame lengths (one frame per length, no keys). */
   public static Track track(int flags, int boneId, int... frameLengths) {
      return new Track(flags, boneId, 0, frameLengths);
   }

   /** An event track bound to GAO gaoId (flags without 0x8000), one frame per length. */
   public static Track gaoTrack(int flags, int boneId, int gaoId, int... frameLengths) {
      // Clearing 0x8000 makes Spectrum queue gaoId, so that GAO is read after the record.
      return new Track(flags & ~0x8000, boneId, gaoId, frameLengths);
   }

   private void putSpectrum(int id, Track[] tracks) {
      put(new Spectrum(id, tracks));
   }

   /** An action element (Common.data.Action); add a transition with {@link #transition}. */
   public static final class Element {
      final int eventsId, loops, speed, mode;
      final Track[] tracks;
      int[] findIds;
      int[][] plays;
      int shapeId = -1;
      byte[] triples;

      Element(int eventsId, int loops, int speed, int mode, Track[] tracks) {
         this.eventsId = eventsId;
         this.loops = loops;
         this.speed = speed;
         this.mode = mode;
         this.tracks = tracks;
      }

      /** Adds a transition table: when action findId is asked for, play {actionId, flags, length}. */
      public Element transition(int findId, int actionId, int flags, int length) {
         // This replaces any earlier transition, so an element holds one find id and one play.
         findIds = new int[] {findId};
         plays = new int[][] {{actionId, flags, length}};
         return this;
      }

      /** Gives the element an animation shape: a CompactBlock of (bone, index, vertex) byte triples. */
      public Element shape(int id, byte... triples) {
         shapeId = id;
         this.triples = triples;
         return this;
      }
   }

   /** An event track of a SpectrumDecoder. */
   public static final class Track {
      final int flags, boneId, gaoId;
      final int[] frameLengths, frameFlags;
      final byte[][] keys;

      Track(int flags, int boneId, int gaoId, int[] frameLengths) {
         this.flags = flags;
         this.boneId = boneId;
         this.gaoId = gaoId;
         this.frameLengths = frameLengths;
         this.frameFlags = new int[frameLengths.length];
         this.keys = new byte[frameLengths.length][];
      }

      /** Makes frame a key frame (frame flags 0x80): short 0, short typeFlags, then data (little-endian) as SpectrumDecoder reads it. */
      public Track key(int frame, int typeFlags, byte... data) {
         return sizedKey(frame, 0, typeFlags, data);
      }

      /** A key frame whose first short (the value size) is size, so that typeFlags 0x8 reads a speed curve at the end of data. */
      public Track sizedKey(int frame, int size, int typeFlags, byte... data) {
         // The key is 4 + data bytes, so key(f, 8, x, y) gives 00 00 08 00 x y.
         keys[frame] = ByteBuffer.allocate(4 + data.length).order(ByteOrder.LITTLE_ENDIAN)
               .putShort((short) size).putShort((short) typeFlags).put(data).array();
         return this;
      }

      /** Gives a frame without key these frame flags, e.g. 0x200 (loop) with its group in bits 0xf000. */
      public Track frameFlags(int frame, int flags) {
         frameFlags[frame] = flags;
         return this;
      }
   }

   /** ExtendedRecord: byte count, byte loop start, 16-byte actions, then their transitions. */
   public final class ActionRecord extends Part {
      final int loopStart;
      final Element[] elements;

      ActionRecord(int id, int loopStart, Element[] elements) {
         super(id);
         this.loopStart = loopStart;
         this.elements = elements;
      }

      @Override
      void body(Out o) {
         // The element count and loop start are single bytes, so more than 255 elements wraps.
         o.b(elements.length).b(loopStart);
         for (Element e : elements) {
            // Each element takes 16 bytes: events id, shape id, loops and speed as bytes, mode as
            // a short, and the transition count.
            o.i(e.eventsId).i(e.shapeId).b(e.loops).b(e.speed).s(e.mode).i(e.findIds == null ? 0 : e.findIds.length);
         }
         for (Element e : elements) {
            // Transitions follow all the 16-byte entries, only for elements that have them. Each
            // play is [int action][byte flags][byte length].
            if (e.findIds != null) {
               o.i(e.findIds.length);
               for (int f : e.findIds) {
                  o.i(f);
               }
               for (int[] p : e.plays) {
                  o.i(p[0]).b(p[1]).b(p[2]);
               }
            }
         }
      }

      @Override
      List<Integer> queued() {
         List<Integer> q = new ArrayList<>();
         for (Element e : elements) {
            if (e.eventsId != -1) q.add(e.eventsId);
            if (e.shapeId != -1) q.add(e.shapeId);
         }
         return q;
      }
   }

   private final class Spectrum extends Part {
      final Track[] tracks;

      Spectrum(int id, Track[] tracks) {
         super(id);
         this.tracks = tracks;
      }

      @Override
      void body(Out o) {
         // The track count is a short followed by a zero short. Each track then has a 16-byte head
         // and its frames.
         o.s(tracks.length).s(0);
         for (Track t : tracks) {
            o.s(t.flags).s(t.boneId).i(0).i(t.gaoId).i(t.frameLengths.length);
            for (int f = 0; f < t.frameLengths.length; f++) {
               // A frame with a key always writes flags 0x80 and then its key bytes. Frame flags
               // set for that frame are not written.
               o.s(t.frameLengths[f]).s(t.keys[f] == null ? t.frameFlags[f] : 0x80).bytes(t.keys[f] == null ? new byte[0] : t.keys[f]);
            }
         }
      }

      @Override
      List<Integer> queued() {
         List<Integer> q = new ArrayList<>();
         for (Track t : tracks) {
            // Only tracks without 0x8000 and with a non-zero GAO id queue that GAO.
            if ((t.flags & 0x8000) == 0 && t.gaoId != 0) q.add(t.gaoId);
         }
         return q;
      }
   }

   /** A material TypeDispatcher: type 4 with count refs to the next ids, or (count -1) a type-3 texture node. */
   private static final class Materials extends Part {
      int count;
      int key = -1;
      int layerKey = -1;

      Materials(int id, int count) {
         super(id);
         this.count = count;
      }

      @Override
      void body(Out o) {
         // Count -1 is a type-3 texture node with key as its texture.
         if (count == -1) {
            o.i(3).i(0).i(0).i(-1).f(0).f(0).i(0).i(key).i(0);
            return;
         }
         if (count == -2) {
            // key holds the material flags; one layer (SubTexture) with flags 0 and texture layerKey
            o.i(5).i(0).i(0).i(-1).f(0).f(0).i(0).i(1).i(key);
            o.s(0).s(0).i(0).i(0).i(0).i(layerKey);
            return;
         }
         // Type 4 lists ids id+1 to id+count. For count -1 and -2, queued() lists nothing.
         o.i(4).i(count);
         for (int t = 1; t <= count; t++) {
            o.i(id + t);
         }
      }

      @Override
      List<Integer> queued() {
         List<Integer> q = new ArrayList<>();
         for (int t = 1; t <= count; t++) {
            q.add(id + t);
         }
         return q;
      }
   }

   /**
    * Only mesh(id, xyz, triangles, colors) makes a Mesh. skin() and chunkMaterial() cast to it, so
    * they need that form given first.
    */
   private static final class Mesh extends Part {
      final float[] xyz;
      final int[] triangles;
      final int[] colors;
      int skinFlags;
      int[][] skin;
      int[] materialNums = {0};

      Mesh(int id, float[] xyz, int[] triangles, int[] colors) {
         super(id);
         this.xyz = xyz;
         this.triangles = triangles;
         this.colors = colors;
      }

      @Override
      void body(Out o) {
         // The header is type 1, vertex count (xyz.length / 3), colour count, chunk count, and the
         // skin marker 0xC0DE2002 or 0.
         o.i(1).i(xyz.length / 3).i(colors.length).i(0).i(materialNums.length).i(0).i(skin == null ? 0 : 0xC0DE2002);
         if (skin != null) {
            o.s(skinFlags).s(skin.length);
            // Bones are written last to first, each as [short map][short weight
            // count][identity][int weights].
            for (int b = skin.length - 1; b >= 0; b--) {
               o.s(skin[b][0]).s(skin[b].length - 1).identity();
               for (int w = 1; w < skin[b].length; w++) {
                  o.i(skin[b][w]);
               }
            }
         }
         for (float v : xyz) {
            o.f(v);
         }
         for (int c : colors) {
            o.i(c);
         }
         for (int m : materialNums) {
            // Each chunk header holds the triangles per chunk: 4 triangles (12 ints) with
            // materialNums {0, 1} gives 2 and 2. All triangle records follow the chunk headers.
            o.i(triangles.length / 3 / materialNums.length).i(m).i(0).i(0);
         }
         for (int t = 0; t < triangles.length; t += 3) {
            // Each triangle takes 20 bytes: three index shorts, three zero shorts and two zero
            // ints.
            o.s(triangles[t]).s(triangles[t + 1]).s(triangles[t + 2]).s(0).s(0).s(0).i(0).i(0);
         }
         o.i(0).i(0);
      }
   }

   private static final class Light extends Part {
      final int lightFlags, color;

      Light(int id, int lightFlags, int color) {
         super(id);
         this.lightFlags = lightFlags;
         this.color = color;
      }

      @Override
      void body(Out o) {
         o.i(2).i(lightFlags).i(color).f(0).f(10).f(1).f(0).i(-1);
      }
   }

   private static final class Basic extends Part {
      final int[] keys;

      Basic(int id, int[] keys) {
         super(id);
         this.keys = keys;
      }

      @Override
      void body(Out o) {
         for (int k : keys) {
            o.i(k);
         }
      }

      @Override
      List<Integer> queued() {
         List<Integer> q = new ArrayList<>();
         for (int k : keys) {
            // Keys of 0 and -1 are written but not queued.
            if (k != 0 && k != -1) q.add(k);
         }
         return q;
      }
   }

   /** Scripting: a PairDecoder (FunctionList a, Variables b), a FunctionList (b 0: one ".ova" entry a) or a Variables (names). */
   private static final class Script extends Part {
      final int a, b;
      final String[] names;

      Script(int id, int a, int b, String[] names) {
         super(id);
         this.a = a;
         this.b = b;
         this.names = names;
      }

      @Override
      void body(Out o) {
         if (names == null) {
            // A PairDecoder writes [a][b]; a FunctionList (b is 0) writes [a][".ova"].
            o.i(a);
            if (b != 0) {
               o.i(b);
            } else {
               o.str(".ova", 4);
            }
            return;
         }
         // Each variable takes 12 bytes: [int offset][int 1][short 32][short 0]. Two names give
         // 24, offsets 0 and 4, then 60 and two 30-byte names.
         o.i(12 * names.length);
         for (int v = 0; v < names.length; v++) {
            o.i(4 * v).i(1).s(32).s(0);
         }
         o.i(30 * names.length);
         for (String n : names) {
            o.str(n, 30);
         }
         o.i(0).i(0).i(0).i(0).i(0).i(0);
      }

      @Override
      List<Integer> queued() {
         // The PairDecoder queues its FunctionList and then the Variables, and the FunctionList
         // queues the Variables again. The cache writes the Variables once.
         return names != null ? new ArrayList<>() : new ArrayList<>(b != 0 ? List.of(a, b) : List.of(a));
      }
   }

   /** An object given as its bytes; framed puts its [int length] before them. */
   private static final class Raw extends Part {
      final byte[] bytes;

      Raw(int id, boolean framed, byte[] bytes) {
         super(id);
         this.framed = framed;
         this.bytes = bytes;
      }

      @Override
      void body(Out o) {
         o.bytes(bytes);
      }
   }

   private static final class Shape extends Part {
      final byte[] triples;

      Shape(int id, byte[] triples) {
         super(id);
         this.triples = triples;
      }

      @Override
      void body(Out o) {
         // The triple count is one byte, so 256 or more triples wraps.
         o.b(triples.length / 3).bytes(triples);
      }
   }

   private static final class Table extends Part {
      final int listId;

      Table(int id, int listId) {
         super(id);
         this.listId = listId;
      }

      @Override
      void body(Out o) {
         o.i(listId).i(0);
      }

      @Override
      List<Integer> queued() {
         return new ArrayList<>(List.of(listId));
      }
   }

   /** EntryList or EntryCollection: ints, each (≠0) queues a GAO. */
   private static final class IdList extends Part {
      final int[] ids;

      IdList(int id, int[] ids, boolean repeatable) {
         super(id);
         this.ids = ids;
         this.repeatable = repeatable;
      }

      @Override
      void body(Out o) {
         for (int i : ids) {
            o.i(i);
         }
      }

      @Override
      List<Integer> queued() {
         List<Integer> q = new ArrayList<>();
         for (int i : ids) {
            if (i != 0) q.add(i);
         }
         return q;
      }
   }

   private final class Wow extends Part {
      Wow() {
         super(wowId);
      }

      @Override
      void body(Out o) {
         // Magic is cut or zero-padded to 4 bytes and the name to 60.
         o.str(magic, 4).i(version).i(0).i(0).str(name, 60).identity().f(1).i(0).i(0).i(0);
         o.i(0).i(0).i(collectionId).i(0).i(0);
      }

      @Override
      List<Integer> queued() {
         return new ArrayList<>(List.of(collectionId));
      }
   }

   /** Writes the objects in the order RecordReader's queue and linking pass read them. */
   private final class Writer {
      final Out out = new Out();
      final LinkedList<Integer> queue = new LinkedList<>();
      /**
       * These are the ids written in this run; each stream() call makes a new Writer, so calls do
       * not share it.
       */
      final Set<Integer> cache = new HashSet<>();
      final List<Integer> header = new ArrayList<>();
      final Map<Integer, Integer> flags = new HashMap<>();

      /** The WOW's objects, without the list of WOWs. */
      byte[] run() {
         Map<Integer, Part> all = new HashMap<>(parts);
         all.put(wowId, new Wow());
         // The entry collection is built from members here and is not repeatable, so it is written
         // each time it is queued.
         all.put(collectionId, new IdList(collectionId, members.stream().mapToInt(Integer::intValue).toArray(), false));
         queue.add(wowId);
         processAll(all);
         header.addAll(members);
         // Loops over a copy because processNode appends to header. Only GAOs with flag 0x2 set
         // get the linking pass, in member order.
         for (Integer id : new ArrayList<>(header)) {
            int f = flagsOf(id);
            if ((f & 3) != 1 && (f & 2) != 0) {
               processNode(all, (Gao) all.get(id));
            }
         }
         return out.bytes();
      }

      int flagsOf(int id) {
         Part p = parts.get(id);
         return flags.getOrDefault(id, p instanceof Gao ? ((Gao) p).flags : 0);
      }

      void processAll(Map<Integer, Part> all) {
         while (!queue.isEmpty()) {
            int id = queue.poll();
            // Cached and skipped ids are dropped before the lookup. A skipped object's queued ids
            // are never followed either, so parts only it refers to are left out too.
            if (cache.contains(id) || skipped.contains(id)) continue;
            Part p = all.get(id);
            if (p == null) throw new IllegalStateException("no object " + Integer.toHexString(id));
            Out body = new Out();
            p.body(body);
            // Padding is part of the body, so a framed length counts it.
            byte[] b = body.bytes(new byte[p.padding]).bytes();
            if (p.framed) out.i(b.length);
            out.bytes(b);
            // Only repeatable parts are cached. A part that is not repeatable is written again
            // each time it is queued.
            if (p.repeatable) cache.add(id);
            queue.addAll(p.queued());
         }
      }

      void processNode(Map<Integer, Part> all, Gao g) {
         if ((flagsOf(g.id) & 2) != 0) {
            // Shape and skeleton are read before the default events. The skeleton's bones are
            // linked depth-first in between, so a bone's own linking pass comes before this GAO's
            // default events.
            if (g.eventsB != -1) queue.add(g.eventsB);
            if (g.eventsC != -1) queue.add(g.eventsC);
            processAll(all);
            if (g.eventsC != -1) {
               IdList bones = (IdList) all.get(((Table) all.get(g.eventsC)).listId);
               for (int bone : bones.ids) {
                  // Bones already in header are not linked again, whether they are members or were
                  // linked earlier. The others get bit 1 in their flags override first.
                  if (!header.contains(bone)) {
                     flags.put(bone, flagsOf(bone) | 1);
                     processNode(all, (Gao) all.get(bone));
                  }
               }
               for (int bone : bones.ids) {
                  header.add(bone);
               }
            }
            if (g.eventsA != -1) queue.add(g.eventsA);
            processAll(all);
         }
         if (!header.contains(g.id)) header.add(g.id);
      }
   }

   /** Little-endian byte output. */
   private static final class Out {
      private final ByteArrayOutputStream data = new ByteArrayOutputStream();
      private final ByteBuffer buf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);

      Out i(int v) {
         data.write(buf.clear().putInt(v).array(), 0, 4);
         return this;
      }

      Out f(float v) {
         data.write(buf.clear().putFloat(v).array(), 0, 4);
         return this;
      }

      Out s(int v) {
         // The 4-byte buffer is shared. Only its first 2 bytes are written here, which are the low
         // ones since it is little-endian.
         data.write(buf.clear().putShort((short) v).array(), 0, 2);
         return this;
      }

      Out b(int v) {
         // Only the low 8 bits of v are written.
         data.write(v);
         return this;
      }

      Out bytes(byte[] b) {
         data.write(b, 0, b.length);
         return this;
      }

      Out str(String s, int n) {
         // The string is cut or zero-padded to n bytes, and one of n bytes or more gets no
         // terminator.
         return bytes(Arrays.copyOf(s.getBytes(StandardCharsets.ISO_8859_1), n));
      }

      /** Matrix4 identity, 68 bytes. */
      Out identity() {
         // This writes three rows 1,0,0,0 / 0,1,0,0 / 0,0,1,0, then 0,0,0,1 and an int 0: 16
         // floats and an int, 68 bytes.
         for (int r = 0; r < 3; r++) {
            f(r == 0 ? 1 : 0).f(r == 1 ? 1 : 0).f(r == 2 ? 1 : 0).f(0);
         }
         return f(0).f(0).f(0).f(1).i(0);
      }

      byte[] bytes() {
         return data.toByteArray();
      }
   }
}
