/*
 * Parses a style record: a type code becomes cumulative flags, a header and flag words are read,
 * and records that fail the flag test are rejected. Accepted records then have a data block
 * skipped, and may register an optional link as a ScriptBlock entry.
 */
package app.anim.modifiers;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;
import app.bitstream.ScriptBlock;

public final class StyleFlagsModifier extends BaseTrackDecoder implements TrackDecoder {

    @Override
    public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing)
    {
        if(!super.decode(loader, compressed, writing)) {
            return false;
        }

        // get first value; the cases fall through, so each flag covers all lower types
        Integer header;
        Boolean atMost268 = Boolean.valueOf(false);
        Boolean atMost272 = Boolean.valueOf(false);
        Boolean atMost270 = Boolean.valueOf(false);
        Boolean atMost269 = Boolean.valueOf(false);
        Boolean atMost267 = Boolean.valueOf(false);
        Boolean atMost266 = Boolean.valueOf(false);
        // Example: 269 sets atMost269, atMost270 and atMost272 but leaves atMost268 false; 271
        // sets only atMost272; any value outside 266 to 272 sets none. Only atMost268 is read
        // later.
        switch ((header = bits.readInt(false))) {
            case 266:
                atMost266 = Boolean.valueOf(true);
            case 267:
                atMost267 = Boolean.valueOf(true);
            case 268:
                atMost268 = Boolean.valueOf(true);
            case 269:
                atMost269 = Boolean.valueOf(true);
            case 270:
                atMost270 = Boolean.valueOf(true);
            case 271:
            case 272:
                atMost272 = Boolean.valueOf(true);
            default:
        }

        // header is reused: from here on it holds the second int, whose bits the checks below
        // test, not the type code.
        header = bits.readInt(false);
        bits.readInt(false);

        // Kept as a possible ScriptBlock link, which is registered at the end only for accepted
        // records.
        Integer payload2Link = bits.readInt(false);
        bits.readFloat(false);
        bits.readFloat(false);
        bits.readFloat(false);
        bits.readFloat(false);
        bits.readFloat(false);
        bits.readInt(false);
        bits.readInt(false);
        bits.readInt(false);
        bits.readInt(false);
        bits.readInt(false);
        // flags1 feeds the accept test: the 16384, 8192 or 524288 bit being set, or the 65536 bit
        // being clear, each admits the record on its own.
        Integer flags1 = bits.readInt(false);
        bits.readInt(false);
        if(!compressed) {
            bits.readInt(false);
        }

        // records that pass none of these flag tests are rejected
        if (!(!atMost268.booleanValue() && (header & 8) != 0 ||
                (flags1 & 16384) != 0 ||
                        (flags1 & 8192) != 0 ||
                        (flags1 & 524288) != 0 ||
                        (flags1 & 65536) == 0)) {
            // Rejection happens before the data block, so that block is left unread.
            return false;
        }

        // read data block
        if(!compressed) {
            bits.readInt(false);
        }
        bits.readFloat(false);
        bits.readFloat(false);
        bits.readFloat(false);
        bits.readFloat(false);
        bits.readFloat(false);
        bits.readFloat(false);
        bits.readFloat(false);
        bits.readInt(false);
        bits.readFloat(false);
        bits.readFloat(false);
        bits.readFloat(false);
        bits.readFloat(false);
        bits.readFloat(false);
        bits.readFloat(false);
        bits.readInt(false);
        bits.readInt(false);
        bits.readFloat(false);
        // Uncompressed records add three ints and a terminated string read with bound 40.
        if(!compressed) {
            bits.readInt(false);
            bits.readInt(false);
            bits.readInt(false);
            bits.readTerminatedString(40, false, false);
        }

        // Example: type 270, a header with the 2048 bit set and a link of 42 register an entry;
        // types 266 to 268 never do, because they set atMost268.
        if (!atMost268.booleanValue() && (header & 2048) != 0 && payload2Link != -1 && payload2Link != 0) {
            loader.addEntry(new TrackEntry(payload2Link, ScriptBlock.class));
        }

        return true;
    }
}
