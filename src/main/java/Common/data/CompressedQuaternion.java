/*
 * Reads three signed shorts in order into boxed fields; a field stays null until read, or when its
 * read returns null.
 */
package Common.data;

import Common.BinaryReader;
import Common.Logger;

public final class CompressedQuaternion extends Logger {
   private Short component1;
   private Short component2;
   private Short component3;

   public final Short getComponent1() {
      return this.component1;
   }

   public final Short getComponent2() {
      return this.component2;
   }

   public final Short getComponent3() {
      return this.component3;
   }

   /**
    * Three shorts, six bytes in all; the result is false if any is missing.
    */
   public final boolean readFrom(BinaryReader reader) {
      this.component1 = reader.readShort(false);
      this.component2 = reader.readShort(false);
      this.component3 = reader.readShort(false);
      // Any null makes the whole record fail, while the values already read are kept as they are.
      return this.component1 != null && this.component2 != null && this.component3 != null;
   }
}
