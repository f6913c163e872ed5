package Common.data;

import Common.BinaryReader;
import Common.BinaryWriter;
import Common.Logger;

import java.util.ArrayList;

/**
 * Transition table of an action element: for each entry the action id to find
 * (TransitionKey) and the transition to play then (TransitionPlay).
 */
public final class ActionTransition extends Logger {
   private Integer count;
   /**
    * Defaults to 0 because compressed records lack this field; without the default they would fail
    * the final null check.
    */
   private Integer unknown2 = 0;
   private ArrayList findEntries = new ArrayList();
   private ArrayList playEntries = new ArrayList();

   public final Integer getCount() {
      return this.count;
   }

   public final Integer getUnknown2() {
      return this.unknown2;
   }

   public final ArrayList getFindEntries() {
      return this.findEntries;
   }

   public final ArrayList getPlayEntries() {
      return this.playEntries;
   }

   /**
    * The layout is int count, an int only when not compressed, count × int action id to find, then
    * count × (int action id, byte flags, byte length); the result is false on a missing field.
    */
   public final boolean readFrom(BinaryReader reader, Boolean compressed) {
      // Clearing first makes a reread replace entries instead of appending. On failure the entries
      // read so far are left in place.
      this.findEntries.clear();
      this.playEntries.clear();
      this.count = reader.readInt(false);
      // A negative count is rejected; 0 is valid and gives two empty lists.
      if (this.count == null || this.count.intValue() < 0) {
         return false;
      }
      if (!compressed.booleanValue()) {
         this.unknown2 = reader.readInt(false);
      }
      // All find entries come before any play entries, and entry i of one list pairs with entry i
      // of the other.
      for (int i = 0; i < this.count.intValue(); ++i) {
         TransitionKey key = new TransitionKey();
         if (!key.readFrom(reader)) {
            return false;
         }
         this.findEntries.add(key);
      }
      for (int i = 0; i < this.count.intValue(); ++i) {
         TransitionPlay play = new TransitionPlay();
         if (!play.readFrom(reader)) {
            return false;
         }
         this.playEntries.add(play);
      }
      // This can only be null when the uncompressed read of the field failed.
      return this.unknown2 != null;
   }

   public final void writeTo(BinaryWriter writer, Boolean compressed) {
      // The stored count is written, not the list sizes, so both lists must hold exactly count
      // entries for the record to read back.
      writer.writeInt(this.count);
      if (!compressed.booleanValue()) {
         writer.writeInt(this.unknown2);
      }
      for (Object key : this.findEntries) {
         ((TransitionKey) key).writeTo(writer);
      }
      for (Object play : this.playEntries) {
         ((TransitionPlay) play).writeTo(writer);
      }
   }
}
