/*
 * Stand-in for the ARCore device SDK (no registry serves it). The device is played by ArDevice:
 * its caller (the start's runner or a test) says what the device is and what the camera sees, and
 * the session hands that on. By default it is an installed device that supports depth.
 */
package com.google.ar.core

import android.app.Activity
import android.content.Context
import com.google.ar.core.exceptions.UnavailableException

object ArDevice {
    @Volatile var installed = true
    @Volatile var depthSupported = true
    /** Number of coming Session.configure calls that fail. */
    @Volatile var configureFailures = 0
    /** Thrown by the Session constructor when set. */
    @Volatile var unavailable: UnavailableException? = null
    /** The latest camera frame, returned by Session.update. */
    @Volatile var frame: Frame? = null
    @Volatile var planes: List<Plane> = emptyList()

    fun reset() { installed = true; depthSupported = true; configureFailures = 0; unavailable = null
        frame = null; planes = emptyList() }
}

class ArCoreApk private constructor() {
    enum class InstallStatus { INSTALLED, INSTALL_REQUESTED }

    fun requestInstall(activity: Activity, userRequestedInstall: Boolean): InstallStatus =
        if (ArDevice.installed) InstallStatus.INSTALLED else InstallStatus.INSTALL_REQUESTED

    companion object {
        private val instance = ArCoreApk()
        @JvmStatic fun getInstance() = instance
    }
}

class Config(val session: Session) {
    enum class PlaneFindingMode { DISABLED, HORIZONTAL_AND_VERTICAL }
    enum class LightEstimationMode { DISABLED, AMBIENT_INTENSITY }
    enum class FocusMode { FIXED, AUTO }
    enum class DepthMode { DISABLED, AUTOMATIC }
    enum class InstantPlacementMode { DISABLED, LOCAL_Y_UP }
    enum class UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }

    var planeFindingMode = PlaneFindingMode.HORIZONTAL_AND_VERTICAL
    var lightEstimationMode = LightEstimationMode.AMBIENT_INTENSITY
    var focusMode = FocusMode.FIXED
    var depthMode = DepthMode.DISABLED
    var instantPlacementMode = InstantPlacementMode.DISABLED
    var updateMode = UpdateMode.BLOCKING
}

class Session(context: Context) {
    private var config: Config? = null
    @Volatile private var running = false

    init { ArDevice.unavailable?.let { throw it } }

    fun isDepthModeSupported(mode: Config.DepthMode) = mode == Config.DepthMode.DISABLED || ArDevice.depthSupported

    fun configure(cfg: Config) {
        if (ArDevice.configureFailures > 0) { ArDevice.configureFailures--; throw IllegalStateException("Configuration not supported") }
        require(cfg.depthMode == Config.DepthMode.DISABLED || ArDevice.depthSupported) { "Depth not supported" }
        config = cfg
    }

    fun resume() { running = true }
    fun pause() { running = false }
    fun close() { running = false }

    fun setCameraTextureName(name: Int) {}
    fun setDisplayGeometry(rotation: Int, width: Int, height: Int) {}

    fun update(): Frame {
        check(running) { "Session is paused" }
        val f = ArDevice.frame ?: throw IllegalStateException("No camera frame yet")
        f.depthEnabled = config?.depthMode == Config.DepthMode.AUTOMATIC
        return f
    }

    fun <T : Trackable> getAllTrackables(type: Class<T>): Collection<T> = ArDevice.planes.filter { type.isInstance(it) }.map { type.cast(it) }
}
