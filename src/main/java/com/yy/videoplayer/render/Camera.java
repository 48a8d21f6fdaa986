package com.yy.videoplayer.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * A fixed eye looking down the -z axis through a frustum whose near plane spans left..right and
 * bottom..top: a monitor lying on the near plane with those bounds fills the viewport.
 */
public class Camera {
    private float mTop;
    private float mBottom;
    private float mNear;
    private float mFar;
    private float mEyeZ;
    private float mLeft;
    private float mRight;

    private float[] mProjection = new float[16];
    private float[] mView = new float[16];
    float[] mViewProjection = new float[16];

    /**
     * eyeZ is where the world's origin lies along the eye's view axis: with near 1 and eyeZ -1 the
     * eye stands at z = 1 and the plane z = 0 is the near plane. Left and right start as bottom and
     * top until sharpFocusing sets them.
     */
    public Camera(float top, float bottom, float near, float far, float eyeZ) {
        mTop = top;
        mBottom = bottom;
        mNear = near;
        mFar = far;
        mEyeZ = eyeZ;
        // Until sharpFocusing runs, the horizontal bounds equal the vertical ones.
        mLeft = bottom;
        mRight = top;
    }

    public void sharpFocusing(float left, float right) {
        mLeft = left;
        mRight = right;
        setUp();
    }

    /**
     * This or sharpFocusing must run before pressShutter, or mViewProjection is still all zeros.
     */
    public void setUp() {
        Matrix.frustumM(mProjection, 0, mLeft, mRight, mBottom, mTop, mNear, mFar);
        Matrix.setIdentityM(mView, 0);
        // Shifts the world by eyeZ along z. With eyeZ -1, the point z = 0 lands at -1, on the near
        // plane when near is 1.
        Matrix.translateM(mView, 0, 0.0f, 0.0f, mEyeZ);
        // Projection times view, so the view transform is applied to a point first.
        Matrix.multiplyMM(mViewProjection, 0, mProjection, 0, mView, 0);
    }

    /**
     * Loads the view-projection matrix into the current program's uniform.
     */
    public void pressShutter(int matrixHandle) {
        // Sets the uniform of the program currently in use, so that program must already be in
        // use.
        GLES20.glUniformMatrix4fv(matrixHandle, 1, false, mViewProjection, 0);
    }
}
