/*
 * Reads or writes a record of Action objects followed by their optional ActionTransition data. For
 * each action whose events key or shape key is not -1, it registers a SpectrumDecoder or
 * CompactBlock entry with the loader. On read, the three lists are cleared and filled index by
 * index alongside items, so links and refs hold null where an action has no such key. On write,
 * the same lists are replayed in order. All actions come before any transition, so transitions
 * follow the whole action list in the stream.
 */
package app.bitstream;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;
import Common.data.Action;
import Common.data.ActionTransition;
import java.util.ArrayList;

public class ExtendedRecord extends BaseTrackDecoder implements TrackDecoder {
   private ArrayList refs;
   private ArrayList items;
   private ArrayList links;
   private Long length = (long)0;
   /**
    * Number of actions. When it is zero or negative, no loop start, extra short or actions follow.
    */
   private Byte count = (byte)0;
   /**
    * Read or written only when count is positive.
    */
   private Byte loopStart = (byte)0;
   /**
    * A short that is present only in uncompressed input with a positive count. It is kept so it
    * can be written back.
    */
   private Short extra = (short)0;

   public ExtendedRecord() {
      this.items = new ArrayList();
      this.refs = new ArrayList();
      this.links = new ArrayList();
   }

   public final ArrayList getActions() {
      return this.items;
   }

   public final ArrayList getPropertyLists() {
      return this.refs;
   }

   public final ArrayList getEventsRefs() {
      return this.links;
   }

   public final Byte getLoopStart() {
      return this.loopStart;
   }

   @Override
   public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
      if(!super.decode(loader, compressed, writing)) {
         return false;
      } else {
         long startPos = 0L;
         if(!writing.booleanValue()) {
            this.items.clear();
            this.refs.clear();
            this.links.clear();
            this.length = this.readLength();
            startPos = this.bits.getPosition();
            if(this.length == null) {
               return false;
            }
         } else {
            this.writer.beginBlock();
         }

         // A zero length means an empty record, so decode returns true before any count byte is
         // read or written.
         if(this.length.longValue() == 0L) {
            return true;
         } else {
            if(!writing.booleanValue()) {
               this.count = Byte.valueOf(this.bits.readByte(false).byteValue());
            } else {
               this.writer.writeByte(this.count.byteValue());
            }

            Action action;
            if(this.count.byteValue() > 0) {
               if(!writing.booleanValue()) {
                  this.loopStart = Byte.valueOf(this.bits.readByte(false).byteValue());
               } else {
                  this.writer.writeByte(this.loopStart.byteValue());
               }

               if(!compressed.booleanValue()) {
                  if(!writing.booleanValue()) {
                     this.extra = Short.valueOf(this.bits.readShort(false).shortValue());
                  } else {
                     this.writer.writeShort(this.extra);
                  }
               }

               for(int index = 0; index < this.count.byteValue(); ++index) {
                  // When writing, the stored action at this index is reused. When reading, a new
                  // one is filled from the stream.
                  action = writing.booleanValue() ? (Action)this.items.get(index) : new Action();
                  if(!writing.booleanValue() && !action.readFrom(this.bits)) {
                     return false;
                  }

                  if(writing.booleanValue()) {
                     action.writeTo(this.writer);
                  } else {
                     this.items.add(action);
                  }

                  TrackEntry entry;
                  // links and refs each gain exactly one element per action, either an entry or
                  // null, so the index lookups used in writing line up with items.
                  if(action.getEventsKey().intValue() != -1) {
                     if(!writing.booleanValue()) {
                        entry = new TrackEntry(action.getEventsKey().intValue(), SpectrumDecoder.class);
                        this.links.add(entry);
                     } else {
                        entry = (TrackEntry)this.links.get(index);
                     }

                     // The entry is registered with the loader in both modes.
                     loader.addEntry(entry);
                  } else if(!writing.booleanValue()) {
                     this.links.add((Object)null);
                  }

                  if(action.getShapeKey().intValue() != -1) {
                     if(!writing.booleanValue()) {
                        entry = new TrackEntry(action.getShapeKey().intValue(), CompactBlock.class);
                        this.refs.add(entry);
                     } else {
                        entry = (TrackEntry)this.refs.get(index);
                     }

                     loader.addEntry(entry);
                  } else if(!writing.booleanValue()) {
                     this.refs.add((Object)null);
                  }
               }

               // Transitions are handled in a second pass after all actions, matching where they
               // sit in the stream.
               for(int index = 0; index < this.count.byteValue(); ++index) {
                  // An action without a transition has its transition set to null.
                  if(!((Action)this.items.get(index)).hasTransition()) {
                     ((Action)this.items.get(index)).setTransition((ActionTransition)null);
                  } else {
                     ActionTransition transition;
                     if(!writing.booleanValue()) {
                        transition = new ActionTransition();
                        // The compressed flag is passed on, so the transition layout can depend on
                        // it.
                        if(!transition.readFrom(this.bits, compressed)) {
                           return false;
                        }

                        ((Action)this.items.get(index)).setTransition(transition);
                     } else {
                        transition = ((Action)this.items.get(index)).getTransition();
                        transition.writeTo(this.writer, compressed);
                     }
                  }
               }
            }

            // For every read, compressed or not, the end position must be exactly length bytes
            // after startPos.
            if(!writing.booleanValue() && this.bits.getPosition() - startPos != this.length.longValue()) {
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
}
