package com.yy.videoplayer.vr;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.yy.videoplayer.decoder.gles_decoder.Texture2dProgram;
import com.yy.videoplayer.utils.YMFLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a 360-degree YUV frame on the inside of a sphere, seen from its centre through a
 * perspective camera with the viewport's aspect. The camera looks straight ahead; there is no
 * sensor control.
 */
public class VRLibrary {
    private static final String TAG = "VRLibrary";

    /**
     * 32 stacks x 64 slices x 6 vertices gives 12288 vertices, with 36864 position floats and
     * 24576 texture floats.
     */
    private static final int STACKS = 32;
    private static final int SLICES = 64;
    private static final float FOVY = 75.0f;

    private Texture2dProgram mProgram;
    private FloatBuffer mVertexBuffer;
    private FloatBuffer mTexBuffer;
    private int mVertexCount;
    /**
     * Starts at 1 so the aspect 1 / 1 can be computed before the first updateViewport.
     */
    private int mWidth = 1;
    private int mHeight = 1;
    private final float[] mProjectionMatrix = new float[16];
    private final float[] mViewMatrix = new float[16];
    private final float[] mMvpMatrix = new float[16];

    /**
     * The context is not kept.
     */
    public VRLibrary(Context context) {
    }

    /**
     * Builds the sphere and its program; needs a current EGL context. The sensor flag is logged
     * only.
     */
    public void initLibrary(boolean sensorEnabled) {
        YMFLog.info(TAG, "initLibrary sensorEnabled " + sensorEnabled);
        mProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_YUV);
        buildSphere();
        // The eye sits at the sphere's centre, looking down -z with +y up.
        Matrix.setLookAtM(mViewMatrix, 0, 0f, 0f, 0f, 0f, 0f, -1f, 0f, 1f, 0f);
        updateProjection();
    }

    /**
     * texture is not used: the picture is in the three planes. texMatrix maps the sphere's
     * texture coordinates, (0,0) at the bottom left of the picture, into the planes.
     */
    public void drawFrame(int texture, float[] texMatrix, int textureY, int textureU, int textureV) {
        // The viewport is reset to the whole stored size on every frame.
        GLES20.glViewport(0, 0, mWidth, mHeight);
        // There is no model matrix: the sphere is drawn as built, projection times view.
        Matrix.multiplyMM(mMvpMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);
        // Three position floats a vertex, and separate triangles rather than a strip.
        mProgram.draw(mMvpMatrix, mVertexBuffer, 3, mVertexCount, GLES20.GL_TRIANGLES,
                mTexBuffer, texMatrix, textureY, textureU, textureV);
    }

    public void updateViewport(int width, int height) {
        mWidth = width;
        mHeight = height;
        updateProjection();
    }

    /**
     * Only the GL program is freed; the vertex buffers live on the Java side.
     */
    public void destroyLibrary() {
        if (mProgram != null) {
            mProgram.release();
            mProgram = null;
        }
    }

    private void updateProjection() {
        // The unit sphere seen from its centre lies between the near plane 0.1 and the far plane
        // 100, so it is never clipped.
        Matrix.perspectiveM(mProjectionMatrix, 0, FOVY, (float) mWidth / mHeight, 0.1f, 100.0f);
    }

    /**
     * A unit sphere as triangles; longitude runs along the picture's width, latitude along its
     * height, the picture's top at the north pole.
     */
    private void buildSphere() {
        // Two triangles for each stack-slice cell.
        mVertexCount = STACKS * SLICES * 6;
        float[] vertices = new float[mVertexCount * 3];
        float[] texCoords = new float[mVertexCount * 2];
        int v = 0;
        int t = 0;
        for (int stack = 0; stack < STACKS; stack++) {
            for (int slice = 0; slice < SLICES; slice++) {
                // Corners are (stack, slice) pairs, two triangles sharing the diagonal from (stack
                // + 1, slice) to (stack, slice + 1).
                int[][] corners = {
                        {stack, slice}, {stack + 1, slice}, {stack, slice + 1},
                        {stack, slice + 1}, {stack + 1, slice}, {stack + 1, slice + 1}
                };
                for (int[] corner : corners) {
                    // s goes once round from longitude -180; tc runs from 0 at the south pole
                    // to 1 at the north pole.
                    float s = (float) corner[1] / SLICES;
                    float tc = (float) corner[0] / STACKS;
                    // s = 0 gives longitude -pi and s = 1 gives pi. tc = 0 gives latitude -pi/2,
                    // the south pole.
                    double longitude = (s - 0.5) * 2 * Math.PI;
                    double latitude = (tc - 0.5) * Math.PI;
                    // s = 0.5 and tc = 0.5 give (0, 0, -1), straight ahead of the eye, so the
                    // picture's centre faces the viewer.
                    vertices[v++] = (float) (Math.cos(latitude) * Math.sin(longitude));
                    vertices[v++] = (float) Math.sin(latitude);
                    vertices[v++] = (float) (-Math.cos(latitude) * Math.cos(longitude));
                    texCoords[t++] = s;
                    texCoords[t++] = tc;
                }
            }
        }
        mVertexBuffer = floatBuffer(vertices);
        mTexBuffer = floatBuffer(texCoords);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // GL reads the floats in the platform's byte order, 4 bytes each.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewound so GL reads from the first vertex.
        buffer.put(values).position(0);
        return buffer;
    }
}
