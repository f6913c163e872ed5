package app.anim.modifiers;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

public final class PaddingModifier extends BaseTrackDecoder implements TrackDecoder   {

    @Override
    public final boolean decode(TrackLoader loader, Boolean bShrink, Boolean bDebug)
    {
        if(!super.decode(loader, bShrink, bDebug)) {
            return false;
        }

        if(!bShrink) {
            bits.readInt(false);
        }

        bits.readInt(false);
        bits.readFloat(false);
        bits.readFloat(false);
        bits.readFloat(false);

        for(int i = 0; i < 20; ++i) {
            bits.readInt(false);
        }

        return(true);
    }
}
