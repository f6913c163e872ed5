/*
 * Reads a link record after the base part and keeps none of its values: a mode int and a name
 * flag, then two length-prefixed strings when that flag is nonzero.
 */
package app.anim.modifiers;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

public final class LinkModifier extends BaseTrackDecoder implements TrackDecoder {

    @Override
    public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
        if (!super.decode(loader, compressed, writing)) return false;
        Integer mode = bits.readInt(false);
        Integer hasNames = bits.readInt(false);
        // A zero hasNames ends the record after two ints; otherwise each string is preceded by its
        // own length.
        if (hasNames != 0) {
            Integer len1 = bits.readInt(false);
            bits.readTerminatedString(len1, false, false);
            Integer len2 = bits.readInt(false);
            bits.readTerminatedString(len2, false, false);
        }
        return true;
    }
}
