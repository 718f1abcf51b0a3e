/*
 * Stand-in for the ARCore device SDK (no registry serves it): a pose is a translation in metres
 * and a rotation quaternion (x, y, z, w), with the arithmetic that the app and the stand-in use.
 */
package com.google.ar.core

class Pose(private val translation: FloatArray, private val rotation: FloatArray) {
    fun tx() = translation[0]
    fun ty() = translation[1]
    fun tz() = translation[2]

    /** Rotates v by the quaternion: v + 2w(q x v) + 2 q x (q x v). */
    fun rotateVector(v: FloatArray): FloatArray {
        val (x, y, z, w) = rotation
        val cx = y * v[2] - z * v[1]; val cy = z * v[0] - x * v[2]; val cz = x * v[1] - y * v[0]
        val ccx = y * cz - z * cy; val ccy = z * cx - x * cz; val ccz = x * cy - y * cx
        return floatArrayOf(v[0] + 2 * (w * cx + ccx), v[1] + 2 * (w * cy + ccy), v[2] + 2 * (w * cz + ccz))
    }

    /** Moves a point from this pose's local space to the space the pose lives in. */
    fun transformPoint(p: FloatArray): FloatArray =
        rotateVector(p).let { floatArrayOf(it[0] + translation[0], it[1] + translation[1], it[2] + translation[2]) }

    fun inverse(): Pose {
        val conj = Pose(floatArrayOf(0f, 0f, 0f), floatArrayOf(-rotation[0], -rotation[1], -rotation[2], rotation[3]))
        val t = conj.rotateVector(translation)
        return Pose(floatArrayOf(-t[0], -t[1], -t[2]), conj.rotation)
    }

    /** Column-major 4x4 matrix of this pose. */
    fun toMatrix(m: FloatArray, offset: Int) {
        val (x, y, z, w) = rotation
        val r = floatArrayOf(
            1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0f,
            2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0f,
            2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0f,
            translation[0], translation[1], translation[2], 1f)
        r.copyInto(m, offset)
    }
}

/** A fixed point in the world, made by HitResult.createAnchor. */
class Anchor(val pose: Pose) {
    fun detach() {}
}
