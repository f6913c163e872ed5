package Common.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The matrix and quaternion math that animation playback and skinning rest on: composing
 * transforms, inverting them, orthonormalizing rotations, and turning (interpolated) quaternion
 * keys into rotation matrices. Matrices use the row-vector convention (p' = p * M + t).
 */
public class TransformMathTest {
   private static final float EPS = 1e-4f;

   /** Rotation by angle about the axis (row-vector layout) with translation t, flags 2|4. */
   private static Matrix4 rotation(double ax, double ay, double az, double angle, float tx, float ty, float tz) {
      // The axis is normalised, so (1, 2, 3) and (2, 4, 6) give the same rotation.
      double n = Math.sqrt(ax * ax + ay * ay + az * az);
      ax /= n; ay /= n; az /= n;
      double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
      // The 3x3 is the transpose of the column-vector form, since points multiply from the left.
      // The last row holds the translation.
      return new Matrix4(
         (float) (t * ax * ax + c), (float) (t * ax * ay + s * az), (float) (t * ax * az - s * ay), 0f,
         (float) (t * ax * ay - s * az), (float) (t * ay * ay + c), (float) (t * ay * az + s * ax), 0f,
         (float) (t * ax * az + s * ay), (float) (t * ay * az - s * ax), (float) (t * az * az + c), 0f,
         tx, ty, tz, 1f, 6);
   }

   private static Vector3 apply(Matrix4 m, Vector3 p) {
      Vector3 out = new Vector3();
      Vector3.transformOffset(out, m, p);
      return out;
   }

   private static void assertVector(Vector3 expected, Vector3 actual) {
      assertEquals("x", expected.getX(), actual.getX(), EPS);
      assertEquals("y", expected.getY(), actual.getY(), EPS);
      assertEquals("z", expected.getZ(), actual.getZ(), EPS);
   }

   private static void assertRotation(Matrix4 expected, Matrix4 actual) {
      float[] e = expected.toFloatArray(true, false).clone();
      float[] a = actual.toFloatArray(true, false);
      // Only the 3x3 rotation is compared (indices 0-2, 4-6, 8-10). Translation and the fourth
      // column are ignored.
      for (int i : new int[] {0, 1, 2, 4, 5, 6, 8, 9, 10}) {
         assertEquals("element " + i, e[i], a[i], EPS);
      }
   }

   @Test
   public void composeAppliesLocalThenParentAndInverseCancels() {
      Matrix4 local = rotation(1, 2, 3, 0.7, 1f, 2f, 3f);
      Matrix4 parent = rotation(-1, 0.5, 2, 1.9, -4f, 5f, 0.5f);
      Vector3 p = new Vector3(0.3f, -1.2f, 2.5f);

      // a quarter turn about z takes x to y, then the translation is added
      assertVector(new Vector3(1f, 3f, 3f), apply(rotation(0, 0, 1, Math.PI / 2, 1f, 2f, 3f), new Vector3(1f, 0f, 0f)));

      Matrix4 composed = new Matrix4();
      Matrix4.compose(composed, local, parent);
      // compose(out, a, b) applies a first and then b, matching p * local * parent.
      assertVector(apply(parent, apply(local, p)), apply(composed, p));

      // a scaled local: the scale is kept apart in m03/m13/m23 (flag 8) and still applies
      Matrix4 scaled = rotation(0, 0, 1, 0.5, 1f, 0f, 0f);
      scaled.setM03(2f); scaled.setM13(2f); scaled.setM23(2f);
      scaled.setFlags(2 | 4 | 8);
      Matrix4.compose(composed, scaled, parent);
      // The scale flag survives composition.
      assertEquals(8, composed.getFlags() & 8);
      assertVector(apply(parent, apply(scaled, p)), apply(composed, p));

      // inverse(local) x local is the identity, translation included (as bindTrack relies on)
      Matrix4 inverse = new Matrix4();
      Matrix4.invertInto(inverse, local);
      Matrix4.compose(composed, inverse, local);
      assertVector(p, apply(composed, p));
   }

   /** Times an unrotated matrix, multiplyFast takes the other's 3x3 and rotation flag, not its scale or translation flags. */
   @Test
   public void multiplyFastByUnrotatedTakesOnlyTheRotation() {
      Matrix4 scaled = rotation(0, 0, 1, 0.5, 1f, 2f, 3f);
      scaled.setM03(2f); scaled.setM13(2f); scaled.setM23(2f);
      scaled.setFlags(2 | 4 | 8);
      Matrix4 unrotated = rotation(0, 0, 1, 0, 0f, 0f, 0f);
      // With flags 0 the matrix counts as unrotated, whatever its 3x3 holds (here the identity).
      unrotated.setFlags(0);
      Matrix4 result = rotation(0, 0, 1, 0, 0f, 0f, 0f);
      // The result starts with a scale of 5, so the later check for a scale of 1 shows that
      // multiplyFast dropped it.
      result.setM03(5f); result.setM13(5f); result.setM23(5f);
      result.setFlags(0);
      Matrix4.multiplyFast(result, unrotated, scaled, true);
      assertRotation(scaled, result);
      // Only flag 4 comes across; scaled's 2 and 8 do not.
      assertEquals(4, result.getFlags().intValue());
      assertVector(new Vector3(1f, 1f, 1f), Matrix4.extractScale(null, result));
   }

   @Test
   public void orthonormalizeKeepsFirstAxisAndMakesRowsOrthonormal() {
      Matrix4 m = rotation(1, 1, 0, 0.4, 0f, 0f, 0f);
      // The first row is stretched by 10% and the second is skewed, so both normalising and
      // orthogonalising are exercised.
      m.setM00(m.getM00() * 1.1f);
      m.setM01(m.getM01() * 1.1f);
      m.setM02(m.getM02() * 1.1f);
      m.setM10(m.getM10() + 0.05f);
      Matrix4 expected = rotation(1, 1, 0, 0.4, 0f, 0f, 0f);
      Matrix4.orthonormalize(m);
      Vector3[] rows = {
         new Vector3(m.getM00(), m.getM01(), m.getM02()),
         new Vector3(m.getM10(), m.getM11(), m.getM12()),
         new Vector3(m.getM20(), m.getM21(), m.getM22())};
      for (int i = 0; i < 3; i++) {
         for (int j = 0; j < 3; j++) {
            float dot = rows[i].getX() * rows[j].getX() + rows[i].getY() * rows[j].getY() + rows[i].getZ() * rows[j].getZ();
            assertEquals("row " + i + " . row " + j, i == j ? 1f : 0f, dot, EPS);
         }
      }
      // The first row keeps its direction: once normalised it equals the unstretched original.
      assertVector(new Vector3(expected.getM00(), expected.getM01(), expected.getM02()), rows[0]);
   }

   @Test
   public void quaternionKeysConvertBothWaysAndSlerpTheShortWay() {
      // one rotation per branch of toQuaternion (trace > 0, and each largest diagonal term)
      for (Matrix4 m : new Matrix4[] {rotation(1, 2, 3, 0.7, 0f, 0f, 0f), rotation(1, 0, 0, 3.0, 0f, 0f, 0f),
            rotation(0, 1, 0, 3.0, 0f, 0f, 0f), rotation(0, 0, 1, 3.0, 0f, 0f, 0f)}) {
         Quaternion q = Matrix4.toQuaternion(new Quaternion(), m);
         assertRotation(m, Quaternion.toMatrix(null, q));
      }

      // keys store the real part last: (0, 0, 0, 1) is no rotation
      Quaternion identity = new Quaternion();
      // In these accessors W, X and Y hold the vector part and Z the real part.
      identity.setW(0f); identity.setX(0f); identity.setY(0f); identity.setZ(1f);
      assertRotation(rotation(0, 0, 1, 0, 0f, 0f, 0f), Quaternion.toMatrix(null, identity));

      Quaternion quarter = Matrix4.toQuaternion(new Quaternion(), rotation(0, 0, 1, Math.PI / 2, 0f, 0f, 0f));
      // t = 0 and t = 1 give the two ends; t = 0.25 of a 90-degree turn gives 22.5 degrees (PI/8).
      assertRotation(rotation(0, 0, 1, 0, 0f, 0f, 0f), Quaternion.slerp(null, identity, quarter, 0f, true));
      assertRotation(rotation(0, 0, 1, Math.PI / 2, 0f, 0f, 0f), Quaternion.slerp(null, identity, quarter, 1f, true));
      assertRotation(rotation(0, 0, 1, Math.PI / 8, 0f, 0f, 0f), Quaternion.slerp(null, identity, quarter, 0.25f, true));

      // the same end rotation given as the negated quaternion still turns by +22.5 degrees
      Quaternion negated = new Quaternion();
      negated.setW(-quarter.getW()); negated.setX(-quarter.getX()); negated.setY(-quarter.getY()); negated.setZ(-quarter.getZ());
      // q and -q are the same rotation. Turning the long way would give a different angle at t =
      // 0.25.
      assertRotation(rotation(0, 0, 1, Math.PI / 8, 0f, 0f, 0f), Quaternion.slerp(null, identity, negated, 0.25f, true));
   }
}
