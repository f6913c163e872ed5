/*
 * Immutable pair of an int index and a length, fixed at construction; only the index has a getter.
 */
package anim.track;

import Common.Logger;

public final class IndexPair extends Logger {
   private int index;
   private int length;

   public final int getIndex() {
      return this.index;
   }

   public IndexPair(int index, int length) {
      this.index = index;
      this.length = length;
   }
}
