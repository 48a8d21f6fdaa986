package com.yy.videoplayer.decoder.gles_decoder;

public class Texture2dProgram {
    public enum ProgramType {
        TEXTURE_YUV
    }

    public Texture2dProgram(ProgramType programType) {
    }
}
