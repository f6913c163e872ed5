package Common.data;

import Common.Logger;
import anim.track.TrackEntry;

/**
 * Link of a skinned object to a bone object: boneTrackId is the track id of the bone object
 * (resolved as the animation entry), matrixSlot is its matrix slot in the owner (resolved as the
 * meta matrix).
 */
public final class TrackInfo extends Logger {
   /**
    * Both ids stay -1 until they are set.
    */
   private Integer matrixSlot = -1;
   private Integer boneTrackId = -1;
   private TrackEntry animation = null;
   private Matrix4 meta = null;

   public final Integer getMatrixSlot() {
      return this.matrixSlot;
   }

   public final void setMatrixSlot(Integer matrixSlot) {
      this.matrixSlot = matrixSlot;
   }

   public final Integer getBoneTrackId() {
      return this.boneTrackId;
   }

   public final void setBoneTrackId(Integer boneTrackId) {
      this.boneTrackId = boneTrackId;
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
      copy.matrixSlot = this.matrixSlot;
      copy.boneTrackId = this.boneTrackId;
      if (this.animation != null) {
         // The bone entry is copied, so the copy can be resolved to another bone without touching
         // the original.
         copy.animation = this.animation.copy();
      }
      // The meta matrix is shared, not copied, so changing its values shows through both TrackInfo
      // objects.
      copy.meta = this.meta;
      return copy;
   }
}
