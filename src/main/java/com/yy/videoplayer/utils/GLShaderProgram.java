package com.yy.videoplayer.utils;

import java.nio.Buffer;

public class GLShaderProgram {
    public void setProgram(String vertexShader, String fragmentShader) {
    }

    public void useProgram() {
    }

    public void setUniformTexture(String name, int unit, int texture, int target) {
    }

    public void setVertexAttribPointer(String name, int size, int type, boolean normalized, int stride, Buffer buffer) {
    }
}
