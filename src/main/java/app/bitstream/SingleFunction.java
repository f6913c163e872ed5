/*
 * Decodes a single function record holding an object id and one further int, and queues a
 * SceneObject decoder for the object unless its id is 0 or -1. Uncompressed records must consume
 * exactly their declared length.
 */
package app.bitstream;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;

public class SingleFunction extends BaseTrackDecoder implements TrackDecoder {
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
        Integer objectId = this.bits.readInt(false);
        this.bits.readInt(false);
        if (objectId != 0 && objectId != -1) {
            loader.addEntry(new TrackEntry(objectId, SceneObject.class));
        }
        if (!compressed && length != this.bits.getPosition() - startPosition) {
            return false;
        }
        return true;
    }
}
