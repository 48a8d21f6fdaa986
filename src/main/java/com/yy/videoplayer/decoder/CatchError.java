/*
 * Checks for GL errors under an operation's name by handing the check to GLUtil.
 */
package com.yy.videoplayer.decoder;

import com.yy.videoplayer.utils.GLUtil;

public class CatchError {
    public static void catchError(String op) {
        GLUtil.checkGlError(op);
    }
}
