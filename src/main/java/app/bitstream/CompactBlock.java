/*
 * Reads or writes a block of up to 64 byte triples, held in three parallel arrays and preceded by
 * a count byte. Reading replaces the arrays and keeps both the raw count and the count used by the
 * loop. Writing writes the raw count and then the stored triples. copy builds a new instance with
 * the same track id, count and array contents. The getters return the live arrays and the clamped
 * count.
 */
package app.bitstream;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

public class CompactBlock extends BaseTrackDecoder implements TrackDecoder {
   /**
    * Count used by the loop; after clamping it is at most 64.
    */
   private Byte count = (byte)0;
   /**
    * The raw count byte as read. Write mode writes this value, not count.
    */
   private Byte lastCount = (byte)0;
   private Byte[] firstValues = new Byte[64];
   private Byte[] secondValues = new Byte[64];
   private Byte[] thirdValues = new Byte[64];
   private Long length = (long)0;

   /**
    * The arrays are copied into new arrays, so the copy does not share them with this instance.
    * lastCount and length are not carried over, so the copy keeps their default values.
    */
   public final CompactBlock copy() {
      CompactBlock copy = new CompactBlock();
      copy.setTrackId(this.getTrackId());
      Byte[] first = new Byte[64];
      Byte[] second = new Byte[64];
      Byte[] third = new Byte[64];
      System.arraycopy(this.firstValues, 0, first, 0, this.firstValues.length);
      System.arraycopy(this.secondValues, 0, second, 0, this.secondValues.length);
      System.arraycopy(this.thirdValues, 0, third, 0, this.thirdValues.length);
      copy.firstValues = first;
      copy.secondValues = second;
      copy.thirdValues = third;
      copy.count = this.count;
      return copy;
   }

   public final Byte getPropertyLists() {
      return this.count;
   }

   public final Byte[] getBones() {
      return this.firstValues;
   }

   public final Byte[] getBoneIndexes() {
      return this.secondValues;
   }

   public final Byte[] getVertices() {
      return this.thirdValues;
   }

   @Override
   public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
      if(!super.decode(loader, compressed, writing)) {
         return false;
      } else {
         long startPos = 0L;
         if(!writing.booleanValue()) {
            // Each read makes fresh arrays, so slots past the new count are null rather than left
            // over from an earlier read.
            this.firstValues = new Byte[64];
            this.secondValues = new Byte[64];
            this.thirdValues = new Byte[64];
            this.length = this.readLength();
            if(this.length == null) {
               return false;
            }

            startPos = this.bits.getPosition();
         } else {
            this.writer.beginBlock();
         }

         if(!writing.booleanValue()) {
            this.count = Byte.valueOf(this.bits.readByte(false).byteValue());
            this.lastCount = this.count;
         } else {
            this.writer.writeByte(this.lastCount.byteValue());
         }

         // only 64 entries fit; the original count is kept for writing
         if(this.count.byteValue() > 64) {
            // For example, a count byte of 100 loops 64 times. A byte above 127 is negative here,
            // so the loop then runs zero times.
            this.count = Byte.valueOf((byte)64);
         }

         for(int index = 0; index < this.count.byteValue(); ++index) {
            if(!writing.booleanValue()) {
               this.firstValues[index] = this.bits.readByte(false);
               this.secondValues[index] = this.bits.readByte(false);
               this.thirdValues[index] = this.bits.readByte(false);
            } else {
               this.writer.writeByte(this.firstValues[index].byteValue());
               this.writer.writeByte(this.secondValues[index].byteValue());
               this.writer.writeByte(this.thirdValues[index].byteValue());
            }
         }

         if(!writing.booleanValue()) {
            // Compressed input must use exactly length bytes from startPos. For example, 5 entries
            // need 1 + 15 = 16 bytes.
            if(compressed.booleanValue() && this.bits.getPosition() - startPos != this.length.longValue()) {
               return false;
            }
         } else {
            this.writer.endBlock();
         }

         return true;
      }
   }
}
