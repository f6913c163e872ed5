/*
 * Reads two ints, a terminated string and a short, in that order, from a BinaryReader. readFrom
 * returns true only when all four reads returned non-null values, and toString shows the numbers
 * in decimal and hex.
 */
package Common.data;

import Common.BinaryReader;
import Common.Logger;

public final class LocalElement extends Logger {
   private Integer firstValue;
   private Integer secondValue;
   private String stringValue;
   private Short shortValue;

   public final boolean readFrom(BinaryReader reader) {
      this.firstValue = reader.readInt(false);
      this.secondValue = reader.readInt(false);
      this.stringValue = reader.readTerminatedString(30, false, true);
      this.shortValue = reader.readShort(false);
      return this.firstValue != null && this.secondValue != null && this.stringValue != null && this.shortValue != null;
   }

   public final String toString() {
      return String.format("OFCLocalElem: unk1=%d (%x), unk2=%d (%x), unkst1=%s, unks1=%d (%x)", this.firstValue, this.firstValue, this.secondValue, this.secondValue, this.stringValue, this.shortValue, this.shortValue);
   }
}
