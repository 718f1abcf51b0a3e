/*
 * A mutable item with width, depth and height shown as whole inches in its label, placed at x and
 * y, with optional rotation, colour and a seen flag.
 */
package com.ixbevia.ergospace

import kotlin.math.roundToInt

data class Item(
    var name: String,
    var w: Float,
    var d: Float,
    var h: Float,
    var x: Float,
    var y: Float,
    var rot: Boolean = false,
    val color: Int = 0xFF334155.toInt(),
    var seen: Boolean = false,
) {
    // Effective footprint, swapped when the item is rotated
    val ed get() = if (rot) w else d
    val ew get() = if (rot) d else w
    fun copyPos() = copy()
    fun label(): String {
        val base = "$name: ${w.roundToInt()}\" x ${d.roundToInt()}\" x ${h.roundToInt()}\""
        // When seen is true, a tilde prefixes each rounded dimension and " seen" is appended;
        // otherwise the plain base string is returned.
        return if (seen) "$name: ~${w.roundToInt()}\" x ${d.roundToInt()}\" x ${h.roundToInt()}\" seen" else base
    }
}
