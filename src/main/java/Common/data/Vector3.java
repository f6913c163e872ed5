package Common.data;

import Common.BinaryReader;
import Common.BinaryWriter;
import Common.Logger;

/**
 * Vector3 class.
 * 
 */
public final class Vector3 extends Logger {
	/**
	 * Boxed components may be null (the constructor and read accept it); any arithmetic below
	 * unboxes them and throws NullPointerException on a null.
	 */
	private Float x;
	private Float y;
	private Float z;

	/**
	 * A null argument is a no-op and leaves this vector unchanged.
	 */
	public final void copyFrom(final Vector3 copy) {
		if (copy == null) return;
		this.x = copy.x;
		this.y = copy.y;
		this.z = copy.z;
	}
	
	public final Float getX() {
		return x;
	}
	
	public final void setX(final Float x) {
		this.x = x;
	}
	
	public final Float getY() {
		return y;
	}
	
	public final void setY(final Float y) {
		this.y = y;
	}
	
	public final Float getZ() {
		return z;
	}
	
	public final void setZ(final Float z) {
		this.z = z;
	}
	
	/**
	 * The bits of x read as an int; -1 marks a spherical bounding volume.
	 */
	public final Integer getType() {
		return Float.floatToRawIntBits(x);
	}
	
	/**
	 * Public constructor
	 */
	public Vector3(
		final Float x,
		final Float y,
		final Float z
	) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public Vector3() {
		this.x = 0f;
		this.y = 0f;
		this.z = 0f;
	}
	
	/**
	 * Method to read instance of class from binary stream.
	 * 
	 * @param reader Endianness aware reader.
	 * @return True on success.
	 */
	public final boolean read(final BinaryReader reader) {
		// Fields are assigned before the check, so a false return can leave this vector partly
		// overwritten with nulls.
		x = reader.readFloat(false);
		y = reader.readFloat(false);
		z = reader.readFloat(false);
		if(x != null && y != null && z != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Method to write instance of class to binary stream.
	 * 
	 * @param writer Endianness aware writer.
	 */
	public final void write(final BinaryWriter writer) {
		// Written in the same x, y, z order that read consumes.
		writer.writeFloat(x);
		writer.writeFloat(y);
		writer.writeFloat(z);
	}
	
	/**
	 * Method to return vector as string.
	 * 
	 * @return String representation.
	 */
	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Vector3: ");
		sb.append("X:"); sb.append(x); sb.append(", ");
		sb.append("Y:"); sb.append(y); sb.append(", ");
		sb.append("Z:"); sb.append(z);
		return sb.toString();
	}
	
    /**
	 * Retrieves a value indicating whether two vectors are close to each other.
     *
     * @param lhs 1st value to compare.
     * @param rhs 2nd value to compare.
     * @param tol Threshold at which two values can be considered close.
	 * 
	 * @return True if two values are close to each other.
     */
	public static boolean isNear(
		final Vector3 lhs, 
		final Vector3 rhs, 
		final float tol
	) {
		// Tests each axis separately, not Euclidean distance, and a difference equal to tol counts
		// as near. Example: (0,0,0) and (0.1,0.1,0.1) with tol 0.1 are near, though their distance
		// is about 0.173.
		if (Math.abs(lhs.x - rhs.x) > tol) return false;
		if (Math.abs(lhs.y - rhs.y) > tol) return false;
		if (Math.abs(lhs.z - rhs.z) > tol) return false;
		return true;
    }
	
	/**
	 * Shared constant vectors.
	 */
	private static final Vector3 ONE = new Vector3(1f, 1f, 1f);
	/**
	 * Callers must not modify the instances these accessors return, because the setters would
	 * change them for every other caller.
	 */
	private static final Vector3 ZERO = new Vector3(0f, 0f, 0f);
	private static final Vector3 ONE_ALT = new Vector3(1f, 1f, 1f);

	private static final Vector3 X_AXIS = new Vector3(1f, 0f, 0f);
	private static final Vector3 Y_AXIS = new Vector3(0f, 1f, 0f);
	private static final Vector3 Z_AXIS = new Vector3(0f, 0f, 1f);

	public static Vector3 one() {
		return ONE;
	}

	public static Vector3 unitX() {
		return X_AXIS;
	}

	public static Vector3 unitY() {
		return Y_AXIS;
	}

	public static Vector3 unitZ() {
		return Z_AXIS;
	}

	public static Vector3 zero() {
		return ZERO;
	}

	public static Vector3 oneAlt() {
		return ONE_ALT;
	}
	
	/**
	 * Method to transform vector by a matrix.
	 * 
	 * Applies the matrix to the source vector and stores the outcome in result.
	 * 
	 * @param result Vector receiving the transformed values.
	 * @param matrix Matrix to apply to point.
	 * @param v Source vector.
	 * @return The source vector.
	 */
	public static Vector3 transform(
		Vector3 result,
		final Matrix4 matrix,
		Vector3 v
	) {
        // When result and v are the same object, x and y are saved first because result.x and
        // result.y are overwritten before later lines read them; z is written last, so it needs no
        // copy.
        if (result == v) {

            final float x = v.x;
            final float y = v.y;

            // With flag bit 8 set, each input component is also scaled by its fourth-column
            // element: x by M03, y by M13, z by M23.
            if ((matrix.getFlags() & 8) != 0) {
                result.x = (matrix.getM20() * matrix.getM23() * v.z + matrix.getM10() * matrix.getM13() * v.y + matrix.getM03() * matrix.getM00() * v.x);
                result.y = (matrix.getM01() * matrix.getM03() * x + matrix.getM21() * matrix.getM23() * v.z + matrix.getM11() * matrix.getM13() * v.y);
                result.z = (matrix.getM12() * matrix.getM13() * y + matrix.getM02() * matrix.getM03() * x + matrix.getM22() * matrix.getM23() * v.z);
            }
            else {
                // Row-vector product: x' = x*M00 + y*M10 + z*M20, and the same for the other
                // columns. An identity matrix leaves the values unchanged.
                result.x = (v.y * matrix.getM10() + v.z * matrix.getM20() + v.x * matrix.getM00());
                result.y = (v.y * matrix.getM11() + x * matrix.getM01() + v.z * matrix.getM21());
                result.z = (y * matrix.getM12() + x * matrix.getM02() + v.z * matrix.getM22());
            }
        }
        else if ((matrix.getFlags() & 8) != 0) {
            result.x = (matrix.getM20() * matrix.getM23() * v.z + matrix.getM10() * matrix.getM13() * v.y + matrix.getM03() * matrix.getM00() * v.x);
            result.y = (matrix.getM01() * matrix.getM03() * v.x + matrix.getM21() * matrix.getM23() * v.z + matrix.getM11() * matrix.getM13() * v.y);
            result.z = (matrix.getM02() * matrix.getM03() * v.x + matrix.getM22() * matrix.getM23() * v.z + matrix.getM12() * matrix.getM13() * v.y);
        }
        else {
            result.x = (v.y * matrix.getM10() + v.z * matrix.getM20() + v.x * matrix.getM00());
            result.y = (v.y * matrix.getM11() + v.x * matrix.getM01() + v.z * matrix.getM21());
            result.z = (v.y * matrix.getM12() + v.x * matrix.getM02() + v.z * matrix.getM22());
        }
        // Returns the source vector, not result; the transformed values are only in result, and no
        // translation is applied here.
        return v;
    }
	
	/**
	 * Method to transform a position vector
	 * 
	 * Transforms the source vector into result and adds the matrix translation.
	 * 
	 * @param result Vector receiving the transformed values.
	 * @param matrix Matrix to apply to point.
	 * @param v Source vector.
	 * @return The source vector.
	 */
	public static Vector3 transformOffset(
		Vector3 result,
		final Matrix4 matrix,
		Vector3 v
	) {
		// transform must run first because it overwrites result; the translation is then added on
		// top. If result is v, the returned reference also carries the offset.
		final Vector3 transformed = transform(result, matrix, v);
		result.x += matrix.getTranslation().x;
		result.y += matrix.getTranslation().y;
		result.z += matrix.getTranslation().z;
		return transformed;
	}
	
	/**
	 * Method to decode a compressed vector with 1st and 3rd value as bytes,
	 * and 2nd value as a short.
	 * 
	 * @param m1 Compressed vector.
	 * @return Vector.
	 */
	public static Vector3 decodeVectorBytesShort(
		final CompressedVector m1, 
		Vector3 v1
	) {
		// m starts at zero, so the added m.x is 0. Each value is divided by 1024: 512 gives 0.5
		// and -1024 gives -1.0.
		Vector3 m = new Vector3();
		m.x = m1.getFirstByteComponent() / 1024f + m.x;
		m.y = m1.getShortComponent() / 1024f + m.y;
		m.z = m1.getSecondByteComponent() / 1024f + m.z;
	   return m;
	}
	
	/**
	 * Same scaling, but the short component goes to z.
	 */
	public static Vector3 decodeVectorBytesShortSwapped(
		final CompressedVector m1,
		Vector3 v1
	) {
		Vector3 m = new Vector3();
		m.x = m1.getFirstByteComponent() / 1024f + m.x;
		m.y = m1.getSecondByteComponent() / 1024f + m.y; 
		m.z = m1.getShortComponent() / 1024f + m.z;
		return m;
	}
	
	/**
	 * Same scaling, with the short component in x.
	 */
	public static Vector3 decodeVectorShortFirst(
		final CompressedVector m1, 
		Vector3 v1
	) {
		Vector3 m = new Vector3();
		m.x = m1.getShortComponent() / 1024f + m.x;
		m.y = m1.getFirstByteComponent() / 1024f + m.y;
		m.z = m1.getSecondByteComponent() / 1024f + m.z;
		return m;
	}
	
	public static Vector3 decodeVectorShorts(
		final CompressedQuaternion l1, 
		Vector3 v1
	) {
		Vector3 m = new Vector3();
		m.x = l1.getComponent1() / 1024f + m.x;
		m.y = l1.getComponent2() / 1024f + m.y;
		m.z = l1.getComponent3() / 1024f + m.z;
		return m;
	}
	
	public static Vector3 decodeVectorShortsAlt(
		final CompressedQuaternion l1, 
		Vector3 v1
	) {
		Vector3 m = new Vector3();
		// Gives the same result as decodeVectorShorts, without adding the zero start values.
		m.x = l1.getComponent1() / 1024f;
		m.y = l1.getComponent2() / 1024f;
		m.z = l1.getComponent3() / 1024f;
		return m;
	}
	
	/**
	 * result may be lhs or rhs, because each axis is read before it is written.
	 */
	public static void add(final Vector3 result, final Vector3 lhs, final Vector3 rhs) {
		result.x = lhs.x + rhs.x;
		result.y = lhs.y + rhs.y;
		result.z = lhs.z + rhs.z;
	}
	
	public static void addInPlace(Vector3 lhs, final Vector3 rhs) {
		lhs.x += rhs.x;
		lhs.y += rhs.y;
		lhs.z += rhs.z;
	}
	
	public static void lerp(Vector3 result, final Vector3 start, final Vector3 end, float amt) {
		// amt is clamped to [0,1], so the result never extrapolates. Example: from 0 to 10 with
		// amt 0.25 gives 2.5; amt 1.5 gives 10.
		if (amt < 0f) amt = 0f;
		if (amt > 1f) amt = 1f;
		result.x = ((1f - amt) * start.x) + (amt * end.x);
		result.y = ((1f - amt) * start.y) + (amt * end.y);
		result.z = ((1f - amt) * start.z) + (amt * end.z);
	}
	
	/**
	 * result may be v.
	 */
	public static void scale(Vector3 result, final Vector3 v, final float scale) {
		result.x = v.x * scale;
		result.y = v.y * scale;
		result.z = v.z * scale;
	}
}
