/*
 * Decodes a table of 8-byte entries, each a 4-byte id followed by a 4-character tag, and records
 * every id in order. It queues a Variables decoder for ids tagged .ova and a FunctionCode decoder
 * for ids tagged .ofc.
 */
package app.bitstream;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;
import java.util.ArrayList;

public class FunctionList extends BaseTrackDecoder implements TrackDecoder {
    /**
     * Null until decode runs; afterwards it holds the ids of all entries, whatever their tag.
     */
    private ArrayList entryIds;

    public final ArrayList getEntryIds() {
        return this.entryIds;
    }

    public FunctionList() {
        this.entryIds = null;
    }

    @Override
    public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
        if (!super.decode(loader, compressed, writing)) {
            return false;
        }
        Long length = readLength();
        if (length == null || compressed && length % 8 != 0) {
            return false;
        }
        // The entry count is the byte length over 8, so a length of 24 gives 3 entries; in
        // compressed mode a length that isn't a multiple of 8 fails before this point.
        Integer count = (int)(length / 8);
        long startPosition = this.bits.getPosition();
        this.entryIds = new ArrayList();
        for (int i = 0; i < count; i++) {
            Integer id = this.bits.readInt(false);
            String tag;
            if ((tag = this.bits.readTerminatedString(4, false, true)) == null) {
                return false;
            }
            this.entryIds.add(id);
            if (tag.equals(".ova")) {
                loader.addEntry(new TrackEntry(id, Variables.class));
            } else if (tag.equals(".ofc")) {
                loader.addEntry(new TrackEntry(id, FunctionCode.class));
            } else if (compressed) {
            }
        }
        if (compressed && this.bits.getPosition() - startPosition != length) {
            return false;
        }
        return true;
    }
}
