/*
 * Decodes a length-prefixed function-code record from the shared bit stream. After the base header
 * it reads a code element table, an auxiliary element table, an optional terminated string and an
 * optional local table, and it fails on any malformed size or element. Nothing parsed is kept:
 * decoding consumes the stream up to the record's end, and in compressed mode the position is
 * forced to start plus length.
 */
package app.bitstream;

import Common.data.LocalElement;
import Common.data.ProgramCodeElement;
import Common.data.UnknownProgramCodeElement;
import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

public class FunctionCode extends BaseTrackDecoder implements TrackDecoder {

    @Override
    public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
        if (!super.decode(loader, compressed, writing)) {
            return false;
        }
        Long length = readLength();
        if (length == null) {
            return false;
        }
        // Offsets for the end-of-record checks are measured from here, just after the length
        // field.
        long startPosition = this.bits.getPosition();
        if (length > 0) {
            this.bits.readInt(false);
            Integer codeSize = this.bits.readInt(false);
            if (codeSize == null || codeSize % 8 != 0) {
                return false;
            }
            // Entries are 8 bytes, so a code size of 64 gives 8 entries; in compressed mode the
            // size is still validated but no entries are read.
            Integer codeCount = codeSize / 8;
            if (!compressed) {
                for (int i = 0; i < codeCount; i++) {
                    ProgramCodeElement programCodeElement = new ProgramCodeElement();
                    if (!programCodeElement.readFrom(this.bits)) {
                        return false;
                    }
                }
            }
            if (!compressed) {
                Integer unknownSize = this.bits.readInt(false);
                if (unknownSize == null || unknownSize % 8 != 0) {
                    return false;
                }
                Integer unknownCount = unknownSize / 8;
                for (int i2 = 0; i2 < unknownCount; i2++) {
                    UnknownProgramCodeElement unknownProgramCodeElement = new UnknownProgramCodeElement();
                    if (!unknownProgramCodeElement.readFrom(this.bits)) {
                        return false;
                    }
                }
            }
            Integer size = this.bits.readInt(false);
            // Sizes outside 1 to 4999 skip the string read without failing, and an exception while
            // reading the string is treated as a failed decode.
            if (size != null && size > 0 && size < 5000) {
                try {
                    if (this.bits.readTerminatedString(size, false, false) == null) {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
            // Local entries follow only when the block still has unread data
            if (this.bits.getPosition() - startPosition != length && !compressed && (size = this.bits.readInt(false)) != null && size != 0) {
                // Each local entry takes 40 bytes; integer division drops any remainder, so a size
                // of 100 gives 2 entries.
                Integer localCount = size / 40;
                for (int i3 = 0; i3 < localCount; i3++) {
                    LocalElement localElement = new LocalElement();
                    if (!localElement.readFrom(this.bits)) {
                        return false;
                    }
                }
            }
        }
        // Compressed records are realigned by seeking to start plus length, so the next record
        // begins at the right offset; uncompressed mismatches are accepted as they are.
        if (compressed && this.bits.getPosition() - startPosition != length) {
            this.bits.seek((int)(startPosition + length));
        }
        return true;
    }

    @Override
    public String toString() {
        return "Function Code: Key: " + String.format("%X", this.trackId);
    }
}
