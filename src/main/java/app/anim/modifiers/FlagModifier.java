/*
 * Reads a flag record after the base part and keeps none of its values: an int and four floats,
 * bracketed by two ints that are read only when skipOptional is false.
 */
package app.anim.modifiers;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

public final class FlagModifier extends BaseTrackDecoder implements TrackDecoder {

    @Override
    public final boolean decode(TrackLoader loader, Boolean skipOptional, Boolean writing) {
        if (!super.decode(loader, skipOptional, writing)) return false;
        if (!skipOptional) {
            Integer flagsId = bits.readInt(false);
        }
        Integer bitsValue = bits.readInt(false);
        bits.readFloat(false);
        bits.readFloat(false);
        bits.readFloat(false);
        bits.readFloat(false);
        // Both optional ints depend on the same flag, so the record is either 5 or 7 values long.
        if (!skipOptional) {
            Integer extraFlags = bits.readInt(false);
        }
        return true;
    }
}
