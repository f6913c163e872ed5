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
    private Integer indexB;

    // ──────────────────────────── variant A fields ──────────────────────────────
    private Byte  flagA;
    private Byte  flagB;
    private Byte  flagC;
    private Byte  flagD;
    private Float weightA;
    private Float weightB;
    private Float weightC;
    private Float weightD;
    private Float weightE;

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
     * Reads the payload from {@code bits}, or in write mode writes it to {@code frames}.
     * Also called directly on a fresh instance by {@code DelegateModifier}.
     */
    public final Boolean serializeFields(TrackLoader loader, Boolean skipOptional, Boolean writeMode) {

        if (!super.decode(loader, skipOptional, writeMode)) return Boolean.FALSE;

        // ── shared header ─────────────────────────────────────────────────
        if (!writeMode) {
            indexA = bits.readInt(false);
            indexB = bits.readInt(false);
        } else {
            frames.write(indexA);
            frames.write(indexB);
        }
        switch (indexB) {

            // ── VARIANT A: sub-type 0 ──────────────────────────────────────────
            case 0:
                if (!writeMode) {
                flagA = bits.readByte(false);
                flagB = bits.readByte(false);
                flagC = bits.readByte(false);
                } else { frames.write(flagA); frames.write(flagB); frames.write(flagC); }

                if (!skipOptional) {
                if (!writeMode) flagD = bits.readByte(false); else frames.write(flagD);
                }

                if (!writeMode) {
                weightA = bits.readFloat(false);
                weightB = bits.readFloat(false);
                weightC = bits.readFloat(false);
                weightD = bits.readFloat(false);
                weightE = bits.readFloat(false);
                } else { frames.write(weightA); frames.write(weightB); frames.write(weightC); frames.write(weightD); frames.write(weightE); }

                if (!skipOptional) {
                if (!writeMode) {
                    countA = bits.readInt(false);
                    countB = bits.readInt(false);
                    countC = bits.readInt(false);
                    countD = bits.readInt(false);
                    countE = bits.readInt(false);
                    countF = bits.readInt(false);
                } else { frames.write(countA); frames.write(countB); frames.write(countC); frames.write(countD); frames.write(countE); frames.write(countF); }
                }

                if (!writeMode) {
                weightF = bits.readFloat(false);
                weightG = bits.readFloat(false);
                weightH = bits.readFloat(false);
                weightI = bits.readFloat(false);
                weightJ = bits.readFloat(false);
                weightK = bits.readFloat(false);
                weightL = bits.readFloat(false);
                weightM = bits.readFloat(false);
                } else { frames.write(weightF); frames.write(weightG); frames.write(weightH); frames.write(weightI); frames.write(weightJ); frames.write(weightK); frames.write(weightL); frames.write(weightM); }

                if (!writeMode) {
                nestedA = new Vector3();
                if (!nestedA.read(bits)) return Boolean.FALSE;
                } else { nestedA.write(frames); }
                break;

            // ── VARIANT B: sub-type 9 ──────────────────────────────────────────
            case 9:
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
                countG   = bits.readInt(false);
                nestedB = new Vector3();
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
                frames.write(shortA); frames.write(flagE); frames.write(flagF);
                frames.write(weightN); frames.write(weightO); frames.write(weightP);
                frames.write(weightQ); frames.write(weightR); frames.write(weightS);
                frames.write(weightT); frames.write(weightU); frames.write(weightV);
                frames.write(weightW); frames.write(weightX); frames.write(weightY);
                frames.write(weightZ); frames.write(weightAa); frames.write(weightAb);
                frames.write(weightAc); frames.write(weightAd); frames.write(weightAe);
                frames.write(weightAf); frames.write(weightAg); frames.write(weightAh);
                frames.write(countG);
                nestedB.write(frames);
                frames.write(weightAi); frames.write(weightAj); frames.write(weightAk);
                frames.write(weightAl); frames.write(weightAm); frames.write(weightAn);
                frames.write(weightAo); frames.write(weightAp); frames.write(weightAq);
                frames.write(weightAr);
                }
                break;

            // ── VARIANT C: sub-type 11 ─────────────────────────────────────────
            case 11:
                if (!writeMode) {
                countH = bits.readInt(false);
                flagG  = bits.readByte(false);
                flagH  = bits.readByte(false);
                } else { frames.write(countH); frames.write(flagG); frames.write(flagH); }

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
                } else { frames.write(weightAs); frames.write(weightAt); frames.write(weightAu); frames.write(weightAv); frames.write(weightAw); frames.write(weightAx); frames.write(weightAy); frames.write(weightAz); frames.write(weightBa); frames.write(weightBb); frames.write(weightBc); frames.write(weightBd); frames.write(weightBe); frames.write(weightBf); frames.write(weightBg); frames.write(weightBh); frames.write(weightBi); frames.write(weightBj); frames.write(weightBk); }

                if (!writeMode) {
                nestedC = new Vector3();
                if (!nestedC.read(bits)) return Boolean.FALSE;
                } else { nestedC.write(frames); }

                if (!writeMode) {
                weightBl = bits.readFloat(false);
                weightBm = bits.readFloat(false);
                } else { frames.write(weightBl); frames.write(weightBm); }

                if (!writeMode) countI = bits.readInt(false); else frames.write(countI);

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
                } else { frames.write(weightBn); frames.write(weightBo); frames.write(weightBp); frames.write(weightBq); frames.write(weightBr); frames.write(weightBs); frames.write(weightBt); frames.write(weightBu); frames.write(weightBv); frames.write(weightBw); frames.write(weightBx); }
                break;

            // ── Unknown indexB: decode cannot be dispatched ────────────────────
            default:
                return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /** Standard TrackDecoder dispatch — delegates to {@link #serializeFields} after base init. */
    @Override
    public final boolean decode(TrackLoader loader, Boolean skipOptional, Boolean writeMode) {
        if (!super.decode(loader, skipOptional, writeMode)) return false;
        return serializeFields(loader, skipOptional, writeMode);
    }

}
