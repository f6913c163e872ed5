/*
 * Reads or writes one generator record through the same method: the writing flag chooses between
 * filling the fields from the bit reader and emitting them through the writer in the same order.
 * blockCount works as a level, so each higher value includes every lower optional part, and this
 * shared order lets a write reproduce what a read consumed. A write emits whatever the fields
 * hold, so they must be filled first, normally by an earlier read on the same instance.
 */
package app.anim.modifiers;

import Common.data.ModifierBitFlags;
import Common.data.ModifierSpriteBankProperties;
import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

public final class ZensafenGenModifier extends BaseTrackDecoder implements TrackDecoder {
    private Integer typeA;
    private Integer blockCount;
    private Float rateA;
    private Float rateB;
    private Float timeA;
    private Float timeB;
    private Float ratioA;
    private Integer modeA;
    private Integer typeB;
    /**
     * Always four slots, filled only when blockCount exceeds 3 and otherwise left null.
     */
    private ModifierBitFlags[] subBlocksA = new ModifierBitFlags[4];
    /**
     * Always four slots, filled only when blockCount exceeds 4.
     */
    private ModifierSpriteBankProperties[] subBlocksB = new ModifierSpriteBankProperties[4];
    private Integer flagsA;
    private Float ratioB;
    private Float levelA;
    private Float levelB;
    private Integer modeB;
    private Integer flagsB;

    @Override
    public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
        if(!super.decode(loader, compressed, writing)) {
            return false;
        }

        // decode the common format for all types:
        // typeA, blockCount, rateA, rateB
        if(!writing) {
            // The blockCount read here drives every optional section below; on write the stored
            // value is reused, so raising it requires setting the fields it newly covers.
            this.typeA = bits.readInt(false);
            this.blockCount = bits.readInt(false);
            this.rateA = bits.readFloat(false);
            this.rateB = bits.readFloat(false);
        } else {
            writer.writeInt(this.typeA);
            writer.writeInt(this.blockCount);
            writer.writeFloat(this.rateA);
            writer.writeFloat(this.rateB);
        }

        if(!writing) {
            // typeB always sits between the common header and the optional parts, whatever
            // blockCount is.
            this.typeB = bits.readInt(false);
        } else {
            writer.writeInt(this.typeB);
        }

        // blockCount decides which of the following optional parts are present
        if(this.blockCount > 0) {
            // Example: blockCount 3 handles timeA, timeB and modeA, then modeB, then ratioA, and
            // stops before the sub-blocks; 0 or a negative value handles only the header and
            // typeB.
            if (!writing) {
                this.timeA = bits.readFloat(false);
                this.timeB = bits.readFloat(false);
                this.modeA = bits.readInt(false);
            } else {
                writer.writeFloat(this.timeA);
                writer.writeFloat(this.timeB);
                writer.writeInt(this.modeA);
            }
        }

        // optional mode
        if(this.blockCount > 1) {
            if(!writing) {
                this.modeB = bits.readInt(false);
            } else {
                writer.writeInt(this.modeB);
            }
        }

        // optional ratioA float
        if(this.blockCount > 2) {
            if(!writing) {
                this.ratioA = bits.readFloat(false);
            } else {
                writer.writeFloat(this.ratioA);
            }
        }

        // ModifierBitFlags for each block (if present)
        if(this.blockCount > 3) {
            for(int i = 0; i < 4; ++i) {
                if(!writing) {
                    this.subBlocksA[i] = new ModifierBitFlags();
                    this.subBlocksA[i].readFrom(this.bits);
                } else {
                    // Writing uses every stored slot, so all four must have been filled by a read
                    // with blockCount above 3.
                    this.subBlocksA[i].writeTo(this.writer);
                }
            }
        }

        // ModifierSpriteBankProperties for each block (if present)
        if(this.blockCount > 4) {
            for(int i = 0; i < 4; ++i) {
                if(!writing) {
                    this.subBlocksB[i] = new ModifierSpriteBankProperties();
                    this.subBlocksB[i].readFrom(this.bits);
                } else {
                    this.subBlocksB[i].writeTo(this.writer);
                }
            }
        }

        // optional float “ratioB”
        if(this.blockCount > 5) {
            if(!writing) {
                this.ratioB = bits.readFloat(false);
            } else {
                writer.writeFloat(this.ratioB);
            }
        }

        // optional int flagsA
        if(this.blockCount > 6) {
            if(!writing) {
                this.flagsA = bits.readInt(false);
            } else {
                writer.writeInt(this.flagsA);
            }
        }

        // float levelA+levelB, then flagsB
        if(this.blockCount > 7) {
            if(!writing) {
                this.levelA = bits.readFloat(false);
                this.levelB = bits.readFloat(false);
                this.flagsB = bits.readInt(false);
            } else {
                writer.writeFloat(this.levelA);
                writer.writeFloat(this.levelB);
                writer.writeInt(this.flagsB);
            }
        }

        // Returns true without checking that the stream was fully consumed.
        return true;
    }

    /**
     * A fixed label that does not depend on any field value.
     */
    @Override
    public final String toString() {
        return "ZensafenGenModifier";
    }
}
