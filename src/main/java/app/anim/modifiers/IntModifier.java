/*
 * Carries one optional int: valueId is read or written only when skipOptional is false; otherwise
 * the modifier has no payload beyond the base part.
 */
package app.anim.modifiers;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

public final class IntModifier extends BaseTrackDecoder implements TrackDecoder {

    private Integer valueId;

    @Override
    public final boolean decode(TrackLoader loader, Boolean skipOptional, Boolean writing) {
        if (!super.decode(loader, skipOptional, writing)) return false;
        if (!skipOptional) { if (!writing) valueId = bits.readInt(false); else writer.writeInt(valueId); }
        return true;
    }


}
