package app.anim.codec;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

/**
 * Track decoder without a payload of its own.
 *
 * Only the base-class part is decoded.
 */
public final class EmptyCodec extends BaseTrackDecoder implements TrackDecoder {

    @Override
    public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
        // The result of the base decode is the whole result; nothing else is consumed after it.
        if (!super.decode(loader, compressed, writing)) return false;

        // No payload fields for EmptyCodec.
        return true;
    }

}
