/*
 * Reads or writes one length-prefixed block that holds a count and seven parallel arrays; the
 * writing flag picks the direction. When reading, readLength from the base class gives the payload
 * size, and the position just after it is saved so the end can be checked. When writing, the count
 * and arrays left by an earlier read are written between beginBlock and endBlock. All ids are
 * stored first as one run, and the other six values then follow, interleaved per entry.
 */
package app.bitstream;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

public class ArrayBlock extends BaseTrackDecoder implements TrackDecoder {
   private Integer count;
   /**
    * Payload size in bytes from readLength. When it is null, decode returns false before anything
    * else is read.
    */
   private Long length = (long)0;
   private Integer[] ids;
   private Integer[] codes;
   private Float[] ratios;
   private Float[] weights;
   private Byte[] flagsA;
   private Byte[] flagsB;
   private Short[] sizes;
   /**
    * Stream position just after the length. In compressed mode it is used to check that exactly
    * length bytes were used.
    */
   private long startPos;

   @Override
   public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
      if(!super.decode(loader, compressed, writing)) {
         return false;
      } else {
         if(!writing.booleanValue()) {
            this.length = this.readLength();
            this.startPos = this.bits.getPosition();
            if(this.length == null) {
               return false;
            }
         } else {
            this.writer.beginBlock();
         }

         if(!writing.booleanValue()) {
            this.count = Integer.valueOf(this.bits.readInt(false).intValue());
            // each entry takes 20 bytes after the 4-byte count
            if(this.count.intValue() < 0 || (long)this.count.intValue() * 20L > this.length.longValue() - 4L) {
               return false;
            }

            // Arrays are sized only after the check above limits count by the block length. For
            // example, a length of 44 allows at most 2 entries, since 4 + 2 * 20 = 44.
            this.ids = new Integer[this.count.intValue()];
            this.codes = new Integer[this.count.intValue()];
            this.ratios = new Float[this.count.intValue()];
            this.weights = new Float[this.count.intValue()];
            this.flagsA = new Byte[this.count.intValue()];
            this.flagsB = new Byte[this.count.intValue()];
            this.sizes = new Short[this.count.intValue()];
         } else {
            this.writer.writeInt(this.count);
         }

         int index;
         // This first pass handles only the ids, so every id comes before the per-entry records.
         for(index = 0; index < this.count.intValue(); ++index) {
            if(!writing.booleanValue()) {
               this.ids[index] = Integer.valueOf(this.bits.readInt(false).intValue());
            } else {
               this.writer.writeInt(this.ids[index]);
            }
         }

         // The second pass handles the other 16 bytes of each entry in a fixed order: code, two
         // floats, two flag bytes, then a short. Reading and writing must keep this same order.
         for(index = 0; index < this.count.intValue(); ++index) {
            if(!writing.booleanValue()) {
               this.codes[index] = Integer.valueOf(this.bits.readInt(false).intValue());
               this.ratios[index] = Float.valueOf(this.bits.readFloat(false).floatValue());
               this.weights[index] = Float.valueOf(this.bits.readFloat(false).floatValue());
               this.flagsA[index] = Byte.valueOf(this.bits.readByte(false).byteValue());
               this.flagsB[index] = Byte.valueOf(this.bits.readByte(false).byteValue());
               this.sizes[index] = Short.valueOf(this.bits.readShort(false).shortValue());
            } else {
               this.writer.writeInt(this.codes[index]);
               this.writer.writeFloat(this.ratios[index]);
               this.writer.writeFloat(this.weights[index]);
               this.writer.writeByte(this.flagsA[index].byteValue());
               this.writer.writeByte(this.flagsB[index].byteValue());
               this.writer.writeShort(this.sizes[index]);
            }
         }

         if(!writing.booleanValue()) {
            // For uncompressed input the end position is not checked.
            if(compressed.booleanValue() && this.startPos + this.length.longValue() != this.bits.getPosition()) {
               return false;
            }
         } else {
            this.writer.endBlock();
         }

         return true;
      }
   }
}
