package app.anim.codec;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;
import app.bitstream.TypeDispatcher;

/**
 * Track decoder for a list of up to six referenced entries.
 *
 * On-wire layout (read sequentially after base header):
 *
 *   [byte]      entry count                  →  entryCount (capped at 6)
 *   [byte]      optional byte                →  optionalByte (skipOptional == false)
 *   [byte × 6]  fixed byte block             →  flagBytes
 *   [int]       reference index per entry    →  indexArray
 */
public final class ArrayCodec extends BaseTrackDecoder implements TrackDecoder {

    // ────────────────────────────── on-wire fields ──────────────────────────────
    private Byte optionalByte;
    private Byte entryCount;

    /** Reference index for each child entry. At most 6 entries are read. */
    private Integer[]  indexArray = null;

    /** Decoded reference handles — registered via {@link anim.track.TrackLoader#addEntry}. */
    private TrackEntry[] refArray = null;

    /** Fixed block of six bytes that follows the header. */
    private Byte[] flagBytes;

    /** Returns the decoded child-entry references. */
    public final TrackEntry[] getRefs() { return refArray; }

    // ──────────────────────────── core decode ───────────────────────────────────

    @Override
    public final boolean decode(TrackLoader loader, Boolean skipOptional, Boolean writing) {
        if (!super.decode(loader, skipOptional, writing)) return false;

        // In read mode the raw count byte is kept in entryCount even when above 6, so writing it
        // back reproduces the stream; only the capped copy in count drives the entry loop.
        Byte count; if (!writing) { flagBytes = new Byte[6]; count = bits.readByte(false); entryCount = count; } else { count = entryCount; writer.writeByte(entryCount); }

        // Bytes are signed, so a negative count never reaches the entry loop.
        if (count > 6) count = 6;

        // ── optional byte ─────────────────────────────────────────────────
        if (!skipOptional) {
            if (!writing) optionalByte = bits.readByte(false); else writer.writeByte(optionalByte);
        }

        // ── fixed block of six bytes ─────────────────────────────────────
        for (int i = 0; i < 6; i++) {
            if (!writing) flagBytes[i] = bits.readByte(false); else writer.writeByte(flagBytes[i]);
        }

        // With a count of zero or below, indexArray and refArray keep whatever they held before
        // this decode.
        if (!writing && count > 0) { indexArray = new Integer[count]; refArray = new TrackEntry[count]; }

        for (int i = 0; i < count; i++) {
            TrackEntry ref;
            if (!writing) { Integer idx = bits.readInt(false); indexArray[i] = idx; ref = new TrackEntry(idx, TypeDispatcher.class); refArray[i] = ref; } else { Integer idx = indexArray[i]; writer.writeInt(idx); ref = refArray[i]; }
            // Runs in both modes, so each entry is registered with the loader on read and on write
            // alike.
            loader.addEntry(ref);
        }

        return true;
    }

}
