/*
 * Builds a texture transform matrix from a SubTexture's two packed transform words and its flag
 * word. For each axis, the high bits of the word give a scale and the low 16 bits give an offset.
 * Bits 0 and 16 of both words pick a rotation from the sixteen-entry sine table. getMatrix and
 * toArray rebuild the matrix on each call from the stored SubTexture and scale.
 */
package Common;

import Common.data.Matrix4;
import Common.data.SubTexture;
import Common.data.Vector3;

public final class TexTransform extends Logger {
   private SubTexture subTexture;
   private float scale;
   private float[] sineTable = new float[]{0.0F, 0.3826834F, 0.7071067F, 0.9238795F, 1.0F, 0.9238795F, 0.7071067F, 0.3826834F, 0.0F, -0.3826834F, -0.7071067F, -0.9238795F, -1.0F, -0.9238795F, -0.7071067F, -0.3826834F};

   // Uses the low 16 bits of the word as the upper half of a float
   private static float fixedToFloat(int value) {
      // Zero and 134221824 both yield 0.0.
      return value == 0 ? 0.0F : (value == 134221824 ? 0.0F : Float.intBitsToFloat(value << 16));
   }

   /**
    * Returns the identity when both words equal 1065353216 or either word is zero; otherwise it
    * fills a MatrixState and copies it into a fresh Matrix4.
    */
   private Matrix4 buildMatrix(SubTexture subtexture, float scale) {
      Matrix4 matrix;
      if (subtexture.getTransform1().equals(1065353216) && subtexture.getTransform2().equals(1065353216) || subtexture.getTransform1().equals(0) || subtexture.getTransform2().equals(0)) {
         matrix = new Matrix4();
         matrix.set(Matrix4.identity());
      } else {
         MatrixState state = new MatrixState(this, (byte) 0);
         // The mask clears the low 17 bits, so bits 0 to 16, which carry the offset and the
         // rotation index, do not enter the scale.
         state.m00 = Float.intBitsToFloat(subtexture.getTransform1().intValue() & -131072);
         state.m01 = 0.0F;
         state.m10 = 0.0F;
         state.m11 = Float.intBitsToFloat(subtexture.getTransform2().intValue() & -131072);
         state.tx = fixedToFloat(subtexture.getTransform1().intValue()) * state.m00;
         state.ty = fixedToFloat(subtexture.getTransform2().intValue()) * state.m11;
         // Bit 30 of the flags marks tx for scaling and wrapping, and bit 31 marks ty; with
         // neither set, the offsets stay as computed.
         if ((subtexture.getSubtextureFlags().intValue() & -1073741824) != 0 && (subtexture.getSubtextureFlags().intValue() & -1073741824) != 0) {
            // Scaled offsets are quantized by passing them through the 12288.0F bias
            if ((subtexture.getSubtextureFlags().intValue() & 1073741824) != 0) {
               state.tx *= scale;
               state.tx += 12288.0F;
               // At the bias, floats are 1/1024 apart, so keeping the low 10 mantissa bits of the
               // sum wraps the offset into [0, 1). For example, 2.25 becomes 12290.25 and ends as
               // 0.25, while -0.25 ends as 0.75.
               state.tx = Float.intBitsToFloat(1023 & Float.floatToIntBits(state.tx) | Float.floatToIntBits(12288.0F));
               state.tx -= 12288.0F;
            }

            if ((subtexture.getSubtextureFlags().intValue() & -2147483648) != 0) {
               state.ty *= scale;
               state.ty += 12288.0F;
               state.ty = Float.intBitsToFloat(1023 & Float.floatToIntBits(state.ty) | Float.floatToIntBits(12288.0F));
               state.ty -= 12288.0F;
            }
         }

         // Bits 0 and 16 of transform2 add 1 and 2, and bits 0 and 16 of transform1 add 4 and 8,
         // so the index runs from 0 to 15.
         int tableIndex = 0;
         if ((subtexture.getTransform2().intValue() & 1) == 1) {
            tableIndex |= 1;
         }

         if ((subtexture.getTransform2().intValue() & 65536) == 65536) {
            tableIndex |= 2;
         }

         if ((subtexture.getTransform1().intValue() & 1) == 1) {
            tableIndex |= 4;
         }

         if ((subtexture.getTransform1().intValue() & 65536) == 65536) {
            tableIndex |= 8;
         }

         // cos reads four slots further on, a quarter of the table, wrapping through & 15. Index 0
         // gives sin 0.0 and cos 1.0; index 4 gives sin 1.0 and cos 0.0.
         float sin = this.sineTable[tableIndex & 15];
         float cos = this.sineTable[tableIndex + 4 & 15];
         // The old m00 and m01 are kept because the m10 and m11 lines need them after those fields
         // are overwritten. With m01 and m10 still zero, index 4 yields m00 = 0, m01 = -m11, m10 =
         // m00 and m11 = 0, which swaps the axes.
         float oldM00 = state.m00;
         float oldM01 = state.m01;
         state.m00 = state.m00 * cos - state.m10 * sin;
         state.m01 = state.m01 * cos - state.m11 * sin;
         state.m10 = state.m10 * cos + oldM00 * sin;
         state.m11 = state.m11 * cos + oldM01 * sin;
         matrix = new Matrix4();
         matrix.setFlags(Integer.valueOf(6));
         matrix.setM00(state.m00);
         matrix.setM01(state.m01);
         matrix.setM02(0.0F);
         matrix.setM10(state.m10);
         matrix.setM11(state.m11);
         matrix.setM12(0.0F);
         matrix.setM20(0.0F);
         matrix.setM21(0.0F);
         matrix.setM22(0.0F);
         matrix.setM03(0.0F);
         matrix.setM13(0.0F);
         matrix.setM23(0.0F);
         matrix.setTranslation(new Vector3(state.tx, state.ty, 0.0F));
         matrix.setM33(Float.valueOf(1.0F));
      }

      return matrix;
   }

   public TexTransform(SubTexture subTexture, float scale) {
      this.subTexture = subTexture;
      this.scale = scale;
   }

   /**
    * Rebuilds the matrix on every call, so later changes to the SubTexture's fields show up.
    */
   public final Matrix4 getMatrix() {
      return this.buildMatrix(this.subTexture, this.scale);
   }

   public final float[] toArray() {
      return this.buildMatrix(this.subTexture, this.scale).toFloatArray(true, true);
   }
}
