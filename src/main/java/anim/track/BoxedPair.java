/*
 * Holds two Integer values, either of which may be null, fixed by the constructor and read through
 * the two getters.
 */
package anim.track;

import Common.Logger;

public final class BoxedPair extends Logger {
   private Integer first = null;
   private Integer second = null;

   public BoxedPair(Integer first, Integer second) {
      this.first = first;
      this.second = second;
   }

   public final Integer getFirst() {
      return this.first;
   }

   public final Integer getSecond() {
      return this.second;
   }
}
