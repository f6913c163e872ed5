/*
 * Stores track decoders under integer keys in a hash map and also keeps them in insertion order in
 * a list; put and remove change both together.
 */
package archive.big;

import Common.Logger;
import anim.track.TrackDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class IndexedEntryMap extends Logger {
   private Map entriesByKey = new HashMap();
   private ArrayList entries = new ArrayList();

   /**
    * A key that is already present is refused, and neither structure changes.
    */
   public final Boolean put(Integer key, TrackDecoder decoder) {
      if (this.entriesByKey.containsKey(key)) {
         return false;
      } else {
         this.entriesByKey.put(key, decoder);
         this.entries.add(decoder);
         return true;
      }
   }

   public final void clear() {
      this.entriesByKey.clear();
      this.entries.clear();
   }

   public final Boolean containsKey(Integer key) {
      return this.entriesByKey.containsKey(key);
   }

   public final TrackDecoder get(Integer key) {
      return (TrackDecoder)this.entriesByKey.get(key);
   }

   public final boolean remove(Integer key) {
      if (!this.entriesByKey.containsKey(key)) {
         return false;
      } else {
         TrackDecoder decoder = (TrackDecoder)this.entriesByKey.get(key);
         // ArrayList.remove drops only the first element equal to the decoder, so a decoder stored
         // under two keys stays listed once.
         this.entries.remove(decoder);
         this.entriesByKey.remove(key);
         return true;
      }
   }
}
