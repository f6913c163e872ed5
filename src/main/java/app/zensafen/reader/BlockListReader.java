/*
 * Decodes a table of sound part entries whose count comes from a length and the edition's entry
 * size. In the full format each part is read inline between its offset and its size; in the HD
 * format the size is used to load the part's bytes separately through the loader. The offsets,
 * parts and sizes arrays share indexes and are exposed through the getters.
 */
package app.zensafen.reader;

import Common.BinaryReader;
import Common.Log;
import Common.data.SoundEntry;
import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

public final class BlockListReader extends BaseTrackDecoder implements TrackDecoder {
    private int[]        offsets;
    private SoundEntry[] parts;
    private int[]        sizes;

    public final int[] getOffsets() {
        return this.offsets;
    }

    public final SoundEntry[] getParts() {
        return this.parts;
    }

    public final int[] getSizes() {
        return this.sizes;
    }

    @Override
    public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
        if(!super.decode(loader, compressed, writing)) {
            return false;
        }

        long mark = this.readLength();
        // Example: a length of 108 gives 2 entries at 54 bytes each, or 13 entries at 8 bytes each
        // in the HD edition, because integer division drops the remainder.
        byte size = 8;
        int n;
        if(!Log.isHdEdition()) {
            // full size format 54 bytes
            size = 54;
        }

        // A zero or negative count leaves the arrays null and falls through to the final position
        // check.
        if((n = (int)(mark / (long)size)) > 0) {
            // every entry carries at least an offset and a size
            if((long) n * 8L > (long) (this.bits.getLength() - this.bits.getPosition())) {
                return false;
            }
            this.offsets = new int[n];
            this.parts = new SoundEntry[n];
            this.sizes = new int[n];

            for(int i = 0; i < n; ++i) {
                this.offsets[i] = this.bits.readInt(false);
                if(!Log.isHdEdition()) {
                    // full size
                    this.parts[i] = PartListReader.readPart(this.bits, false);
                }
                this.sizes[i] = this.bits.readInt(false);
                if(Log.isHdEdition()) {
                    // short size format 8 bytes: the part is loaded separately by its size
                    byte[] saved = loader.loadBytes(this.sizes[i]);
                    BinaryReader sub = new BinaryReader(saved);
                    this.parts[i] = PartListReader.readPart(sub, false);
                    sub.close();
                }
                if(this.parts[i] == null) {
                    // readPart returns null for an unrecognised format size, and that aborts the
                    // whole table.
                    return false;
                }
            }
        }

        // Success also requires the reader to sit exactly at its end, so trailing data fails.
        return this.bits.getLength() == this.bits.getPosition();
    }
}
