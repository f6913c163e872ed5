/*
 * Reads a record with variable-length fields and, when its flags and id allow, registers a
 * follow-up entry with the loader, to be decoded with TypeDispatcher.
 */
package app.anim.modifiers;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;
import app.bitstream.TypeDispatcher;

public final class ExtraFieldsModifier extends BaseTrackDecoder implements TrackDecoder   {

    @Override
    public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing)
    {
        if(!super.decode(loader, compressed, writing)) {
            return false;
        }

        if(!compressed) {
            bits.readInt(false);
        }

        Integer counter = bits.readInt(false);
        Integer flags = bits.readInt(false);
        Integer pairCount = bits.readInt(false);

        // pairCount int/float pairs follow; a zero or negative count reads none.
        for(int i = 0; i < pairCount; ++i) {
            bits.readInt(false);
            bits.readFloat(false);
        }

        Integer entryId = bits.readInt(false);

        // counter works as a level: 1 reads one int, 2 also reads the float, and 3 or more also
        // reads the last int.
        if(counter > 0) {
            bits.readInt(false);
        }

        if(counter > 1) {
            bits.readFloat(false);
        }

        if(counter > 2) {
            bits.readInt(false);
        }

        // A set 8 bit in flags blocks registration, and ids 0 and -1 never register an entry.
        if((flags & 8) == 0 && (entryId != 0) && (entryId != -1)) {
            loader.addEntry(new TrackEntry(entryId, TypeDispatcher.class));
        }

        return(true);
    }
}
