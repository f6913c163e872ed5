/*
 * Reads a target record after the base part and registers its link ID with the loader as a
 * SceneObject entry. The link ID sits between an optional leading int and a trailing int.
 */
package app.anim.modifiers;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;
import app.bitstream.SceneObject;

public final class TargetModifier extends BaseTrackDecoder implements TrackDecoder {

    @Override
    public final boolean decode(TrackLoader loader, Boolean skipOptional, Boolean writing) {
        if (!super.decode(loader, skipOptional, writing)) return false;
        if (!skipOptional) {
            bits.readInt(false);
        }
        Integer linkId = bits.readInt(false);
        // Only -1 is excluded here, so a link ID of 0 is registered.
        if (linkId != -1) loader.addEntry(new TrackEntry(linkId, SceneObject.class));
        bits.readInt(false);
        return true;
    }
}
