/*
 * Reads a U and a V float in that order; readFrom succeeds only when both are non-null, and the
 * getters may return null before a read.
 */
package Common.data;

import Common.BinaryReader;
import Common.Logger;

public final class UvCoordinates extends Logger {
   private Float u;
   private Float v;

   public final Float getU() {
      return this.u;
   }

   public final Float getV() {
      return this.v;
   }

   public final boolean readFrom(BinaryReader reader) {
      this.u = reader.readFloat(false);
      this.v = reader.readFloat(false);
      return this.u != null && this.v != null;
   }

   public final String toString() {
      return "UV: U:" + this.u + ", V:" + this.v;
   }
}
