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

    public RecordReader() {
        length = (long) 0;
        queue = new LinkedList();
        entries = new ArrayList();
    }

    /**
     * Gets the current (first decoded) record header.
     */
    public final RecordHeader getFlags() {
        return current;
    }

    /**
     * Returns the entries of the decoded record headers.
     */
    public final ArrayList getPropertyLists() {
        return entries;
    }

    /**
     * Adds a {@link TrackEntry} to the collection
     * of the given record header.
     */
    private static void attach(RecordHeader header, TrackEntry entry) {
        EntryCollection fixed = header.getFlags();

        fixed.addEntry(entry);
    }

    /**
     * Checks for the given key
     * in the collection of the given record header.
     */
    private static Boolean containsId(RecordHeader header, int id) {
        EntryCollection fixed = header.getFlags();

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
    private Boolean processEntries(RecordHeader header, TrackEntry decoderRef, Boolean reading) {
        if ((decoderRef == null) || (decoderRef.getDecoder() == null)) {
            return false;
        }

        ElementList flatmap = (ElementList) decoderRef.getDecoder();
        Table table = flatmap.getTable();

        for (Object row : table.getRows()) {
            TrackEntry pair = (TrackEntry) ((TreeMap) row).firstEntry().getValue();

            Item fixed = (Item) pair.getDecoder();

            if (!containsId(header, (Integer) ((TreeMap) row).firstEntry().getKey())) {
                // Set flag bit 1 before processing the item.

                fixed.setFlags(fixed.getFlags() | 1);

                if (!processNode(header, pair, fixed, reading)) {
                    return false;
                }
                if ((fixed.getFlags() & 0x00800000) != 0) {
                    if (!context.getIndex().contains(fixed.getKey())) {
                        return false;
                    }
                    if (fixed.getElements() != null && fixed.getElements().getDecoder() != null) {
                        ElementList flatMap = (ElementList) fixed.getElements().getDecoder();
                        Table flatTable = flatMap.getTable();

                        for (Object rec : flatTable.getRows()) {
                            TrackEntry ref = (TrackEntry) ((TreeMap) rec).firstEntry().getValue();

                            Item fixed2 = (Item) ref.getDecoder();

                            fixed2.setFlags(fixed2.getFlags() | 1);

                            if (!processNode(header, ref, fixed2, reading)) {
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
    private Boolean processNode(RecordHeader header, TrackEntry userRef, Item user, Boolean reading) {
        TrackEntry codecRef, tokenRef;
        if ((user.getFlags() & 2) != 0) {
            if (user.getIdA() != -1) {
                if (!reading) {
                    codecRef = new TrackEntry(user.getIdA(), Codec.class);

                    user.setRefA(codecRef);
                } else {
                    codecRef = user.getRefA();
                }

                context.register(codecRef);
            }
            if (user.getIdB() != -1) {
                if (!reading) {
                    codecRef = new TrackEntry(user.getIdB(), ElementList.class);

                    user.setRefB(codecRef);
                } else {

                    codecRef = user.getRefB();
                }

                context.register(codecRef);
            }

            if (context.hasPending()) {
                if (!context.process(reading)) {
                    return false;
                }
            }

            user.reset();

            if (user.getIdB() != -1) {
                if (!processEntries(header, user.getRefB(), reading)) {
                    return false;
                }

                ElementList flatMap = (ElementList) user.getRefB().getDecoder();
                ElementList source = flatMap.getSource();
                TrackEntry sourceRef;

                sourceRef = new TrackEntry(source.getId(), ElementList.class);
                sourceRef.setRepeatable(false);
                sourceRef.setDecoder(source);

                user.setSourceRef(sourceRef);

                linkChildren(user.getLinkRef(), user, header);
            }

            if (user.getIdC() != -1) {
                if (user.getCounter() == 0) {
                    if (!reading) {
                        tokenRef = new TrackEntry(user.getIdC(), Tag.class);

                        user.setRefC(tokenRef);
                    } else {
                        tokenRef = user.getRefC();
                    }

                    context.register(tokenRef);
                }
            }

            if (context.hasPending()) {
                if (!context.process(reading)) {
                    return false;
                }
            }

            Item.applyTransform(user, user.getTransform());
        }

        if (!containsId(header, userRef.getTrackId())) {
            attach(header, userRef);
        }

        return true;
    }

    /**
     * Links the entries of an element list to their owner item
     * and to each other.
     */
    private void linkChildren(TrackEntry decoderRef, Item owner, RecordHeader header) {
        ElementList refTree = (ElementList) decoderRef.getDecoder();
        Table table = refTree.getTable();
        ArrayList children = table.getRows();

        for (int i = 0; i < children.size(); i++) {
            TrackEntry child = (TrackEntry) ((TreeMap) children.get(i)).firstEntry().getValue();

            if (child != null) {
                Item submesh = (Item) child.getDecoder();

                if (header != null) {
                    attach(header, child);
                }

                if (submesh.getParentRef() != null
                        && submesh.getParentRef().getDecoder() != null) {
                    if (owner.getId() != null
                            && owner.getId().equals(submesh.getRefId())) {
                        TrackEntry parentRef = new TrackEntry(owner.getId(), Item.class);

                        parentRef.setDecoder(owner);
                        parentRef.setRepeatable(false);

                        submesh.setOwnerRef(parentRef);
                    } else {
                        for (int j = 0; j < children.size(); j++) {
                            TrackEntry candidateRef = (TrackEntry) ((TreeMap) children.get(j)).firstEntry().getValue();

                            if (candidateRef.getTrackId() == submesh.getParentRef().getTrackId()) {
                                Item refMesh = (Item) child.getDecoder();

                                refMesh.setOwnerRef(candidateRef);
                            }
                        }
                    }
                }

                if ((submesh.getFlags() & 0x00200000) != 0) {
                    for (int j = 0; j < submesh.getTrackInfos().size(); j++) {
                        TrackInfo info = (TrackInfo) submesh.getTrackInfos().get(j);

                        if (info.getFirstIndex() != -1) {
                            // Link it to the owner item, not the child.

                            if (owner.getMatrices().size() <= info.getFirstIndex()) {
                                SkinDeformer.ensureSize(owner.getMatrices(), info.getFirstIndex() + 1);
                            }

                            info.setMeta((Matrix4) owner.getMatrices().get(info.getFirstIndex()));
                        }

                        if (info.getSecondIndex() != null) {
                            if (!info.getSecondIndex().equals(-1)) {
                                TrackEntry animRef = new TrackEntry(owner.getId(), Item.class);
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
    public final boolean decode(TrackLoader ref, Boolean blocked, Boolean reading) {
        if (!super.decode(ref, blocked, reading)) {
            return false;
        }

        if (reading) {
            if (blocked) {
                frames.beginBlock();
            }
        } else {
            length = readTime();

            this.entries.clear();
        }

        int count = (int) (length / 8);

        if ((count << 3) != length) {
            return false;
        }

        while (count-- > 0) {
            Integer ids;
            String code;

            if (reading) {
                ids = (Integer) queue.get(queue.size() - count + 1);

                code = ".wow";

                frames.writeInt(ids);
                frames.writeString(code, 4);
            } else {
                ids = bits.readInt(false);
                code = bits.readTerminatedString(4, false, false);
            }

            if (ids == null) {
                return false;
            }
            if (ids != 0
                    && (!".wow".equals(code))) {
                return false;
            }

            queue.offer(ids);
        }

        if (reading && blocked) {
            frames.endBlock();
        }

        working = (LinkedList) queue.clone();

        current = null;

        ref.flush();

        int entry = 0;

        while (!working.isEmpty()) {
            int type = (Integer) working.poll();

            if (type != -1
                    && type != 0) {
                TrackEntry root;

                if (!reading) {
                    root = new TrackEntry(type, RecordHeader.class);

                    entries.add(root);
                } else {
                    root = (TrackEntry) entries.get(entry);
                }

                entry++;

                ref.addEntry(root);

                if (!ref.processAll(reading)) {
                    return false;
                }

                RecordHeader node = (RecordHeader) root.getDecoder();

                if (current == null) {
                    current = node;
                }
                if (!current.equals(node)) {
                    for (Object entry1 : current.getFlags().getFlags()) {
                        Item submesh = (Item) ((TrackEntry) ((TreeMap) entry1).firstEntry().getValue()).getDecoder();
                        submesh.setMode((byte) (submesh.getMode() | (0x0010)));
                    }
                }

                // Iterate over a copy, since processNode may attach entries to the same list.
                for (Object obj : new ArrayList(node.getFlags().getFlags())) {
                    TrackEntry nodeRef = (TrackEntry) ((TreeMap) obj).firstEntry().getValue();
                    Item submesh = (Item) nodeRef.getDecoder();
                    Integer nodeFlags = submesh.getFlags();

                    if ((nodeFlags & 3) != 1
                            && (nodeFlags & 2) != 0
                            && !processNode(node, nodeRef, submesh, reading)) {
                        return false;
                    }
                }

                if (!current.equals(node)) {
                    for (Object obj : node.getFlags().getFlags()) {
                        TrackEntry noderef = (TrackEntry) ((TreeMap) obj).firstEntry().getValue();

                        attach(current, noderef);
                    }

                    current.setName((String) node.getPropertyLists());
                }

                if (!resolveAll(current)) {
                    return false;
                }

                if (!current.equals(node)) {
                    ref.hasCached(type);
                }
            }
        }

        if (current != null) {
            scanEntries(current);
        }

        setDone(true);

        return true;
    }

    /**
     * Visits the first entry of every row without using it.
     */
    private static void scanEntries(RecordHeader root) {
        for (final Object container : root.getFlags().getFlags()) {
            ((TreeMap) container).firstEntry().getValue();
        }
    }

    /**
     * Clears the compiled reference from a matching node.
     */
    private static void clearRefs(RecordHeader header, Integer id) {
        for (Object obj : header.getFlags().getFlags()) {
            Item submesh = (Item) ((TrackEntry) ((TreeMap) obj).firstEntry().getValue()).getDecoder();

            if ((submesh.getFlags() & 0x00400000) != 0) {
                if (submesh.getRefId() != null
                        && submesh.getRefId().equals(id)) {
                    submesh.setNodeId(-1);
                    submesh.setOwnerRef((TrackEntry) null);

                    submesh.setFlags(submesh.getFlags() & ~(0x00400000));
                    submesh.setTransform(null);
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
            Item submesh = (Item) ((TrackEntry) ((TreeMap) obj).firstEntry().getValue()).getDecoder();

            if ((submesh.getFlags() & 0x00400000) != 0
                    && submesh.getRefId() != -1
                    && context.getIndex().contains(submesh.getRefId())) {
                if (!containsId(header, submesh.getRefId())) {
                    context.release(submesh.getRefId());

                    clearRefs(header, submesh.getRefId());
                }
            }

            if ((submesh.getFlags() & 0x00800000) != 0) {
                if (submesh.getKey() != 0
                        && submesh.getElements() != null
                        && submesh.getElements().getDecoder() != null) {
                    ElementList flatMap = (ElementList) submesh.getElements().getDecoder();

                    for (Object obj2 : flatMap.getTable().getRows()) {
                        if (context.getIndex().contains((Integer) ((TreeMap) obj2).firstEntry().getKey())
                                && !containsId(header, (Integer) ((TreeMap) obj2).firstEntry().getKey())) {
                            context.release((Integer) ((TreeMap) obj2).firstEntry().getKey());

                            clearRefs(header, (Integer) ((TreeMap) obj2).firstEntry().getKey());
                        }
                    }
                }
            }
        }

        return true;
    }
}
