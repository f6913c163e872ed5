package app.anim.modifiers;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

public final class FloatModifier extends BaseTrackDecoder implements TrackDecoder {

    private Float weightA;
    private Float scaleA;
    private Float scaleB;
    private Float scaleC;
    private Float scaleD;
    private Float scaleE;
    private Float scaleF;
    private Float scaleG;
    private Float scaleH;

    private Integer extraId;
    private Integer itemCount;
    private Integer modeId;

    @Override
    public final boolean decode(TrackLoader loader, Boolean skipOptional, Boolean writeMode) {
        if (!super.decode(loader, skipOptional, writeMode)) return false;
        if (!skipOptional) { if (!writeMode) extraId = bits.readInt(false); else frames.write(extraId); }
        if (!writeMode) { itemCount = bits.readInt(false); weightA = bits.readFloat(false); modeId = bits.readInt(false); } else { frames.write(itemCount); frames.write(weightA); frames.write(modeId); }
        if (itemCount != 0) {
        if (!writeMode) { scaleA = bits.readFloat(false); scaleB = bits.readFloat(false); scaleC = bits.readFloat(false); scaleD = bits.readFloat(false); scaleE = bits.readFloat(false); scaleF = bits.readFloat(false); } else { frames.write(scaleA); frames.write(scaleB); frames.write(scaleC); frames.write(scaleD); frames.write(scaleE); frames.write(scaleF); }
        if (itemCount > 1) { if (!writeMode) scaleG = bits.readFloat(false); else frames.write(scaleG); }
        if (itemCount > 2) { if (!writeMode) scaleH = bits.readFloat(false); else frames.write(scaleH); }
        }
        return true;
    }

}
