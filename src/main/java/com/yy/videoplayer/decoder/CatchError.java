package com.yy.videoplayer.decoder;

public class CatchError {
    public static void catchError(String op) {
    }
}
