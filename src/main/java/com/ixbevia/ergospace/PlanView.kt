/*
 * Draws a top-down plan of the room, scaled to fit the view, with each shown item as a labelled
 * rounded rectangle, and lets the user select and drag items by touch. onDraw recomputes the scale
 * and offsets on every frame. onTouchEvent reuses those same values to turn touch pixels back into
 * room units, so hit tests match what was last drawn. A drag writes the item's x and y directly
 * and is only allowed while act.showAfter is true. Selection changes go back to the activity
 * through selectedItem and refreshDash.
 */
package com.ixbevia.ergospace

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import kotlin.math.roundToInt

class PlanView(val act: MainActivity) : View(act) {
    private val bg = Paint().apply { color = Color.parseColor("#111827") }
    private val wall = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 5f
    }
    private val grid = Paint().apply { color = Color.argb(40, 255, 255, 255); strokeWidth = 1f }
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER
    }
    private val small = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER }

    /**
     * Written by every onDraw and read by onTouchEvent; before the first draw they stay 1, 0 and
     * 0.
     */
    private var scale = 1f; private var ox = 0f; private var oy = 0f
    private var drag: Item? = null

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bg)
        // Stops a zero-sized view or room from producing a zero or infinite scale.
        if (width <= 0 || height <= 0 || act.roomW <= 0 || act.roomD <= 0) return
        val pad = 18f
        // Fits the room inside the padded view and centres it. For a 1000x600 view and a 144x120
        // room: min(964/144 = 6.69, 564/120 = 4.7) = 4.7, ox = (1000 - 676.8)/2 = 161.6 and oy =
        // 18.
        scale = minOf((width - 2 * pad) / act.roomW, (height - 2 * pad) / act.roomD)
        ox = (width - act.roomW * scale) / 2f
        oy = (height - act.roomD * scale) / 2f
        val room = RectF(ox, oy, ox + act.roomW * scale, oy + act.roomD * scale)

        // The clip trims grid lines and any item overhanging the room at the walls. restore()
        // comes before the wall stroke so the wall itself is not clipped.
        c.save(); c.clipRect(room)
        var x = 0f
        while (x <= act.roomW) {
            c.drawLine(ox + x * scale, oy, ox + x * scale, oy + act.roomD * scale, grid); x += 12f
        }
        var y = 0f
        while (y <= act.roomD) {
            c.drawLine(ox, oy + y * scale, ox + act.roomW * scale, oy + y * scale, grid); y += 12f
        }
        // Items are drawn in list order, so later items paint on top; the hit test in onTouchEvent
        // picks the topmost one with lastOrNull.
        act.currentShown().forEach {
            val r = RectF(ox + it.x * scale, oy + it.y * scale,
                ox + (it.x + it.ew) * scale, oy + (it.y + it.ed) * scale)
            val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = it.color; alpha = 225 }
            c.drawRoundRect(r, 12f, 12f, fill)
            val sel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (it === act.selectedItem) Color.parseColor("#EF4444") else Color.WHITE
                style = Paint.Style.STROKE
                strokeWidth = if (it === act.selectedItem) 5f else 2f
            }
            c.drawRoundRect(r, 12f, 12f, sel)
            // Labels only go on rectangles large enough to hold them. With scale 4.7, the text
            // size is 16 and is raised to the 20 minimum.
            if (r.width() > 64f && r.height() > 40f) {
                txt.textSize = (scale * 3.4f).coerceIn(20f, 34f)
                var name = it.name
                // Drops one character at a time until the name fits within 10 px of the width, but
                // stops at 3 characters, which may still overflow.
                while (name.length > 3 && txt.measureText(name) > r.width() - 10) name = name.dropLast(1)
                c.drawText(name, r.centerX(), r.centerY() - 2f, txt)
                if (r.height() > 78f) {
                    small.textSize = (scale * 2.6f).coerceIn(17f, 26f)
                    c.drawText("${it.ew.roundToInt()} x ${it.ed.roundToInt()} in", r.centerX(), r.centerY() + small.textSize + 4f, small)
                }
            }
        }
        c.restore()
        c.drawRect(room, wall)
        // small is shared with the item labels, so its alignment is put back to CENTER after the
        // room-size caption.
        small.textSize = 24f; small.textAlign = Paint.Align.LEFT
        c.drawText("${act.fmtIn(act.roomW)} x ${act.fmtIn(act.roomD)}", ox + 8f, room.bottom - 10f, small)
        small.textAlign = Paint.Align.CENTER
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Consumes the event without acting when no usable scale exists.
        if (scale <= 0) return true
        // Reverses the mapping used in onDraw to get room coordinates.
        val ix = (e.x - ox) / scale; val iy = (e.y - oy) / scale
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                // Edges count as hits. A tap on empty space sets drag to null, which clears the
                // selection.
                drag = act.currentShown().lastOrNull { ix >= it.x && ix <= it.x + it.ew && iy >= it.y && iy <= it.y + it.ed }
                act.selectedItem = drag; act.refreshDash()
            }
            MotionEvent.ACTION_MOVE -> drag?.let {
                // Selection still happens on ACTION_DOWN, but moving is ignored unless the after
                // layout is shown.
                if (!act.showAfter) return true
                // Centres the item under the finger and clamps it inside the room; maxOf pins an
                // item wider than the room at 0. Example: room 144, ew 30, ix 140 gives 125,
                // clamped to 114.
                it.x = (ix - it.ew / 2f).coerceIn(0f, maxOf(0f, act.roomW - it.ew))
                it.y = (iy - it.ed / 2f).coerceIn(0f, maxOf(0f, act.roomD - it.ed))
                invalidate()
            }
            MotionEvent.ACTION_UP -> { drag = null; act.refreshDash() }
        }
        // Always returning true keeps MOVE and UP events coming to this view.
        return true
    }
}
