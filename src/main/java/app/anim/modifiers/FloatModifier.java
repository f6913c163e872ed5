/*
 * Reads or writes a float-modifier record whose length depends on itemCount. An optional int comes
 * first, then itemCount, a float and a mode int, then up to eight scale floats.
 */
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
    public final boolean decode(TrackLoader loader, Boolean skipOptional, Boolean writing) {
        if (!super.decode(loader, skipOptional, writing)) return false;
        // extraId is read or written only when skipOptional is false.
        if (!skipOptional) { if (!writing) extraId = bits.readInt(false); else writer.writeInt(extraId); }
        if (!writing) { itemCount = bits.readInt(false); weightA = bits.readFloat(false); modeId = bits.readInt(false); } else { writer.writeInt(itemCount); writer.writeFloat(weightA); writer.writeInt(modeId); }
        // itemCount decides how many scales follow. For 0 there are none, for 1 six, for 2 seven,
        // and for 3 or more eight; a negative count also passes this test and gives six.
        if (itemCount != 0) {
        if (!writing) { scaleA = bits.readFloat(false); scaleB = bits.readFloat(false); scaleC = bits.readFloat(false); scaleD = bits.readFloat(false); scaleE = bits.readFloat(false); scaleF = bits.readFloat(false); } else { writer.writeFloat(scaleA); writer.writeFloat(scaleB); writer.writeFloat(scaleC); writer.writeFloat(scaleD); writer.writeFloat(scaleE); writer.writeFloat(scaleF); }
        // scaleG and scaleH are each added by one more step of itemCount on top of the six scales
        // above.
        if (itemCount > 1) { if (!writing) scaleG = bits.readFloat(false); else writer.writeFloat(scaleG); }
        if (itemCount > 2) { if (!writing) scaleH = bits.readFloat(false); else writer.writeFloat(scaleH); }
        }
        return true;
    }

}
