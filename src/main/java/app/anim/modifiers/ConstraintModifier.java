/*
 * Reads a constraint record after the base part and keeps none of its values: an optional int, 64
 * ints, four bytes, a length and a string. The reads only move the stream past the record.
 */
package app.anim.modifiers;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

public final class ConstraintModifier extends BaseTrackDecoder implements TrackDecoder {

    @Override
    public final boolean decode(TrackLoader loader, Boolean skipOptional, Boolean writing) {
        if (!super.decode(loader, skipOptional, writing)) return false;
        if (!skipOptional) {
            Integer flags = bits.readInt(false);
        }
        // The 64-int block has a fixed size and does not depend on any value read before it.
        for (int i = 0; i < 64; i++) bits.readInt(false);
        Byte byteA = bits.readByte(false);
        Byte byteB = bits.readByte(false);
        Byte byteC = bits.readByte(false);
        Byte byteD = bits.readByte(false);
        Integer len = bits.readInt(false);
        // A zero length means no string follows, so the record ends after the length.
        if (len != 0) {
            bits.readTerminatedString(len, false, false);
        }
        return true;
    }
}
