package Common.data;

import Common.BinaryReader;
import Common.Logger;

/**
 * Reads two ints, two Vector3 positions, two floats and three ints, in that order. The positions
 * are created with the object and filled in place by Vector3.read. If either position read fails,
 * readFrom logs and returns false at once, leaving the later fields unread; otherwise success
 * requires every scalar read to return non-null. toString prints the ints in decimal and hex, then
 * each position on its own line.
 */
public final class Position3DData extends Logger {
   private Integer int1;
   private Integer int2;
   private Vector3 position1 = new Vector3();
   private Vector3 position2 = new Vector3();
   private Float float1;
   private Float float2;
   private Integer int3;
   private Integer int4;
   private Integer int5;

   public final boolean readFrom(BinaryReader reader) {
      this.int1 = reader.readInt(false);
      this.int2 = reader.readInt(false);
      if (!this.position1.read(reader)) {
         this.log("Position3D read fail.");
         return false;
      } else if (!this.position2.read(reader)) {
         this.log("Position3D read fail.");
         return false;
      } else {
         this.float1 = reader.readFloat(false);
         this.float2 = reader.readFloat(false);
         this.int3 = reader.readInt(false);
         this.int4 = reader.readInt(false);
         this.int5 = reader.readInt(false);
         return this.int1 != null && this.int2 != null && this.position1 != null && this.position2 != null && this.float1 != null && this.float2 != null && this.int3 != null && this.int4 != null && this.int5 != null;
      }
   }

   public final String toString() {
      return String.format("Type41: type41DataI1: %d (%x), type41DataI2: %d (%x)", this.int1, this.int1, this.int2, this.int2) + "\n" + this.position1 + "\n" + this.position2 + "\n" + String.format("Type41: type41DataF1: %f, type41DataF2: %f\n", this.float1, this.float2) + String.format("Type41: type41DataI3: %d (%x), type41DataI4: %d (%x), type41DataI5: %d (%x)", this.int3, this.int3, this.int4, this.int4, this.int5, this.int5);
   }
}
