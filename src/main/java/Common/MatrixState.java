/*
 * Mutable holder for a 2x2 linear part and a translation while TexTransform builds a matrix; the
 * marker byte is ignored.
 */
package Common;

final class MatrixState {
   public float tx;
   public float ty;
   public float m11;
   public float m10;
   public float m01;
   public float m00;
   private TexTransform owner;

   private MatrixState(TexTransform owner) {
      this.owner = owner;
   }

   MatrixState(TexTransform owner, byte marker) {
      this(owner);
   }
}
