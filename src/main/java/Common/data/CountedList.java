package Common.data;

import java.util.ArrayList;

/**
 * List of event tracks (anim.track.EventTrack). An explicit size, when set, limits how many of
 * the tracks are stepped; without one every track counts.
 */
public final class CountedList extends ArrayList {
   private Integer explicitSize = null;

   public final Integer getExplicitSize() {
      // Without an explicit size, the live element count is returned and follows adds and removes.
      // An explicit size is returned as set, even if above size().
      return this.explicitSize != null ? this.explicitSize : Integer.valueOf(this.size());
   }

   public final void setExplicitSize(Integer explicitSize) {
      this.explicitSize = explicitSize;
   }
}
