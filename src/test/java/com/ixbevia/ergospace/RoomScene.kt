package com.ixbevia.ergospace

import com.google.ar.core.Camera
import com.google.ar.core.CameraIntrinsics
import com.google.ar.core.DepthImage16
import com.google.ar.core.DepthPoint
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.LightEstimate
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * What the camera sees in a room: a floor of w x d inches at world height 0, and pieces, each
 * w x d x h inches at x, y inches from the left and top walls (plan y runs along world z). The
 * camera hangs above the middle of the room, looking straight down, high enough to see the floor
 * and the tops of the pieces, and sways a few centimetres as a held phone does.
 * Format: "144x120; 72x36x30@36,6; 30x30x40@100,70".
 */
class RoomScene(val w: Float, val d: Float, val pieces: List<FloatArray>) {
    private val m = 1 / 39.37f
    val height = ((max(w * m / 1.6f, d * m / 1.2f) + (pieces.maxOfOrNull { it[2] * m } ?: 0f)) * 1.05f).coerceAtMost(5.4f)
    val floor = Plane(Plane.Type.HORIZONTAL_UPWARD_FACING, Pose(floatArrayOf(w * m / 2, 0f, d * m / 2), floatArrayOf(0f, 0f, 0f, 1f)),
        floatArrayOf(-w * m / 2, -d * m / 2, w * m / 2, -d * m / 2, w * m / 2, d * m / 2, -w * m / 2, d * m / 2), w * m, d * m)
    /** Camera pose at frame n: a 6 cm circle every 39 frames (about 0.3 m/s). */
    fun pose(n: Int) = Pose(floatArrayOf(w * m / 2 + 0.06f * sin(n * 0.161f), height, d * m / 2 + 0.06f * cos(n * 0.161f)),
        floatArrayOf(-0.70710677f, 0f, 0f, 0.70710677f))
    val intrinsics = CameraIntrinsics(floatArrayOf(400f, 400f), floatArrayOf(320f, 240f), intArrayOf(640, 480))

    /** Axial depth in metres along the ray through depth pixel u, v, and the point hit; null when it leaves the room. */
    fun cast(pose: Pose, u: Float, v: Float): Pair<Float, FloatArray>? {
        val o = floatArrayOf(pose.tx(), pose.ty(), pose.tz())
        val dir = pose.rotateVector(floatArrayOf((u - 80f) / 100f, -(v - 60f) / 100f, -1f))
        var best = Float.MAX_VALUE
        if (dir[1] < 0) { val t = -o[1] / dir[1]; val x = o[0] + t * dir[0]; val z = o[2] + t * dir[2]
            if (x in 0f..w * m && z in 0f..d * m) best = t }
        for (p in pieces) {
            val lo = floatArrayOf(p[3] * m, 0f, p[4] * m); val hi = floatArrayOf((p[3] + p[0]) * m, p[2] * m, (p[4] + p[1]) * m)
            var t0 = 0f; var t1 = Float.MAX_VALUE
            for (a in 0..2) {
                if (dir[a] == 0f) { if (o[a] < lo[a] || o[a] > hi[a]) t0 = Float.MAX_VALUE; continue }
                val ta = (lo[a] - o[a]) / dir[a]; val tb = (hi[a] - o[a]) / dir[a]
                t0 = max(t0, min(ta, tb)); t1 = min(t1, max(ta, tb))
            }
            if (t0 <= t1 && t0 < best) best = t0
        }
        return if (best == Float.MAX_VALUE) null else best to FloatArray(3) { o[it] + best * dir[it] }
    }

    /** 160 x 120 depth image in millimetres. */
    fun depth(pose: Pose) = DepthImage16(160, 120, ShortArray(160 * 120) { i ->
        cast(pose, (i % 160).toFloat(), (i / 160).toFloat())?.let { (it.first * 1000).roundToInt().toShort() } ?: 0 })

    /** The hit under the reticle: the floor plane or, on a piece, a depth point. */
    fun reticleHit(pose: Pose): HitResult? = cast(pose, 80f, 60f)?.let { (t, p) ->
        HitResult(Pose(p, floatArrayOf(0f, 0f, 0f, 1f)), t, if (p[1] < 0.001f) floor else DepthPoint()) }

    fun frame(n: Int = 0, withDepth: Boolean = true) = pose(n).let { p -> Frame(Camera(p, intrinsics),
        LightEstimate(LightEstimate.State.VALID, 0.8f), listOfNotNull(reticleHit(p)), depth = if (withDepth) depth(p) else null) }

    companion object {
        const val DEFAULT = "144x120; 72x36x30@36,6; 30x30x40@100,70"

        fun parse(s: String): RoomScene {
            val parts = s.split(";").map { it.trim() }.filter { it.isNotEmpty() }
            val (w, d) = parts[0].split("x").map { it.trim().toFloat() }
            return RoomScene(w, d, parts.drop(1).map { p ->
                val (size, at) = p.split("@")
                (size.split("x") + at.split(",")).map { it.trim().toFloat() }.toFloatArray()
            })
        }
    }
}
