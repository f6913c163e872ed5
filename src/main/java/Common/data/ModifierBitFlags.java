/*
 * Reads and writes eight single bytes as a fixed block, in the same order both ways, so a read
 * followed by writeTo reproduces the bytes. readFrom returns false if any byte came back null.
 * writeTo unboxes every field, so it needs a successful read first; on a fresh instance or after a
 * failed read it throws NullPointerException. toString lists the eight values.
 */
package Common.data;

import Common.BinaryReader;
import Common.BinaryWriter;
import Common.Logger;

public final class ModifierBitFlags extends Logger {
   private Byte flag1;
   private Byte flag2;
   private Byte flag3;
   private Byte flag4;
   private Byte flag5;
   private Byte flag6;
   private Byte flag7;
   private Byte flag8;

   public final boolean readFrom(BinaryReader reader) {
      this.flag1 = reader.readByte(false);
      this.flag2 = reader.readByte(false);
      this.flag3 = reader.readByte(false);
      this.flag4 = reader.readByte(false);
      this.flag5 = reader.readByte(false);
      this.flag6 = reader.readByte(false);
      this.flag7 = reader.readByte(false);
      this.flag8 = reader.readByte(false);
      return this.flag1 != null && this.flag2 != null && this.flag3 != null && this.flag4 != null && this.flag5 != null && this.flag6 != null && this.flag7 != null && this.flag8 != null;
   }

   public final void writeTo(BinaryWriter writer) {
      writer.writeByte(this.flag1.byteValue());
      writer.writeByte(this.flag2.byteValue());
      writer.writeByte(this.flag3.byteValue());
      writer.writeByte(this.flag4.byteValue());
      writer.writeByte(this.flag5.byteValue());
      writer.writeByte(this.flag6.byteValue());
      writer.writeByte(this.flag7.byteValue());
      writer.writeByte(this.flag8.byteValue());
   }

   public final String toString() {
      return "ModifierSPGBitFlagsData: b1:" + this.flag1 + ", b2:" + this.flag2 + ", b3:" + this.flag3 + "b4: " + this.flag4 + ", b5: " + this.flag5 + ", b6: " + this.flag6 + ", b7: " + this.flag7 + ", b8: " + this.flag8;
   }
}
