package Common.data;

import Common.BinaryReader;
import Common.BinaryWriter;
import Common.Logger;

/**
 * The "play" half of a transition entry: the action to play, flags (0x1/0x2 seek, 0x10, 0x40)
 * and the blend length in frames.
 */
public final class TransitionPlay extends Logger {
   private Integer actionId;
   private Byte flags;
   private Byte length;

   public final Integer getActionId() {
      return this.actionId;
   }

   public final Byte getFlags() {
      return this.flags;
   }

   public final Byte getLength() {
      return this.length;
   }

   /**
    * The layout is int action id, byte flags, byte length, six bytes.
    */
   public final boolean readFrom(BinaryReader reader) {
      // Read order (int, byte, byte) matches writeTo; a change in one needs the same change in the
      // other.
      this.actionId = reader.readInt(false);
      this.flags = reader.readByte(false);
      // length is a signed byte, so a stored value above 127 comes back negative.
      this.length = reader.readByte(false);
      return this.actionId != null && this.flags != null && this.length != null;
   }

   public final void writeTo(BinaryWriter writer) {
      writer.writeInt(this.actionId);
      // byteValue on a null flags or length throws, so writeTo needs a successful readFrom first.
      writer.writeByte(this.flags.byteValue());
      writer.writeByte(this.length.byteValue());
   }
}
