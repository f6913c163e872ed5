package app.bitstream;

import Common.data.Matrix4;
import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;

/**
 * A ".wow" record header: magic, version, name and the ids
 * of the entries it refers to.
 */
public class RecordHeader extends BaseTrackDecoder implements TrackDecoder {
    /**
     * Represents the byte size of the record body,
     * checked against the bytes actually read.
     */
    private Long byteCount;

    /**
     * Contains the record magic, which must be ".wow".
     */
    private String magic;

    /**
     * Represents the record version; must be 3.
     */
    private int version;

    private int width;

    private int height;

    /**
     * Reference to the {@link EntryCollection} of this record.
     */
    private TrackEntry bodyRef;

    /**
     * Optional {@link Slot} reference.
     */
    private TrackEntry headRef;

    /**
     * Optional {@link Slot} reference.
     */
    private TrackEntry tailRef;

    /**
     * Optional {@link Extension} reference.
     */
    private TrackEntry extraRef;

    /**
     * The trimmed name read from the record.
     */
    @lombok.Setter
    private String name;

    /**
     * The name as read, untrimmed; written back unchanged.
     */
    private String title;

    /**
     * Contains the general flags; only present when not compressed.
     */
    private Integer flags3;

    private Matrix4 attributes;

    private float scale;

    private int offsetX;

    private int offsetY;

    private int offsetZ;

    /**
     * Fixed-length 44 byte string; only present when not compressed.
     */
    private String description;

    /**
     * Id of the first {@link Slot}, or 0 / -1 for none.
     */
    private int headId;

    /**
     * Id of the second {@link Slot}, or 0 / -1 for none.
     */
    private int tailId;

    /**
     * Id of the {@link EntryCollection}.
     */
    private Integer typeId;

    /**
     * Id of the {@link Extension}, or 0 / -1 for none.
     */
    private int extraId;

    private int reserved;

    /**
     * Leaves name and title null so the getters report the placeholder until a read, and leaves
     * typeId unset until decode reads it.
     */
    public RecordHeader() {
        byteCount = 0L;

        magic = "";

        version = 0;

        width = 0;
        height = 0;

        flags3 = 0;
        attributes = new Matrix4();
        scale = 0;

        offsetX = 0;
        offsetY = 0;
        offsetZ = 0;

        description = "";

        headId = 0;
        tailId = 0;
        extraId = 0;

        reserved = 0;
    }

    /**
     * Gets the entry collection of this record.
     */
    public final EntryCollection getFlags() {
        // Valid only once decode has read the record, since bodyRef is created only on the read
        // path and its decoder is supplied by the loader.
        return ((EntryCollection) bodyRef.getDecoder());
    }

    /**
     * Returns the trimmed name, or a placeholder
     * if it was not read.
     */
    public final String getName() {
        if (name == null) {
            return ("<name not read>");
        }
        return (name);
    }

    /**
     * Returns the untrimmed name, or a placeholder
     * if it was not read.
     */
    public final String getTitle() {
        if (title == null) {
            return ("<name not read>");
        }
        return (title);
    }

    /**
     * Provides the main decoding algorithm.
     */
    @Override
    public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
        // Reading and writing share one field order; a field moved in one branch must move in the
        // other, or the length check below fails on the next read.
        if (!super.decode(loader, compressed, writing)) {
            return false;
        }
        if (writing) {
            if (compressed) {
                writer.beginBlock();
            }
        } else {
            // On write byteCount keeps its last value and is never checked; only a read fills and
            // verifies it.
            byteCount = readLength();
        }

        // A length that could not be read aborts before any field is touched.
        if (byteCount == null) {
            return false;
        }

        long time = 0L;

        if (!writing) {
            // The start position is taken before the magic, so the length check covers every field
            // from the magic through reserved.
            time = bits.getPosition();
        }

        if (!writing) {
            magic = bits.readTerminatedString(4, false, false);
            version = bits.readInt(false);
        } else {
            writer.writeString(magic, 4);
            writer.writeInt(version);
        }

        // These checks also run after a write, so a header holding another magic or version is
        // rejected only after those bytes are already written.
        if (!".wow".equals(magic)) {
            return false;
        }

        if (version != 3) {
            return false;
        }

        if (!writing) {
            width = bits.readInt(false);
            height = bits.readInt(false);
        } else {
            writer.writeInt(width);
            writer.writeInt(height);
        }

        if (!writing) {
            // A 60-byte field; title keeps the raw text so a write reproduces it byte for byte,
            // while name is the trimmed form shown to callers.
            name = bits.readTerminatedString(60, false, true);

            title = name;
            if (name != null) {
                name = name.trim();
            }
        } else {
            writer.writeString(title, 60);
        }

        // flags3 and description exist only in the uncompressed layout; compressed records skip
        // both fields.
        if (!compressed) {
            if (!writing) {
                flags3 = bits.readInt(false);
            } else {
                writer.writeInt(flags3);
            }
        }

        if (!writing) {
            // Only the read can fail here; writeTo has no result checked.
            if (!attributes.readFrom(bits)) {
                return false;
            }
        }
        if (writing) {
            attributes.writeTo(writer);
        }

        if (!writing) {
            scale = bits.readFloat(false);
        } else {
            writer.writeFloat(scale);
        }

        if (!writing) {
            offsetX = bits.readInt(false);
            offsetY = bits.readInt(false);
            offsetZ = bits.readInt(false);
        } else {
            writer.writeInt(offsetX);
            writer.writeInt(offsetY);
            writer.writeInt(offsetZ);
        }

        if (!compressed) {
            if (!writing) {
                description = bits.readTerminatedString(44, false, false);
            } else {
                writer.writeString(description, 44);
            }
        }

        if (!writing) {
            headId = bits.readInt(false);
            tailId = bits.readInt(false);
            typeId = bits.readInt(false);
            extraId = bits.readInt(false);
            reserved = bits.readInt(false);
        } else {
            writer.writeInt(headId);
            writer.writeInt(tailId);
            writer.writeInt(typeId);
            writer.writeInt(extraId);
            writer.writeInt(reserved);
        }

        // Both 0 and -1 mean no slot, and then no entry is registered. On write the reference kept
        // from the earlier read is registered again.
        if ((headId != 0)
                && (headId != -1)) {
            if (!writing) {
                headRef = new TrackEntry(headId, Slot.class);
            }

            loader.addEntry(headRef);
        }

        if ((tailId != 0)
                && (tailId != -1)) {
            if (!writing) {
                tailRef = new TrackEntry(tailId, Slot.class);
            }

            loader.addEntry(tailRef);
        }

        if (!writing) {
            // The collection entry is registered unconditionally, even when typeId is 0 or -1, and
            // unlike the optional entries it is created with FALSE as a third argument.
            bodyRef = new TrackEntry(typeId.intValue(), EntryCollection.class, Boolean.FALSE);
        }

        loader.addEntry(bodyRef);

        if ((extraId != 0)
                && (extraId != -1)) {
            if (!writing) {
                extraRef = new TrackEntry(extraId, Extension.class);
            }

            loader.addEntry(extraRef);
        }

        if (!writing) {
            long posit = bits.getPosition() - time;

            // The bytes consumed must equal byteCount exactly; a shorter or longer body fails the
            // whole record.
            if (posit != byteCount) {
                return false;
            }
        }

        if (writing) {
            // Closes the block opened at the start; both happen only for compressed writes.
            if (compressed) {
                writer.endBlock();
            }
        }

        return true;
    }
}
