/*
 * Reads or writes a blend record: four ints, four floats, a pair of pivot vectors that depend on
 * thetaA, and a final float. The writing flag picks the direction for each group in the same
 * order.
 */
package app.anim.modifiers;

import Common.data.Vector3;
import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

public final class BlendModifier extends BaseTrackDecoder implements TrackDecoder {

    // ── on-wire fields ────────────────────────────────────────────────────
    private Integer blendA;
    private Integer blendB;
    private Integer blendC;
    private Float   seedA;
    private Vector3 pivotA;
    private Float   ratioA;
    private Float   ratioB;
    private Float   thetaA;
    private Vector3 pivotB;
    private Integer blendD;
    private Float   flagA;

    @Override
    public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
        if (!super.decode(loader, compressed, writing)) return false;

        // The four ints come first on the wire, in the order blendA, blendB, blendC, blendD.
        if (!writing) { blendA = bits.readInt(false); blendB = bits.readInt(false); blendC = bits.readInt(false); blendD = bits.readInt(false); } else { writer.writeInt(blendA); writer.writeInt(blendB); writer.writeInt(blendC); writer.writeInt(blendD); }

        if (!writing) { seedA  = bits.readFloat(false); ratioA = bits.readFloat(false); ratioB = bits.readFloat(false); thetaA = bits.readFloat(false); } else { writer.writeFloat(seedA); writer.writeFloat(ratioA); writer.writeFloat(ratioB); writer.writeFloat(thetaA); }

        // The two pivots are present only when thetaA has exactly this bit pattern
        if (thetaA == Float.intBitsToFloat(1065361605)) {
            // pivotA is read before pivotB; if either read fails, decode returns false, and pivotA
            // stays set when only pivotB fails.
            if (!writing) { pivotA = new Vector3(); pivotB = new Vector3(); if (!pivotA.read(bits)) return false;
            if (!pivotB.read(bits)) return false; } else { pivotA.write(writer); pivotB.write(writer); }
        }

        // This trailing float is always present, whether or not the pivots were.
        if (!writing) { flagA = bits.readFloat(false); } else { writer.writeFloat(flagA); }
        return true;
    }


}
