/*
 * Reads or writes a block of keys, each of which links a ComplexBlock through the loader. A block
 * whose length is 4 holds a single bare key. Any other length holds a count byte, three more
 * bytes, and then count keys, where -1 marks a slot with no link. ids and entries stay lined up by
 * index, with entries holding null for -1 keys, and writing replays them in the same order.
 */
package app.bitstream;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;
import java.util.ArrayList;

public class ListBlock extends BaseTrackDecoder implements TrackDecoder {
   private ArrayList entries;
   private ArrayList ids;
   private Long length = (long)0;
   /**
    * Stored as a signed byte but treated as unsigned in the loop.
    */
   private Byte count;
   private Byte firstValue;
   private Byte secondValue;
   private Byte thirdValue;

   public ListBlock() {
      this.ids = new ArrayList();
      this.entries = new ArrayList();
   }

   @Override
   public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
      if(!super.decode(loader, compressed, writing)) {
         return false;
      } else {
         long startPos = 0L;
         if(!writing.booleanValue()) {
            this.ids.clear();
            this.entries.clear();
            this.length = this.readLength();
            startPos = this.bits.getPosition();
            if(this.length == null) {
               return false;
            }
         } else {
            // In write mode, length keeps the value from the last read, and that value chooses the
            // layout below.
            this.writer.beginBlock();
         }

         // a length of 4 holds a single key only
         if(this.length.longValue() == 4L) {
            Integer key;
            TrackEntry entry;
            // The single key is linked even when it is -1, unlike keys in the counted form.
            if(!writing.booleanValue()) {
               key = this.bits.readInt(false);
               this.ids.add(key);
               entry = new TrackEntry(key.intValue(), ComplexBlock.class);
               this.entries.add(entry);
            } else {
               key = (Integer)this.ids.get(0);
               this.writer.writeInt(key);
               entry = (TrackEntry)this.entries.get(0);
            }

            loader.addEntry(entry);
         } else {
            if(!writing.booleanValue()) {
               this.count = Byte.valueOf(this.bits.readByte(false).byteValue());
               this.firstValue = Byte.valueOf(this.bits.readByte(false).byteValue());
               this.secondValue = Byte.valueOf(this.bits.readByte(false).byteValue());
               this.thirdValue = Byte.valueOf(this.bits.readByte(false).byteValue());
            } else {
               this.writer.writeByte(this.count.byteValue());
               this.writer.writeByte(this.firstValue.byteValue());
               this.writer.writeByte(this.secondValue.byteValue());
               this.writer.writeByte(this.thirdValue.byteValue());
            }

            // toUnsignedInt lets counts from 128 to 255 work. For example, a byte of -56 gives 200
            // keys.
            for(int index = 0; index < Byte.toUnsignedInt(this.count.byteValue()); ++index) {
               Integer key;
               if(!writing.booleanValue()) {
                  key = this.bits.readInt(false);
                  this.ids.add(key);
               } else {
                  key = (Integer)this.ids.get(index);
                  this.writer.writeInt(key);
               }

               // A key of -1 links nothing but still takes a slot, filled with null, in entries.
               if(key.intValue() != -1) {
                  TrackEntry entry;
                  if(!writing.booleanValue()) {
                     entry = new TrackEntry(key.intValue(), ComplexBlock.class);
                     this.entries.add(entry);
                  } else {
                     entry = (TrackEntry)this.entries.get(index);
                  }

                  loader.addEntry(entry);
               } else if(!writing.booleanValue()) {
                  this.entries.add((Object)null);
               }
            }
         }

         // Only compressed reads check the end. For example, with count 3 the counted form needs 4
         // + 12 = 16 bytes.
         if(!writing.booleanValue() && compressed.booleanValue() && this.bits.getPosition() - startPos != this.length.longValue()) {
            return false;
         } else {
            if(writing.booleanValue()) {
               this.writer.endBlock();
            }

            return true;
         }
      }
   }
}
