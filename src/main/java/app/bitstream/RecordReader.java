/*
 * Decodes or re-encodes a table of 8-byte records, each an id and a 4-character code, then loads
 * the RecordHeader for every id other than 0 and -1 through the shared loader. The first header
 * loaded becomes the one the rest merge into: their collection entries are attached to it, it
 * takes the latest name, and cached ids it does not contain are released. Nodes with bit 2 set are
 * expanded by processNode, which queues their referenced tracks, runs the loader, and recurses
 * through processEntries and linkChildren into nested element lists. Writing replays the same
 * steps using the entries and references stored by an earlier read.
 */
package app.bitstream;

import Common.data.Matrix4;
import Common.data.TrackInfo;
import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;
import solranex.animation.SkinDeformer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public final class RecordReader extends BaseTrackDecoder implements TrackDecoder {
    /**
     * The first {@link RecordHeader} decoded; the entries
     * of later headers are merged into it.
     */
    private RecordHeader current;

    /**
     * Contains the entries of the {@link RecordHeader}s
     * scanned here.
     */
    private ArrayList entries;

    /**
     * Represents the record id queue.
     */
    private LinkedList queue;

    /**
     * Working copy of {@link #queue}, consumed while decoding.
     */
    private LinkedList working;

    /**
     * Represents the byte count of the track.
     */
    private Long length;

    /**
     * working stays null until decode clones the queue; length starts at 0, so a write before any
     * read yields zero records.
     */
    public RecordReader() {
        length = (long) 0;
        queue = new LinkedList();
        entries = new ArrayList();
    }

    /**
     * Gets the current (first decoded) record header.
     */
    public final RecordHeader getFlags() {
        // Null until decode has loaded a header for an id other than 0 and -1; after decode it
        // holds the merged result.
        return current;
    }

    /**
     * Returns the entries of the decoded record headers.
     */
    public final ArrayList getPropertyLists() {
        // Holds one entry per loaded id, in queue order; in writing mode decode takes them back by
        // position, so this list must line up with the queue.
        return entries;
    }

    /**
     * Adds a {@link TrackEntry} to the collection
     * of the given record header.
     */
    private static void attach(RecordHeader header, TrackEntry entry) {
        // No duplicate check here; processNode tests containsId first, while linkChildren and
        // decode attach directly.
        EntryCollection fixed = header.getFlags();

        fixed.addEntry(entry);
    }

    /**
     * Checks for the given key
     * in the collection of the given record header.
     */
    private static Boolean containsId(RecordHeader header, int id) {
        EntryCollection fixed = header.getFlags();

        // Each row is a map whose first key is the entry id; the scan is linear, so every lookup
        // costs one pass over the collection.
        for (Object entry : fixed.getFlags()) {
            Integer key = (Integer) ((Map.Entry) ((Map) entry).entrySet().iterator().next()).getKey();

            if (Integer.valueOf(id).equals(key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Processes the rows of the element list referenced by the given entry
     * whose keys the header does not contain yet.
     * <p>
     * Rows flagged with 0x00800000 also have their own element list
     * processed.
     */
    private Boolean processEntries(RecordHeader header, TrackEntry decoderRef, Boolean writing) {
        // A missing or undecoded reference fails the pass, and processNode and decode pass that
        // false upward.
        if ((decoderRef == null) || (decoderRef.getDecoder() == null)) {
            return false;
        }

        TableEntry flatmap = (TableEntry) decoderRef.getDecoder();
        EntryList table = flatmap.getFlags();

        for (Object row : table.getFlags()) {
            TrackEntry pair = (TrackEntry) ((TreeMap) row).firstEntry().getValue();

            SceneObject fixed = (SceneObject) pair.getDecoder();

            // Rows already in the header are skipped, which keeps nodes reached through several
            // lists from being processed twice.
            if (!containsId(header, (Integer) ((TreeMap) row).firstEntry().getKey())) {
                // Set flag bit 1 before processing the item.

                fixed.setFlags(fixed.getFlags2() | 1);

                if (!processNode(header, pair, fixed, writing)) {
                    return false;
                }
                // Rows flagged 0x00800000 need their group id in the loader cache and a decoded
                // group list; either missing ends the pass with false. Rows of that group list are
                // processed without the containment check used above.
                if ((fixed.getFlags2() & 0x00800000) != 0) {
                    if (!loader.getCache().containsKey(fixed.getGroupId())) {
                        return false;
                    }
                    if (fixed.getGroupRef() != null && fixed.getGroupRef().getDecoder() != null) {
                        TableEntry flatMap = (TableEntry) fixed.getGroupRef().getDecoder();
                        EntryList flatTable = flatMap.getFlags();

                        for (Object rec : flatTable.getFlags()) {
                            TrackEntry ref = (TrackEntry) ((TreeMap) rec).firstEntry().getValue();

                            SceneObject fixed2 = (SceneObject) ref.getDecoder();

                            fixed2.setFlags(fixed2.getFlags2() | 1);

                            if (!processNode(header, ref, fixed2, writing)) {
                                return false;
                            }
                        }
                    } else {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Decodes the references of an item flagged with bit 2, links its
     * children, and attaches the item's entry to the header if missing.
     */
    private Boolean processNode(RecordHeader header, TrackEntry userRef, SceneObject user, Boolean writing) {
        TrackEntry codecRef, tokenRef;
        // Only nodes with bit 2 set load references; every node still reaches the attach step at
        // the end.
        if ((user.getFlags2() & 2) != 0) {
            // An events value of -1 means no reference. Reading creates a new entry and stores it
            // on the node; writing queues the stored one again so the same track ids are emitted.
            if (user.getEventsB() != -1) {
                if (!writing) {
                    codecRef = new TrackEntry(user.getEventsB(), CompactBlock.class);

                    user.setCameraRef(codecRef);
                } else {
                    codecRef = user.getCameraRef();
                }

                loader.addEntry(codecRef);
            }
            if (user.getEventsC() != -1) {
                if (!writing) {
                    codecRef = new TrackEntry(user.getEventsC(), TableEntry.class);

                    user.setLightRef(codecRef);
                } else {

                    codecRef = user.getLightRef();
                }

                loader.addEntry(codecRef);
            }

            // Pending entries are decoded here because linkLod and processEntries read their
            // decoders next.
            if (loader.hasPending()) {
                if (!loader.processAll(writing)) {
                    return false;
                }
            }

            user.linkLod();

            if (user.getEventsC() != -1) {
                // Recurses: rows of the light table may have bit 2 set and nested tables of their
                // own.
                if (!processEntries(header, user.getLightRef(), writing)) {
                    return false;
                }

                TableEntry flatMap = (TableEntry) user.getLightRef().getDecoder();
                // Children are linked through a copy of the table, carried as the decoder of a
                // non-repeatable entry that becomes the emitter reference.
                TableEntry source = flatMap.copy();
                TrackEntry sourceRef;

                sourceRef = new TrackEntry(source.getTrackId(), TableEntry.class);
                sourceRef.setRepeatable(false);
                sourceRef.setDecoder(source);

                user.setEmitterRef(sourceRef);

                linkChildren(user.getEmitterRef(), user, header);
            }

            if (user.getEventsA() != -1) {
                // The spectrum track is queued only when counterA is 0.
                if (user.getCounterA() == 0) {
                    if (!writing) {
                        tokenRef = new TrackEntry(user.getEventsA(), SpectrumDecoder.class);

                        user.setRenderRef(tokenRef);
                    } else {
                        tokenRef = user.getRenderRef();
                    }

                    loader.addEntry(tokenRef);
                }
            }

            // A second run decodes the spectrum entry before addTransform.
            if (loader.hasPending()) {
                if (!loader.processAll(writing)) {
                    return false;
                }
            }

            SceneObject.addTransform(user, user.getTransformD());
        }

        // Runs for every node, with or without bit 2, so each processed node ends up in the header
        // once.
        if (!containsId(header, userRef.getTrackId())) {
            attach(header, userRef);
        }

        return true;
    }

    /**
     * Links the entries of an element list to their owner item
     * and to each other.
     */
    private void linkChildren(TrackEntry decoderRef, SceneObject owner, RecordHeader header) {
        TableEntry refTree = (TableEntry) decoderRef.getDecoder();
        EntryList table = refTree.getFlags();
        ArrayList children = table.getFlags();

        for (int i = 0; i < children.size(); i++) {
            TrackEntry child = (TrackEntry) ((TreeMap) children.get(i)).firstEntry().getValue();

            if (child != null) {
                SceneObject submesh = (SceneObject) child.getDecoder();

                if (header != null) {
                    // Children are attached without a containment check; a null header only links
                    // them.
                    attach(header, child);
                }

                // A child whose model id equals the owner's track id gets refA pointing at the
                // owner; otherwise refA is moved to the sibling entry with the same track id, if
                // one exists.
                if (submesh.getRefA() != null
                        && submesh.getRefA().getDecoder() != null) {
                    if (owner.getTrackId() != null
                            && owner.getTrackId().equals(submesh.getModelId())) {
                        TrackEntry parentRef = new TrackEntry(owner.getTrackId(), SceneObject.class);

                        parentRef.setDecoder(owner);
                        parentRef.setRepeatable(false);

                        submesh.setRefA(parentRef);
                    } else {
                        for (int j = 0; j < children.size(); j++) {
                            TrackEntry candidateRef = (TrackEntry) ((TreeMap) children.get(j)).firstEntry().getValue();

                            if (candidateRef.getTrackId() == submesh.getRefA().getTrackId()) {
                                // This is the child's own decoder, the same object as submesh.
                                SceneObject refMesh = (SceneObject) child.getDecoder();

                                refMesh.setRefA(candidateRef);
                            }
                        }
                    }
                }

                // For children flagged 0x00200000, every index-count record with a matrix slot
                // receives the owner's group matrix at that slot.
                if ((submesh.getFlags2() & 0x00200000) != 0) {
                    for (int j = 0; j < submesh.getIndexCounts().size(); j++) {
                        TrackInfo info = (TrackInfo) submesh.getIndexCounts().get(j);

                        if (info.getMatrixSlot() != -1) {
                            // Link it to the owner item, not the child.

                            if (owner.getGroups().size() <= info.getMatrixSlot()) {
                                // Called only when the slot is past the end: slot 3 with 3 groups
                                // asks for a size of 4.
                                SkinDeformer.ensureSize(owner.getGroups(), info.getMatrixSlot() + 1);
                            }

                            info.setMeta((Matrix4) owner.getGroups().get(info.getMatrixSlot()));
                        }

                        // A bone track id other than null and -1 makes the record point back at
                        // the owner through a fresh non-repeatable entry.
                        if (info.getBoneTrackId() != null) {
                            if (!info.getBoneTrackId().equals(-1)) {
                                TrackEntry animRef = new TrackEntry(owner.getTrackId(), SceneObject.class);
                                animRef.setRepeatable(false);

                                animRef.setDecoder(owner);
                                info.setAnimation(animRef);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Provides the main decoding algorithm.
     */
    @Override
    public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
        if (!super.decode(loader, compressed, writing)) {
            return false;
        }

        if (writing) {
            if (compressed) {
                writer.beginBlock();
            }
        } else {
            // Reading clears the entries and queue so a second decode starts from empty lists.
            length = readLength();

            this.entries.clear();
            queue.clear();
        }

        // Each record is 8 bytes, a 4-byte id and a 4-character code, so the length must be a
        // multiple of 8: 24 gives 3 records, while 20 gives 2 and 16 is not 20, which fails.
        int count = (int) (length / 8);

        if ((count << 3) != length) {
            return false;
        }

        while (count-- > 0) {
            Integer ids;
            String code;

            if (writing) {
                // taken from the front and offered back below, so the queue keeps its order
                ids = (Integer) queue.poll();

                code = ".wow";

                writer.writeInt(ids);
                writer.writeString(code, 4);
            } else {
                ids = bits.readInt(false);
                code = bits.readTerminatedString(4, false, false);
            }

            if (ids == null) {
                return false;
            }
            // Id 0 is accepted with any code; every other id, -1 included, needs the .wow code.
            if (ids != 0
                    && (!".wow".equals(code))) {
                return false;
            }

            queue.offer(ids);
        }

        if (writing && compressed) {
            writer.endBlock();
        }

        // The clone is consumed below, leaving queue intact for a later write.
        working = (LinkedList) queue.clone();

        current = null;

        // Cleared so ids cached by an earlier decode do not count in the cache checks of
        // processEntries and resolveAll.
        loader.clearCache();

        int entry = 0;

        while (!working.isEmpty()) {
            int type = (Integer) working.poll();

            // Ids 0 and -1 are skipped and do not advance the entry index, matching how entries
            // was filled.
            if (type != -1
                    && type != 0) {
                TrackEntry root;

                if (!writing) {
                    root = new TrackEntry(type, RecordHeader.class);

                    entries.add(root);
                } else {
                    root = (TrackEntry) entries.get(entry);
                }

                entry++;

                loader.addEntry(root);

                // The header's decoder is read right after this call, so it has to be decoded by
                // now.
                if (!loader.processAll(writing)) {
                    return false;
                }

                RecordHeader node = (RecordHeader) root.getDecoder();

                // The first header loaded becomes current; later ones are compared against it with
                // equals.
                if (current == null) {
                    current = node;
                }
                // Before another header is merged, every entry already in current gets bit 0x0010
                // set in typeF.
                if (!current.equals(node)) {
                    for (Object entry1 : current.getFlags().getFlags()) {
                        SceneObject submesh = (SceneObject) ((TrackEntry) ((TreeMap) entry1).firstEntry().getValue()).getDecoder();
                        submesh.setTypeF((byte) (submesh.getTypeF() | (0x0010)));
                    }
                }

                // Iterate over a copy, since processNode may attach entries to the same list.
                for (Object obj : new ArrayList(node.getFlags().getFlags())) {
                    TrackEntry nodeRef = (TrackEntry) ((TreeMap) obj).firstEntry().getValue();
                    SceneObject submesh = (SceneObject) nodeRef.getDecoder();
                    Integer nodeFlags = submesh.getFlags2();

                    // Holds exactly when bit 2 is set, since the low two bits are then 2 or 3 and
                    // never 1.
                    if ((nodeFlags & 3) != 1
                            && (nodeFlags & 2) != 0
                            && !processNode(node, nodeRef, submesh, writing)) {
                        return false;
                    }
                }

                if (!current.equals(node)) {
                    // The node's entries are attached to current without a check, and current
                    // takes the node's name.
                    for (Object obj : node.getFlags().getFlags()) {
                        TrackEntry noderef = (TrackEntry) ((TreeMap) obj).firstEntry().getValue();

                        attach(current, noderef);
                    }

                    current.setName(node.getName());
                }

                // resolveAll runs after each header, always on the merged current.
                if (!resolveAll(current)) {
                    return false;
                }

                if (!current.equals(node)) {
                    // Merged headers are dropped from the cache by their id; current stays cached.
                    loader.removeCached(type);
                }
            }
        }

        if (current != null) {
            // Runs only if some header was loaded; setDone follows even when none was.
            scanEntries(current);
        }

        setDone(true);

        return true;
    }

    /**
     * Visits the first entry of every row without using it.
     */
    private static void scanEntries(RecordHeader root) {
        // Values are fetched and discarded.
        for (final Object container : root.getFlags().getFlags()) {
            ((TreeMap) container).firstEntry().getValue();
        }
    }

    /**
     * Clears the compiled reference from a matching node.
     */
    private static void clearRefs(RecordHeader header, Integer id) {
        for (Object obj : header.getFlags().getFlags()) {
            SceneObject submesh = (SceneObject) ((TrackEntry) ((TreeMap) obj).firstEntry().getValue()).getDecoder();

            // Only nodes flagged 0x00400000 whose model id matches are reset: id to -1, refA and
            // transformD to null and the flag cleared, so resolveAll passes them over afterwards.
            if ((submesh.getFlags2() & 0x00400000) != 0) {
                if (submesh.getModelId() != null
                        && submesh.getModelId().equals(id)) {
                    submesh.setModelId(-1);
                    submesh.setRefA((TrackEntry) null);

                    submesh.setFlags(submesh.getFlags2() & ~(0x00400000));
                    submesh.setTransformD(null);
                }
            }
        }
    }

    /**
     * Releases referenced ids that are indexed but not contained
     * in the header, and clears the references to them.
     */
    private Boolean resolveAll(RecordHeader header) {
        for (Object obj : header.getFlags().getFlags()) {
            SceneObject submesh = (SceneObject) ((TrackEntry) ((TreeMap) obj).firstEntry().getValue()).getDecoder();

            // A flagged node whose model id is cached but not in the header has that id removed
            // from the cache and every reference to it cleared.
            if ((submesh.getFlags2() & 0x00400000) != 0
                    && submesh.getModelId() != -1
                    && loader.getCache().containsKey(submesh.getModelId())) {
                if (!containsId(header, submesh.getModelId())) {
                    loader.removeCached(submesh.getModelId());

                    clearRefs(header, submesh.getModelId());
                }
            }

            // The same applies to the group list rows of nodes flagged 0x00800000 with a nonzero
            // group id.
            if ((submesh.getFlags2() & 0x00800000) != 0) {
                if (submesh.getGroupId() != 0
                        && submesh.getGroupRef() != null
                        && submesh.getGroupRef().getDecoder() != null) {
                    TableEntry flatMap = (TableEntry) submesh.getGroupRef().getDecoder();

                    for (Object obj2 : flatMap.getFlags().getFlags()) {
                        if (loader.getCache().containsKey((Integer) ((TreeMap) obj2).firstEntry().getKey())
                                && !containsId(header, (Integer) ((TreeMap) obj2).firstEntry().getKey())) {
                            loader.removeCached((Integer) ((TreeMap) obj2).firstEntry().getKey());

                            clearRefs(header, (Integer) ((TreeMap) obj2).firstEntry().getKey());
                        }
                    }
                }
            }
        }

        // Always returns true, so the check in decode never stops there.
        return true;
    }
}
