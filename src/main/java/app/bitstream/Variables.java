/*
 * Decodes a variable block in this order: fixed-size declarations, one 30-byte name per
 * declaration, an optional flagged entry table with trailing strings, and optional per-variable
 * value data whose layout comes from each declaration's type and type number. It then reads five
 * instance function ids and an optional callback list. Declarations and names are kept for the
 * getters, function ids are kept for toString, and every nonzero function id is queued on the
 * loader as a FunctionCode decoder.
 */
package app.bitstream;

import Common.data.IntPairData;
import Common.data.Position3DData;
import Common.data.VariableDeclaration;
import Common.data.Vector3;
import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class Variables extends BaseTrackDecoder implements TrackDecoder {
    /**
     * Maps a declaration type code to the byte size of one value. Decode only tests for a size of
     * exactly 4, and codes not listed count as 0.
     */
    private HashMap typeSizes;
    /**
     * Five instance function ids read near the end of decode, kept in stream order; null and 0
     * mean no function.
     */
    private Integer[] instanceFuncs = new Integer[5];
    /**
     * Callback ids in stream order, zeros included, so each index matches the entry's position.
     */
    private ArrayList callbackFuncs = null;
    private ArrayList variables = null;
    private ArrayList variableNames = null;

    public final ArrayList getDeclarations() {
        return this.variables;
    }

    public final ArrayList getVariableNames() {
        return this.variableNames;
    }

    /**
     * The sizes are fixed at construction and shared by every decode on this instance.
     */
    public Variables() {
        this.typeSizes = new HashMap();
        this.typeSizes.put(32, 4);
        this.typeSizes.put(33, 4);
        this.typeSizes.put(34, 4);
        this.typeSizes.put(37, 12);
        this.typeSizes.put(38, 4);
        this.typeSizes.put(39, 4);
        this.typeSizes.put(40, 4);
        this.typeSizes.put(41, 52);
        this.typeSizes.put(42, 4);
        this.typeSizes.put(43, 4);
        this.typeSizes.put(44, 8);
        this.typeSizes.put(45, 4);
        this.typeSizes.put(46, 4);
        this.typeSizes.put(124, 12);
        this.typeSizes.put(125, 12);
        this.typeSizes.put(126, 12);
        this.typeSizes.put(127, 12);
        this.typeSizes.put(128, 12);
        this.typeSizes.put(129, 12);
        this.typeSizes.put(130, 12);
        this.typeSizes.put(131, 12);
        this.typeSizes.put(132, 4);
        this.typeSizes.put(133, 12);
    }

    @Override
    public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
        if (!super.decode(loader, compressed, writing)) {
            return false;
        }
        Long length = readLength();
        long startPosition = this.bits.getPosition();
        // The lists are replaced before the length check, so after a failed decode the getters
        // return empty or partly filled lists rather than earlier results.
        this.variables = new ArrayList();
        this.callbackFuncs = new ArrayList();
        this.variableNames = new ArrayList();
        if (length == null) {
            return false;
        }
        if (length > 0) {
            Integer declarationsSize = this.bits.readInt(false);
            if (declarationsSize == null) {
                return false;
            }
            if (declarationsSize % 12 != 0) {
                return false;
            }
            // Declarations are 12 bytes each, so a size of 36 gives 3.
            Integer count = declarationsSize / 12;
            for (int i = 0; i < count; i++) {
                VariableDeclaration variableDeclaration = new VariableDeclaration();
                if (!variableDeclaration.readFrom(this.bits)) {
                    return false;
                }
                this.variables.add(variableDeclaration);
            }
            Integer namesSize = this.bits.readInt(false);
            if (namesSize == null) {
                return false;
            }
            if (namesSize % 30 != 0) {
                return false;
            }
            // Exactly one name is read per declaration; the names size is only checked to be a
            // multiple of 30.
            for (int i2 = 0; i2 < count; i2++) {
                String name;
                if ((name = this.bits.readTerminatedString(30, false, true)) == null) {
                    return false;
                }
                this.variableNames.add(name);
            }
            if (!compressed) {
                // This entry table and its strings are present only in uncompressed blocks.
                Integer entriesSize = this.bits.readInt(false);
                if (entriesSize == null) {
                    return false;
                }
                this.bits.readInt(false);
                // Entries are 20 bytes (an int, two flag ints, two shorts and an int), so a size
                // of 60 gives 3 entries.
                Integer entryCount = entriesSize / 20;
                ArrayList firstStringFlags = new ArrayList();
                ArrayList secondStringFlags = new ArrayList();
                for (int i3 = 0; i3 < entryCount; i3++) {
                    this.bits.readInt(false);
                    Integer firstFlag = this.bits.readInt(false);
                    Integer secondFlag = this.bits.readInt(false);
                    firstStringFlags.add(firstFlag);
                    secondStringFlags.add(secondFlag);
                    this.bits.readShort(false);
                    this.bits.readShort(false);
                    this.bits.readInt(false);
                }
                // Strings follow the entry table, one for each nonzero flag
                for (int i4 = 0; i4 < entryCount; i4++) {
                    if (((Integer) firstStringFlags.get(i4)).intValue() != 0) {
                        this.bits.readString(false);
                    }
                    if (((Integer) secondStringFlags.get(i4)).intValue() != 0) {
                        this.bits.readString(false);
                    }
                }
            }
            // A nonzero int here means per-variable value data follows, read in declaration order.
            if (this.bits.readInt(false).intValue() != 0) {
                for (int i5 = 0; i5 < count; i5++) {
                    if (((VariableDeclaration) this.variables.get(i5)).getTypeNum().intValue() != 1) {
                        // The top two bits hold the number of extra ints to skip
                        Integer extraCount = (((VariableDeclaration) this.variables.get(i5)).getTypeNum().intValue() >> 30) & 3;
                        for (int i6 = 0; i6 < extraCount; i6++) {
                            this.bits.readInt(false);
                        }
                    }
                    // The low 30 bits give the value count. For example, a type number of
                    // 0x80000003 skips 2 extra ints above and then reads 3 values.
                    Integer valueCount = ((VariableDeclaration) this.variables.get(i5)).getTypeNum().intValue() & 1073741823;
                    short type = ((VariableDeclaration) this.variables.get(i5)).getType();
                    Variables variables = this;
                    Integer typeSize = (Integer) variables.typeSizes.get(Integer.valueOf(type));
                    if (typeSize == null) {
                        typeSize = 0;
                    }
                    // Types of size 4 read one int per value. Other types are read only for codes
                    // 37, 41 and 44, and any other code reads no value data.
                    if (typeSize.intValue() == 4) {
                        for (int i7 = 0; i7 < valueCount; i7++) {
                            this.bits.readInt(false);
                        }
                    } else {
                        Vector3 vector3;
                        switch (((VariableDeclaration) this.variables.get(i5)).getType()) {
                            case 37:
                                for (int i8 = 0; i8 < valueCount; i8++) {
                                    vector3 = new Vector3();
                                    if (!vector3.read(this.bits)) {
                                        return false;
                                    }
                                }
                                break;
                            case 41:
                                for (int i9 = 0; i9 < valueCount; i9++) {
                                    Position3DData position3DData = new Position3DData();
                                    if (!position3DData.readFrom(this.bits)) {
                                        log("VariableType41 read fail.");
                                        return false;
                                    }
                                }
                                break;
                            case 44:
                                for (int i10 = 0; i10 < valueCount; i10++) {
                                    IntPairData intPairData = new IntPairData();
                                    if (!intPairData.readFrom(this.bits)) {
                                        return false;
                                    }
                                }
                                break;
                        }
                    }
                }
            }
            // All five ids are stored even when 0, so each keeps its slot index for toString.
            for (int i11 = 0; i11 < 5; i11++) {
                this.instanceFuncs[i11] = this.bits.readInt(false);
                if (this.instanceFuncs[i11] != null && this.instanceFuncs[i11] != 0) {
                    loader.addEntry(new TrackEntry(this.instanceFuncs[i11], FunctionCode.class));
                }
            }
            // The callback list is present only when bytes remain before the declared end.
            if (this.bits.getPosition() - startPosition != length) {
                Integer callbackCount = this.bits.readInt(false);
                for (int i12 = 0; i12 < callbackCount; i12++) {
                    Integer callbackId = this.bits.readInt(false);
                    this.callbackFuncs.add(callbackId);
                    if (callbackId != null && callbackId != 0) {
                        loader.addEntry(new TrackEntry(callbackId, FunctionCode.class));
                    }
                }
            }
        }
        // Only compressed blocks must end exactly at start plus length.
        if (compressed && this.bits.getPosition() - startPosition != length) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Builds output such as "Variables: 3 elems | Instance funcs: [id:1] 1A; Callback funcs:
        // [id:0] 2B", listing only nonzero ids, each by slot index and in hex. The part after the
        // bar is dropped when none are set.
        StringBuilder sbInstance = new StringBuilder();
        StringBuilder sbCb = new StringBuilder();
        for (int i = 0; i < this.instanceFuncs.length; i++) {
            if (this.instanceFuncs[i] != null && this.instanceFuncs[i] != 0) {
                if (sbInstance.length() > 0) {
                    sbInstance.append(", ");
                }
                sbInstance.append(String.format("[id:%d] %X", Integer.valueOf(i), this.instanceFuncs[i]));
            }
        }
        if (sbInstance.length() > 0) {
            sbInstance.insert(0, "Instance funcs: ");
        }
        for (int j = 0; j < this.callbackFuncs.size(); j++) {
            Integer cb = (Integer) this.callbackFuncs.get(j);
            if (cb != null && cb != 0) {
                if (sbCb.length() > 0) {
                    sbCb.append(", ");
                }
                sbCb.append(String.format("[id:%d] %X", Integer.valueOf(j), cb));
            }
        }
        if (sbCb.length() > 0) {
            sbCb.insert(0, "Callback funcs: ");
        }
        if (sbCb.length() > 0) {
            sbInstance.append("; ").append(sbCb);
        }
        return "Variables: " + this.variables.size() + " elems" + (sbInstance.length() > 0 ? " | " : "") + sbInstance.toString();
    }
}
