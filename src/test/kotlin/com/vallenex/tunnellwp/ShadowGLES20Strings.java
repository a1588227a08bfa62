package com.vallenex.tunnellwp;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Robolectric's GLES20 plus the strings that Rajawali reads when its surface is created; all other
 * GL calls stay no-ops, as there is no GPU here.
 */
@Implements(GLES20.class)
public class ShadowGLES20Strings extends ShadowGLES20 {
    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_VERSION ? "OpenGL ES 2.0" : "";
    }
}
