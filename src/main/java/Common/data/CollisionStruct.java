package Common.data;

import Common.BinaryReader;
import Common.Logger;

/**
 * Only the row count is read here; the rows of three shorts after it are not consumed.
 */
public final class CollisionStruct extends Logger {
   private Short count;

   /**
    * Number of rows of three shorts that follow the record.
    */
   public final Short getCount() {
      return this.count;
   }

   /**
    * The record is one short, the row count.
    */
   public final boolean readFrom(BinaryReader reader) {
      this.count = reader.readShort(false);
      return this.count != null;
   }
}
