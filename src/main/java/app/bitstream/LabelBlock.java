/*
 * Reads a length-prefixed label record and steps over its contents without storing anything or
 * linking other blocks; it reads even when the writing flag is set. A header gives a shape count
 * and is followed by a fixed 16-byte run. Then comes one entry per shape, with a type byte, a name
 * length and, for types 1 to 3, vectors and floats. Uncompressed input adds fields: a header short
 * and, per shape, a terminated name plus one byte.
 */
package app.bitstream;

import Common.data.Vector3;
import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

public class LabelBlock extends BaseTrackDecoder implements TrackDecoder {
   @Override
   public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
      if(!super.decode(loader, compressed, writing)) {
         return false;
      } else {
         Long length = this.readLength();
         Long startPos = Long.valueOf(this.bits.getPosition());
         if(length == null) {
            return false;
         } else {
            // Only this first header byte is used, as the loop count. A negative byte makes that
            // loop run zero times.
            Byte shapeCount = this.bits.readByte(false);
            this.bits.readByte(false);
            if(!compressed.booleanValue()) {
               this.bits.readShort(false);
            }

            for(int index = 0; index < 16; ++index) {
               this.bits.readByte(false);
            }

            for(int index = 0; index < shapeCount.byteValue(); ++index) {
               this.bits.readByte(false);
               Byte shapeType = this.bits.readByte(false);
               this.bits.readByte(false);
               this.bits.readByte(false);
               // In compressed input the name length is read, but no name bytes follow.
               Integer nameLength = this.bits.readInt(false);
               if(!compressed.booleanValue()) {
                  this.bits.readTerminatedString(nameLength.intValue(), false, false);
                  this.bits.readByte(false);
               }

               Vector3 point;
               Vector3 secondPoint;
               // Type 1 holds two vectors, type 2 a vector and a float, and type 3 a vector and
               // two floats. Any other type has no body.
               switch(shapeType.byteValue()) {
               case 1:
                  point = new Vector3();
                  if(!point.read(this.bits)) {
                     return false;
                  }

                  secondPoint = new Vector3();
                  if(!secondPoint.read(this.bits)) {
                     return false;
                  }
                  break;
               case 2:
                  point = new Vector3();
                  if(!point.read(this.bits)) {
                     return false;
                  }

                  this.bits.readFloat(false);
                  break;
               case 3:
                  point = new Vector3();
                  if(!point.read(this.bits)) {
                     return false;
                  }

                  this.bits.readFloat(false);
                  this.bits.readFloat(false);
               }
            }

            // Compressed input must end exactly length bytes after startPos.
            if(compressed.booleanValue() && startPos.longValue() + length.longValue() != this.bits.getPosition()) {
               return false;
            } else {
               return true;
            }
         }
      }
   }
}
