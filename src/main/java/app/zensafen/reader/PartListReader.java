/*
 * Decodes a counted list of sound parts: first every offset and size pair, then each part header
 * through readPart, then extra bytes for parts whose data is stored inline. readPart is shared
 * with BlockListReader and builds a SoundEntry whose concrete type is chosen by the format size
 * field. The three arrays are index-aligned and stay null when the count is zero or negative.
 */
package app.zensafen.reader;

import Common.BinaryReader;
import Common.Log;
import Common.data.WaveFormatType16;
import Common.data.SoundEntry;
import Common.data.WaveFormat;
import Common.data.WaveFormatType18;
import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PartListReader extends BaseTrackDecoder implements TrackDecoder {
    private int[]        offsets;
    private int[]        sizes;
    private SoundEntry[] parts;

    /**
     * Reads the header fields in the order of the chosen layout, picks an entry class, lets the
     * entry read its own body from the same reader, and then hands it the header values. Returns
     * null for an unknown format size, having consumed only the header.
     */
    public static SoundEntry readPart(BinaryReader reader, boolean compact) {
        int extra0 = 0;
        int extra1 = 0;
        int extra2 = 0;
        int word0;
        int word1;
        int tag;
        int word3;
        int formatSize;
        if (!compact) {
            word0 = reader.readInt(false);
            word1 = reader.readInt(false);
            tag = reader.readInt(false);
            word3 = reader.readInt(false);
            formatSize = reader.readInt(false);
        }
        else {
            // the compact layout orders the fields differently and carries no tag
            word1 = reader.readInt(false);
            word0 = reader.readInt(false);
            extra0 = reader.readInt(false);
            extra1 = reader.readInt(false);
            word3 = reader.readInt(false);
            extra2 = reader.readInt(false);
            formatSize = reader.readInt(false);
            // Compact headers have no tag in the stream, so a fixed four-byte constant, read as
            // little-endian, is supplied instead.
            tag = ByteBuffer.wrap(new byte[] { 87, 65, 86, 69 }).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }

        // the format size selects the entry type
        SoundEntry result;
        // Example: formatSize 18 builds WaveFormatType18, while 20 returns null, which makes
        // callers fail.
        switch (formatSize) {
            case 16: {
                result = new WaveFormatType16();
                break;
            }

            case 18: {
                result = new WaveFormatType18();
                break;
            }

            case 52: {
                result = new WaveFormat();
                break;
            }

            default: {
                return null;
            }
        }

        // The layout flag is set before read, so it is already in place while the entry reads its
        // body.
        result.setExtended(compact);
        result.read(reader, false);
        // init receives the header values after the body is read; the extras stay 0 in the full
        // layout.
        result.init(word0, word1, tag, word3, formatSize, extra0, extra1, extra2);
        return result;
    }

    public final int[] getOffsets() {
        return this.offsets;
    }

    public final int[] getSizes() {
        return this.sizes;
    }

    public final SoundEntry[] getParts() {
        return this.parts;
    }

    @Override
    public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
        if(!super.decode(loader, compressed, writing)) {
            return false;
        }

        int count = this.bits.readInt(false);
        if (count > 0) {
            // every entry carries at least an offset and a size
            if ((long) count * 8L > (long) (this.bits.getLength() - this.bits.getPosition())) {
                return false;
            }
            this.offsets = new int[count];
            this.sizes = new int[count];
            this.parts = new SoundEntry[count];
            for (int i = 0; i < count; ++i) {
                this.offsets[i] = this.bits.readInt(false);
                this.sizes[i] = this.bits.readInt(false);
            }
            // Parts follow the whole offset/size table, and the HD edition selects the compact
            // header layout.
            for (int i = 0; i < count; ++i) {
                this.parts[i] = PartListReader.readPart(this.bits, Log.isHdEdition());
                if (this.parts[i] == null) {
                    return false;
                }
            }
            int dataSize;
            for (int i = 0; i < count; ++i) {
                // Only parts with a positive data size and a zero table size carry their data
                // inline; readExtra runs first, then dataSize bytes are stored. Example: dataSize
                // 64 with size 0 reads 64 bytes here, while size 500 skips the part.
                if ((dataSize = this.parts[i].getDataSize()) > 0 && this.sizes[i] == 0) {
                    this.parts[i].readExtra(this.bits);
                    this.parts[i].setExtraBytes(this.bits.readBytes(dataSize, false));
                }
            }
        }
        // Unlike BlockListReader, this does not check for trailing data.
        return true;
    }
}
