/*
 * Skips a fixed-size record: an optional leading int in uncompressed streams, then one int, three
 * floats and twenty ints, none of which are kept.
 */
package app.anim.modifiers;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

public final class PaddingModifier extends BaseTrackDecoder implements TrackDecoder   {

    @Override
    public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing)
    {
        if(!super.decode(loader, compressed, writing)) {
            return false;
        }

        if(!compressed) {
            bits.readInt(false);
        }

        bits.readInt(false);
        bits.readFloat(false);
        bits.readFloat(false);
        bits.readFloat(false);

        for(int i = 0; i < 20; ++i) {
            bits.readInt(false);
        }

        return(true);
    }
}
