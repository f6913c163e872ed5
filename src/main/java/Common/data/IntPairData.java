/*
 * Reads two ints in order; readFrom reports success only when neither read returned null, and
 * toString prints each int in decimal and hex.
 */
package Common.data;

import Common.BinaryReader;
import Common.Logger;

public final class IntPairData extends Logger {
   private Integer int1;
   private Integer int2;

   public final boolean readFrom(BinaryReader reader) {
      this.int1 = reader.readInt(false);
      this.int2 = reader.readInt(false);
      return this.int1 != null && this.int2 != null;
   }

   public final String toString() {
      return String.format("Type44: type44DataI1: %d (%x), type44DataI2: %d (%x)", this.int1, this.int1, this.int2, this.int2);
   }
}
