/*
 * Decodes a counted list of function ids and queues a SingleFunction decoder on the loader for
 * each one.
 */
package app.bitstream;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;

public class ListFunctions extends BaseTrackDecoder implements TrackDecoder {

    @Override
    public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
        if (!super.decode(loader, compressed, writing)) {
            return false;
        }
        Long length = readLength();
        long startPosition = this.bits.getPosition();
        if (length == null) {
            return false;
        }
        // The count is read from the stream, not derived from the length.
        Integer count = this.bits.readInt(false);
        for (int i = 0; i < count; i++) {
            Integer functionId = this.bits.readInt(false);
            loader.addEntry(new TrackEntry(functionId, SingleFunction.class));
        }
        // Only uncompressed records must consume exactly the declared length.
        if (!compressed && length != this.bits.getPosition() - startPosition) {
            return false;
        }
        return true;
    }
}
