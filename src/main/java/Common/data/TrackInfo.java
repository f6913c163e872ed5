package Common.data;

import Common.Logger;
import anim.track.TrackEntry;

/**
 * Link of a skinned object to a bone object: the second index is the track id of the bone
 * object (resolved as the animation entry), the first index is its matrix slot in the owner
 * (resolved as the meta matrix).
 */
public final class TrackInfo extends Logger {
   private Integer firstIndex = -1;
   private Integer secondIndex = -1;
   private TrackEntry animation = null;
   private Matrix4 meta = null;

   public final Integer getFirstIndex() {
      return this.firstIndex;
   }

   public final void setFirstIndex(Integer firstIndex) {
      this.firstIndex = firstIndex;
   }

   public final Integer getSecondIndex() {
      return this.secondIndex;
   }

   public final void setSecondIndex(Integer secondIndex) {
      this.secondIndex = secondIndex;
   }

   public final TrackEntry getAnimation() {
      return this.animation;
   }

   public final void setAnimation(TrackEntry animation) {
      this.animation = animation;
   }

   public final Matrix4 getMeta() {
      return this.meta;
   }

   public final void setMeta(Matrix4 meta) {
      this.meta = meta;
   }

   /**
    * Returns a copy with its own copy of the bone entry; the meta matrix is shared.
    */
   public final TrackInfo copy() {
      TrackInfo copy = new TrackInfo();
      copy.firstIndex = this.firstIndex;
      copy.secondIndex = this.secondIndex;
      if (this.animation != null) {
         copy.animation = this.animation.copy();
      }
      copy.meta = this.meta;
      return copy;
   }
}
