/*
 * Reads the same layout as ProgramCodeElement (an int, a short and two bytes, in that order) under
 * generic field names. readFrom succeeds only when all four reads are non-null, and toString
 * prints each value in decimal and hex.
 */
package Common.data;

import Common.BinaryReader;
import Common.Logger;

public final class UnknownProgramCodeElement extends Logger {
   private Integer unknownValue;
   private Short unknownShort;
   private Byte unknownByte1;
   private Byte unknownByte2;

   public final boolean readFrom(BinaryReader reader) {
      this.unknownValue = reader.readInt(false);
      this.unknownShort = reader.readShort(false);
      this.unknownByte1 = reader.readByte(false);
      this.unknownByte2 = reader.readByte(false);
      return this.unknownValue != null && this.unknownShort != null && this.unknownByte1 != null && this.unknownByte2 != null;
   }

   public final String toString() {
      return String.format("OFCProgramCodeElemUnknown: unk1=%d (%x), unks1=%d (%x), unkb1=%d (%x), unkb2=%d (%x)", this.unknownValue, this.unknownValue, this.unknownShort, this.unknownShort, this.unknownByte1, this.unknownByte1, this.unknownByte2, this.unknownByte2);
   }
}
