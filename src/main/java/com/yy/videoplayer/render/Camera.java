package com.yy.videoplayer.render;

public class Camera {
    public Camera(float top, float bottom, float near, float far, float eyeZ) {
    }

    public void sharpFocusing(float left, float right) {
    }

    public void setUp() {
    }

    public void pressShutter(int matrixHandle) {
    }
}
