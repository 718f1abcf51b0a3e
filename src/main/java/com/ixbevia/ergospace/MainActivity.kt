/*
 * Measures a room and the furniture in it with AR, then proposes furniture layouts on a floor
 * plan. The frame loop in onFrame tracks the reticle hit and motion warnings, and it counts how
 * long the camera has been held steady. After a steady stretch it starts a 10-shot depth capture
 * through autoScan and collectPoints. It hands the captured points to analyzePoints, and
 * applyAutoScan stores the result. regenerate and makeLayout then search a 6-inch grid four ways
 * to produce scored layouts for the dashboard. Room size and pieces persist in shared preferences
 * between runs.
 */
package com.ixbevia.ergospace

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.ar.core.Anchor
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Config
import com.google.ar.core.DepthPoint
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.InstantPlacementPoint
import com.google.ar.core.LightEstimate
import com.google.ar.core.Plane
import com.google.ar.core.Point
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.UnavailableApkTooOldException
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableSdkTooOldException
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Point-and-tap room measurement plus a capture-then-measure scanner.
 *
 * ROOM: "Place" drops an AR anchor where the center reticle is
 * (surface/depth/feature/instant fallback chain). Two corner points give a
 * distance: room width, then room depth.
 *
 * SCAN: depth points from several frames are clustered into separate
 * furniture shapes, each reduced to an axis-aligned footprint with width,
 * depth and height. Without depth no furniture is reported.
 */
class MainActivity : Activity() {

    /**
     * GL view that draws the camera feed; its Renderer is handed this activity and is expected to
     * call onFrame each frame.
     */
    private lateinit var gl: GLSurfaceView
    private lateinit var overlay: OverlayView
    private lateinit var pill: TextView
    private lateinit var quality: TextView
    private lateinit var placeBtn: Button
    private lateinit var dash: LinearLayout
    private lateinit var beforeBtn: Button
    private lateinit var afterBtn: Button
    private lateinit var carousel: LinearLayout
    private lateinit var details: TextView
    private lateinit var plan: PlanView

    /**
     * Stays null until resumeAr creates and configures a session; autoScan, placePoint and
     * analyzePoints all check for or depend on it.
     */
    @Volatile var session: Session? = null
    private var installRequested = false

    // live AR state
    @Volatile var livePose: Pose? = null
    /**
     * Whether the current reticle hit comes from an instant-placement point that is not yet fully
     * tracked, so its position is only an estimate.
     */
    @Volatile var liveApprox = false
    @Volatile var liveKind: String? = null
    @Volatile var arStatus: String? = "Starting camera…"
    @Volatile var trackingOk = false
    /**
     * Volatile 4x4 matrix written and read across threads; replace the array as a whole rather
     * than editing it in place.
     */
    @Volatile var viewProj = FloatArray(16)
    @Volatile var warnText: String? = null      // safety warning
    /**
     * Set on the UI thread by placePoint and consumed once by processPending on the frame side, so
     * a tap places at most one point.
     */
    @Volatile var pendingPlace = false

    // scan flow
    var scanStep = 1
    /**
     * While true, the frame loop may start a capture on its own after the camera is held steady;
     * it is cleared when a capture starts or after repeated empty scans.
     */
    @Volatile var autoArmed = true
    var autoAttempts = 0
    var steadySince = 0L
    var captureDepth = false
    /**
     * Number of depth captures still to take; a value above zero means a capture is in progress,
     * and the frame loop will not start another.
     */
    var captureLeft = 0
    var captureNextAt = 0L
    /**
     * Accumulates world-space points over all captures of one scan; autoScan clears it before each
     * new scan.
     */
    val capturePts = ArrayList<FloatArray>()
    /**
     * Wall-clock time until which a capture flash should be drawn, 220 ms after autoScan starts.
     */
    @Volatile var flashUntil = 0L
    @Volatile var depthOn = false
    @Volatile var instantOn = false
    /**
     * Camera position and timestamp from the previous frame, used to estimate camera speed for the
     * "too fast" warning.
     */
    private var lastCam: FloatArray? = null
    private var lastCamT = 0L
    private var lastOverlay = 0L
    /**
     * Signature of the last reticle state; the HUD is refreshed only when this string changes, not
     * on every frame.
     */
    private var lastHit = ""

    /**
     * First anchor of a two-point measurement; null means the next Place starts a new pair.
     */
    @Volatile var firstPin: Anchor? = null
    val pins = CopyOnWriteArrayList<Anchor>()     // concurrent: render thread iterates
    /**
     * Measurement step, advanced ROOM_W to ROOM_D to IDLE by onMeasured.
     */
    @Volatile var step = Step.IDLE

    val items = mutableListOf<Item>()
    /**
     * Room size in inches, used as the plan bounds; these defaults apply until a scan or a saved
     * state replaces them.
     */
    var roomW = 144f
    var roomD = 120f
    /**
     * Four generated layout options, rebuilt by regenerate whenever items or room size change.
     */
    var layouts = listOf<LayoutOpt>()
    var showAfter = true
    var selectedLayout = 0
    var selectedItem: Item? = null

    /**
     * Loads saved state, builds the camera view, the HUD, the controls and the hidden dashboard,
     * then asks for camera permission. AR itself starts in onResume or in the permission callback.
     */
    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        loadState()
        // Pieces saved without the seen flag count as not seen here; loadState reads a missing
        // ninth field as false, so they are purged. Saving happens only when something was
        // removed.
        val beforePurge = items.size
        // drop pieces that were not seen in a picture
        items.removeAll { !it.seen }
        // Renumbers the remaining pieces so names stay consecutive after the purge.
        items.forEachIndexed { i, it -> it.name = "Piece ${i + 1}" }
        if (items.size != beforePurge) saveState()

        val root = FrameLayout(this)
        // OpenGL ES 2 with an RGBA8888 colour buffer and a 16-bit depth buffer. The context is
        // kept across pause so GL resources need not be rebuilt on resume.
        gl = GLSurfaceView(this).apply {
            setEGLContextClientVersion(2)
            setEGLConfigChooser(8, 8, 8, 8, 16, 0)
            setPreserveEGLContextOnPause(true)
            setRenderer(Renderer(this@MainActivity))
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        }
        root.addView(gl, FrameLayout.LayoutParams(-1, -1))
        overlay = OverlayView(this).apply { isClickable = false }
        root.addView(overlay, FrameLayout.LayoutParams(-1, -1))

        val top = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), 0, dp(12), 0)
        }
        // Status pill capped at 94% of screen width so long prompts ellipsize instead of
        // overflowing.
        pill = hud("Aim at your room — I'll take the picture", 16f).apply { gravity = Gravity.CENTER
            maxWidth = (resources.displayMetrics.widthPixels * 0.94f).toInt() }
        top.addView(pill, LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER_HORIZONTAL })
        val sub = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(6), 0, 0) }
        quality = hud("● Low", 11f)
        sub.addView(quality, LinearLayout.LayoutParams(-2, -2))
        // Zero-width view with weight 1 that pushes the right-hand label to the far edge.
        sub.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
        sub.addView(hud("ErgoSpace AI · We Get It Done", 10f), LinearLayout.LayoutParams(-2, -2))
        // The quality and label row is built but hidden; refreshHud still updates the quality
        // text.
        sub.visibility = View.GONE
        top.addView(sub, LinearLayout.LayoutParams(-1, -2))
        val topLp = FrameLayout.LayoutParams(-1, -2, Gravity.TOP)
        topLp.topMargin = dp(36)
        root.addView(top, topLp)

        // bottom controls
        val bar = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(dp(14), dp(10), dp(14), dp(14)) }
        root.addView(bar, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        // Manual trigger; resetting autoAttempts gives the user the full two automatic retries
        // again after an empty result.
        btn(bar, "Take Picture", big = true) { autoAttempts = 0; autoScan() }
        val smallRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(8), 0, 0) }
        bar.addView(smallRow, LinearLayout.LayoutParams(-1, -2))
        // Jumps straight to the dashboard for the saved pieces and disarms auto capture so the
        // scan does not restart behind it.
        btn(bar, "See last layout", parent = smallRow) { if (items.isEmpty()) toast("No picture yet — aim at your room and I will take one") else { autoArmed = false; scanStep = 3; openDash() } }
        btn(bar, "Measure room", parent = smallRow) { autoArmed = false; startStep(Step.ROOM_W) }
        placeBtn = btn(bar, "Place", red = true, parent = smallRow) { placePoint() }
        placeBtn.visibility = View.GONE

        // dashboard overlay (hidden)
        dash = buildDash()
        // The dashboard covers the whole screen; the frame loop checks its visibility to suspend
        // auto capture while it is shown.
        dash.visibility = View.GONE
        root.addView(dash, FrameLayout.LayoutParams(-1, -1))

        // keep every control clear of the system bars
        root.setOnApplyWindowInsetsListener { _, ins ->
            topLp.topMargin = ins.systemWindowInsetTop + dp(8)
            bar.setPadding(dp(14), dp(10), dp(14), ins.systemWindowInsetBottom + dp(10))
            dash.setPadding(dp(12), ins.systemWindowInsetTop + dp(8), dp(12), ins.systemWindowInsetBottom + dp(8))
            root.requestLayout()
            ins
        }

        setContentView(root)
        // Request code 1 is not checked in onRequestPermissionsResult; only the first result is
        // read.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
        // Builds layouts for the loaded pieces before any scan, so the dashboard can open from
        // saved state.
        regenerate(); refreshHud()
    }

    // ===== UI helpers =====
    private fun btn(layout: LinearLayout, label: String, red: Boolean = false,
                    parent: LinearLayout = layout, big: Boolean = false, act: () -> Unit): Button {
        // Big buttons get a solid red rounded background and a full-width 76dp row. Small ones
        // share their row with weight 1 and a 46dp height.
        val b = Button(this).apply { text = label; textSize = if (big) 21f else 14f
            if (big) {
                setTextColor(Color.WHITE)
                background = GradientDrawable().apply { setColor(Color.parseColor("#EF4444")); cornerRadius = dp(24).toFloat() }
            }
            isAllCaps = false; isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
            includeFontPadding = false; minWidth = 0; minimumWidth = 0; minHeight = 0; minimumHeight = 0
            setPadding(dp(2), 0, dp(2), 0)
            if (!big) {
                setTextColor(if (red) Color.parseColor("#EF4444") else Color.WHITE)
                background = glass()
            }
            setOnClickListener { act() } }
        if (big) {
            parent.addView(b, LinearLayout.LayoutParams(-1, dp(76)))
        } else {
            val lp = LinearLayout.LayoutParams(0, dp(46), 1f)
            lp.leftMargin = dp(3); lp.rightMargin = dp(3)
            parent.addView(b, lp)
        }
        return b
    }
    /**
     * Converts dp to pixels with truncation; at density 2.75, dp(12) = 33.
     */
    fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Dark translucent rounded background with a faint white border, shared by HUD labels, chips
     * and small buttons.
     */
    fun glass() = GradientDrawable().apply { setColor(Color.argb(205, 11, 13, 16)); cornerRadius = dp(18).toFloat(); setStroke(1, Color.argb(90, 255, 255, 255)) }
    fun hud(t: String, size: Float, single: Boolean = true) = TextView(this).apply {
        text = t; textSize = size; setTextColor(Color.WHITE); background = glass(); includeFontPadding = false
        if (single) { isSingleLine = true; ellipsize = TextUtils.TruncateAt.END }; setPadding(dp(12), dp(7), dp(12), dp(7)) }
    fun chip(t: String) = Button(this).apply { text = t; textSize = 11f; isAllCaps = false; isSingleLine = true; includeFontPadding = false; minWidth = 0; minimumWidth = 0; minHeight = 0; minimumHeight = 0; setPadding(dp(10), 0, dp(10), 0); setTextColor(Color.WHITE); background = glass() }
    /**
     * Posts to the UI thread so frame-side code can call it directly.
     */
    fun toast(m: String) = runOnUiThread { Toast.makeText(this, m, Toast.LENGTH_LONG).show() }

    // ===== measurement flow =====
    fun startStep(s: Step) {
        // Resets any half-finished measurement: the first pin and all placed anchors are cleared
        // before the new step's prompt is shown.
        step = s; firstPin = null; clearPins(); refreshHud()
        toast(when (s) {
            Step.ROOM_W -> "Aim reticle at one floor corner, tap Place. Then opposite corner for room width."
            Step.ROOM_D -> ""
            Step.IDLE -> ""
        })
    }

    /**
     * Only flags the request; the hit test runs later in processPending with the next frame. Taps
     * are ignored while no measurement step is active.
     */
    fun placePoint() {
        if (session == null) { toast("Camera starting — one moment"); return }
        if (!trackingOk) { toast(warnText ?: "Tracking not ready — move slowly"); return }
        if (step == Step.IDLE) return
        pendingPlace = true
    }

    fun clearPins() {
        // Runs on the GL thread through queueEvent, so anchors are detached on the same thread
        // that creates them in processPending. Detach failures are ignored so the list is still
        // cleared.
        gl.queueEvent { for (a in pins) try { a.detach() } catch (e: Exception) {}; pins.clear(); firstPin = null }
    }

    /** Tiered real-surface search at a screen point. Null = nothing under the reticle. */
    fun realHit(frame: Frame, x: Float, y: Float): Pair<HitResult, String>? {
        // A failing hit test yields null. Hits closer than 5 cm or farther than 15 m are dropped
        // before ranking.
        val hits = (try { frame.hitTest(x, y) } catch (e: Exception) { return null })
            .filter { it.distance in 0.05f..15f }
        // Returns the first hit matching the predicate, tagged with its label. Because hitTest
        // returns hits nearest first, each tier picks the closest match.
        fun pick(k: String, t: (HitResult) -> Boolean) = hits.firstOrNull(t)?.let { it to k }
        // Tier order: a tracked plane hit inside its polygon, then a depth hit, then a feature
        // point with an estimated normal, then a plane hit within its extents, then any feature
        // point.
        return pick("Surface") { val tr = it.trackable
                 tr is Plane && tr.trackingState == TrackingState.TRACKING && tr.isPoseInPolygon(it.hitPose) }
            ?: pick("Depth") { it.trackable is DepthPoint }
            ?: pick("Feature") { val tr = it.trackable
                 tr is Point && tr.orientationMode == Point.OrientationMode.ESTIMATED_SURFACE_NORMAL }
            ?: pick("Surface") { val tr = it.trackable
                 tr is Plane && tr.trackingState == TrackingState.TRACKING && tr.isPoseInExtents(it.hitPose) }
            ?: pick("Feature") { it.trackable is Point }
    }

    /**
     * Fallback used only when instant placement was enabled in the session config. It returns a
     * provisional hit at an assumed distance.
     */
    fun instantHit(frame: Frame, x: Float, y: Float): Pair<HitResult, String>? {
        if (!instantOn) return null
        // For the second point, the assumed distance is the camera-to-first-pin distance clamped
        // to 0.3–6 m, e.g. 8 m becomes 6 m. Otherwise it is 1.2 m.
        val dist = firstPin?.let { distance(frame.camera.pose, it.pose).coerceIn(0.3f, 6f) } ?: 1.2f
        val r = (try { frame.hitTestInstantPlacement(x, y, dist) } catch (e: Exception) { null })?.firstOrNull() ?: return null
        return r to "Instant"
    }

    /**
     * True while an instant-placement point has not reached full tracking, so distances measured
     * to it are marked approximate.
     */
    fun isApprox(h: HitResult): Boolean {
        val tr = h.trackable
        return tr is InstantPlacementPoint && tr.trackingMethod != InstantPlacementPoint.TrackingMethod.FULL_TRACKING
    }

    /**
     * Consumes one Place request on the frame side: hit test at the view centre, create an anchor,
     * and either store it as the first pin or finish the measurement.
     */
    fun processPending(frame: Frame) {
        if (!pendingPlace) return
        // Cleared first so a failing hit or anchor does not retry on every following frame.
        pendingPlace = false
        // The reticle is the centre of the GL view, the same point onFrame tests for the live
        // preview.
        val cx = gl.width / 2f; val cy = gl.height / 2f
        val result = realHit(frame, cx, cy) ?: instantHit(frame, cx, cy)
        if (result == null) { toast("No surface under reticle — aim at floor/furniture, move slowly"); return }
        try {
            // Every created anchor goes into pins so clearPins can detach it later, including the
            // first of each pair.
            val anchor = result.first.createAnchor()
            pins.add(anchor)
            val f = firstPin
            // The first point of a pair only updates the prompt; no distance yet.
            if (f == null) { firstPin = anchor; runOnUiThread { refreshHud() }; return }
            val meters = distance(f.pose, anchor.pose)
            firstPin = null
            // Metres to inches at 39.37008 per metre: 2.5 m gives about 98.4 inches. Approximate
            // is judged from the second hit only.
            runOnUiThread { onMeasured(meters * 39.37008f, isApprox(result.first)) }
        } catch (e: Exception) { toast("Could not place point: ${e.message}") }
    }

    /**
     * Applies a finished two-point distance to the current step, then advances the step.
     */
    fun onMeasured(inches: Float, approx: Boolean) {
        // Clamped to 6–480 inches, so a 0.1 m slip records 6 inches. The "~" prefix marks
        // instant-placement estimates.
        val v = inches.coerceIn(6f, 480f); val tag = if (approx) "~" else ""
        when (step) {
            Step.ROOM_W -> { roomW = v; step = Step.ROOM_D
                toast("Room width $tag${fmtIn(v)} — now measure room depth corner to corner") }
            Step.ROOM_D -> { roomD = v; step = Step.IDLE
                toast("Room ${fmtIn(roomW)} x ${fmtIn(roomD)} saved"); regenerate(); saveState() }
            Step.IDLE -> {}
        }
        refreshHud()
    }

    /**
     * Rounds to whole inches, then splits them into feet and inches: 150 gives 12' 6", and 143.7
     * gives 12' with no inch part.
     */
    fun fmtIn(v: Float): String { val t = v.roundToInt(); val f = t / 12; val i = t % 12; return if (i == 0) "${f}'" else "$f' $i\"" }

    /**
     * Repaints the status pill, the quality line, the Place button and the overlay; call it on the
     * UI thread.
     */
    fun refreshHud() {
        // Priority: an AR status message beats a motion or light warning, which beats the step
        // prompt.
        pill.text = arStatus ?: warnText ?: when {
            step == Step.ROOM_W && firstPin == null -> "Room width: aim at floor corner → Place"
            step == Step.ROOM_W -> "Room width: aim at opposite corner → Place"
            step == Step.ROOM_D && firstPin == null -> "Room depth: aim at floor corner → Place"
            step == Step.ROOM_D -> "Room depth: aim at opposite corner → Place"
            else -> "Aim at your room — I'll take the picture"
        }
        // Green "Ready" only when tracking is on and no warning is active; otherwise yellow "Move
        // slowly".
        quality.text = "${if (trackingOk && warnText == null) "● Ready" else "● Move slowly"} · ${fmtIn(roomW)} x ${fmtIn(roomD)} · ${items.size} pieces"
        if (::placeBtn.isInitialized) placeBtn.visibility = if (step == Step.IDLE) View.GONE else View.VISIBLE
        quality.setTextColor(Color.parseColor(if (trackingOk && warnText == null) "#4ADE80" else "#FACC15"))
        overlay.invalidate()
    }

    // ===== dashboard =====
    fun buildDash(): LinearLayout {
        // Builds the full-screen results view once: title, before/after toggle, plan, layout
        // carousel, details, action row and a hidden fix row.
        val d = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.argb(242, 11, 13, 16)); setPadding(dp(12), dp(36), dp(12), dp(12)) }
        d.addView(hud("Done — your best layout", 18f).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2))
        val toggle = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(8), 0, dp(4)) }
        beforeBtn = chip("Before").apply { setOnClickListener { showAfter = false; refreshDash() } }
        afterBtn = chip("After").apply { setOnClickListener { showAfter = true; refreshDash() } }
        toggle.addView(beforeBtn, LinearLayout.LayoutParams(0, dp(56), 1f).apply { rightMargin = dp(4) })
        toggle.addView(afterBtn, LinearLayout.LayoutParams(0, dp(56), 1f).apply { leftMargin = dp(4) })
        d.addView(toggle, LinearLayout.LayoutParams(-1, -2))
        plan = PlanView(this)
        d.addView(plan, LinearLayout.LayoutParams(-1, 0, 1f))
        carousel = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val sc = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(carousel) }
        d.addView(sc, LinearLayout.LayoutParams(-1, -2))
        details = hud("", 13f, single = false).apply { maxLines = 6 }
        d.addView(details, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(6), 0, 0) }
        fun rbtn(t: String, act: () -> Unit) = row.addView(chip(t).apply { setOnClickListener { act() } }, LinearLayout.LayoutParams(0, dp(56), 1f).apply { leftMargin = dp(2); rightMargin = dp(2) })
        rbtn("New picture") { dash.visibility = View.GONE; scanStep = 1; autoAttempts = 0; autoArmed = true; steadySince = 0L; refreshHud() }
        rbtn("Share") { sharePlan() }
        // Declared ahead so the "Fix pieces" button's click lambda can refer to it. It is assigned
        // below, before any click can run.
        lateinit var fixRow: LinearLayout
        // Toggles the fix row, which holds the actions that change the selected piece.
        rbtn("Fix pieces") { fixRow.visibility = if (fixRow.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
        d.addView(row, LinearLayout.LayoutParams(-1, -2))
        fixRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(6), 0, 0); visibility = View.GONE }
        fun fbtn(t: String, act: () -> Unit) = fixRow.addView(chip(t).apply { setOnClickListener { act() } }, LinearLayout.LayoutParams(0, dp(50), 1f).apply { leftMargin = dp(2); rightMargin = dp(2) })
        // The After plan shows the layout's copies; a copy keeps its piece's name.
        fun piece() = selectedItem?.let { s -> items.firstOrNull { it.name == s.name } }
        fbtn("Turn piece") { piece()?.let { it.rot = !it.rot; regenerate(); refreshDash(); saveState() } }
        fbtn("Remove piece") { piece()?.let { items.remove(it); selectedItem = null; regenerate(); refreshDash(); saveState() } }
        d.addView(fixRow, LinearLayout.LayoutParams(-1, -2))
        return d
    }

    fun openDash() {
        if (items.isEmpty()) { toast("No pieces yet - take a picture of your room first"); return }
        regenerate(); dash.visibility = View.VISIBLE; refreshDash()
    }

    /**
     * Pieces the plan should draw: the selected layout's arrangement in After mode, else the
     * scanned positions.
     */
    fun currentShown(): List<Item> = if (showAfter && layouts.isNotEmpty()) layouts[selectedLayout].items else items

    /**
     * Rebuilds the toggle colours, the whole layout carousel and the details text from current
     * state. It runs after every selection change.
     */
    fun refreshDash() {
        beforeBtn.setTextColor(if (showAfter) Color.WHITE else Color.parseColor("#EF4444"))
        afterBtn.setTextColor(if (showAfter) Color.parseColor("#EF4444") else Color.WHITE)
        // Chips are recreated on each refresh, so their click handlers always capture current
        // indices.
        carousel.removeAllViews()
        layouts.forEachIndexed { i, o ->
            val b = chip("${o.title}\n${o.score}%").apply {
                isSingleLine = false; gravity = Gravity.CENTER
                if (i == selectedLayout) setTextColor(Color.parseColor("#EF4444"))
                setOnClickListener { selectedLayout = i; showAfter = true; refreshDash() }
            }
            carousel.addView(b, LinearLayout.LayoutParams(dp(150), dp(64)).apply { leftMargin = dp(3); rightMargin = dp(3) })
        }
        // getOrNull tolerates an empty layout list, falling back to the Before text.
        val o = layouts.getOrNull(selectedLayout)
        val s = selectedItem?.let { "\n${it.label()} — drag to move it." } ?: ""
        details.text = if (showAfter && o != null)
            "From your picture · floor seen ~${fmtIn(roomW)} x ${fmtIn(roomD)} · ${items.joinToString(" · ") { it.label() }}\n${o.title} — ${o.score}%\n${o.desc}\n${o.notes}$s"
        else "Now: ${items.size} pieces from your picture, floor seen ~${fmtIn(roomW)} x ${fmtIn(roomD)}.\n${items.joinToString(" · ") { it.label() }}$s"
        plan.invalidate()
    }

    /**
     * Shares a plain-text summary: room size, each piece, and for the selected layout its title,
     * score and every piece's offset from the left and top edges.
     */
    fun sharePlan() {
        val o = layouts.getOrNull(selectedLayout)
        val sb = StringBuilder("ErgoSpace AI — floor seen ~${fmtIn(roomW)} x ${fmtIn(roomD)}\n")
        items.forEach { sb.appendLine(it.label()) }
        if (o != null) { sb.appendLine("\n${o.title} (Score ${o.score}%)\n${o.desc}\n${o.notes}")
            o.items.forEach { sb.appendLine("${it.name}: ${fmtIn(it.x)} from left, ${fmtIn(it.y)} from top edge${if (it.rot) ", rotated" else ""}") } }
        sb.append("\nWe Get It Done — Acme Labs")
        // Wraps ACTION_SEND in a chooser so the user picks the target app.
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, sb.toString()) }, "Share layout"))
    }

    // ===== layouts =====
    fun regenerate() {
        // Each option runs the same greedy placement with a different kind value, which changes
        // only the cost weights in makeLayout.
        layouts = listOf(
            makeLayout(0, "1. Easy walkways", "Clear paths. Nothing in the way."),
            makeLayout(1, "2. Spread out", "Big pieces apart. Room to breathe."),
            makeLayout(2, "3. Open edges", "Tall pieces kept off the edges."),
            makeLayout(3, "4. Easy access", "Wide open middle. Easy to get around."))
        // Keeps the selection index valid if the option count ever shrinks.
        if (selectedLayout >= layouts.size) selectedLayout = 0
    }

    /**
     * Intersection area of rectangle (ax, ay, aw, ad) with item b, using b.ew and b.ed as b's
     * extent. Touching edges give 0. Example: 0,0,10,10 against b at 5,5 sized 10x10 gives 25.
     */
    fun overlapArea(ax: Float, ay: Float, aw: Float, ad: Float, b: Item): Float {
        val ox = min(ax + aw, b.x + b.ew) - max(ax, b.x)
        val oy = min(ay + ad, b.y + b.ed) - max(ay, b.y)
        return if (ox > 0 && oy > 0) ox * oy else 0f
    }
    fun overlap(a: Item, b: Item): Boolean = overlapArea(a.x, a.y, a.ew, a.ed, b) > 0f
    /**
     * Shortest edge-to-edge distance between two footprints; 0 when they touch or overlap.
     */
    fun gap(a: Item, b: Item): Float {
        // Each axis takes the larger of the two one-sided gaps or 0. Boxes 3 inches apart in x and
        // 4 in y give hypot 5.
        val dx = maxOf(0f, a.x - (b.x + b.ew), b.x - (a.x + a.ew)); val dy = maxOf(0f, a.y - (b.y + b.ed), b.y - (a.y + a.ed))
        return hypot(dx, dy)
    }

    /**
     * Greedy placement: largest pieces first, each tried at every 6-inch grid position in both
     * orientations, keeping the lowest-cost spot. Later pieces see earlier ones in placed.
     */
    fun makeLayout(kind: Int, title: String, desc: String): LayoutOpt {
        // Placement writes rot, x and y onto this list, which becomes the layout's pieces.
        val list = items.map { it.copyPos() }
        val placed = ArrayList<Item>()
        // Sorting by area lets big pieces claim space before small ones fill the gaps.
        for (it in list.sortedWith(MakeLayoutComparator())) {
            var bestCost = Float.MAX_VALUE; var bx = 0f; var by = 0f; var brot = false
            // Square footprints are tried once, since rotating them changes nothing.
            val rots = if (it.w == it.d) listOf(false) else listOf(false, true)
            for (rot in rots) {
                val ew = if (rot) it.d else it.w; val ed = if (rot) it.w else it.d
                // Skips an orientation that cannot fit the room. If neither fits, the piece keeps
                // bx = by = 0 and brot = false, and the overlap shows up in score and notes.
                if (ew > roomW || ed > roomD) continue
                // Grid steps of 6 inches plus the exact far-wall position. A 144-inch room and a
                // 30-inch piece give 0, 6 … 108, then 114: 20 positions. With no slack, only 0.
                val xs = ArrayList<Float>(); var gx = 0f; while (gx < roomW - ew) { xs += gx; gx += 6f }; xs += roomW - ew
                val ys = ArrayList<Float>(); var gy = 0f; while (gy < roomD - ed) { ys += gy; gy += 6f }; ys += roomD - ed
                // The cost is a weighted sum; the lowest wins. The overlap term dwarfs the rest,
                // so any non-overlapping spot beats an overlapping one.
                for (x in xs) for (y in ys) {
                    var cost = 0f
                    for (other in placed) {
                        val ov = overlapArea(x, y, ew, ed, other)
                        // A 10x10 overlap costs 100 × 20 + 100000. Without overlap, clearance
                        // under 12 inches costs 2 per missing inch: a 6-inch gap adds 12.
                        if (ov > 0f) cost += 20f * ov + 100000f
                        else { val g = gap(Item("", ew, ed, 0f, x, y), other); if (g < 12f) cost += (12f - g) * 2f }
                    }
                    // Penalises covering a 48x48-inch square at the room centre, more strongly for
                    // kinds 0 and 3.
                    cost += overlapArea(x, y, ew, ed, Item("", 48f, 48f, 0f, roomW / 2 - 24, roomD / 2 - 24)) * (if (kind == 0 || kind == 3) 1.6f else 0.4f)
                    // Distance to the nearest wall; charging for it pulls pieces toward the walls,
                    // hardest for kind 3.
                    val wall = min(min(x, y), min(roomW - x - ew, roomD - y - ed))
                    cost += (if (kind == 3) 1.4f else 0.45f) * wall
                    // Long, low pieces: at least 54 inches long, at most 24 deep and 30 high,
                    // judged on unrotated size.
                    val longLow = max(it.w, it.d) >= 54 && min(it.w, it.d) <= 24 && it.h <= 30
                    // Footprint of 2400 square inches or more, e.g. 60x40.
                    val bigPiece = it.w * it.d >= 2400
                    if (longLow) {
                        // long, low pieces are pulled to the top edge and centered
                        cost += 1.4f * y + 0.5f * abs((x + ew / 2) - roomW / 2)
                    } else if (bigPiece) {
                        // big pieces sit about 84" from the first long, low piece, else toward the bottom edge
                        val anchor = placed.firstOrNull { p2 -> max(p2.w, p2.d) >= 54 && min(p2.w, p2.d) <= 24 }
                        // The anchor must already be placed, so this applies only when such a
                        // piece came earlier in the area order.
                        if (anchor != null) {
                            val centreDist = sqrt(((x + ew / 2) - (anchor.x + anchor.ew / 2)).toDouble().let { it * it } +
                                ((y + ed / 2) - (anchor.y + anchor.ed / 2)).toDouble().let { it * it }).toFloat()
                            // Centre-to-centre distance is steered toward 84 inches: 100 inches
                            // away adds 16 × 0.9 = 14.4.
                            cost += abs(centreDist - 84f) * 0.9f
                        } else cost += 1.0f * (roomD - y - ed)
                        cost += 0.65f * abs((x + ew / 2) - roomW / 2)
                    } else if (kind == 2 && it.h >= 36)
                        // Kind 2 keeps pieces at least 36 tall at 60 inches or more from the top
                        // edge; a piece at y = 40 pays 24.
                        cost += 1.2f * (60f - y).coerceAtLeast(0f)
                    else cost += 0.3f * abs((x + ew / 2) - roomW / 2)
                    // Strict less-than keeps the first of equal-cost spots: lowest x, then lowest
                    // y, unrotated first.
                    if (cost < bestCost) { bestCost = cost; bx = x; by = y; brot = rot }
                }
            }
            // Fixes the piece in place so later pieces score against it.
            it.rot = brot; it.x = bx; it.y = by
            placed.add(it)
        }

        return LayoutOpt(title, desc, list, score(list, kind), notes(list, kind))
    }

    /**
     * Scores a layout from 98 down, clamped to 40–98.
     */
    fun score(list: List<Item>, kind: Int): Int {
        var s = 98f; var ovArea = 0f
        // Each unordered pair is checked once.
        for (i in list.indices) for (j in i + 1 until list.size) {
            ovArea += overlapArea(list[i].x, list[i].y, list[i].ew, list[i].ed, list[j])
            // Near misses cost 1.5 each: pairs apart but closer than 10 inches.
            if (!overlap(list[i], list[j]) && gap(list[i], list[j]) < 10f) s -= 1.5f
        }
        // Overlap is charged as a share of the floor: 144 square inches in a 144x120 room removes
        // 144 / 17280 × 220 ≈ 1.8. With two near pairs that leaves 98 − 3 − 1.8 ≈ 93.
        s -= (ovArea / (roomW * roomD)) * 220f
        // Kinds 0 and 3 lose 6 if any piece touches the central 48-inch square.
        if ((kind == 0 || kind == 3) && list.any { overlapArea(it.x, it.y, it.ew, it.ed, Item("", 48f, 48f, 0f, roomW / 2 - 24, roomD / 2 - 24)) > 0f }) s -= 6f
        // Rounded, then clamped, so heavy overlap still shows at least 40.
        return s.roundToInt().coerceIn(40, 98)
    }

    /**
     * Two sentences: whether any pair overlaps, then a fixed tip for the layout kind.
     */
    fun notes(list: List<Item>, kind: Int): String {
        // A single overlapping pair switches to the "doesn't fit" message.
        val fit = if (list.indices.any { i -> (i + 1 until list.size).any { j -> overlap(list[i], list[j]) } }) "Doesn't all fit in this room — try removing a piece." else "All pieces fit. No overlaps."
        val tip = when (kind) { 0 -> "Paths stay clear."; 1 -> "Big pieces sit apart from each other."; 2 -> "Nothing tall crowds the edges."; else -> "Middle stays open — easy to get around." }
        return "$fit $tip"
    }

    // ===== AUTO SCAN — captures enough real points, then analyzes after 10 captures =====

    fun autoScan() {
        // Without a session or tracking, the call only re-arms, letting the frame loop retry after
        // the next steady stretch.
        if (session == null) { autoArmed = true
            return }
        if (!trackingOk) { autoArmed = true
            return }
        // Starts a 10-shot capture. captureNextAt = 0 makes the first shot fire on the next frame,
        // and leaving measurement mode stops the Place flow.
        step = Step.IDLE; autoArmed = false; synchronized(capturePts) { capturePts.clear(); captureDepth = false; captureLeft = 10; captureNextAt = 0L }
        // Flash window of 220 ms for the overlay.
        flashUntil = System.currentTimeMillis() + 220
        pill.text = "Taking picture… hold still"
    }

    /** Adds filtered depth world points from the current AR frame. Returns true if any depth point was used. */
    fun collectPoints(frame: Frame, pts: ArrayList<FloatArray>): Boolean {
        // Samples the 16-bit depth image on a coarse grid, back-projects in-range readings into
        // world space and appends them to pts.
        var got = false
        try {
            // use closes the depth image even when sampling throws. Any failure, such as depth not
            // yet available, is logged and leaves got unchanged.
            frame.acquireDepthImage16Bits().use { img ->
                val plane = img.planes[0]; val buf = plane.buffer.order(ByteOrder.LITTLE_ENDIAN)
                val intr = frame.camera.imageIntrinsics
                // The intrinsics describe the camera image, so they are scaled to the smaller
                // depth image. For a depth image a quarter as wide, fx shrinks by four.
                val fx = intr.focalLength[0] * img.width / intr.imageDimensions[0]
                val fy = intr.focalLength[1] * img.height / intr.imageDimensions[1]
                val cx = intr.principalPoint[0] * img.width / intr.imageDimensions[0]
                val cy = intr.principalPoint[1] * img.height / intr.imageDimensions[1]
                // Sample spacing of about 48 columns, at least 4 pixels: 160 wide gives 4, 640
                // wide gives 13.
                val stepPx = max(4, img.width / 48)
                var v = 0
                while (v < img.height) {
                    var u = 0
                    while (u < img.width) {
                        // Byte offset from the plane's row and pixel strides, not from width.
                        val idx = v * plane.rowStride + u * plane.pixelStride
                        // Ensures both bytes of the short lie inside the buffer.
                        if (idx + 1 < buf.capacity()) {
                            // Masks to an unsigned 16-bit value: the whole sample is millimetres.
                            val mm = buf.getShort(idx).toInt() and 0xffff
                            // Keeps 0.5–5.5 m readings.
                            if (mm in 500..5500) {
                                val z = mm / 1000f
                                // Pinhole back-projection in camera space, with y flipped (image
                                // rows run down) and the camera looking along −z. A pixel one
                                // focal length right of centre at 2 m gives x = 2 m. The camera
                                // pose then moves it to world space.
                                pts.add(frame.camera.pose.transformPoint(floatArrayOf((u - cx) * z / fx, -(v - cy) * z / fy, -z)))
                                got = true
                            }
                        }
                        u += stepPx
                    }
                    v += stepPx
                }
            }
        } catch (e: Exception) { Log.w("ErgoSpace", "depth scan", e) }
        // Reports whether at least one point was added, which the capture loop records as
        // depthUsed.
        return got
    }

    /**
     * Room size in inches, found pieces, a confidence flag and the message for the user.
     */
    data class ScanResult(val rw: Float, val rd: Float, val found: List<Item>, val confident: Boolean, val msg: String)

    /**
     * Turns captured depth points into a room size and furniture footprints.
     *
     * The floor height comes from the lowest tracked upward-facing plane, else
     * from the 8th percentile of point heights; floor points lie less than
     * 0.14 m above it. The floor plane's polygon sets the room size when it is
     * big enough, else the floor points do. Points 0.18–1.6 m above the floor
     * are grouped into connected 25 cm X/Z cells; each group becomes a box and
     * then one piece.
     */
    fun analyzePoints(pts: List<FloatArray>, depthUsed: Boolean): ScanResult {
        /**
         * Under 24 points nothing is estimated; the current room size is kept.
         */
        if (pts.size < 24) return ScanResult(roomW, roomD, emptyList(), false,
            "Couldn't see enough of the room. Aim wider and scan again.")

        /**
         * Rounds to the nearest 6 inches: 118.1 becomes 120.
         */
        fun round6(v: Float) = ((v / 6f).roundToInt() * 6f)

        var floorY: Float? = null
        var planeBox: FloatArray? = null
        var confident = true
        try {
            // The lowest tracked upward-facing plane is taken as the floor. A null session throws
            // here and falls back to the point-based floor.
            val floor = session!!.getAllTrackables(Plane::class.java)
                .filter { it.trackingState == TrackingState.TRACKING && it.type == Plane.Type.HORIZONTAL_UPWARD_FACING }
                .minByOrNull { it.centerPose.ty() }
            if (floor != null) {
                floorY = floor.centerPose.ty()
                val poly = floor.polygon
                var mnx = Float.MAX_VALUE; var mxx = -Float.MAX_VALUE
                var mnz = Float.MAX_VALUE; var mxz = -Float.MAX_VALUE
                var i = 0
                // The polygon buffer holds x,z pairs in plane-local space; each is moved to world
                // space and folded into an X/Z bounding box.
                while (i + 1 < poly.capacity()) {
                    floor.centerPose.transformPoint(floatArrayOf(poly.get(i), 0f, poly.get(i + 1))).let { w ->
                        mnx = min(mnx, w[0]); mxx = max(mxx, w[0])
                        mnz = min(mnz, w[2]); mxz = max(mxz, w[2])
                    }
                    i += 2
                }
                // Only a box with positive size in both axes counts.
                if (mxx > mnx && mxz > mnz) planeBox = floatArrayOf(mnx, mnz, mxx, mxz)
            }
        } catch (_: Exception) {}

        /**
         * Point heights, sorted for the percentile fallback.
         */
        val sortedY = pts.map { it[1] }.sorted()
        /**
         * Without a plane, the 8th-percentile height is the floor: with 100 points, index 8. The
         * index clamp covers tiny lists.
         */
        val fy = floorY ?: sortedY[(sortedY.size * 0.08f).toInt().coerceIn(0, sortedY.size - 1)]
        /**
         * Points within 14 cm above the floor height count as floor.
         */
        val floorPts = pts.filter { it[1] < fy + 0.14f }

        var rw = roomW; var rd = roomD; var originX = 0f; var originZ = 0f
        var roomSure = false
        planeBox?.let { pb ->
            if (pb[2] - pb[0] > 1.8f && pb[3] - pb[1] > 1.8f) {
                // A plane wider than 1.8 m on both axes sets the room: 3.0 m gives 118.1 inches,
                // rounded to 120 and clamped to 96–264.
                rw = round6((pb[2] - pb[0]) * 39.37f).coerceIn(96f, 264f)
                rd = round6((pb[3] - pb[1]) * 39.37f).coerceIn(96f, 264f)
                originX = pb[0]; originZ = pb[1]; roomSure = true
            }
        }
        /**
         * Otherwise the floor points' spread sets the room, under the same 1.8 m rule.
         */
        if (!roomSure && floorPts.size >= 16) {
            val mnx = floorPts.minOf { it[0] }; val mxx = floorPts.maxOf { it[0] }
            val mnz = floorPts.minOf { it[2] }; val mxz = floorPts.maxOf { it[2] }
            if (mxx - mnx > 1.8f && mxz - mnz > 1.8f) {
                rw = round6((mxx - mnx) * 39.37f).coerceIn(96f, 264f)
                rd = round6((mxz - mnz) * 39.37f).coerceIn(96f, 264f)
                originX = mnx; originZ = mnz; roomSure = true
            }
        }
        /**
         * Even when no size is trusted, the origin comes from the floor points so pieces get
         * positions relative to seen floor.
         */
        if (!roomSure && floorPts.isNotEmpty()) { originX = floorPts.minOf { it[0] }; originZ = floorPts.minOf { it[2] } }

        /**
         * Without depth no pieces are reported; the current room size is kept.
         */
        if (!depthUsed) return ScanResult(roomW, roomD, emptyList(), false,
            "This picture has no depth measurement, so I will not guess furniture. Aim wider in good light and try again.")

        // keep one point per 5 cm voxel
        val vox = HashMap<Triple<Int, Int, Int>, FloatArray>()
        /**
         * Keeps the first point seen in each 5 cm cube, so repeated captures do not inflate point
         * counts.
         */
        for (p in pts) vox.putIfAbsent(Triple(floor(p[0] / .05f).toInt(), floor(p[1] / .05f).toInt(), floor(p[2] / .05f).toInt()), p)
        val uniq = vox.values.toList()
        /**
         * Furniture band: 18 cm to 1.6 m above the floor, which leaves out floor noise and points
         * too high.
         */
        val furn = uniq.filter { it[1] - fy in .18f..1.6f }
        val cells = HashMap<Pair<Int, Int>, MutableList<FloatArray>>()
        /**
         * Bins furniture points into 25 cm floor cells by X and Z only, ignoring height.
         */
        for (p in furn) cells.getOrPut(Pair(floor(p[0] / .25f).toInt(), floor(p[2] / .25f).toInt())) { mutableListOf() }.add(p)
        val seen = HashSet<Pair<Int, Int>>(); val clusters = ArrayList<List<FloatArray>>()
        for (key in cells.keys) {
            if (key in seen) continue
            // Depth-first flood fill over occupied cells; diagonal neighbours join too, so cells
            // touching at a corner form one group.
            val comp = ArrayList<FloatArray>(); val stack = ArrayList<Pair<Int, Int>>(); stack.add(key); seen.add(key)
            while (stack.isNotEmpty()) {
                val k = stack.removeAt(stack.lastIndex); comp.addAll(cells[k] ?: emptyList())
                for (dx in -1..1) for (dz in -1..1) {
                    val n = Pair(k.first + dx, k.second + dz)
                    // Cells are marked when pushed, so each is visited once.
                    if (n in cells && n !in seen) { seen.add(n); stack.add(n) }
                }
            }
            // Groups under 14 points are dropped as noise.
            if (comp.size >= 14) clusters.add(comp)
        }

        /**
         * Axis-aligned world footprint with height above the floor and point count.
         */
        data class Box(val mnx: Float, val mnz: Float, val mxx: Float, val mxz: Float, val h: Float, val n: Int)
        /**
         * Each group becomes its bounding box, then implausible sizes are filtered out.
         */
        var boxes = clusters.map { comp ->
            Box(comp.minOf { it[0] }, comp.minOf { it[2] }, comp.maxOf { it[0] }, comp.maxOf { it[2] },
                (comp.maxOf { it[1] } - fy), comp.size)
        }.filter { b ->
            val w = b.mxx - b.mnx; val d = b.mxz - b.mnz
            // Accepts 0.35–2.7 m wide, 0.3–2.2 m deep and 0.3–1.6 m high, and rejects narrow
            // shapes (under 0.45 m) taller than 1.15 m.
            w in .35f..2.7f && d in .3f..2.2f && b.h in .30f..1.6f && !(min(w, d) < .45f && b.h > 1.15f)
        }
        var merged = true
        /**
         * Repeats until a full pass merges nothing. Each merge rebuilds the list and restarts the
         * scan, since indices change.
         */
        while (merged) { merged = false
            outer@ for (i in boxes.indices) for (j in i + 1 until boxes.size) {
                val a = boxes[i]; val b = boxes[j]
                // Boxes overlapping or within 10 cm on both axes are merged.
                if (a.mnx < b.mxx + .1f && b.mnx < a.mxx + .1f && a.mnz < b.mxz + .1f && b.mnz < a.mxz + .1f) {
                    // The merged box spans both boxes, takes the taller height and sums the
                    // counts.
                    boxes = boxes.filterIndexed { idx, _ -> idx != i && idx != j } +
                        Box(min(a.mnx, b.mnx), min(a.mnz, b.mnz), max(a.mxx, b.mxx), max(a.mxz, b.mxz), max(a.h, b.h), a.n + b.n)
                    merged = true; break@outer
                }
            }
        }
        /**
         * Keeps the six largest footprints by area.
         */
        boxes = boxes.sortedByDescending { (it.mxx - it.mnx) * (it.mxz - it.mnz) }.take(6)

        /**
         * The result is marked unsure unless both the room size was measured and at least one box
         * survived.
         */
        val unsure = !(roomSure && boxes.isNotEmpty())
        val palette = listOf(0xFF7C3AED.toInt(), 0xFF0EA5E9.toInt(), 0xFFEF4444.toInt(), 0xFF22C55E.toInt(), 0xFFF59E0B.toInt(), 0xFFEC4899.toInt())
        val found = boxes.mapIndexed { i, b ->
            val wIn = (b.mxx - b.mnx) * 39.37f
            val dIn = (b.mxz - b.mnz) * 39.37f
            val hIn = b.h * 39.37f
            // Clamps in inches: width 10–110, depth 10–96, height 10–64. A 1.2 m box gives 47.
            val wRound = wIn.roundToInt().coerceIn(10, 110).toFloat()
            val dRound = dIn.roundToInt().coerceIn(10, 96).toFloat()
            val hRound = hIn.roundToInt().coerceIn(10, 64).toFloat()
            // Offset from the room origin, clamped so the footprint stays inside the room; with a
            // piece wider than the room, x is 0.
            val x = ((b.mnx - originX) * 39.37f).coerceIn(0f, max(0f, rw - wRound))
            val y = ((b.mnz - originZ) * 39.37f).coerceIn(0f, max(0f, rd - dRound))
            Item("Piece ${i + 1}", wRound, dRound, hRound, x, y, color = palette[i % palette.size], seen = true)
        }
        /**
         * Any unsure room or empty result clears confidence.
         */
        if (unsure || (!depthUsed && pts.size <= 90) || found.isEmpty()) confident = false
        val msg = when {
            found.isEmpty() -> "I could not clearly see furniture in that picture, so I will not invent any. Aim wider so whole pieces are in frame."
            confident -> "Found ${found.size} pieces actually in your picture. Sizes are the part I could see."
            else -> "Found ${found.size} pieces in your picture. Floor I could see: about ${fmtIn(rw)} x ${fmtIn(rd)}."
        }
        return ScanResult(rw, rd, found, confident, msg)
    }

    /**
     * Runs on the UI thread with a finished scan, either retrying or replacing the pieces and
     * opening the dashboard.
     */
    fun applyAutoScan(r: ScanResult) {
        if (r.found.isEmpty()) {
            refreshHud()
            // Empty results re-arm twice: attempts go 0→1→2, and the third empty result disarms
            // until the user taps Take Picture.
            if (autoAttempts < 2) {
                autoAttempts++; autoArmed = true; steadySince = 0; pill.text = "Aim wider — whole pieces in frame, trying again"
                toast(r.msg)
            } else {
                autoArmed = false; steadySince = 0; pill.text = "I could not clearly see furniture — aim wider, tap Take Picture"
                toast(r.msg)
            }
            return
        }
        // A successful scan replaces the room size and every piece; nothing earlier is kept.
        roomW = r.rw; roomD = r.rd
        items.clear(); items.addAll(r.found)
        selectedItem = items.firstOrNull()
        scanStep = 3; regenerate()
        // Preselects the highest-scoring option; ties go to the earliest.
        selectedLayout = layouts.indices.maxByOrNull { layouts[it].score } ?: 0
        showAfter = true; saveState(); refreshHud()
        toast("Done — ${items.size} pieces from your picture, best layout picked")
        openDash()
    }

    // ===== state =====
    fun saveState() {
        // Writes asynchronously through apply. Pieces are stored as a semicolon-separated list of
        // comma-separated fields.
        getSharedPreferences("ergospace", MODE_PRIVATE).edit().apply {
            putFloat("roomW", roomW); putFloat("roomD", roomD)
            // Field order: name, w, d, h, x, y, rot flag, colour, seen flag; loadState reads the
            // same order.
            putString("items", items.joinToString(";") { "${it.name},${it.w},${it.d},${it.h},${it.x},${it.y},${if (it.rot) 1 else 0},${it.color},${if (it.seen) 1 else 0}" }); apply() }
    }
    fun loadState() {
        val p = getSharedPreferences("ergospace", MODE_PRIVATE)
        roomW = p.getFloat("roomW", 144f); roomD = p.getFloat("roomD", 120f)
        // Blank records and records with under 8 fields are skipped; a missing ninth field reads
        // as not seen.
        p.getString("items", null)?.split(";")?.filter { it.isNotBlank() }?.forEach { l ->
            val f = l.split(","); if (f.size >= 8) items.add(Item(f[0], f[1].toFloat(), f[2].toFloat(), f[3].toFloat(), f[4].toFloat(), f[5].toFloat(),
                f[6] == "1", f[7].toInt(), f.size >= 9 && f[8] == "1"))
        }
    }

    /**
     * Starts AR once the first result is a grant; any other answer shows a permission message.
     */
    override fun onRequestPermissionsResult(code: Int, perms: Array<String>, results: IntArray) {
        super.onRequestPermissionsResult(code, perms, results)
        // The grant result may arrive after onResume has already failed the permission check, so
        // AR is started here too.
        if (results.isNotEmpty() && results[0] == PackageManager.PERMISSION_GRANTED) resumeAr()
        else { arStatus = "Camera permission needed to scan"; refreshHud() }
    }

    /**
     * GL resumes before the session so frames can render once the session runs.
     */
    override fun onResume() { super.onResume(); gl.onResume(); resumeAr() }

    /**
     * Creates the session on first use, installing the AR services if needed, then resumes it.
     * Every failure ends in an arStatus message.
     */
    fun resumeAr() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            arStatus = "Allow camera to scan room"; refreshHud(); return
        }
        try {
            if (session == null) {
                // The first call may prompt for install; passing false after that keeps it from
                // prompting again when the user returns.
                when (ArCoreApk.getInstance().requestInstall(this, !installRequested)) {
                    // Waits for the install flow; resumeAr runs again in the next onResume.
                    ArCoreApk.InstallStatus.INSTALL_REQUESTED -> { installRequested = true
                        arStatus = "Installing Google Play Services for AR…"; refreshHud(); return }
                    ArCoreApk.InstallStatus.INSTALLED -> {
                        val s = Session(this)
                        Config(s).apply {
                            planeFindingMode = Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL
                            lightEstimationMode = Config.LightEstimationMode.AMBIENT_INTENSITY
                            focusMode = Config.FocusMode.AUTO
                            // Depth is switched on only where supported; depthOn also gates depth
                            // use elsewhere.
                            depthOn = try { s.isDepthModeSupported(Config.DepthMode.AUTOMATIC) } catch (e: Exception) { false }
                            depthMode = if (depthOn) Config.DepthMode.AUTOMATIC else Config.DepthMode.DISABLED
                            instantPlacementMode = Config.InstantPlacementMode.LOCAL_Y_UP; instantOn = true
                            // Each update returns the latest camera image instead of waiting for a
                            // new one.
                            updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
                        }.also { cfg -> try { s.configure(cfg) } catch (e: Exception) { cfg.depthMode = Config.DepthMode.DISABLED; depthOn = false
                            // If configuring fails, it retries once with depth and instant
                            // placement off; a second failure reaches the outer catch.
                            cfg.instantPlacementMode = Config.InstantPlacementMode.DISABLED; instantOn = false; s.configure(cfg) } }
                        session = s
                    }
                }
            }
            // Clears the status so refreshHud falls back to warnings or prompts.
            session?.resume(); arStatus = null; refreshHud()
        } catch (e: UnavailableArcoreNotInstalledException) { arStatus = "Install Google Play Services for AR"; refreshHud()
        } catch (e: UnavailableApkTooOldException) { arStatus = "Update Google Play Services for AR"; refreshHud()
        } catch (e: UnavailableSdkTooOldException) { arStatus = "Update this app"; refreshHud()
        } catch (e: UnavailableDeviceNotCompatibleException) { arStatus = "This phone does not support ARCore"; refreshHud()
        } catch (e: Exception) { Log.e("ErgoSpace", "resumeAr", e); arStatus = "AR error: ${e.message}"; refreshHud() }
    }

    /**
     * The session pauses before GL so no frame is requested from a paused session.
     */
    override fun onPause() { super.onPause(); session?.pause(); gl.onPause() }

    // ===== frame loop: hit testing, safety, and capture =====
    fun onFrame(frame: Frame) {
        // Per-frame work, in order: tracking state, live reticle hit, motion and light warnings,
        // overlay refresh, the steady-hold timer, then any capture in progress. View updates go
        // through runOnUiThread.
        val cam = frame.camera
        // Read by placePoint, autoScan and refreshHud on the UI thread.
        trackingOk = cam.trackingState == TrackingState.TRACKING

        var pose: Pose? = null; var kind: String? = null; var approx = false
        // Skips hit testing until the view has been laid out, since the centre would be 0,0.
        if (trackingOk && gl.width > 0) {
            (realHit(frame, gl.width / 2f, gl.height / 2f) ?: instantHit(frame, gl.width / 2f, gl.height / 2f))
                ?.let { pose = it.first.hitPose; kind = it.second; approx = isApprox(it.first) }
        }
        livePose = pose; liveKind = kind; liveApprox = approx
        // Combines hit kind, approximation, step and first-pin presence, so the HUD redraws only
        // when the prompt can change.
        val hs = "${kind}/${approx}/${step}/${firstPin != null}"
        if (hs != lastHit) { lastHit = hs; runOnUiThread { refreshHud() } }

        // safety: warn when the camera moves too fast
        val p = cam.pose; val now = System.currentTimeMillis()
        // Later checks overwrite earlier ones: low light beats speed, and a tracking failure beats
        // both.
        var warn: String? = null
        // Skips the speed check when no time has passed, avoiding division by zero.
        lastCam?.let { lc -> if (now > lastCamT) {
            val d = sqrt((p.tx() - lc[0]).let { it * it } + (p.ty() - lc[1]).let { it * it } + (p.tz() - lc[2]).let { it * it })
            // Speed above 1.2 m/s warns: 5 cm in 33 ms is about 1.5 m/s.
            if (d / ((now - lastCamT) / 1000f) > 1.2f) warn = "Too fast — slow down"
        } }
        lastCam = floatArrayOf(p.tx(), p.ty(), p.tz()); lastCamT = now
        // Only a valid light estimate with intensity under 0.25 warns.
        frame.lightEstimate.let { le -> if (le.state == LightEstimate.State.VALID && le.pixelIntensity < 0.25f) warn =
            "Low light — accuracy reduced" }
        // When not tracking, the failure reason chooses the warning.
        if (!trackingOk) warn = when (cam.trackingFailureReason) {
            TrackingFailureReason.INSUFFICIENT_LIGHT -> "Too dark — add light"
            TrackingFailureReason.EXCESSIVE_MOTION -> "Too fast — slow down"
            TrackingFailureReason.INSUFFICIENT_FEATURES -> "Aim at a textured surface"
            else -> "Tracking lost — move slowly"
        }
        // Posts only on change, so warnings do not flood the UI thread every frame.
        if (warn != warnText) { warnText = warn; runOnUiThread { refreshHud() } }

        // Redraws the overlay at most every 33 ms.
        if (now - lastOverlay >= 33) { lastOverlay = now; overlay.postInvalidate() }  // ~30fps

        // auto scan: hold steady ~1.8s with no warnings, then capture
        if (autoArmed && captureLeft == 0 && ::dash.isInitialized && dash.visibility != View.VISIBLE) {
            // Any warning or tracking loss resets the timer, so the 1.8 s must be continuous.
            if (trackingOk && warn == null && session != null) {
                // The first steady frame starts the clock. After 1.8 s autoScan runs on the UI
                // thread, and the reset stops it firing twice.
                if (steadySince == 0L) steadySince = now
                else if (now - steadySince >= 1800) { steadySince = 0L; runOnUiThread { autoScan() } }
            } else steadySince = 0L
        }

        // One capture per 130 ms: ten captures span about 1.2 s after the first.
        // Under capturePts' lock, so a Take Picture on the UI thread can't reset a capture midway.
        if (captureLeft > 0 && now >= captureNextAt) synchronized(capturePts) {
            // The next time is set before capturing, so a slow or failing capture does not shift
            // the schedule.
            captureNextAt = now + 130
            // a failed capture must not stop the rest of the frame
            try { if (collectPoints(frame, capturePts)) captureDepth = true } catch (e: Exception) { Log.w("ErgoSpace", "capture", e) }
            // Counts down even when a capture added no points.
            captureLeft--
            if (captureLeft == 5) runOnUiThread { pill.text = "Picture taken — measuring everything…" }
            // The final capture runs the analysis here on the frame side, then hands the result to
            // the UI thread.
            if (captureLeft == 0) {
                // Snapshot of the points and depth flag so later UI-thread changes cannot alter
                // the data being analysed.
                val pts = ArrayList(capturePts); val dep = captureDepth
                // Any analysis exception becomes an empty result, which applyAutoScan treats as a
                // failed attempt.
                val r = try { analyzePoints(pts, dep) } catch (e: Exception) {
                    Log.e("ErgoSpace", "autoScan", e)
                    ScanResult(roomW, roomD, emptyList(), false, "Scan hit a snag.") }
                runOnUiThread { applyAutoScan(r) }
            }
        }
    }

    /** Closes the session, releasing the camera; the GL thread has stopped asking for frames at onPause. */
    override fun onDestroy() { super.onDestroy(); session?.close(); session = null }

    companion object {
        /**
         * Straight-line distance in metres between two pose positions; orientation is ignored.
         */
        fun distance(a: Pose, b: Pose): Float {
            val dx = a.tx() - b.tx(); val dy = a.ty() - b.ty(); val dz = a.tz() - b.tz()
            return sqrt(dx * dx + dy * dy + dz * dz)
        }
    }
}
