/*
 * Reads a length-prefixed shape record and steps over its contents without storing anything in
 * fields. It reads in the same way whatever the writing flag is. For shape types 1, 2, 3 and 5, a
 * leading key that is not -1 registers an ArrayBlock entry with the loader. Types 1 to 3 hold a
 * few vectors and floats. Type 5 holds vector lists and collision structs with rows of shorts,
 * and, depending on flag bits in compressed input, a second set of rows and a group table. The
 * length is checked against the final position only for compressed input.
 */
package app.bitstream;

import Common.data.CollisionStruct;
import Common.data.Vector3;
import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;
import java.util.ArrayList;

public class ComplexBlock extends BaseTrackDecoder implements TrackDecoder {
   @Override
   public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
      if(!super.decode(loader, compressed, writing)) {
         return false;
      } else {
         Long length = this.readLength();
         // startPos is taken right after the length, so the final check covers only the payload.
         Long startPos = Long.valueOf(this.bits.getPosition());
         if(length == null) {
            return false;
         } else {
            Integer key = this.bits.readInt(false);
            Byte shapeType = this.bits.readByte(false);
            Byte flags = this.bits.readByte(false);
            // the lowest bit is set again only when an array block is linked
            flags = Byte.valueOf((byte)(flags.byteValue() & 254));
            // Only these four types can link an ArrayBlock. Any other type skips straight to the
            // length check.
            if(shapeType.byteValue() == 1 || shapeType.byteValue() == 2 || shapeType.byteValue() == 3 || shapeType.byteValue() == 5) {
               if(key.intValue() != -1) {
                  TrackEntry entry = new TrackEntry(key.intValue(), ArrayBlock.class);
                  loader.addEntry(entry);
                  flags = Byte.valueOf((byte)(flags.byteValue() | 1));
               }

               // Types 1 to 3 have an extra int before their shape data; type 5 does not.
               if(shapeType.byteValue() <= 3) {
                  this.bits.readInt(false);
               }

               Vector3 shape;
               Vector3 secondShape;
               // Each case reads a fixed layout, and the values are read only to move the stream
               // forward. Type 1 has two vectors, type 2 a vector and a float, and type 3 a vector
               // and two floats.
               switch(shapeType.byteValue()) {
               case 1:
                  shape = new Vector3();
                  if(!shape.read(this.bits)) {
                     return false;
                  }

                  secondShape = new Vector3();
                  if(!secondShape.read(this.bits)) {
                     return false;
                  }
                  break;
               case 2:
                  shape = new Vector3();
                  if(!shape.read(this.bits)) {
                     return false;
                  }

                  this.bits.readFloat(false);
                  break;
               case 3:
                  shape = new Vector3();
                  if(!shape.read(this.bits)) {
                     return false;
                  }

                  this.bits.readFloat(false);
                  this.bits.readFloat(false);
                  break;
               case 4:
               default:
                  break;
               case 5:
                  // Type 5 starts with two counted lists of vectors, each with its own int count.
                  Integer count = this.bits.readInt(false);

                  int vectorIndex;
                  for(vectorIndex = 0; vectorIndex < count.intValue(); ++vectorIndex) {
                     if(!new Vector3().read(this.bits)) {
                        return false;
                     }
                  }

                  count = this.bits.readInt(false);

                  for(vectorIndex = 0; vectorIndex < count.intValue(); ++vectorIndex) {
                     if(!new Vector3().read(this.bits)) {
                        return false;
                     }
                  }

                  count = this.bits.readInt(false);
                  ArrayList structs = new ArrayList();

                  int structIndex;
                  // Each struct is followed by its count of rows, each row being three shorts. The
                  // struct is kept so the optional second pass can reuse that count.
                  for(structIndex = 0; structIndex < count.intValue(); ++structIndex) {
                     CollisionStruct struct = new CollisionStruct();
                     if(!struct.readFrom(this.bits)) {
                        return false;
                     }

                     structs.add(struct);
                     if(struct.getCount().shortValue() != 0) {
                        for(int row = 0; row < struct.getCount().shortValue(); ++row) {
                           this.bits.readShort(false);
                           this.bits.readShort(false);
                           this.bits.readShort(false);
                        }
                     }
                  }

                  // A negative flags byte means bit 0x80 is set. Compressed input then has a
                  // second set of rows, with the same row count per struct as the first.
                  if(compressed.booleanValue() && flags.byteValue() < 0) {
                     for(structIndex = 0; structIndex < structs.size(); ++structIndex) {
                        CollisionStruct struct = (CollisionStruct)structs.get(structIndex);
                        if(struct.getCount().shortValue() != 0) {
                           for(int row = 0; row < struct.getCount().shortValue(); ++row) {
                              this.bits.readShort(false);
                              this.bits.readShort(false);
                              this.bits.readShort(false);
                           }
                        }
                     }
                  }

                  // Bits 0x80 and 0x08 must both be set (136 = 0x88) for the group table to be
                  // present.
                  if(compressed.booleanValue() && (flags.byteValue() & 136) == 136) {
                     Integer groupCount = this.bits.readInt(false);

                     // Each group has a pair count and two vectors. Each pair is then a short, a
                     // list size, and that many shorts.
                     for(int groupIndex = 0; groupIndex < groupCount.intValue(); ++groupIndex) {
                        Integer pairCount = this.bits.readInt(false);
                        if(!new Vector3().read(this.bits)) {
                           return false;
                        }

                        Vector3 secondVector;
                        if(!(secondVector = new Vector3()).read(this.bits)) {
                           return false;
                        }

                        for(int pairIndex = 0; pairIndex < pairCount.intValue(); ++pairIndex) {
                           this.bits.readShort(false);
                           Short listSize = this.bits.readShort(false);

                           for(int listIndex = 0; listIndex < listSize.shortValue(); ++listIndex) {
                              this.bits.readShort(false);
                           }
                        }
                     }
                  }
               }
            }

            // For compressed input, the record must end exactly at startPos + length. For example,
            // startPos 100 and length 40 require position 140.
            if(compressed.booleanValue() && startPos.longValue() + length.longValue() != this.bits.getPosition()) {
               return false;
            } else {
               return true;
            }
         }
      }
   }
}
