/*
 * Reads a memory offset, a type number, a type and an extra short, in that order. readFrom
 * succeeds only when all four reads are non-null. The extra value has no getter and appears only
 * in toString, which prints every field in decimal and hex.
 */
package Common.data;

import Common.BinaryReader;
import Common.Logger;

public final class VariableDeclaration extends Logger {
   private Integer memoryOffset;
   private Integer typeNum;
   private Short type;
   private Short extra;

   public final Integer getMemoryOffset() {
      return this.memoryOffset;
   }

   public final Integer getTypeNum() {
      return this.typeNum;
   }

   public final Short getType() {
      return this.type;
   }

   public final boolean readFrom(BinaryReader reader) {
      this.memoryOffset = reader.readInt(false);
      this.typeNum = reader.readInt(false);
      this.type = reader.readShort(false);
      this.extra = reader.readShort(false);
      return this.memoryOffset != null && this.typeNum != null && this.type != null && this.extra != null;
   }

   public final String toString() {
      return String.format("Variables: memoryOffset=%d (%x), typeNum=%d (%x), type=%d (%x), unks1=%d (%x)", this.memoryOffset, this.memoryOffset, this.typeNum, this.typeNum, this.type, this.type, this.extra, this.extra);
   }
}
