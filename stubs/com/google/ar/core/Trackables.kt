/*
 * Stand-in for the ARCore device SDK (no registry serves it): the things a hit test can land on,
 * and the hit results themselves. The caller of the stand-in builds them from what the camera sees.
 */
package com.google.ar.core

enum class TrackingState { TRACKING, PAUSED }

enum class TrackingFailureReason { NONE, INSUFFICIENT_LIGHT, EXCESSIVE_MOTION, INSUFFICIENT_FEATURES }

interface Trackable { val trackingState: TrackingState }

class HitResult(val hitPose: Pose, val distance: Float, val trackable: Trackable) {
    fun createAnchor() = Anchor(hitPose)
}

/**
 * A tracked flat surface. polygon holds x,z pairs in the plane's local space around centerPose;
 * extentX and extentZ are the sides of its bounding rectangle.
 */
class Plane(val type: Type, val centerPose: Pose, polygon: FloatArray, val extentX: Float, val extentZ: Float,
            override var trackingState: TrackingState = TrackingState.TRACKING) : Trackable {
    enum class Type { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL }

    private val corners = polygon.copyOf()
    val polygon: java.nio.FloatBuffer get() = java.nio.FloatBuffer.wrap(corners.copyOf())

    private fun local(p: Pose) = centerPose.inverse().transformPoint(floatArrayOf(p.tx(), p.ty(), p.tz()))

    /** Even-odd ray cast of the pose's local x,z against the polygon. */
    fun isPoseInPolygon(p: Pose): Boolean {
        val l = local(p); var inside = false; val n = corners.size / 2
        var j = n - 1
        for (i in 0 until n) {
            val xi = corners[2 * i]; val zi = corners[2 * i + 1]; val xj = corners[2 * j]; val zj = corners[2 * j + 1]
            if ((zi > l[2]) != (zj > l[2]) && l[0] < (xj - xi) * (l[2] - zi) / (zj - zi) + xi) inside = !inside
            j = i
        }
        return inside
    }

    fun isPoseInExtents(p: Pose): Boolean = local(p).let { kotlin.math.abs(it[0]) <= extentX / 2 && kotlin.math.abs(it[2]) <= extentZ / 2 }
}

/** A feature point; ESTIMATED_SURFACE_NORMAL when the device could tell the surface's direction. */
class Point(val orientationMode: OrientationMode, override val trackingState: TrackingState = TrackingState.TRACKING) : Trackable {
    enum class OrientationMode { INITIALIZED_TO_IDENTITY, ESTIMATED_SURFACE_NORMAL }
}

/** A point found in the depth image. */
class DepthPoint(override val trackingState: TrackingState = TrackingState.TRACKING) : Trackable

/** A provisional hit at an assumed distance, until the device tracks it fully. */
class InstantPlacementPoint(val trackingMethod: TrackingMethod, override val trackingState: TrackingState = TrackingState.TRACKING) : Trackable {
    enum class TrackingMethod { SCREENSPACE_WITH_APPROXIMATE_DISTANCE, FULL_TRACKING }
}
