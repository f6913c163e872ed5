/*
 * Reads an int after the base part, preceded by an index int when skipOptional is false; neither
 * value is kept.
 */
package app.anim.modifiers;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

public final class ShortModifier extends BaseTrackDecoder implements TrackDecoder {

    @Override
    public final boolean decode(TrackLoader loader, Boolean skipOptional, Boolean writing) {
        if (!super.decode(loader, skipOptional, writing)) return false;
        if (!skipOptional) {
            Integer index = bits.readInt(false);
        }
        Integer flags = bits.readInt(false);
        return true;
    }
}
