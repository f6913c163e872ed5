/*
 * Holds a w, x, y, z quaternion read as four floats and turns quaternions into rotation matrices.
 * slerp takes the dot product of two quaternions, interpolates along the shorter arc, normalizes
 * the blend and passes it to toMatrix. normalize and toMatrix can also be called on their own.
 * Each static method fills the Matrix4 or Quaternion the caller supplies, or allocates one when
 * given null.
 */
package Common.data;

import Common.BinaryReader;

public final class Quaternion {
	private Float w;
	private Float x;
	private Float y;
	private Float z;

	public final Float getW() {
		return w;
	}

	public final void setW(Float value) {
		w = value;
	}

	public final Float getX() {
		return x;
	}

	public final void setX(Float value) {
		x = value;
	}

	public final Float getY() {
		return y;
	}

	public final void setY(Float value) {
		y = value;
	}

	public final Float getZ() {
		return z;
	}

	public final void setZ(Float value) {
		z = value;
	}

	public final boolean read(BinaryReader file) {
		w = file.readFloat(false);
		x = file.readFloat(false);
		y = file.readFloat(false);
		z = file.readFloat(false);

		// The fields keep whatever the reads returned, so a failed read can leave some of them
		// null.
		if(w != null && x != null && y != null && z != null) return true;
		else return false;
	}

	@Override
	public final String toString() {
		return String.format("EventsQuaternion: f1: %f, f2: %f, f3: %f, f4: %f", w, x, y, z);
	}

	public static Matrix4 toMatrix(Matrix4 ret, Quaternion q) {
		if (q == null) return null;

		if (ret == null) {
			ret = new Matrix4();
		}

		// Unboxing throws if any component of q is null, and each product is doubled by adding it
		// to itself.
		float ww = q.w * q.w;
		float s = 0.5f - (ww + ww);

		float xw = q.w * q.x;
		float xw2 = xw + xw;

		float yw = q.w * q.y;
		float yw2 = yw + yw;

		float zw = q.w * q.z;
		float zw2 = zw + zw;

		float xSquared = q.x * q.x;
		float xx = 0.5f - (xSquared + xSquared);

		float yx = q.x * q.y;
		float yx2 = yx + yx;

		float zx = q.x * q.z;
		float zx2 = zx + zx;

		float ySquared = q.y * q.y;
		float yy = 0.5f - (ySquared + ySquared);

		float zy = q.z * q.y;
		float zy2 = zy + zy;

		ret.setM03(0f);
		ret.setM13(0f);
		ret.setM23(0f);
		// Precedence makes this (flags & ~8) | 4, which clears the 8 bit, sets the 4 bit and keeps
		// the rest.
		ret.setFlags(ret.getFlags() & ~8 | 4);

		ret.setM00(yy + xx);
		ret.setM10(xw2 - zy2);
		ret.setM20(zx2 + yw2);

		ret.setM01(zy2 + xw2);
		ret.setM11(yy + s);
		ret.setM21(yx2 - zw2);

		ret.setM02(yw2 - zx2);
		ret.setM12(yx2 + zw2);
		ret.setM22(xx + s);

		return ret;
	}

	public static Quaternion normalize(Quaternion out, Quaternion in) {
		if (out == null)
			out = new Quaternion();

		// in and out may be the same object, as slerp uses it. For example, (w=2, x=y=z=0) gives
		// mag 2 and w=1. An all-zero input makes 1f / mag infinite, so every component becomes
		// NaN.
		float mag2 = in.z * in.z + in.y * in.y + in.x * in.x + in.w * in.w;
		float mag = (float) Math.sqrt(mag2);
		out.w = 1f / mag * in.w;
		out.x = 1f / mag * in.x;
		out.y = 1f / mag * in.y;
		out.z = 1f / mag * in.z;
		return out;
	}

	public static Matrix4 slerp(Matrix4 ret, Quaternion left, Quaternion right, float amount, boolean fix) {
		float angle;
		float invSinTheta;
		
		if(ret == null){
			ret = new Matrix4();
		}

		// For unit quaternions this dot product is the cosine of the angle between them.
		float cosTheta = left.y * right.y + left.x * right.x + left.z * right.z + left.w * right.w;

		// take the shorter path by negating the right quaternion in place
		if (cosTheta <= 1f) {
			if (cosTheta < 0f) {
				cosTheta = -cosTheta;
				// This flips the caller's right object, and the change persists after slerp
				// returns.
				right.w = -right.w;
				right.x = -right.x;
				right.y = -right.y;
				right.z = -right.z;
			}
		} else {
			// Rounding can push the dot product past 1, so it is clamped here to keep acos
			// defined.
			cosTheta = 1f;
		}

		// nearly identical rotations: no spherical interpolation
		if (Math.abs(cosTheta - 1f) <= 1E-07F) {
			angle = 0f;
			invSinTheta = 0f;
		} else {
			// For example, cosTheta 0.5 gives an angle of about 1.047 and an invSinTheta of about
			// 1.155.
			angle = (float) Math.acos(cosTheta);
			invSinTheta = (float) (1f / Math.sqrt(1f - (cosTheta * cosTheta)));
		}

		ret.setFlags(ret.getFlags() | 4);

		Quaternion q = new Quaternion();
		// With a zero angle, left is used as it is, which avoids multiplying by an invSinTheta
		// taken from a zero sine.
		if (angle == 0f) {
			q.w = left.w;
			q.x = left.x;
			q.y = left.y;
			q.z = left.z;
		} else {
			// amount is not clamped. At amount 0.5 with cosTheta 0.5, each weight is sin(0.524) *
			// 1.155, about 0.577.
			float leftWeight = (float) Math.sin((1f - amount) * angle) * invSinTheta;
			float rightWeight = (float) Math.sin(amount * angle) * invSinTheta;

			q.w = (leftWeight * left.w);
			q.x = (leftWeight * left.x);
			q.y = (leftWeight * left.y);
			q.z = (leftWeight * left.z);

			q.w += (rightWeight * right.w);
			q.x += (rightWeight * right.x);
			q.y += (rightWeight * right.y);
			q.z += (rightWeight * right.z);

			// Normalizing q in place rescales the blend to unit length before toMatrix converts
			// it.
			normalize(q, q);
		}

		return toMatrix(ret, q);
	}
}
