/*
 * Reads or writes one of three fixed payload layouts, chosen by the second header int, with the
 * writing flag choosing the direction for every field. In read mode the fields of the chosen
 * variant are filled from bits. In write mode the same fields go to writer in the same order.
 * decode runs the base part and then serializeFields, which is public so another decoder can use
 * these layouts directly. A sub-type other than 0, 9 or 11, or a failed Vector3 read, ends the
 * call with false.
 */
package app.anim.codec;

import Common.data.Vector3;
import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

/**
 * Track decoder whose payload layout is chosen by a sub-type ID (indexB):
 *
 *   indexB == 0   → 3 × byte, optional byte, 5 floats, optional 6 × int,
 *                   8 floats and a Vector3
 *
 *   indexB == 9   → short, 2 × byte, 21 floats, int, Vector3, 10 floats
 *
 *   indexB == 11  → int, 2 × byte, 19 floats, Vector3, 2 floats, int,
 *                   11 floats
 *
 * The optional parts of sub-type 0 are only present when skipOptional is false.
 * Any other sub-type fails the decode.
 */
public final class VariantCodecA extends BaseTrackDecoder implements TrackDecoder {

    // ────────────────────────────── shared fields ───────────────────────────────
    private Integer indexA;
    /**
     * Chooses the payload layout in the switch below; only 0, 9 and 11 are understood, and it
     * comes before the payload on the wire so a reader can take the same branch.
     */
    private Integer indexB;

    // ──────────────────────────── variant A fields ──────────────────────────────
    private Byte  flagA;
    /**
     * Fields of one variant are only assigned when that variant is read, so fields of the other
     * variants keep their earlier values, null on a fresh instance.
     */
    private Byte  flagB;
    private Byte  flagC;
    private Byte  flagD;
    private Float weightA;
    private Float weightB;
    private Float weightC;
    private Float weightD;
    private Float weightE;

    /**
     * These six ints exist only when skipOptional is false; otherwise they are not assigned and
     * keep their earlier values.
     */
    private Integer countA;
    private Integer countB;
    private Integer countC;
    private Integer countD;
    private Integer countE;
    private Integer countF;

    private Float weightF;
    private Float weightG;
    private Float weightH;
    private Float weightI;
    private Float weightJ;
    private Float weightK;
    private Float weightL;
    private Float weightM;

    /**
     * A new Vector3 is made on each read and filled through Vector3.read, so a vector from an
     * earlier read is replaced rather than refilled.
     */
    private Vector3 nestedA;

    // ──────────────────────────── variant B fields ──────────────────────────────
    private Short   shortA;
    private Byte    flagE;
    private Byte    flagF;
    private Float   weightN;
    private Float   weightO;
    private Float   weightP;
    private Float   weightQ;
    private Float   weightR;
    private Float   weightS;
    private Float   weightT;
    private Float   weightU;
    private Float   weightV;
    private Float   weightW;
    private Float   weightX;
    private Float   weightY;
    private Float   weightZ;
    private Float   weightAa;
    private Float   weightAb;
    private Float   weightAc;
    private Float   weightAd;
    private Float   weightAe;
    private Float   weightAf;
    private Float   weightAg;
    private Float   weightAh;
    private Integer countG;
    /**
     * Sits between countG and weightAi on the wire, so variant B's floats are split into 21 before
     * the vector and 10 after it.
     */
    private Vector3 nestedB;
    private Float   weightAi;
    private Float   weightAj;
    private Float   weightAk;
    private Float   weightAl;
    private Float   weightAm;
    private Float   weightAn;
    private Float   weightAo;
    private Float   weightAp;
    private Float   weightAq;
    private Float   weightAr;

    // ──────────────────────────── variant C fields ──────────────────────────────
    private Integer countH;
    private Byte    flagG;
    private Byte    flagH;
    private Float   weightAs;
    private Float   weightAt;
    private Float   weightAu;
    private Float   weightAv;
    private Float   weightAw;
    private Float   weightAx;
    private Float   weightAy;
    private Float   weightAz;
    private Float   weightBa;
    private Float   weightBb;
    private Float   weightBc;
    private Float   weightBd;
    private Float   weightBe;
    private Float   weightBf;
    private Float   weightBg;
    private Float   weightBh;
    private Float   weightBi;
    private Float   weightBj;
    private Float   weightBk;
    /**
     * Variant C's vector follows its first 19 floats, weightAs through weightBk, and comes before
     * weightBl and weightBm.
     */
    private Vector3 nestedC;
    private Float   weightBl;
    private Float   weightBm;
    private Integer countI;
    private Float   weightBn;
    private Float   weightBo;
    private Float   weightBp;
    private Float   weightBq;
    private Float   weightBr;
    private Float   weightBs;
    private Float   weightBt;
    private Float   weightBu;
    private Float   weightBv;
    private Float   weightBw;
    private Float   weightBx;

    // ──────────────────────────── core decode ───────────────────────────────────

    /**
     * Reads the payload from {@code bits}, or in write mode writes it to {@code writer}.
     * Also called directly on a fresh instance by {@code DelegateModifier}.
     */
    public final Boolean serializeFields(TrackLoader loader, Boolean skipOptional, Boolean writeMode) {

        // The base part runs here as well, so this method works when called on its own; if the
        // base part fails, nothing of the payload is touched.
        if (!super.decode(loader, skipOptional, writeMode)) return Boolean.FALSE;

        // ── shared header ─────────────────────────────────────────────────
        if (!writeMode) {
            // Both header ints are handled before the switch because indexB picks the branch that
            // follows.
            indexA = bits.readInt(false);
            indexB = bits.readInt(false);
        } else {
            writer.writeInt(indexA);
            writer.writeInt(indexB);
        }
        // The switch unboxes indexB, so in write mode it must be non-null; in read mode it was
        // just read. Example: indexB 9 takes variant B, while indexB 5 falls to default and
        // returns false after the header has already been read or written.
        switch (indexB) {

            // ── VARIANT A: sub-type 0 ──────────────────────────────────────────
            case 0:
                // The three leading bytes are always present; the fourth, flagD, depends on
                // skipOptional below.
                if (!writeMode) {
                flagA = bits.readByte(false);
                flagB = bits.readByte(false);
                flagC = bits.readByte(false);
                } else { writer.writeByte(flagA); writer.writeByte(flagB); writer.writeByte(flagC); }

                // skipOptional governs two separate blocks of this variant: this single byte and
                // the six ints after the first five floats. With it set, the layout shrinks to 3
                // bytes, 5 floats, 8 floats and the vector.
                if (!skipOptional) {
                if (!writeMode) flagD = bits.readByte(false); else writer.writeByte(flagD);
                }

                // These five floats are always present and sit between the optional byte and the
                // optional ints.
                if (!writeMode) {
                weightA = bits.readFloat(false);
                weightB = bits.readFloat(false);
                weightC = bits.readFloat(false);
                weightD = bits.readFloat(false);
                weightE = bits.readFloat(false);
                } else { writer.writeFloat(weightA); writer.writeFloat(weightB); writer.writeFloat(weightC); writer.writeFloat(weightD); writer.writeFloat(weightE); }

                // Same flag as the byte above, so both optional blocks are present together or
                // absent together.
                if (!skipOptional) {
                if (!writeMode) {
                    countA = bits.readInt(false);
                    countB = bits.readInt(false);
                    countC = bits.readInt(false);
                    countD = bits.readInt(false);
                    countE = bits.readInt(false);
                    countF = bits.readInt(false);
                } else { writer.writeInt(countA); writer.writeInt(countB); writer.writeInt(countC); writer.writeInt(countD); writer.writeInt(countE); writer.writeInt(countF); }
                }

                // The last eight floats are always present, whichever way skipOptional is set.
                if (!writeMode) {
                weightF = bits.readFloat(false);
                weightG = bits.readFloat(false);
                weightH = bits.readFloat(false);
                weightI = bits.readFloat(false);
                weightJ = bits.readFloat(false);
                weightK = bits.readFloat(false);
                weightL = bits.readFloat(false);
                weightM = bits.readFloat(false);
                } else { writer.writeFloat(weightF); writer.writeFloat(weightG); writer.writeFloat(weightH); writer.writeFloat(weightI); writer.writeFloat(weightJ); writer.writeFloat(weightK); writer.writeFloat(weightL); writer.writeFloat(weightM); }

                if (!writeMode) {
                nestedA = new Vector3();
                // A failed vector read stops the call with false; the fields read before it keep
                // their new values.
                if (!nestedA.read(bits)) return Boolean.FALSE;
                } else { nestedA.write(writer); }
                break;

            // ── VARIANT B: sub-type 9 ──────────────────────────────────────────
            case 9:
                // Variant B has no optional parts, so skipOptional does not change its layout; its
                // reads and its writes are each kept in one block in wire order.
                if (!writeMode) {
                shortA = bits.readShort(false);
                flagE  = bits.readByte(false);
                flagF  = bits.readByte(false);
                weightN  = bits.readFloat(false);
                weightO  = bits.readFloat(false);
                weightP  = bits.readFloat(false);
                weightQ  = bits.readFloat(false);
                weightR  = bits.readFloat(false);
                weightS  = bits.readFloat(false);
                weightT  = bits.readFloat(false);
                weightU  = bits.readFloat(false);
                weightV  = bits.readFloat(false);
                weightW  = bits.readFloat(false);
                weightX  = bits.readFloat(false);
                weightY  = bits.readFloat(false);
                weightZ  = bits.readFloat(false);
                weightAa = bits.readFloat(false);
                weightAb = bits.readFloat(false);
                weightAc = bits.readFloat(false);
                weightAd = bits.readFloat(false);
                weightAe = bits.readFloat(false);
                weightAf = bits.readFloat(false);
                weightAg = bits.readFloat(false);
                weightAh = bits.readFloat(false);
                // The only int in variant B comes after all 21 leading floats and just before the
                // vector.
                countG   = bits.readInt(false);
                nestedB = new Vector3();
                // As in variant A, a failed vector read ends the call with false.
                if (!nestedB.read(bits)) return Boolean.FALSE;
                weightAi = bits.readFloat(false);
                weightAj = bits.readFloat(false);
                weightAk = bits.readFloat(false);
                weightAl = bits.readFloat(false);
                weightAm = bits.readFloat(false);
                weightAn = bits.readFloat(false);
                weightAo = bits.readFloat(false);
                weightAp = bits.readFloat(false);
                weightAq = bits.readFloat(false);
                weightAr = bits.readFloat(false);
                } else {
                // The write order must match the read order above exactly, including the vector
                // between countG and weightAi, or a later read would misread every field after the
                // first difference.
                writer.writeShort(shortA); writer.writeByte(flagE); writer.writeByte(flagF);
                writer.writeFloat(weightN); writer.writeFloat(weightO); writer.writeFloat(weightP);
                writer.writeFloat(weightQ); writer.writeFloat(weightR); writer.writeFloat(weightS);
                writer.writeFloat(weightT); writer.writeFloat(weightU); writer.writeFloat(weightV);
                writer.writeFloat(weightW); writer.writeFloat(weightX); writer.writeFloat(weightY);
                writer.writeFloat(weightZ); writer.writeFloat(weightAa); writer.writeFloat(weightAb);
                writer.writeFloat(weightAc); writer.writeFloat(weightAd); writer.writeFloat(weightAe);
                writer.writeFloat(weightAf); writer.writeFloat(weightAg); writer.writeFloat(weightAh);
                writer.writeInt(countG);
                // The vector is written in the same position where it is read, between countG and
                // the final ten floats.
                nestedB.write(writer);
                writer.writeFloat(weightAi); writer.writeFloat(weightAj); writer.writeFloat(weightAk);
                writer.writeFloat(weightAl); writer.writeFloat(weightAm); writer.writeFloat(weightAn);
                writer.writeFloat(weightAo); writer.writeFloat(weightAp); writer.writeFloat(weightAq);
                writer.writeFloat(weightAr);
                }
                break;

            // ── VARIANT C: sub-type 11 ─────────────────────────────────────────
            case 11:
                // Variant C starts with an int and two bytes; like variant B, it does not depend
                // on skipOptional.
                if (!writeMode) {
                countH = bits.readInt(false);
                flagG  = bits.readByte(false);
                flagH  = bits.readByte(false);
                } else { writer.writeInt(countH); writer.writeByte(flagG); writer.writeByte(flagH); }

                if (!writeMode) {
                weightAs = bits.readFloat(false);
                weightAt = bits.readFloat(false);
                weightAu = bits.readFloat(false);
                weightAv = bits.readFloat(false);
                weightAw = bits.readFloat(false);
                weightAx = bits.readFloat(false);
                weightAy = bits.readFloat(false);
                weightAz = bits.readFloat(false);
                weightBa = bits.readFloat(false);
                weightBb = bits.readFloat(false);
                weightBc = bits.readFloat(false);
                weightBd = bits.readFloat(false);
                weightBe = bits.readFloat(false);
                weightBf = bits.readFloat(false);
                weightBg = bits.readFloat(false);
                weightBh = bits.readFloat(false);
                weightBi = bits.readFloat(false);
                weightBj = bits.readFloat(false);
                weightBk = bits.readFloat(false);
                } else { writer.writeFloat(weightAs); writer.writeFloat(weightAt); writer.writeFloat(weightAu); writer.writeFloat(weightAv); writer.writeFloat(weightAw); writer.writeFloat(weightAx); writer.writeFloat(weightAy); writer.writeFloat(weightAz); writer.writeFloat(weightBa); writer.writeFloat(weightBb); writer.writeFloat(weightBc); writer.writeFloat(weightBd); writer.writeFloat(weightBe); writer.writeFloat(weightBf); writer.writeFloat(weightBg); writer.writeFloat(weightBh); writer.writeFloat(weightBi); writer.writeFloat(weightBj); writer.writeFloat(weightBk); }

                if (!writeMode) {
                nestedC = new Vector3();
                // A failed vector read ends the call with false, as in the other variants.
                if (!nestedC.read(bits)) return Boolean.FALSE;
                } else { nestedC.write(writer); }

                if (!writeMode) {
                weightBl = bits.readFloat(false);
                weightBm = bits.readFloat(false);
                } else { writer.writeFloat(weightBl); writer.writeFloat(weightBm); }

                // countI sits between the two floats after the vector and the final eleven floats.
                if (!writeMode) countI = bits.readInt(false); else writer.writeInt(countI);

                if (!writeMode) {
                weightBn = bits.readFloat(false);
                weightBo = bits.readFloat(false);
                weightBp = bits.readFloat(false);
                weightBq = bits.readFloat(false);
                weightBr = bits.readFloat(false);
                weightBs = bits.readFloat(false);
                weightBt = bits.readFloat(false);
                weightBu = bits.readFloat(false);
                weightBv = bits.readFloat(false);
                weightBw = bits.readFloat(false);
                weightBx = bits.readFloat(false);
                } else { writer.writeFloat(weightBn); writer.writeFloat(weightBo); writer.writeFloat(weightBp); writer.writeFloat(weightBq); writer.writeFloat(weightBr); writer.writeFloat(weightBs); writer.writeFloat(weightBt); writer.writeFloat(weightBu); writer.writeFloat(weightBv); writer.writeFloat(weightBw); writer.writeFloat(weightBx); }
                // With 1 int, 2 bytes, 19 floats, a vector, 2 floats, 1 int and 11 floats, variant
                // C is complete here.
                break;

            // ── Unknown indexB: decode cannot be dispatched ────────────────────
            default:
                // Any other sub-type has no known layout, so no payload is handled and the call
                // reports failure after the header has already been read or written.
                return Boolean.FALSE;
        }

        // Reached only after one of the three variants completes without a failed vector read.
        return Boolean.TRUE;
    }

    /** Standard TrackDecoder dispatch — delegates to {@link #serializeFields} after base init. */
    @Override
    public final boolean decode(TrackLoader loader, Boolean skipOptional, Boolean writing) {
        // This is the TrackDecoder entry point; it returns false when the base part fails, before
        // any payload is attempted.
        if (!super.decode(loader, skipOptional, writing)) return false;
        // The result of serializeFields is passed on unchanged, so an unknown sub-type or a failed
        // vector read shows up as a false decode.
        return serializeFields(loader, skipOptional, writing);
    }

}
