/*
 * Runs the base part, then hands the payload to serializeFields on a new VariantCodecA. That
 * codec's three sub-type layouts decide what is read, and its result is returned.
 */
package app.anim.modifiers;

import app.anim.codec.VariantCodecA;
import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

public final class DelegateModifier extends BaseTrackDecoder implements TrackDecoder {

    @Override
    public final boolean decode(TrackLoader loader, Boolean skipOptional, Boolean writing) {
        if (!super.decode(loader, skipOptional, writing)) return false;
        VariantCodecA inner = new VariantCodecA();
        return inner.serializeFields(loader, skipOptional, writing);
    }

}
