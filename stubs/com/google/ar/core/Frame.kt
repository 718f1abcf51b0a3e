/*
 * Stand-in for the ARCore device SDK (no registry serves it): one camera frame, as its caller (the
 * device side, ArDevice) hands it over: the camera, the light estimate, the hits under the reticle,
 * the instant-placement hit and the 16-bit depth image.
 */
package com.google.ar.core

import android.media.Image
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class Frame(val camera: Camera, val lightEstimate: LightEstimate = LightEstimate(LightEstimate.State.NOT_VALID, 0f),
            private val hits: List<HitResult> = emptyList(), private val instantHits: List<HitResult> = emptyList(),
            private val depth: DepthImage16? = null) {
    /** Set by Session.update from the session's depth mode. */
    @Volatile internal var depthEnabled = false

    fun hitTest(x: Float, y: Float): List<HitResult> = hits
    fun hitTestInstantPlacement(x: Float, y: Float, approximateDistanceMeters: Float): List<HitResult> = instantHits

    /** A fresh image per call, so each caller may close its own. */
    fun acquireDepthImage16Bits(): Image {
        check(depthEnabled) { "Depth mode is not enabled" }
        return depth?.copy() ?: throw IllegalStateException("No depth image yet")
    }

    /** Fills texture coordinates for the given device coordinates, for a display in its natural rotation. */
    fun transformCoordinates2d(from: Coordinates2d, input: FloatBuffer, to: Coordinates2d, output: FloatBuffer) {
        require(from == Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES && to == Coordinates2d.TEXTURE_NORMALIZED)
        while (input.remaining() >= 2) { output.put((input.get() + 1) / 2); output.put((1 - input.get()) / 2) }
    }
}

enum class Coordinates2d { OPENGL_NORMALIZED_DEVICE_COORDINATES, TEXTURE_NORMALIZED }

class LightEstimate(val state: State, val pixelIntensity: Float) {
    enum class State { NOT_VALID, VALID }
}

/** focalLength and principalPoint in pixels of an image of imageDimensions (width, height). */
class CameraIntrinsics(val focalLength: FloatArray, val principalPoint: FloatArray, val imageDimensions: IntArray)

class Camera(val pose: Pose, val imageIntrinsics: CameraIntrinsics,
             val trackingState: TrackingState = TrackingState.TRACKING,
             val trackingFailureReason: TrackingFailureReason = TrackingFailureReason.NONE) {
    fun getViewMatrix(m: FloatArray, offset: Int) = pose.inverse().toMatrix(m, offset)

    /** OpenGL projection of the pinhole camera that the intrinsics describe. */
    fun getProjectionMatrix(m: FloatArray, offset: Int, near: Float, far: Float) {
        val w = imageIntrinsics.imageDimensions[0].toFloat(); val h = imageIntrinsics.imageDimensions[1].toFloat()
        val p = FloatArray(16)
        p[0] = 2 * imageIntrinsics.focalLength[0] / w; p[5] = 2 * imageIntrinsics.focalLength[1] / h
        p[8] = 1 - 2 * imageIntrinsics.principalPoint[0] / w; p[9] = 2 * imageIntrinsics.principalPoint[1] / h - 1
        p[10] = -(far + near) / (far - near); p[11] = -1f; p[14] = -2 * far * near / (far - near)
        p.copyInto(m, offset)
    }
}

/**
 * 16-bit depth image: one plane of little-endian samples, each a distance in millimetres (0 where
 * there is none), addressed by rowStride and a pixel stride of 2. As on a device, the plane's
 * buffer comes in ByteBuffer's default big-endian order.
 */
class DepthImage16(private val w: Int, private val h: Int, private val samples: ShortArray, private val stride: Int = w * 2) : Image() {
    private var closed = false
    private val plane = object : Image.Plane() {
        private val buf = ByteBuffer.allocateDirect(stride * h).order(ByteOrder.LITTLE_ENDIAN).also { b ->
            for (v in 0 until h) for (u in 0 until w) b.putShort(v * stride + u * 2, samples[v * w + u]) }
        override fun getRowStride() = stride
        override fun getPixelStride() = 2
        override fun getBuffer(): ByteBuffer = buf.duplicate()
    }

    fun copy() = DepthImage16(w, h, samples, stride)
    override fun getFormat() = 0x44363159 // DEPTH16
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Image.Plane> { check(!closed) { "Image is closed" }; return arrayOf(plane) }
    override fun close() { closed = true }
}
