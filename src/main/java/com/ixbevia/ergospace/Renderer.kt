/*
 * Draws each AR frame: it updates the ARCore session, fills the screen with the camera image
 * through an external texture, then draws the activity's pins in world space with the camera's
 * view-projection matrix. onSurfaceCreated must run first to create the texture and the two
 * programs, and onSurfaceChanged supplies the size passed to the session. Each frame is handed to
 * the activity's onFrame and processPending before drawing, and the matrix is shared through
 * viewProj. A missing camera shows a toast; any other exception silently ends that frame after
 * the clear.
 */
package com.ixbevia.ergospace

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.util.Log
import com.google.ar.core.Coordinates2d
import com.google.ar.core.exceptions.CameraNotAvailableException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class Renderer(val act: MainActivity) : GLSurfaceView.Renderer {
    private var bgTex = 0; private var bgProg = 0; private var lineProg = 0
    /**
     * texSet records which texture name the session was given, so setCameraTextureName runs only
     * when bgTex differs, for example after the surface is recreated.
     */
    private var w = 0; private var h = 0; private var texSet = -1

    /**
     * Full-screen quad corners in normalized device coordinates, ordered for a triangle strip.
     */
    private val quad: FloatBuffer = floatBuf(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
    /**
     * Refilled every frame by transformCoordinates2d to match the camera image's orientation.
     */
    private val texCoords: FloatBuffer = floatBuf(FloatArray(8))

    override fun onSurfaceCreated(gl: GL10?, cfg: EGLConfig?) {
        GLES20.glClearColor(0.04f, 0.05f, 0.06f, 1f)
        val t = IntArray(1); GLES20.glGenTextures(1, t, 0); bgTex = t[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, bgTex)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        bgProg = program(
            "attribute vec4 aPos;attribute vec2 aTex;varying vec2 vTex;void main(){gl_Position=aPos;vTex=aTex;}",
            "#extension GL_OES_EGL_image_external : require\nprecision mediump float;varying vec2 vTex;uniform samplerExternalOES uTex;void main(){gl_FragColor=texture2D(uTex,vTex);}")
        // Shared by the points and the lines. gl_PointSize sets the pin dots to 26 pixels.
        lineProg = program(
            "attribute vec3 aPos;uniform mat4 uMvp;void main(){gl_Position=uMvp*vec4(aPos,1.0);gl_PointSize=26.0;}",
            "precision mediump float;uniform vec4 uColor;void main(){gl_FragColor=uColor;}")
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        w = width; h = height; GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        // Without a session, only the clear is shown.
        val s = act.session ?: return
        try {
            if (texSet != bgTex) { s.setCameraTextureName(bgTex); texSet = bgTex }
            // Set every frame so rotation and size changes reach ARCore before update().
            s.setDisplayGeometry(act.windowManager.defaultDisplay.rotation, w, h)
            val frame = s.update()
            act.onFrame(frame)
            act.processPending(frame)

            // camera background
            GLES20.glDisable(GLES20.GL_DEPTH_TEST)
            // Resets both buffers' positions, and the texCoords limit, before ARCore reads the
            // quad and writes the four texture pairs.
            quad.rewind(); texCoords.clear()
            frame.transformCoordinates2d(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, quad,
                Coordinates2d.TEXTURE_NORMALIZED, texCoords)
            GLES20.glUseProgram(bgProg)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, bgTex)
            val aPos = GLES20.glGetAttribLocation(bgProg, "aPos")
            val aTex = GLES20.glGetAttribLocation(bgProg, "aTex")
            GLES20.glEnableVertexAttribArray(aPos)
            quad.position(0); GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad)
            GLES20.glEnableVertexAttribArray(aTex)
            texCoords.position(0); GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 0, texCoords)
            GLES20.glUniform1i(GLES20.glGetUniformLocation(bgProg, "uTex"), 0)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GLES20.glDisableVertexAttribArray(aPos); GLES20.glDisableVertexAttribArray(aTex)

            // 3D AR geometry
            val view = FloatArray(16); val proj = FloatArray(16); val vp = FloatArray(16)
            frame.camera.getViewMatrix(view, 0)
            // Near and far planes of 0.05 and 100, in ARCore's metre units.
            frame.camera.getProjectionMatrix(proj, 0, 0.05f, 100f)
            // vp = proj × view. Pin poses are already in world space, so no model matrix is
            // applied.
            Matrix.multiplyMM(vp, 0, proj, 0, view, 0)
            act.viewProj = vp

            GLES20.glEnable(GLES20.GL_DEPTH_TEST)
            GLES20.glUseProgram(lineProg)
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(lineProg, "uMvp"), 1, false, vp, 0)
            val uC = GLES20.glGetUniformLocation(lineProg, "uColor")
            val aP = GLES20.glGetAttribLocation(lineProg, "aPos")
            GLES20.glEnableVertexAttribArray(aP)

            // pins as red dots
            val pts = act.pins.map { it.pose }.flatMap { listOf(it.tx(), it.ty(), it.tz()) }.toFloatArray()
            draw(uC, aP, pts, GLES20.GL_POINTS, 0.937f, 0.267f, 0.267f)
            // Only the last two pins are joined by a line.
            if (act.pins.size >= 2) {
                val a = act.pins[act.pins.size - 2].pose
                val b = act.pins[act.pins.size - 1].pose
                draw(uC, aP, floatArrayOf(a.tx(), a.ty(), a.tz(), b.tx(), b.ty(), b.tz()),
                    GLES20.GL_LINES, 0.937f, 0.267f, 0.267f)
            }
            val fp = act.firstPin
            val live = act.livePose
            // Drawn every frame while both exist, so the white segment follows the live pose.
            if (fp != null && live != null) {
                draw(uC, aP, floatArrayOf(fp.pose.tx(), fp.pose.ty(), fp.pose.tz(),
                    live.tx(), live.ty(), live.tz()), GLES20.GL_LINES, 1f, 1f, 1f)
            }
            GLES20.glDisableVertexAttribArray(aP)
        } catch (e: CameraNotAvailableException) {
            act.toast("Camera not available")
        } catch (_: Exception) { }
    }

    /**
     * Allocates a new buffer per call and draws pts.size / 3 vertices at full opacity; an empty
     * array draws nothing.
     */
    private fun draw(uC: Int, aP: Int, pts: FloatArray, mode: Int, r: Float, g: Float, b: Float) {
        if (pts.isEmpty()) return
        val buf = floatBuf(pts)
        GLES20.glUniform4f(uC, r, g, b, 1f)
        GLES20.glVertexAttribPointer(aP, 3, GLES20.GL_FLOAT, false, 0, buf)
        GLES20.glDrawArrays(mode, 0, pts.size / 3)
    }

    fun floatBuf(a: FloatArray): FloatBuffer {
        // GL vertex pointers read from direct, native-order buffers, at 4 bytes per float.
        val b = ByteBuffer.allocateDirect(a.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        b.put(a); b.position(0); return b
    }

    fun shader(type: Int, src: String): Int {
        val id = GLES20.glCreateShader(type)
        GLES20.glShaderSource(id, src); GLES20.glCompileShader(id)
        val st = IntArray(1); GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, st, 0)
        // Logs the compiler message and returns 0 when compilation fails.
        if (st[0] == 0) { Log.e("ErgoSpace", "shader: " + GLES20.glGetShaderInfoLog(id)); GLES20.glDeleteShader(id); return 0 }
        return id
    }

    fun program(vs: String, fs: String): Int {
        val p = GLES20.glCreateProgram()
        GLES20.glAttachShader(p, shader(GLES20.GL_VERTEX_SHADER, vs))
        GLES20.glAttachShader(p, shader(GLES20.GL_FRAGMENT_SHADER, fs))
        GLES20.glLinkProgram(p); return p
    }
}
