package com.ixbevia.ergospace

import android.Manifest
import android.content.pm.PackageManager
import android.opengl.GLSurfaceView
import android.view.View
import android.view.ViewGroup
import com.google.ar.core.ArDevice
import com.google.ar.core.Frame
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Plays Android's part for MainActivity: the activity lifecycle, the camera grant and the GL thread. */
class AppHost {
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val act: MainActivity get() = controller.get()
    lateinit var gl: GLSurfaceView
    lateinit var renderer: Renderer

    /** Creates, starts and resumes the activity, then answers its camera request as the system would. */
    fun launch(grant: Boolean = true): AppHost {
        controller.setup()
        shadowOf(act).lastRequestedPermission?.let { req ->
            if (grant) shadowOf(act.application).grantPermissions(Manifest.permission.CAMERA)
            act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                intArrayOf(if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        }
        gl = find(act.window.decorView)!!
        renderer = GLSurfaceView::class.java.getDeclaredField("mRenderer").apply { isAccessible = true }.get(gl) as Renderer
        renderer.onSurfaceCreated(null, null); renderer.onSurfaceChanged(null, gl.width, gl.height)
        return this
    }

    private fun find(v: View): GLSurfaceView? = v as? GLSurfaceView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /** Draws n frames 33 ms apart, the device handing over frame(i) for the i-th. */
    fun frames(n: Int, frame: (Int) -> Frame? = { ArDevice.frame }) = repeat(n) {
        ArDevice.frame = frame(it); renderer.onDrawFrame(null); ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS)
    }

    /** Clicks the button whose text starts with label. */
    fun click(label: String) = findButton(act.window.decorView, label)!!.performClick()

    private fun findButton(v: View, label: String): View? = if (v is android.widget.Button && v.text.startsWith(label)) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findButton(g.getChildAt(it), label) } }

    /** One of the activity's private views, by field name. */
    @Suppress("UNCHECKED_CAST")
    fun <T> field(name: String) = MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(act) as T
    val pill get() = field<android.widget.TextView>("pill").text.toString()
    val details get() = field<android.widget.TextView>("details").text.toString()
    val dashShown get() = field<View>("dash").visibility == View.VISIBLE
}
