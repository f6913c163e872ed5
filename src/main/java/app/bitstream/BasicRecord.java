/*
 * Reads or writes a block of integer keys and hands the loader a TrackEntry for ExtendedRecord for
 * each key that links one. Each key is followed by a companion int when the input is not
 * compressed. On read, the four lists are cleared and refilled in step. On write, the same lists
 * are walked by turning the countdown counter back into an index. getFlags and getPropertyLists
 * return the keys and the per-key entries.
 */
package app.bitstream;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;
import java.util.ArrayList;

public class BasicRecord extends BaseTrackDecoder implements TrackDecoder {
   /**
    * Payload size in bytes. It must be a multiple of 4, because the slot count is taken as length
    * / 4.
    */
   private Long length = (long)0;
   private ArrayList values;
   private ArrayList extraRefs;
   private ArrayList items;
   private ArrayList refs;

   public BasicRecord() {
      this.items = new ArrayList();
      this.refs = new ArrayList();
      this.values = new ArrayList();
      this.extraRefs = new ArrayList();
   }

   @Override
   public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
      if(!super.decode(loader, compressed, writing)) {
         return false;
      } else {
         if(!writing.booleanValue()) {
            this.items.clear();
            this.refs.clear();
            this.values.clear();
            this.extraRefs.clear();
            this.length = this.readLength();
         } else {
            this.writer.beginBlock();
         }

         // In write mode, this checks the length left from the previous read.
         if(this.length == null) {
            return false;
         } else if(this.length.longValue() % 4L != 0L) {
            return false;
         } else {
            int remaining;
            if(!writing.booleanValue()) {
               // Each 4-byte slot counts once, so a length of 12 gives 3 slots.
               remaining = (int)(this.length / 4L);
            } else {
               // When writing, the countdown starts from the number of stored keys.
               remaining = this.items.size();
            }

            // remaining is decremented before the body runs, so size - remaining - 1 is the index
            // of the current element. For example, with 3 items the first pass sees remaining = 2,
            // which gives index 0.
            while(remaining-- > 0) {
               int key = 0;
               if(!writing.booleanValue()) {
                  key = this.bits.readInt(false).intValue();
                  this.items.add(Integer.valueOf(key));
               } else {
                  key = ((Integer)this.items.get(this.items.size() - remaining - 1)).intValue();
                  this.writer.writeInt(Integer.valueOf(key));
               }

               // Uncompressed data has an extra int after each key, and it is kept in values.
               if(!compressed.booleanValue()) {
                  Integer value;
                  if(!writing.booleanValue()) {
                     value = this.bits.readInt(false);
                     this.values.add(value);
                  } else {
                     value = (Integer)this.values.get(this.values.size() - remaining - 1);
                     this.writer.writeInt(value);
                  }
               }

               TrackEntry entry;
               // a key of 1 has no further data and uses up one extra slot
               if(key == 1) {
                  // Null placeholders keep extraRefs and refs lined up by position with items.
                  if(!writing.booleanValue()) {
                     this.extraRefs.add((Object)null);
                     this.refs.add((Object)null);
                  }

                  --remaining;
               } else {
                  if(!compressed.booleanValue()) {
                     Integer extraValue;
                     if(!writing.booleanValue()) {
                        extraValue = this.bits.readInt(false);
                        this.extraRefs.add(extraValue);
                     } else {
                        extraValue = (Integer)this.extraRefs.get(this.extraRefs.size() - remaining - 1);
                        this.writer.writeInt(extraValue);
                     }
                  }

                  // Keys 0 and -1 mean no linked record, so only other keys create a TrackEntry.
                  // Those two keys store null so that list positions still match the keys.
                  if(key != 0 && key != -1) {
                     if(!writing.booleanValue()) {
                        entry = new TrackEntry(key, ExtendedRecord.class);
                        this.refs.add(entry);
                     } else {
                        entry = (TrackEntry)this.refs.get(this.refs.size() - remaining - 1);
                     }

                     // The entry goes to loader.addEntry in both modes, so the linked record is
                     // registered whether reading or writing.
                     loader.addEntry(entry);
                  } else if(!writing.booleanValue()) {
                     this.refs.add((Object)null);
                  }
               }
            }

            if(writing.booleanValue()) {
               this.writer.endBlock();
            }

            return true;
         }
      }
   }

   /**
    * Returns the live list of keys, not a copy.
    */
   public final ArrayList getFlags() {
      return this.items;
   }

   /**
    * Returns the live list of TrackEntry objects, with null wherever a key had no link.
    */
   public final ArrayList getPropertyLists() {
      return this.refs;
   }
}
