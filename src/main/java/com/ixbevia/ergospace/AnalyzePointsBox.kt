/*
 * Holds a min/max extent on x and z plus height h and count n.
 */
package com.ixbevia.ergospace

data class AnalyzePointsBox(
    val mnx: Float,
    val mnz: Float,
    val mxx: Float,
    val mxz: Float,
    val h: Float,
    val n: Int,
) {
    override fun toString() = "Box(mnx=$mnx, mnz=$mnz, mxx=$mxx, mxz=$mxz, h=$h, n=$n)"
}
