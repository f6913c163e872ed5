/*
 * Keeps integer key/value pairs as BoxedPair objects in insertion order, and finds a key by a
 * linear scan.
 */
package archive.big;

import Common.Logger;
import anim.track.BoxedPair;

import java.util.ArrayList;
import java.util.Iterator;

public final class IntPairMap extends Logger {
   private int cursor = -1;
   private ArrayList pairs;

   public IntPairMap() {
      this.pairs = new ArrayList();
   }

   /**
    * A duplicate key is refused; the key is unboxed for the lookup, so a null key throws.
    */
   public final Boolean putPair(Integer key, Integer value) {
      if (this.indexOfKey(key) != null) {
         return false;
      } else {
         this.pairs.add(new BoxedPair(key, value));
         return true;
      }
   }

   public final Integer indexOfKey(int key) {
      int position = 0;
      Integer found = null;
      Iterator iterator = this.pairs.iterator();

      while(iterator.hasNext()) {
         BoxedPair pair;
         if ((pair = (BoxedPair)iterator.next()).getFirst() == key) {
            found = position;
            break;
         }

         ++position;
      }

      return found;
   }

   /**
    * Returns the second value of the pair whose first value equals key, or null if no pair
    * matches.
    */
   public final Integer getValue(Integer key) {
      Integer index;
      if ((index = this.indexOfKey(key)) == null) {
         return null;
      } else {
         BoxedPair pair;
         return (pair = (BoxedPair)this.pairs.get(index)) == null ? null : pair.getSecond();
      }
   }
}
