/*
 * Decodes a counted list of functions, each with its own list of object references. Every function
 * id is queued as a SingleFunction, and every referenced object id is queued as a SceneObject.
 */
package app.bitstream;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;

public class NestedFunctions extends BaseTrackDecoder implements TrackDecoder {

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
        Integer count = this.bits.readInt(false);
        for (int i = 0; i < count; i++) {
            Integer functionId = this.bits.readInt(false);
            Integer objectCount = this.bits.readInt(false);
            loader.addEntry(new TrackEntry(functionId, SingleFunction.class));
            // Each object entry is 11 bytes: a short, the object id, a byte and a short. Only the
            // id is used.
            for (int i2 = 0; i2 < objectCount; i2++) {
                this.bits.readShort(false);
                loader.addEntry(new TrackEntry(this.bits.readInt(false), SceneObject.class));
                this.bits.readByte(false);
                this.bits.readShort(false);
            }
        }
        // The length is enforced only for uncompressed records.
        if (!compressed && length != this.bits.getPosition() - startPosition) {
            return false;
        }
        return true;
    }
}
