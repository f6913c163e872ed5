package Common.data;

import Common.BinaryReader;
import Common.BinaryWriter;
import Common.Logger;

/**
 * One element (phase) of an action record: the key of its event record, the key of its
 * animation shape, loop count, speed, play mode and an optional transition table.
 */
public final class Action extends Logger {
   /**
    * Field order matches the record layout that readFrom and writeTo walk; a reorder in either
    * method breaks the round trip.
    */
   private Integer eventsKey;
   private Integer shapeKey;
   private Byte loopNum;
   private Byte speed;
   private Short playMode;
   private Integer transitionCount;
   private ActionTransition transition = null;

   /**
    * Key of the event record (SpectrumDecoder) played by this element, -1 for none.
    */
   public final Integer getEventsKey() {
      return this.eventsKey;
   }

   /**
    * Key of the animation shape (CompactBlock), -1 for none.
    */
   public final Integer getShapeKey() {
      return this.shapeKey;
   }

   public final Integer getLoopNum() {
      // The byte is sign-extended, so a stored 0xFF comes back as -1 rather than 255.
      return this.loopNum == null ? null : Integer.valueOf(this.loopNum.intValue());
   }

   /**
    * Speed of the element.
    */
   public final Byte getSpeed() {
      return this.speed;
   }

   /**
    * Play mode of the element (bits 0-3).
    */
   public final Short getPlayMode() {
      return this.playMode;
   }

   public final Integer getTransitionCount() {
      return this.transitionCount;
   }

   public final boolean hasTransition() {
      // Only a non-zero count marks a transition table; null (before readFrom) and 0 both read as
      // none.
      return this.transitionCount != null && this.transitionCount.intValue() != 0;
   }

   public final ActionTransition getTransition() {
      return this.transition;
   }

   public final void setTransition(ActionTransition transition) {
      this.transition = transition;
   }

   /**
    * The layout is int eventsKey, int shape key, byte loop count, byte speed, short play mode
    * and int transition count, sixteen bytes; the result is false if any field is null.
    */
   public final boolean readFrom(BinaryReader reader) {
      this.eventsKey = reader.readInt(false);
      this.shapeKey = reader.readInt(false);
      this.loopNum = reader.readByte(false);
      this.speed = reader.readByte(false);
      this.playMode = reader.readShort(false);
      this.transitionCount = reader.readInt(false);
      // All six reads run before the check, so one missing field still leaves the others set.
      return this.eventsKey != null && this.shapeKey != null && this.loopNum != null && this.speed != null && this.playMode != null && this.transitionCount != null;
   }

   public final void writeTo(BinaryWriter writer) {
      writer.writeInt(this.eventsKey);
      writer.writeInt(this.shapeKey);
      // byteValue on a null field throws, so writeTo needs a successful readFrom first.
      writer.writeByte(this.loopNum.byteValue());
      writer.writeByte(this.speed.byteValue());
      writer.writeShort(this.playMode);
      writer.writeInt(this.transitionCount);
   }

   public final String toString() {
      // Both keys are printed twice, in decimal and hex, to match the %d (%x) pairs.
      return String.format("Action element: events=%d (%x), shape=%d (%x), loops=%d, speed=%d, mode=%d, transitions=%d", this.eventsKey, this.eventsKey, this.shapeKey, this.shapeKey, this.loopNum, this.speed, this.playMode, this.transitionCount);
   }
}
