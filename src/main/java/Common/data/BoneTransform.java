package Common.data;

import app.bitstream.SceneObject;

/**
 * One entry of a NodeGrid bucket: an object to draw and the float[16] matrix to draw it with.
 */
public final class BoneTransform {
   private SceneObject bone;
   private float[] matrix;

   public final SceneObject getBone() {
      return this.bone;
   }

   public final void setBone(SceneObject bone) {
      this.bone = bone;
   }

   public final float[] getMatrix() {
      return this.matrix;
   }

   public final void setMatrix(float[] matrix) {
      // The array is copied, so later changes to the caller's array do not move the entry.
      // getMatrix returns the stored copy itself.
      this.matrix = matrix.clone();
   }
}
