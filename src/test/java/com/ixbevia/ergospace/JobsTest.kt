/*
 * Drives MainActivity through AppHost one user job at a time, with RoomScene supplying camera
 * frames and ArDevice's settings controlling what the AR side reports. Most tests launch the app,
 * feed frames or clicks, then read activity fields, the pill and details text, toasts, shared
 * preferences or rendered pixels. The dash helper opens a dashboard on two seen pieces that match
 * the default room, so the layout, selection, sharing and editing tests skip the scan. Frames can
 * only be fed after launch, because frames draws through the renderer that launch pulls out of the
 * GLSurfaceView.
 */
package com.ixbevia.ergospace

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.opengl.Matrix
import android.view.MotionEvent
import android.view.View
import com.google.ar.core.ArDevice
import com.google.ar.core.Camera
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.InstantPlacementPoint
import com.google.ar.core.LightEstimate
import com.google.ar.core.Pose
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit
import kotlin.math.min

/** One test per job of ../shared/JOBS.md, run through MainActivity with the stand-in playing the device. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobsTest {
    /**
     * The default room: a 144 x 120 inch floor with a 72 x 36 x 30 piece at (36, 6) and a 30 x 30
     * x 40 piece at (100, 70).
     */
    private val room = RoomScene.parse(RoomScene.DEFAULT)
    /**
     * Read afresh on each access from the "ergospace" file the app writes, so assertions see
     * commits made during the test.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("ergospace", 0)
    private val toast get() = ShadowToast.getTextOfLatestToast()

    /**
     * Tests assign ArDevice settings in place and those settings outlive the test, so each test
     * starts from reset.
     */
    @Before fun device() = ArDevice.reset()

    /** A launched app whose dashboard shows two seen pieces through "See last layout". */
    private fun dash() = AppHost().launch().apply {
        // Same sizes and positions as the default room's pieces, in Item's order name, w, d, h, x,
        // y.
        act.items += listOf(Item("Piece 1", 72f, 36f, 30f, 36f, 6f, seen = true), Item("Piece 2", 30f, 30f, 40f, 100f, 70f, seen = true))
        // Idling the main looper for one 33 ms frame lets work posted by the click run before the
        // caller checks the dashboard.
        click("See last layout"); ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS)
    }

    /** The crosshair's colour, 35 px right of the centre of the overlay. */
    private fun crosshair(host: AppHost) = host.field<OverlayView>("overlay").let { o ->
        Bitmap.createBitmap(o.width, o.height, Bitmap.Config.ARGB_8888).also { o.draw(Canvas(it)) }.getPixel(o.width / 2 + 35, o.height / 2) }

    /**
     * Only controller.setup runs, not launch, so the camera request stays unanswered and can be
     * read back.
     */
    @Test fun launchKeepsSeenPiecesAndAsksForTheCamera() {
        // Four entries split by ';': nine fields, empty, three fields, eight fields; only the
        // nine-field entry is expected to survive, renamed "Piece 1", with the stored string
        // rewritten to it.
        prefs.edit().putString("items", "Sofa,72.0,36.0,30.0,36.0,6.0,0,-8570131,1;;Lamp,1,2;Chair,30.0,30.0,40.0,0.0,0.0,0,-1").commit()
        val host = AppHost().apply { controller.setup() }
        assertEquals(listOf("Piece 1"), host.act.items.map { it.name })
        assertEquals("Piece 1,72.0,36.0,30.0,36.0,6.0,0,-8570131,1", prefs.getString("items", null))
        assertEquals(Manifest.permission.CAMERA, shadowOf(host.act).lastRequestedPermission.requestedPermissions.single())
    }

    /**
     * A refusal and a later resume give different pill texts; a grant delivered with request code
     * 1 must create a session and prompt the user to aim.
     */
    @Test fun refusedCameraSaysSoAndAGrantStartsAr() {
        val host = AppHost().launch(grant = false)
        assertEquals("Camera permission needed to scan", host.pill)
        host.controller.pause().resume()
        assertEquals("Allow camera to scan room", host.pill)
        shadowOf(host.act.application).grantPermissions(Manifest.permission.CAMERA)
        host.act.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertNotNull(host.act.session)
        assertEquals("Aim at your room — I'll take the picture", host.pill)
    }

    /**
     * With installed false, launch must show an install prompt and open no session; after the flag
     * flips, pause and resume must open one with depth and instant placement on, and pausing the
     * activity must make update throw.
     */
    @Test fun arStartsOnceInstalledAndPausesWithTheActivity() {
        ArDevice.installed = false
        val host = AppHost().launch()
        assertEquals("Installing Google Play Services for AR…", host.pill)
        assertNull(host.act.session)
        ArDevice.installed = true
        host.controller.pause().resume()
        val session = host.act.session!!
        assertTrue(host.act.depthOn && host.act.instantOn)
        host.controller.pause()
        assertThrows(IllegalStateException::class.java) { session.update() }
    }

    /**
     * The first frame has no hits, so the crosshair stays white; room.frame at pose 0 looks
     * straight down at (72, 62.4) inches, clear of both pieces, so the hit is the floor plane,
     * read as "Surface" and drawn red.
     */
    @Test fun reticleColourFollowsTheHitAndThePillWarns() {
        val host = AppHost().launch()
        host.frames(1) { Frame(Camera(room.pose(0), room.intrinsics)) }
        assertEquals(Color.WHITE, crosshair(host))
        host.frames(1) { room.frame() }
        assertEquals("Surface", host.act.liveKind)
        assertEquals(Color.parseColor("#EF4444"), crosshair(host))
        // Only an instant-placement hit with light intensity 0.1: the expected kind is "Instant",
        // with a yellow crosshair and the low-light warning.
        val instant = HitResult(room.pose(0), 1.2f, InstantPlacementPoint(InstantPlacementPoint.TrackingMethod.SCREENSPACE_WITH_APPROXIMATE_DISTANCE))
        host.frames(1) { Frame(Camera(room.pose(0), room.intrinsics), LightEstimate(LightEstimate.State.VALID, 0.1f), instantHits = listOf(instant)) }
        assertEquals("Instant", host.act.liveKind)
        assertEquals(Color.parseColor("#FACC15"), crosshair(host))
        assertEquals("Low light — accuracy reduced", host.pill)
    }

    /**
     * 120 swaying frames with depth must complete the automatic capture, recover the default
     * scene's room and piece sizes, and select a top-scoring layout.
     */
    @Test fun steadyCameraTakesThePictureAndPicksTheBestLayout() {
        val host = AppHost().launch()
        host.frames(120) { room.frame(it) }
        val act = host.act
        assertTrue(host.dashShown)
        assertEquals(144f to 120f, act.roomW to act.roomD)
        assertEquals(listOf(listOf(72f, 36f, 30f), listOf(30f, 30f, 40f)), act.items.map { listOf(it.w, it.d, it.h) })
        assertEquals(act.layouts.maxOf { it.score }, act.layouts[act.selectedLayout].score)
    }

    /**
     * Without a session, Take Picture only rearms auto capture and starts no countdown; with one,
     * it starts capturing, and 45 more frames must reach the dashboard with both pieces.
     */
    @Test fun takePictureRearmsWithoutSessionAndCapturesWithOne() {
        val none = AppHost().launch(grant = false)
        none.act.autoArmed = false
        none.click("Take Picture")
        assertTrue(none.act.autoArmed)
        assertEquals(0, none.act.captureLeft)
        val host = AppHost().launch()
        host.frames(1) { room.frame(it) }
        host.click("Take Picture")
        assertEquals("Taking picture… hold still", host.pill)
        host.frames(45) { room.frame(it) }
        assertTrue(host.dashShown)
        assertEquals(2, host.act.items.size)
    }

    @Test fun measureRoomPlacesFourPointsForWidthAndDepth() {
        val host = AppHost().launch(); val act = host.act
        // placeAt presses Place, then delivers one frame whose only hit is the floor plane at (x,
        // 0, z) metres.
        fun placeAt(x: Float, z: Float) { host.click("Place")
            host.frames(1) { Frame(Camera(room.pose(0), room.intrinsics), hits = listOf(HitResult(Pose(floatArrayOf(x, 0f, z), floatArrayOf(0f, 0f, 0f, 1f)), 1f, room.floor))) } }
        host.frames(1) { room.frame() }
        host.click("Measure room")
        assertEquals("Room width: aim at floor corner → Place", host.pill)
        assertEquals(View.VISIBLE, host.field<View>("placeBtn").visibility)
        // A Place followed by a frame with no hit must only toast, which keeps the final pin count
        // at four.
        host.click("Place"); host.frames(1) { Frame(Camera(room.pose(0), room.intrinsics)) }
        assertEquals("No surface under reticle — aim at floor/furniture, move slowly", toast)
        placeAt(0.01f, 0.01f)
        assertEquals("Room width: aim at opposite corner → Place", host.pill)
        // Corners 2.99 m apart: 2.99 × 39.37 ≈ 117.7 inches, shown as 9' 10".
        placeAt(3f, 0.01f)
        assertEquals("Room width 9' 10\" — now measure room depth corner to corner", toast)
        // Depth corners 2.5 m apart ≈ 98.4 inches, shown as 8' 2" and saved as roomD.
        placeAt(0.01f, 0.01f); placeAt(0.01f, 2.51f)
        assertEquals("Room 9' 10\" x 8' 2\" saved", toast)
        assertEquals(4, act.pins.size)
        assertEquals(Step.IDLE, act.step)
        assertEquals(98.4f, prefs.getFloat("roomD", 0f), 0.1f)
    }

    @Test fun seeLastLayoutOpensTheSavedPiecesOrSaysThereAreNone() {
        val host = AppHost().launch()
        host.click("See last layout")
        assertEquals("No picture yet — aim at your room and I will take one", toast)
        assertFalse(host.dashShown)
        assertTrue(dash().dashShown)
    }

    /**
     * Layout buttons are numbered from 1, so "3. Open edges" selects index 2; Before must show the
     * items list itself, not a copy.
     */
    @Test fun choosingALayoutRedrawsTheDetailsAndBeforeShowsThePiecesAsSeen() {
        val host = dash(); val act = host.act
        assertEquals(4, act.layouts.size)
        host.click("3. Open edges")
        assertEquals(2, act.selectedLayout)
        assertTrue(host.details.contains("3. Open edges — ${act.layouts[2].score}%\nTall pieces kept off the edges."))
        host.click("Before")
        assertTrue(host.details.startsWith("Now: 2 pieces from your picture, floor seen ~12' x 10'."))
        assertSame(act.items, act.currentShown())
    }

    @Test fun tapSelectsAPieceAndDragMovesItInAfterOnly() {
        val host = dash(); val act = host.act; val plan = host.field<PlanView>("plan")
        val bmp = Bitmap.createBitmap(plan.width, plan.height, Bitmap.Config.ARGB_8888)
        // Pixels per inch with an 18 px margin on each side, plus offsets that centre the room;
        // touch uses them to turn room inches into view pixels.
        val s = min((plan.width - 36f) / act.roomW, (plan.height - 36f) / act.roomD)
        val ox = (plan.width - act.roomW * s) / 2; val oy = (plan.height - act.roomD * s) / 2
        fun touch(action: Int, x: Float, y: Float) { plan.draw(Canvas(bmp)); plan.onTouchEvent(MotionEvent.obtain(0, 0, action, ox + x * s, oy + y * s, 0)) }
        // Index 1 of the shown After layout is the copy of Piece 2, 30 inches square.
        val piece = act.currentShown()[1]
        touch(MotionEvent.ACTION_DOWN, piece.x + 2, piece.y + 2)
        assertSame(piece, act.selectedItem)
        assertTrue(host.details.endsWith("${piece.label()} — drag to move it."))
        // A drag to (100, 100) must centre the piece there: x and y become 85, so x + 15 = 100.
        touch(MotionEvent.ACTION_MOVE, 100f, 100f)
        assertEquals(100f, piece.x + 15, 0.01f)
        assertEquals(100f, piece.y + 15, 0.01f)
        touch(MotionEvent.ACTION_UP, 100f, 100f)
        // In Before, a tap still selects the seen piece, but a drag must leave it at (100, 70).
        host.click("Before")
        val seen = act.items[1]
        touch(MotionEvent.ACTION_DOWN, seen.x + 2, seen.y + 2); touch(MotionEvent.ACTION_MOVE, 10f, 10f)
        assertSame(seen, act.selectedItem)
        assertEquals(100f to 70f, seen.x to seen.y)
        plan.draw(Canvas(bmp))
        // The pixel just inside the seen piece's left edge at x = 100, halfway down its 70 to 100
        // inch depth, is expected in red.
        assertEquals(Color.parseColor("#EF4444"), bmp.getPixel((ox + 100 * s).toInt() + 1, (oy + 85 * s).toInt()))
    }

    /**
     * Fix pieces shows copies, so Turn and Remove must reach the item behind the selected copy:
     * the seventh stored field becomes 1, and Piece 2 leaves items, every layout and the saved
     * string.
     */
    @Test fun turnAndRemoveActOnThePieceBehindTheShownCopy() {
        val host = dash(); val act = host.act
        host.click("Fix pieces")
        act.selectedItem = act.currentShown().first { it.name == "Piece 1" }
        host.click("Turn piece")
        assertTrue(act.items[0].rot)
        assertTrue(prefs.getString("items", "")!!.startsWith("Piece 1,72.0,36.0,30.0,36.0,6.0,1,"))
        act.selectedItem = act.currentShown().first { it.name == "Piece 2" }
        host.click("Remove piece")
        assertEquals(listOf("Piece 1"), act.items.map { it.name })
        assertTrue(act.layouts.all { o -> o.items.map { it.name } == listOf("Piece 1") })
        assertFalse(prefs.getString("items", "")!!.contains("Piece 2"))
    }

    /**
     * The chooser wraps an intent whose text starts with the rounded floor size and each seen
     * piece, then names the selected layout with its score and Piece 2's position through fmtIn.
     */
    @Test fun shareOffersTheSummaryInAChooser() {
        val host = dash(); val act = host.act
        host.click("Share")
        val chooser = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val o = act.layouts[act.selectedLayout]
        assertTrue(text.startsWith("ErgoSpace AI — floor seen ~12' x 10'\nPiece 1: ~72\" x 36\" x 30\" seen\n"))
        assertTrue(text.contains("${o.title} (Score ${o.score}%)"))
        assertTrue(text.contains("Piece 2: ${act.fmtIn(o.items[1].x)} from left, ${act.fmtIn(o.items[1].y)} from top edge"))
    }

    /**
     * After New picture the dashboard closes and capture rearms; 60 steady frames must leave a
     * capture in progress with 1 to 9 left.
     */
    @Test fun newPictureClosesTheDashboardAndTheNextSteadyStretchCaptures() {
        val host = dash()
        host.click("New picture")
        assertFalse(host.dashShown)
        assertTrue(host.act.autoArmed)
        host.frames(60) { room.frame(it) }
        assertTrue(host.act.captureLeft in 1..9)
    }

    /**
     * The first activity saves roomW and a rotated piece before it is destroyed; the next launch
     * must restore both, and the unchanged roomD keeps its 120 default.
     */
    @Test fun roomAndPiecesComeBackAtTheNextStart() {
        val first = AppHost().launch()
        first.act.roomW = 150f; first.act.items += Item("Piece 1", 72f, 36f, 30f, 36f, 6f, rot = true, seen = true)
        first.act.saveState(); first.controller.pause().stop().destroy()
        val next = AppHost().launch().act
        assertEquals(150f to 120f, next.roomW to next.roomD)
        assertEquals(first.act.items, next.items)
    }

    /**
     * The camera looks straight down, and the principal point (320, 240) is the centre of the 640
     * x 480 image, so the floor point beneath projects to NDC (0, 0); clip w is the depth along
     * the view axis, which is the camera height.
     */
    @Test fun rendererHandsOnTheCamerasViewProjection() {
        val host = AppHost().launch()
        host.frames(1) { room.frame() }
        val pose = room.pose(0); val ndc = FloatArray(4)
        Matrix.multiplyMV(ndc, 0, host.act.viewProj, 0, floatArrayOf(pose.tx(), 0f, pose.tz(), 1f), 0)
        assertEquals(0f, ndc[0] / ndc[3], 1e-4f)
        assertEquals(0f, ndc[1] / ndc[3], 1e-4f)
        assertEquals(room.height, ndc[3], 1e-3f)
    }
}
