/*
 * Queue item for TrackLoader: a track id, a decoder class, the decoder instance once it is made,
 * and flags for caching and completion. processAll instantiates the decoder when none is attached,
 * caches it when the entry is repeatable, or swaps in a decoder already cached under the same id.
 */
package anim.track;

import Common.Logger;

public final class TrackEntry extends Logger {
   private int trackId;
   private TrackDecoder decoder;
   private Class type;
   private Boolean repeatable;
   private Boolean done = Boolean.valueOf(false);

   public TrackEntry(int trackId, Class type) {
      // Entries are repeatable, and so cacheable, unless the other constructor says otherwise.
      this(trackId, type, Boolean.valueOf(true));
   }

   public TrackEntry(int trackId, Class type, Boolean repeatable) {
      this.trackId = trackId;
      this.type = type;
      this.repeatable = repeatable;
   }

   public final Boolean instantiate() {
      if(this.type == null) {
         return Boolean.valueOf(false);
      } else {
         try {
            // Loads the class by name and calls its no-argument constructor. A class that does not
            // implement TrackDecoder fails the cast with a ClassCastException that is not caught.
            this.decoder = (TrackDecoder)Class.forName(this.type.getName()).newInstance();
         } catch (ClassNotFoundException e) {
            this.log("Exception (ClassNotFoundException): " + e.getMessage());
            return Boolean.valueOf(false);
         } catch (InstantiationException e) {
            this.log("Exception (InstantiationException): " + e.getMessage());
            return Boolean.valueOf(false);
         } catch (IllegalAccessException e) {
            this.log("Exception (IllegalAccessException): " + e.getMessage());
            return Boolean.valueOf(false);
         }

         return Boolean.valueOf(true);
      }
   }

   public final void setDone(Boolean done) {
      this.done = done;
   }

   public final int getTrackId() {
      return this.trackId;
   }

   public final Object getDecoder() {
      return this.decoder;
   }

   public final void setDecoder(TrackDecoder decoder) {
      this.decoder = decoder;
   }

   public final Boolean isRepeatable() {
      return this.repeatable;
   }

   public final void setRepeatable(Boolean repeatable) {
      this.repeatable = repeatable;
   }

   public final TrackEntry copy() {
      TrackEntry copy;
      (copy = new TrackEntry(this.trackId, this.type)).done = this.done;
      // The copy shares this decoder instance and is never repeatable, so processAll will not
      // cache it.
      copy.decoder = this.decoder;
      copy.repeatable = Boolean.valueOf(false);
      return copy;
   }
}
