package app.anim.modifiers;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;
import app.bitstream.SceneObject;

/**
 * Track decoder for a modifier that references another entity.
 *
 * Reads a type ID, four bytes and a float. Type 28 carries an extra int; the
 * trailing reference is registered only when that extra int is absent or -1.
 * Every type other than 4 ends with two more floats.
 */
public final class ReferenceModifier extends BaseTrackDecoder implements TrackDecoder {

    // ──────────────────────────── core decode ───────────────────────────────────

    @Override
    public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
        if (!super.decode(loader, compressed, writing)) return false;

        Integer mutatorType = bits.readInt(false);
        bits.readByte(false);
        bits.readByte(false);
        bits.readByte(false);
        bits.readByte(false);
        bits.readFloat(false);
        // -1 stands for an absent extra int, so types other than 28 behave like type 28 carrying
        // -1.
        Integer mat = -1;
        if (mutatorType == 28) { mat = bits.readInt(false); }
        Integer genericRef = bits.readInt(false);

        // Example: type 28 with an extra int of 5 registers nothing, while with -1 the reference
        // is registered. References 0 and -1 are never registered.
        if (mat == -1 && genericRef != 0 && genericRef != -1) {
            loader.addEntry(new TrackEntry(genericRef, SceneObject.class));
        }

        if (mutatorType != 4) { bits.readFloat(false); bits.readFloat(false); }

        return true;
    }

}
