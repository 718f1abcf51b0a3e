/*
 * Draws a centred crosshair over the activity, reading its fields on every redraw. The crosshair's
 * colour reflects the live pose state. When both a first pin and a live pose exist, a rounded
 * label above the centre shows their distance in inches. A translucent white flash covers the view
 * while the current time is before flashUntil.
 */
package com.ixbevia.ergospace

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

class OverlayView(val act: MainActivity) : View(act) {
    private val red = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#EF4444"); style = Paint.Style.STROKE; strokeWidth = 4f }
    private val white = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 3f }
    private val yellow = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FACC15"); style = Paint.Style.STROKE; strokeWidth = 4f }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 40f; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(210,11,13,16); style = Paint.Style.FILL }
    override fun onDraw(c: Canvas) {
        super.onDraw(c); val cx = width / 2f; val cy = height / 2f
        // A fresh Paint is built on each flashing frame, and the flash clears only when onDraw
        // runs again after flashUntil; nothing in this view requests that redraw.
        if (System.currentTimeMillis() < act.flashUntil) c.drawRect(0F,0F,width.toFloat(),height.toFloat(), Paint().apply { color = Color.argb(190,255,255,255) })
        // White means no live pose, yellow an approximate one, and red an exact one.
        val col = if (act.livePose == null) white else if (act.liveApprox) yellow else red
        c.drawCircle(cx, cy, 34f, col); c.drawCircle(cx, cy, 5f, col)
        c.drawLine(cx-52, cy, cx-18, cy, col); c.drawLine(cx+18, cy, cx+52, cy, col)
        c.drawLine(cx, cy-52, cx, cy-18, col); c.drawLine(cx, cy+18, cx, cy+52, col)
        val first = act.firstPin; val live = act.livePose
        if (first != null && live != null) {
            // metres to inches
            val m = MainActivity.distance(first.pose, live) * 39.37008f
            val lab = act.fmtIn(m)
            val w = text.measureText(lab)
            // The pill is the text width plus 22 px on each side, spanning 150 to 80 px above
            // centre; for example, a 200 px label gives edges at cx-122 and cx+122.
            val r = RectF(cx - w/2 - 22, cy - 150, cx + w/2 + 22, cy - 80)
            c.drawRoundRect(r, 32f, 32f, fill); c.drawRoundRect(r, 32f, 32f, red); c.drawText(lab, cx, cy - 98, text)
        }
    }
}
