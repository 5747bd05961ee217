package de.norrenor.cardboard.gl;

/**
 * 4x4 float matrix with fields named M<row><column>; get() writes it out column major.
 */
public class Matrix4f {

    /**
     * The first element of the first row.
     */
    float M00;
    /**
     * The second element of the first row.
     */
    float M01;
    /**
     * The third element of the first row.
     */
    float M02;
    /**
     * The fourth element of the first row.
     */
    float M03;
    /**
     * The first element of the second row.
     */
    float M10;
    /**
     * The second element of the second row.
     */
    float M11;
    /**
     * The third element of the second row.
     */
    float M12;
    /**
     * The fourth element of the second row.
     */
    float M13;
    /**
     * The first element of the third row.
     */
    float M20;
    /**
     * The second element of the third row.
     */
    float M21;
    /**
     * The third element of the third row.
     */
    float M22;
    /**
     * The fourth element of the third row.
     */
    float M23;
    /**
     * The first element of the fourth row.
     */
    float M30;
    /**
     * The second element of the fourth row.
     */
    float M31;
    /**
     * The third element of the fourth row.
     */
    float M32;
    /**
     * The fourth element of the fourth row.
     */
    float M33;

    /**
     * Create a new identity matrix.
     */
    public Matrix4f() {
        setIdentity();
    }
    
    /**
     * Load a float array from this matrix.  Order is column major.
     *
     * @param m the float array to load data into.
     */
    void get(float[] m) {
        // Transposes the row-named fields, so M03, M13 and M23 land in m[12], m[13] and m[14]; m
        // must hold at least 16 floats.
        m[0] = M00;
        m[1] = M10;
        m[2] = M20;
        m[3] = M30;
        m[4] = M01;
        m[5] = M11;
        m[6] = M21;
        m[7] = M31;
        m[8] = M02;
        m[9] = M12;
        m[10] = M22;
        m[11] = M32;
        m[12] = M03;
        m[13] = M13;
        m[14] = M23;
        m[15] = M33;
    }

    /**
     * Set the value of this matrix to all zeros.
     */
    void setZero() {
    	M33=0;
        M32=0;
        M31=0;
        M30=0;
        M23=0;
        M22=0;
        M21=0;
        M20=0;
        M13=0;
        M12=0;
        M11=0;
        M10=0;
        M03=0;
        M02=0;
        M01=0;
        M00=0;
    }
    
    /**
     * Set the value of this matrix to an identity matrix.
     */
    void setIdentity() {
        // Clearing first leaves only the diagonal nonzero.
        setZero();
        
        M33 = 1.0f;
        M22 = 1.0f;
        M11 = 1.0f;
        M00 = 1.0f;
    }

    /**
     * Set this matrix to the rotation represented by the given quaternion.
     * The quaternion does not need to be normalized.
     *
     * @param q1 the rotation quaternion
     */
    void setRotation(Quat4f q1) {
        float normDot, fFactor;
        float fXX, fYY, fZZ,
        fX2, fY2, fZ2;
        float fXY, fYZ, fZX;
        float fWX, fWY, fWZ;

        // Scaling by 2/|q|² is what lets an unnormalized quaternion work. A zero quaternion gives
        // factor 0, so every product below is 0 and the result is the identity.
        normDot = q1.x*q1.x + q1.y*q1.y + q1.z*q1.z+ q1.w*q1.w;
        fFactor = (normDot > 0.0f) ? 2.0f / normDot : 0.0f;

        fX2 = q1.x * fFactor;  fY2 = q1.y * fFactor;  fZ2 = q1.z * fFactor;
        fWX = q1.w * fX2;    fWY = q1.w * fY2;    fWZ = q1.w * fZ2;
        fXY = q1.x * fY2;    fYZ = q1.y * fZ2;    fZX = q1.x * fZ2;
        // fXX, fYY and fZZ are the scaled squares of x, y and z. Example: q = (0,0,1,1) gives
        // normDot 2 and factor 1, so M00 = M11 = 0, M01 = -1 and M10 = 1, a quarter turn about z.
        fXX = q1.x * fX2;  fYY = q1.y * fY2;  fZZ = q1.z * fZ2;

        M00 = 1.0f - (fYY + fZZ);
        M01 = fXY - fWZ;
        M02 = fZX + fWY;
        // The translation column and bottom row are reset, so the result never keeps earlier
        // contents.
        M03 = 0.0f;

        M10 = fXY + fWZ;
        M11 = 1.0f - (fXX + fZZ);
        M12 = fYZ - fWX;
        M13 = 0.0f;

        M20 = fZX - fWY;
        M21 = fYZ + fWX;
        M22 = 1.0f - (fXX + fYY);
        M23 = 0.0f;

        M30 = 0.0f;
        M31 = 0.0f;
        M32 = 0.0f;
        M33 = 1.0f;
    }

    /**
     * Field-by-field copy; passing this itself changes nothing.
     */
    public final void set(Matrix4f m1){
        M00 = m1.M00;
        M01 = m1.M01;
        M02 = m1.M02;
        M03 = m1.M03;
        M10 = m1.M10;
        M11 = m1.M11;
        M12 = m1.M12;
        M13 = m1.M13;
        M20 = m1.M20;
        M21 = m1.M21;
        M22 = m1.M22;
        M23 = m1.M23;
        M30 = m1.M30;
        M31 = m1.M31;
        M32 = m1.M32;
        M33 = m1.M33;
    }
    
    
    /**
     * Sets this to m1 * m2 with m1 on the left. All 16 sums are evaluated before set() assigns, so
     * this may also be m1 or m2.
     */
    public final void mul(Matrix4f m1, Matrix4f m2){
        set(m1.M00*m2.M00 + m1.M01*m2.M10 +
                    m1.M02*m2.M20 + m1.M03*m2.M30,
                  m1.M00*m2.M01 + m1.M01*m2.M11 +
                    m1.M02*m2.M21 + m1.M03*m2.M31,
                  m1.M00*m2.M02 + m1.M01*m2.M12 +
                    m1.M02*m2.M22 + m1.M03*m2.M32,
                  m1.M00*m2.M03 + m1.M01*m2.M13 +
                    m1.M02*m2.M23 + m1.M03*m2.M33,
                  m1.M10*m2.M00 + m1.M11*m2.M10 +
                    m1.M12*m2.M20 + m1.M13*m2.M30,
                  m1.M10*m2.M01 + m1.M11*m2.M11 +
                    m1.M12*m2.M21 + m1.M13*m2.M31,
                  m1.M10*m2.M02 + m1.M11*m2.M12 +
                    m1.M12*m2.M22 + m1.M13*m2.M32,
                  m1.M10*m2.M03 + m1.M11*m2.M13 +
                    m1.M12*m2.M23 + m1.M13*m2.M33,
                  m1.M20*m2.M00 + m1.M21*m2.M10 +
                    m1.M22*m2.M20 + m1.M23*m2.M30,
                  m1.M20*m2.M01 + m1.M21*m2.M11 +
                    m1.M22*m2.M21 + m1.M23*m2.M31,
                  m1.M20*m2.M02 + m1.M21*m2.M12 +
                    m1.M22*m2.M22 + m1.M23*m2.M32,
                  m1.M20*m2.M03 + m1.M21*m2.M13 +
                    m1.M22*m2.M23 + m1.M23*m2.M33,
                  m1.M30*m2.M00 + m1.M31*m2.M10 +
                    m1.M32*m2.M20 + m1.M33*m2.M30,
                  m1.M30*m2.M01 + m1.M31*m2.M11 +
                    m1.M32*m2.M21 + m1.M33*m2.M31,
                  m1.M30*m2.M02 + m1.M31*m2.M12 +
                    m1.M32*m2.M22 + m1.M33*m2.M32,
                  m1.M30*m2.M03 + m1.M31*m2.M13 +
                    m1.M32*m2.M23 + m1.M33*m2.M33);
    }    

    private void set(float m00, float m01, float m02, float m03,
            float m10, float m11, float m12, float m13,
            float m20, float m21, float m22, float m23,
            float m30, float m31, float m32, float m33) {
         M00 = m00;  M01 = m01;  M02 = m02;  M03 = m03;
         M10 = m10;  M11 = m11;  M12 = m12;  M13 = m13;
         M20 = m20;  M21 = m21;  M22 = m22;  M23 = m23;
         M30 = m30;  M31 = m31;  M32 = m32;  M33 = m33;
    }
}
