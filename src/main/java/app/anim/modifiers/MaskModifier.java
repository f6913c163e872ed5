/*
 * Reads a mask record after the base part and keeps none of its values: an optional int, a channel
 * count and four floats.
 */
package app.anim.modifiers;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

public final class MaskModifier extends BaseTrackDecoder implements TrackDecoder {

    @Override
    public final boolean decode(TrackLoader loader, Boolean skipOptional, Boolean writing) {
        if (!super.decode(loader, skipOptional, writing)) return false;
        // The leading int is present only when skipOptional is false.
        if (!skipOptional) {
            Integer maskType = bits.readInt(false);
        }
        // channelCount does not change how many floats follow; there are always four.
        Integer channelCount = bits.readInt(false);
        bits.readFloat(false);
        bits.readFloat(false);
        bits.readFloat(false);
        bits.readFloat(false);
        return true;
    }
}
