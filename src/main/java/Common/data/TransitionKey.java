package Common.data;

import Common.BinaryReader;
import Common.BinaryWriter;
import Common.Logger;

/**
 * The "find" half of a transition entry: the action id to look for.
 */
public final class TransitionKey extends Logger {
   private Integer targetId;

   public final Integer getTargetId() {
      return this.targetId;
   }

   /**
    * The layout is one int, the action id.
    */
   public final boolean readFrom(BinaryReader reader) {
      // The key at index i of ActionTransition pairs with the play entry at the same index.
      this.targetId = reader.readInt(false);
      return this.targetId != null;
   }

   public final void writeTo(BinaryWriter writer) {
      writer.writeInt(this.targetId);
   }
}
