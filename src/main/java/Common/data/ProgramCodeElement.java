/*
 * Reads an int value, a short function id, a flags byte and a category byte, in that order.
 * readFrom succeeds only when all four are non-null, and toString prints the flags in hex alone.
 */
package Common.data;

import Common.BinaryReader;
import Common.Logger;

public final class ProgramCodeElement extends Logger {
   private Integer value;
   private Short funcId;
   private Byte flags;
   private Byte category;

   public final boolean readFrom(BinaryReader reader) {
      this.value = reader.readInt(false);
      this.funcId = reader.readShort(false);
      this.flags = reader.readByte(false);
      this.category = reader.readByte(false);
      return this.value != null && this.funcId != null && this.flags != null && this.category != null;
   }

   public final String toString() {
      return String.format("OFCProgramCodeElem: val=%d (%x), funcID=%d (%x), flags=%x, Category=%d (%x)", this.value, this.value, this.funcId, this.funcId, this.flags, this.category, this.category);
   }
}
