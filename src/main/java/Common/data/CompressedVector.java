/*
 * Reads a byte, a short and a byte in that order into boxed fields, which stay null until read or
 * when a read returns null.
 */
package Common.data;

import Common.BinaryReader;
import Common.Logger;

public final class CompressedVector extends Logger {
   private Byte firstByteComponent;
   private Short shortComponent;
   private Byte secondByteComponent;

   /**
    * The getters return the values exactly as read, with no scaling or unpacking into any other
    * form.
    */
   public final Byte getFirstByteComponent() {
      return this.firstByteComponent;
   }

   public final Short getShortComponent() {
      return this.shortComponent;
   }

   public final Byte getSecondByteComponent() {
      return this.secondByteComponent;
   }

   /**
    * The layout is a byte, a short and a byte, four bytes in all.
    */
   public final boolean readFrom(BinaryReader reader) {
      this.firstByteComponent = reader.readByte(false);
      this.shortComponent = reader.readShort(false);
      this.secondByteComponent = reader.readByte(false);
      // Any null read makes the record fail; the other fields keep what they read.
      return this.firstByteComponent != null && this.shortComponent != null && this.secondByteComponent != null;
   }
}
