/*
 * Skips a short marker-gated record, reading its values only to advance the stream.
 */
package app.anim.modifiers;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

public final class Mode256Modifier extends BaseTrackDecoder implements TrackDecoder {

    @Override
    public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing)
    {
        if(!super.decode(loader, compressed, writing)) {
            return false;
        }

        // the record body is only present when the marker is 256
        if (bits.readInt(false) == 256) {
            // The body is 2 ints, 2 floats, 3 ints, 1 float and 1 int.
            bits.readInt(false);
            bits.readInt(false);
            bits.readFloat(false);
            bits.readFloat(false);
            bits.readInt(false);
            bits.readInt(false);
            bits.readInt(false);
            bits.readFloat(false);
            bits.readInt(false);

            // Uncompressed records add a trailing terminated string read with bound 256.
            if(!compressed) {
                bits.readTerminatedString(256, false, false);
            }
        }

        return(true);
    }
}
