/*
 * Holds a 4x4 float transform whose rows 0 to 2 are the 3x3 axes, whose fourth row is kept as a
 * translation Vector3 plus m33, and whose fourth column (m03, m13, m23) holds a per-axis scale
 * when flag bit 8 is set. compose multiplies a local matrix by a parent: composeScaleInto folds
 * any scale into the axes, multiplyInto multiplies, and applyScale then splits the row lengths
 * back out into the fourth column. recomputeFlags rebuilds the flag bits from the data, and may
 * rewrite the axes and the fourth column to match them. readFrom and writeTo use the same field
 * order, so a written matrix reads back field for field. toFloatArray flattens the matrix to 16
 * floats and can fold the scale back into the axes.
 */
package Common.data;

import Common.BinaryReader;
import Common.BinaryWriter;
import Common.Logger;

/**
 * A 4x4 matrix.
 */
public final class Matrix4 extends Logger {

    /**
     * The fourth entry of each row is the fourth column, which holds a scale when bit 8 is set;
     * compose and recomputeFlags zero it otherwise.
     */
    private Float m00 = 0.0f;
    private Float m01 = 0.0f;
    private Float m02 = 0.0f;
    private Float m03 = 0.0f;

    private Float m10 = 0.0f;
    private Float m11 = 0.0f;
    private Float m12 = 0.0f;
    private Float m13 = 0.0f;

    private Float m20 = 0.0f;
    private Float m21 = 0.0f;
    private Float m22 = 0.0f;
    private Float m23 = 0.0f;

    /**
     * Fourth row, entries 12 to 14 of the flat layout; set writes into this object rather than
     * replacing it, so a reference from getTranslation keeps following this matrix.
     */
    private Vector3 translation = new Vector3(0.0f,0.0f,0.0f);
    private Float m33 = 0.0f;
    // bit 2: translation is set, bit 4: rotation is set, bit 8: m03/m13/m23 hold a scale
    private Integer flags = 0;

    /**
     * Kept beside the matrix data (set and copy leave them alone): the offset an action's base
     * matrix has moved by, and the exit velocity of an action, per second.
     */
    private Float offsetX = 0.0f, offsetY = 0.0f, offsetZ = 0.0f;
    private Float velocityX = 0.0f, velocityY = 0.0f, velocityZ = 0.0f;

    /**
     * Scratch array filled and returned by toFloatArray; every call reuses it, so a returned array
     * changes on the next call on the same matrix.
     */
    private float[] buffer = new float[16];

    /**
     * Returned by identity() on each call, the same object every time; its axes are the unit axes,
     * m33 is 1, and bits 4 and 8 are clear.
     */
    private static final Matrix4 IDENTITY = new Matrix4(1.0f,0.0f,0.0f,0.0f, 0.0f,1.0f,0.0f,0.0f, 0.0f,0.0f,1.0f,0.0f, new Vector3(0.0f,0.0f,0.0f), 1.0f, 2);
    
    /**
     * Builds an independent matrix: the translation is a new Vector3, so changing the copy's
     * translation leaves other untouched; offsets and velocities start at zero rather than being
     * copied.
     */
    static public Matrix4 copy(Matrix4 other) {
        return new Matrix4 (other.m00, other.m01, other.m02, other.m03,
                            other.m10, other.m11, other.m12, other.m13,
                            other.m20, other.m21, other.m22, other.m23,
                            new Vector3(other.translation.getX(), other.translation.getY(), other.translation.getZ()), other.m33, other.flags);
    }

    //#region Accessors
    public final Float getM00() { return m00; }
    public final void setM00(Float m00) { this.m00 = m00; }

    public final Float getM01() { return m01; }
    public final void setM01(Float m01) { this.m01 = m01; }

    public final Float getM02() { return m02; }
    public final void setM02(Float m02) { this.m02 = m02; }

    public final Float getM03() { return m03; }
    public final void setM03(Float m03) { this.m03 = m03; }


    public final Float getM10() { return m10; }
    public final void setM10(Float m10) { this.m10 = m10; }

    public final Float getM11() { return m11; }
    public final void setM11(Float m11) { this.m11 = m11; }

    public final Float getM12() { return m12; }
    public final void setM12(Float m12) { this.m12 = m12; }

    public final Float getM13() { return m13; }
    public final void setM13(Float m13) { this.m13 = m13; }


    public final Float getM20() { return m20; }
    public final void setM20(Float m20) { this.m20 = m20; }

    public final Float getM21() { return m21; }
    public final void setM21(Float m21) { this.m21 = m21; }

    public final Float getM22() { return m22; }
    public final void setM22(Float m22) { this.m22 = m22; }

    public final Float getM23() { return m23; }
    public final void setM23(Float m23) { this.m23 = m23; }


    /**
     * Returns the live Vector3 field, so writing to it moves this matrix.
     */
    public final Vector3 getTranslation() { return this.translation; }
    public final void setTranslation(Vector3 translation) { this.translation = translation; }


    public final void setM33(Float m33) { this.m33 = m33; }


    public final Integer getFlags() { return flags; }
    public final void setFlags(Integer flags) { this.flags = flags; }

    public final Float getOffsetX() { return offsetX; }
    public final void setOffsetX(Float offsetX) { this.offsetX = offsetX; }
    public final Float getOffsetY() { return offsetY; }
    public final void setOffsetY(Float offsetY) { this.offsetY = offsetY; }
    public final Float getOffsetZ() { return offsetZ; }
    public final void setOffsetZ(Float offsetZ) { this.offsetZ = offsetZ; }

    public final Float getVelocityX() { return velocityX; }
    public final void setVelocityX(Float velocityX) { this.velocityX = velocityX; }
    public final Float getVelocityY() { return velocityY; }
    public final void setVelocityY(Float velocityY) { this.velocityY = velocityY; }
    public final Float getVelocityZ() { return velocityZ; }
    public final void setVelocityZ(Float velocityZ) { this.velocityZ = velocityZ; }
    //#endregion

    /**
     * Set the matrix data to a copy of the specified other matrix's data.
     */
    public final void set(Matrix4 other)
    {
        // A null source is ignored and leaves this matrix unchanged.
        if (other == null) return;
        m00 = other.m00;
        m01 = other.m01;
        m02 = other.m02;
        m03 = other.m03;
        m10 = other.m10;
        m11 = other.m11;
        m12 = other.m12;
        m13 = other.m13;
        m20 = other.m20;
        m21 = other.m21;
        m22 = other.m22;
        m23 = other.m23;
        // Translation is copied component by component into this matrix's own Vector3, keeping
        // earlier getTranslation references valid; a null one is replaced first.
        if( this.translation == null )
        {
            this.translation = new Vector3();
        }
        this.translation.setX( other.translation.getX() );
        this.translation.setY( other.translation.getY() );
        this.translation.setZ( other.translation.getZ() );
        m33 = other.m33;
        this.flags = other.flags;
    }

    /**
     * copy only the 3x3 portion of Matrix
     */
    public final void copyAffineFrom(Matrix4 other)
    {
      // Translation, the fourth column, m33 and the other flag bits are left as they were, and bit
      // 4 is only ever added here, never cleared.
      this.m00 = other.m00;
      this.m01 = other.m01;
      this.m02 = other.m02;

      this.m10 = other.m10;
      this.m11 = other.m11;
      this.m12 = other.m12;

      this.m20 = other.m20;
      this.m21 = other.m21;
      this.m22 = other.m22;

      // Only the 3x3 is copied, so only the rotation bit 4 is taken from other's flags.
      if ((other.flags & 4) != 0) this.flags |= 4;
    }

    /**
     * Stores the given Vector3 itself rather than copying it; copy and IDENTITY each pass a newly
     * built one, so they share it with no other matrix.
     */
    private Matrix4(Float M00, Float M01, Float M02, Float M03,
                Float M10, Float M11, Float M12, Float M13,
                Float M20, Float M21, Float M22, Float M23,
                Vector3 translation, Float M33, Integer flags)
    {
        this.m00 = M00;
        this.m01 = M01;
        this.m02 = M02;
        this.m03 = M03;

        this.m10 = M10;
        this.m11 = M11;
        this.m12 = M12;
        this.m13 = M13;

        this.m20 = M20;
        this.m21 = M21;
        this.m22 = M22;
        this.m23 = M23;

        this.translation = translation;
        this.m33 = M33;

        this.flags = flags;
    }

    /**
     * Create a new matrix4 from the specified values.
     */
    public Matrix4( Float m00, Float m01, Float m02, Float m03,
                    Float m10, Float m11, Float m12, Float m13,
                    Float m20, Float m21, Float m22, Float m23,
                            Float tx, Float ty, Float tz, Float m33,
                            Integer flags)
    {
        this.m00 = m00;
        this.m01 = m01;
        this.m02 = m02;
        this.m03 = m03;

        this.m10 = m10;
        this.m11 = m11;
        this.m12 = m12;
        this.m13 = m13;

        this.m20 = m20;
        this.m21 = m21;
        this.m22 = m22;
        this.m23 = m23;

        this.translation = new Vector3(tx, ty, tz);
        this.m33 = m33;

        this.flags = flags;
    }

    /**
     * Create a new matrix4 from an array of 16 floats
     */
    public Matrix4(float[] values) {
        // Flat layout, row by row: values[0..3] is the first row, 12 to 14 the translation and 15
        // is m33; flags stay 0.
        this(values, false);
    }

    private Matrix4(float[] values, boolean column) {
        // A null array or one not exactly 16 long leaves every field at its default: zero entries,
        // zero translation, flags 0.
        if (values == null || values.length != 16) return;

        float[] v = values;
        this.m00 = v[0];
        this.m01 = v[1];
        this.m02 = v[2];
        this.m03 = v[3];
        this.m10 = v[4];
        this.m11 = v[5];
        this.m12 = v[6];
        this.m13 = v[7];
        this.m20 = v[8];
        this.m21 = v[9];
        this.m22 = v[10];
        this.m23 = v[11];
        this.translation = new Vector3( v[12], v[13], v[14]);
        this.m33 = v[15];
    }

    /**
     * Starts as the zero matrix with flags 0, not as the identity.
     */
    public Matrix4() { }

    public final float[] toFloatArray(Boolean forceUnitW, Boolean applyScale)
    {
        buffer[0] = m00;
        buffer[1] = m01;
        buffer[2] = m02;
        buffer[3] = m03;
        buffer[4] = m10;
        buffer[5] = m11;
        buffer[6] = m12;
        buffer[7] = m13;
        buffer[8] = m20;
        buffer[9] = m21;
        buffer[10] = m22;
        buffer[11] = m23;
        buffer[12] = translation.getX();
        buffer[13] = translation.getY();
        buffer[14] = translation.getZ();
        buffer[15] = m33;

        // With bit 8 each axis row is multiplied by its fourth-column scale and that column
        // zeroed, e.g. row (0,1,0, 3) becomes (0,3,0, 0); the Boolean arguments are unboxed, so
        // null throws NullPointerException.
        if( applyScale)
        {
            if( (flags & 8) != 0 )
            {
                buffer[0] *= buffer[3];
                buffer[1] *= buffer[3];
                buffer[2] *= buffer[3];
                
                buffer[4] *= buffer[7];
                buffer[5] *= buffer[7];
                buffer[6] *= buffer[7];
                
                buffer[8] *= buffer[11];
                buffer[9] *= buffer[11];
                buffer[10] *= buffer[11];
                buffer[3] = 0.0f;
                buffer[7] = 0.0f;
                buffer[11] = 0.0f;
            }
        }
        // Applied after the scale step, so entry 15 is 1 whatever m33 holds.
        if (forceUnitW)
        {
            buffer[15] = 1;
        }

        return buffer;
    }

    /**
     * Reads in writeTo's order: twelve floats for rows 0 to 2, the translation through
     * Vector3.read, m33, then an int of flags.
     */
    public final boolean readFrom(BinaryReader stream) {
        m00 = stream.readFloat(false);
        m01 = stream.readFloat(false);
        m02 = stream.readFloat(false);
        m03 = stream.readFloat(false);
        m10 = stream.readFloat(false);
        m11 = stream.readFloat(false);
        m12 = stream.readFloat(false);
        m13 = stream.readFloat(false);
        m20 = stream.readFloat(false);
        m21 = stream.readFloat(false);
        m22 = stream.readFloat(false);
        m23 = stream.readFloat(false);

        Vector3 translationTmp = new Vector3();
        // Returning false here leaves the twelve entries already read in place of this matrix's
        // old values.
        if (!translationTmp.read(stream)) return false;

        m33 = stream.readFloat(false);
        flags = stream.readInt(false);

        // The new Vector3 replaces the old object instead of being copied into it, so
        // getTranslation references taken earlier no longer follow this matrix.
        this.translation = translationTmp;

        // Any null entry or flags value reports failure, although every field has already been
        // assigned by this point.
        if (m00 == null) return false;

        if (m01 == null) return false;

        if (m02 == null) return false;

        if (m03 == null) return false;

        if (m10 == null) return false;

        if (m11 == null) return false;

        if (m12 == null) return false;

        if (m13 == null) return false;

        if (m20 == null) return false;

        if (m21 == null) return false;

        if (m22 == null) return false;

        if (m23 == null) return false;

        if (m33 == null) return false;

        if (flags == null) return false;

        return true;
    }

    /**
     * Writes the sequence readFrom expects; offsets, velocities and buffer are not part of the
     * stream.
     */
    public final void writeTo(BinaryWriter stream)
    {
        stream.writeFloat(m00);
        stream.writeFloat(m01);
        stream.writeFloat(m02);
        stream.writeFloat(m03);

        stream.writeFloat(m10);
        stream.writeFloat(m11);
        stream.writeFloat(m12);
        stream.writeFloat(m13);

        stream.writeFloat(m20);
        stream.writeFloat(m21);
        stream.writeFloat(m22);
        stream.writeFloat(m23);

        translation.write(stream);

        stream.writeFloat(m33);

        stream.writeInt(flags);
    }

    @Override
    public final String toString()
    {
        // Each printed row shows its fourth-column value last, and the flags are printed in
        // hexadecimal, e.g. flags 10 shows as a.
        return "Matrix 4x4:\n" +
               " [" + m00 + ", " + m01 + ", " + m02 + ", " + m03 + "]\n" +
               " [" + m10 + ", " + m11 + ", " + m12 + ", " + m13 + "]\n" +
               " [" + m20 + ", " + m21 + ", " + m22 + ", " + m23 + "]\n" +
               " [" + translation.getX() + ", " + translation.getY() + ", " + translation.getZ() + ", " + m33 + "]\n" +
               " Matrix flags: " + String.format("%x", flags);
    }

    /**
     * Reads the scale from the fourth column only when bit 8 is set; otherwise it reports (1,1,1)
     * whatever that column holds. A null result gets a fresh Vector3, and that one is returned.
     */
    public static Vector3 extractScale(Vector3 result, Matrix4 matrix)
    {
        if (result == null) { result = new Vector3(); }
        if( (matrix.flags & 8) != 0 )
        {
            result.setX(matrix.m03);
            result.setY(matrix.m13);
            result.setZ(matrix.m23);
        }
        else
        {
            result.setX(1.0f);
            result.setY(1.0f);
            result.setZ(1.0f);
        }
        return result;
    }

    /**
     * Changes matrix in place and returns it: a scale near (1,1,1) or near (0,0,0) within 0.0001,
     * as Vector3.isNear judges, counts as no scale, so bit 8 is cleared and the column zeroed; any
     * other scale is stored with bit 8 set.
     */
    static public Matrix4 applyScale(Matrix4 matrix, Vector3 scale)
    {
        if( Vector3.isNear(scale, Vector3.one(), 0.0001f) ||
            Vector3.isNear(scale, Vector3.zero(), 0.0001f) )
        {
            matrix.m03 = 0.0f;
            matrix.m13 = 0.0f;
            matrix.m23 = 0.0f;
            matrix.flags &= ~8;
        }
        else
        {
            matrix.m03 = scale.getX();
            matrix.m13 = scale.getY();
            matrix.m23 = scale.getZ();
            matrix.flags |= 8;
        }

        return matrix;
    }

    /**
     * Re-derives the axes in place: row 0 is normalized, row 1 is rebuilt as row 2 cross row 0,
     * then row 2 as row 0 cross row 1, each normalized. For rows (2,0,0), (0,3,0), (0,0,1) this
     * gives (1,0,0), (0,1,0), (0,0,1), so only row 0's direction is kept exactly.
     */
    public static Matrix4 orthonormalize(Matrix4 matrix)
    {
        // A zero-length row 0 makes inv_len infinite and the entries NaN; the same holds for row 1
        // when rows 0 and 2 are parallel, since their cross product is then zero.
        float inv_len = 1.0f / (float)Math.sqrt(matrix.m00 * matrix.m00 + matrix.m01 * matrix.m01 + matrix.m02 * matrix.m02);
        matrix.m00 *= inv_len;
        matrix.m01 *= inv_len;
        matrix.m02 *= inv_len;

        matrix.m10 = (matrix.m02 * matrix.m21) - (matrix.m01 * matrix.m22);
        matrix.m11 = (matrix.m00 * matrix.m22) - (matrix.m02 * matrix.m20);
        matrix.m12 = (matrix.m20 * matrix.m01) - (matrix.m21 * matrix.m00);
        inv_len = 1.0f / (float)Math.sqrt(matrix.m12 * matrix.m12 + matrix.m10 * matrix.m10 + matrix.m11 * matrix.m11);
        matrix.m10 *= inv_len;
        matrix.m11 *= inv_len;
        matrix.m12 *= inv_len;

        matrix.m20 = (matrix.m12 * matrix.m01) - (matrix.m11 * matrix.m02);
        matrix.m21 = (matrix.m02 * matrix.m10) - (matrix.m12 * matrix.m00);
        matrix.m22 = (matrix.m00 * matrix.m11) - (matrix.m10 * matrix.m01);
        inv_len = 1.0f / (float)Math.sqrt(matrix.m22 * matrix.m22 + matrix.m20 * matrix.m20 + matrix.m21 * matrix.m21);
        matrix.m20 *= inv_len;
        matrix.m21 *= inv_len;
        matrix.m22 *= inv_len;

        return matrix;
    }

    /**
     * Inverts a matrix made of rotation, scale and translation: the 3x3 is transposed, which
     * undoes a pure rotation, the scale column becomes its reciprocals when bit 8 is set (2
     * becomes 0.5), and the negated translation goes through Vector3.transform with result. result
     * has to be distinct from matrix, as entries such as result.m10 are written before the
     * matching matrix entry is read. The Vector3 that Vector3.transform returns is returned.
     */
    public static Vector3 invertInto(Matrix4 result, Matrix4 matrix)
    {
        result.m00 = matrix.m00; result.m10 = matrix.m01; result.m20 = matrix.m02;
        result.m01 = matrix.m10; result.m11 = matrix.m11; result.m21 = matrix.m12;
        result.m22 = matrix.m22; result.m02 = matrix.m20; result.m12 = matrix.m21;

        // result takes matrix's flags unchanged. When bit 8 is clear, result's m03/m13/m23 are
        // left as they were. m33 is 1, as for any affine matrix, so that the inverse carries the
        // translation of the matrix it is later composed with.
        result.flags = matrix.flags;
        result.m33 = 1.0f;
        if ((matrix.flags & 8) != 0)
        {
            result.m03 = 1 / matrix.m03;
            result.m13 = 1 / matrix.m13;
            result.m23 = 1 / matrix.m23;
        }

        result.translation.setX(-matrix.translation.getX());
        result.translation.setY(-matrix.translation.getY());
        result.translation.setZ(-matrix.translation.getZ());

        return Vector3.transform(result.translation, result, result.translation);
    }

    /**
     * Folds the bit 8 scale into the axes by scaling each row by its fourth-column value, e.g. row
     * (1,0,0) with m03 = 2 becomes (2,0,0), and leaves result with a zero fourth column, m33 of 1
     * and flags without bit 8. Without bit 8 it copies matrix and sets m33 to 1.
     */
    private static Matrix4 composeScaleInto(Matrix4 result, Matrix4 matrix)
    {
        if ((matrix.flags & 8) != 0)
        {
            result.m00 = matrix.m00 * matrix.m03; result.m01 = matrix.m01 * matrix.m03; result.m02 = matrix.m02 * matrix.m03;
            result.m10 = matrix.m10 * matrix.m13; result.m11 = matrix.m11 * matrix.m13; result.m12 = matrix.m12 * matrix.m13;
            result.m20 = matrix.m20 * matrix.m23; result.m21 = matrix.m21 * matrix.m23; result.m22 = matrix.m22 * matrix.m23;
            result.translation.setX(matrix.translation.getX());
            result.translation.setY(matrix.translation.getY());
            result.translation.setZ(matrix.translation.getZ());
            result.m03 = 0.0f; result.m13 = 0.0f; result.m23 = 0.0f; result.m33 = 1.0f;
            result.flags = matrix.flags & ~8;
        }
        else
        {
            result.set(matrix);
            result.m33 = 1.0f;
        }

        return result;
    }

    /**
     * Computes result = l_mat times r_mat, with the translation as row 3, so a point taken as a
     * row vector is mapped by l_mat first and r_mat second.
     */
    private static Matrix4 multiplyInto(Matrix4 result, Matrix4 l_mat, Matrix4 r_mat)
    {
        //
        // Multiply out the matrix. The left operand and each right column are read
        // before writing, so result may be the same object as either operand.
        //
        float l00 = l_mat.m00, l01 = l_mat.m01, l02 = l_mat.m02, l03 = l_mat.m03;
        float l10 = l_mat.m10, l11 = l_mat.m11, l12 = l_mat.m12, l13 = l_mat.m13;
        float l20 = l_mat.m20, l21 = l_mat.m21, l22 = l_mat.m22, l23 = l_mat.m23;
        float ltx = l_mat.translation.getX(), lty = l_mat.translation.getY(), ltz = l_mat.translation.getZ(), l33 = l_mat.m33;

        float r00 = r_mat.m00, r10 = r_mat.m10, r20 = r_mat.m20, rtx = r_mat.translation.getX();

        result.m00 =
          (l00 * r00) +
          (l01 * r10) +
          (l02 * r20) +
          (l03 * rtx);

        result.m10 =
          (l10 * r00) +
          (l11 * r10) +
          (l12 * r20) +
          (l13 * rtx);

        result.m20 =
          (l20 * r00) +
          (l21 * r10) +
          (l22 * r20) +
          (l23 * rtx);

        result.translation.setX( (ltx * r00) +
          (lty * r10) +
          (ltz * r20) +
          (l33 * rtx));

        float r01 = r_mat.m01, r11 = r_mat.m11, r21 = r_mat.m21, rty = r_mat.translation.getY();

        result.m01 =
          (l00 * r01) +
          (l01 * r11) +
          (l02 * r21) +
          (l03 * rty);

        result.m11 =
          (l10 * r01) +
          (l11 * r11) +
          (l12 * r21) +
          (l13 * rty);

        result.m21 =
          (l20 * r01) +
          (l21 * r11) +
          (l22 * r21) +
          (l23 * rty);

        result.translation.setY( (ltx * r01) +
          (lty * r11) +
          (ltz * r21) +
          (l33 * rty));

        float r02 = r_mat.m02, r12 = r_mat.m12, r22 = r_mat.m22, rtz = r_mat.translation.getZ();

        result.m02 =
          (l00 * r02) +
          (l01 * r12) +
          (l02 * r22) +
          (l03 * rtz);

        result.m12 =
          (l10 * r02) +
          (l11 * r12) +
          (l12 * r22) +
          (l13 * rtz);

        result.m22 =
          (l20 * r02) +
          (l21 * r12) +
          (l22 * r22) +
          (l23 * rtz);

        result.translation.setZ( (ltx * r02) +
          (lty * r12) +
          (ltz * r22) +
          (l33 * rtz));

        float r03 = r_mat.m03, r13 = r_mat.m13, r23 = r_mat.m23, r33 = r_mat.m33;

        result.m03 =
          (l00 * r03) +
          (l01 * r13) +
          (l02 * r23) +
          (l03 * r33);

        result.m13 =
          (l10 * r03) +
          (l11 * r13) +
          (l12 * r23) +
          (l13 * r33);

        result.m23 =
          (l20 * r03) +
          (l21 * r13) +
          (l22 * r23) +
          (l23 * r33);

        // Comes out as 1 when both operands have m33 = 1 and a zero fourth column, as
        // composeScaleInto leaves them.
        result.m33 =
          (ltx * r03) +
          (lty * r13) +
          (ltz * r23) +
          (l33 * r33);

        return result;
    }

    /**
     * Multiply local by parent into result, keeping any scale separate from the rotation
     * and updating the scale, rotation and translation flags.
     */
    public static void compose(Matrix4 result, Matrix4 local, Matrix4 parent)
    {
        // Flags are rebuilt from nothing: bit 8 only through applyScale, bit 4 if either input has
        // it, bit 2 if the resulting translation is nonzero.
        result.flags = 0;

        // Example: local scaled by (2,2,2) with unit axes and parent the identity; the folded
        // local rows have length 2, the product keeps them, the lengths (2,2,2) go to the fourth
        // column with bit 8, and dividing each row by 2 restores unit axes.
        if( ((local.flags & 8) != 0) || 
            ((parent.flags & 8) != 0) )
        {
            // Temporaries keep local and parent unchanged while their scale is folded in.
            Matrix4 composedLocal = new Matrix4();
            Matrix4 composedParent = new Matrix4();

            composeScaleInto(composedLocal, local);
            composeScaleInto(composedParent, parent);
            multiplyInto(result, composedLocal, composedParent);

            Vector3 scale = new Vector3();
            // Each row's length is taken as the scale of that axis.
            scale.setX((float)Math.sqrt(result.m00 * result.m00 + result.m01 * result.m01 + result.m02 * result.m02));
            scale.setY((float)Math.sqrt(result.m10 * result.m10 + result.m11 * result.m11 + result.m12 * result.m12));
            scale.setZ((float)Math.sqrt(result.m20 * result.m20 + result.m21 * result.m21 + result.m22 * result.m22));

            applyScale(result, scale);
            // applyScale clears bit 8 when the lengths are all near 1 or all near 0, and then the
            // rows stay as they are. With bit 8 set, a row of length 0 gets an infinite reciprocal
            // and its entries become NaN.
            if ((result.flags & 8) != 0)
            {
              scale.setX(1.0f / scale.getX());
              scale.setY(1.0f / scale.getY());
              scale.setZ(1.0f / scale.getZ());

              result.m00 *= scale.getX(); result.m01 *= scale.getX(); result.m02 *= scale.getX();
              result.m10 *= scale.getY(); result.m11 *= scale.getY(); result.m12 *= scale.getY();
              result.m20 *= scale.getZ(); result.m21 *= scale.getZ(); result.m22 *= scale.getZ();
            }
        }
        else
        {
            // Without either scale bit the inputs are multiplied directly; the fourth column is
            // then forced to zero and m33 to 1, whatever the inputs held there.
            multiplyInto(result, local, parent);

            result.m03 = 0.0f;
            result.m13 = 0.0f;
            result.m23 = 0.0f;
            result.m33 = 1.0f;
        }

        if( ((local.flags & 4) != 0) ||
            ((parent.flags & 4) != 0) )
        {
            result.flags |= 4;
        }

        // Any nonzero component sets bit 2, however small; a NaN component also compares unequal
        // to zero and sets it.
        if( Math.abs(result.translation.getX()) != 0.0f ||
            Math.abs(result.translation.getY()) != 0.0f ||
            Math.abs(result.translation.getZ()) != 0.0f )
        {
            result.flags |= 2;
        }
    }
    
    /**
     * Writes the rotation of the 3x3 into quaternion, then normalizes it in place. A positive
     * trace gives the real part directly. Otherwise the branch follows the largest diagonal entry,
     * keeping the square root's argument well above zero: a half turn about Y, diag(-1,1,-1),
     * takes the m11 branch with sq = 2, so the Y component is 1 before the reorder below.
     */
    public static Quaternion toQuaternion(Quaternion quaternion, Matrix4 matrix){
        float tr = matrix.m00 + matrix.m22 + matrix.m11;
        if (tr <= 0.0) {
            if (matrix.m00 < matrix.m11) {
                if (matrix.m11 >= matrix.m22) {
                    float sq = (float)Math.sqrt(1.0f - matrix.m00 + matrix.m11 - matrix.m22);
                    quaternion.setY(0.5f * sq);
                    float p = 0.5f / sq;
                    quaternion.setZ(p * (matrix.m21 + matrix.m12));
                    quaternion.setX(p * (matrix.m10 + matrix.m01));
                    quaternion.setW(p * (matrix.m20 - matrix.m02));
                }
                else {
                    float sq = (float)Math.sqrt(1.0f - matrix.m00 - matrix.m11 + matrix.m22);
                    quaternion.setZ(0.5f * sq);
                    float p = 0.5f / sq;
                    quaternion.setX(p * (matrix.m20 + matrix.m02));
                    quaternion.setY(p * (matrix.m21 + matrix.m12));
                    quaternion.setW(p * (matrix.m01 - matrix.m10));
                }
            }
            else {
                if (matrix.m00 >= matrix.m22) {
                    float sq = (float)Math.sqrt(matrix.m00 + 1.0f - matrix.m11 - matrix.m22);
                    quaternion.setX(0.5f * sq);

                    float p = 0.5f / sq;
                    quaternion.setY(p * (matrix.m10 + matrix.m01));
                    quaternion.setZ(p * (matrix.m20 + matrix.m02));
                    quaternion.setW(p * (matrix.m12 - matrix.m21));
                }
                else {
                    float sq = (float)Math.sqrt(1.0f - matrix.m00 - matrix.m11 + matrix.m22);
                    quaternion.setZ(0.5f * sq);

                    float p = 0.5f / sq;
                    quaternion.setX(p * (matrix.m20 + matrix.m02));
                    quaternion.setY(p * (matrix.m21 + matrix.m12));
                    quaternion.setW(p * (matrix.m01 - matrix.m10));
                }
            }
        }
        else {
            // Identity example: tr = 3, sq = 2, W = 1 and the other parts are 0 before the
            // reorder.
            float sq = (float)Math.sqrt(tr + 1.0f);
            quaternion.setW(0.5f * sq);

            float p = 0.5f / sq;
            quaternion.setX(p * (matrix.m12 - matrix.m21));
            quaternion.setY(p * (matrix.m20 - matrix.m02));
            quaternion.setZ(p * (matrix.m01 - matrix.m10));
        }
        // The branches above put the real part in W; Quaternion keeps it last (toMatrix reads it
        // from Z, as the key decoders store it), so the components are moved one place down.
        float real = quaternion.getW();
        quaternion.setW(quaternion.getX()); quaternion.setX(quaternion.getY()); quaternion.setY(quaternion.getZ()); quaternion.setZ(real);
        return Quaternion.normalize(quaternion, quaternion);
    }
    public static void recomputeFlags(Matrix4 identity)
    {
        Matrix4 matrix = identity;

        int flags = identity.flags;

        // Starting from bit 8 alone makes extractScale read the fourth column whatever the old
        // bits were; bit 8 then survives only if that scale is near neither (1,1,1) nor (0,0,0).
        identity.flags = 8;
        Vector3 scale = new Vector3();
        extractScale(scale, matrix);
        if( Vector3.isNear(scale, Vector3.one(), 0.0001f) )
        {
            identity.flags &= ~8;
        }
        if( Vector3.isNear(scale, Vector3.zero(), 0.0001f) )
        {
            identity.flags &= ~8;
        }

        // Axes off the unit axes by more than 0.0001 are orthonormalized and marked rotated;
        // otherwise they are snapped exactly to the identity and bit 4 is cleared.
        if (!Vector3.isNear(
                new Vector3(identity.m00, identity.m01, identity.m02), Vector3.unitX(), 0.0001f) ||
            !Vector3.isNear(
                new Vector3(identity.m10, identity.m11, identity.m12), Vector3.unitY(), 0.0001f) ||
            !Vector3.isNear(
                new Vector3(identity.m20, identity.m21, identity.m22), Vector3.unitZ(), 0.0001f))
        {
            orthonormalize(identity);
            identity.flags |= 4;
        }
        else
        {
            identity.m00 = 1.0f; identity.m01 = 0.0f; identity.m02 = 0.0f;
            identity.m10 = 0.0f; identity.m11 = 1.0f; identity.m12 = 0.0f;
            identity.m20 = 0.0f; identity.m21 = 0.0f; identity.m22 = 1.0f;
            identity.flags &= ~4;
        }

        // Translation uses a far tighter tolerance than the axes, so almost any offset sets bit 2.
        if (!Vector3.isNear(identity.translation, Vector3.zero(), 0.000000001f) )
        {
            identity.flags |= 2;
        }

        // matrix and identity are the same object, so these three lines leave the newly computed
        // flags in place.
        int computedFlags = matrix.flags;
        matrix.flags = flags;
        identity.flags = computedFlags;

        // Example: fourth column (1,1,1), unit axes, translation (0,5,0); bit 8 is dropped, bit 4
        // cleared and bit 2 set, giving flags 2, and the column is zeroed here.
        if( (identity.flags & 8) == 0)
        {
            identity.m03 = 0.0f; identity.m13 = 0.0f; identity.m23 = 0.0f;
        }

    }

    /**
     * Multiplies only the 3x3 parts, with multiplied on the left; e.g. result.m01 is row 0 of
     * multiplied dotted with column 1 of multiply. Mask 0x3c tests bits 4, 8, 16 and 32: when only
     * multiplied has one, its 3x3 is copied, and when multiplied has none, multiply's 3x3 is
     * copied. Translation, the fourth column and m33 of result are left as they were, and its
     * flags only ever gain bit 4.
     */
    public static Matrix4 multiplyFast(
        Matrix4 result, Matrix4 multiplied, Matrix4 multiply, boolean memoryNotOverlapped
    )
    {
        if ((multiplied.flags & 0x3c) != 0)
        {
            if ((multiply.flags & 0x3c) != 0)
            {
                // result has to be a different object from both inputs, since entries such as
                // result.m00 are written before later rows read the same fields of the operands.
                result.m00 = multiplied.m00 * multiply.m00 + multiplied.m01 * multiply.m10 + multiply.m20 * multiplied.m02;
                result.m01 = multiply.m21 * multiplied.m02 + multiply.m01 * multiplied.m00 + multiply.m11 * multiplied.m01;
                result.m02 = multiplied.m00 * multiply.m02 + multiplied.m01 * multiply.m12 + multiplied.m02 * multiply.m22;

                result.m10 = multiplied.m12 * multiply.m20 + multiplied.m11 * multiply.m10 + multiplied.m10 * multiply.m00;
                result.m11 = multiplied.m11 * multiply.m11 + multiplied.m10 * multiply.m01 + multiplied.m12 * multiply.m21;
                result.m12 = multiplied.m11 * multiply.m12 + multiplied.m10 * multiply.m02 + multiplied.m12 * multiply.m22;

                result.m20 = multiply.m10 * multiplied.m21 + multiply.m00 * multiplied.m20 + multiply.m20 * multiplied.m22;
                result.m21 = multiply.m11 * multiplied.m21 + multiply.m01 * multiplied.m20 + multiply.m21 * multiplied.m22;
                result.m22 = multiplied.m22 * multiply.m22 + multiplied.m21 * multiply.m12 + multiplied.m20 * multiply.m02;

                if (((multiplied.flags | multiply.flags) & 4) != 0)
                {
                    result.flags |= 4;
                }
            }
            else
            {
                result.copyAffineFrom(multiplied);
            }
        }
        else
        {
            result.copyAffineFrom(multiply);
        }

        return result;
    }

    /**
     * Hands back the shared IDENTITY object itself, so a change made through it is seen by every
     * later caller.
     */
    static public Matrix4 identity() {
        return Matrix4.IDENTITY;
    }
}
