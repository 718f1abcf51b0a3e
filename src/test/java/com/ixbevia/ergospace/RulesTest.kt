/*
 * Calls MainActivity's scan analysis, layout, hit-picking, AR-start and auto-scan methods directly
 * on a launched activity with hand-built point clouds, hits, frames and ArDevice settings. The
 * tests check the returned values, the pill text and the toasts. The box helper builds point grids
 * on the top surface of boxes in 5 cm voxels, so each expected size follows from a voxel span
 * converted to inches. ArDevice settings carry over between tests, so each test starts from reset.
 */
package com.ixbevia.ergospace

import com.google.ar.core.ArDevice
import com.google.ar.core.Camera
import com.google.ar.core.DepthPoint
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.LightEstimate
import com.google.ar.core.Plane
import com.google.ar.core.Point
import com.google.ar.core.Pose
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.UnavailableApkTooOldException
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableSdkTooOldException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Identity rotation quaternion (x, y, z, w) for the test poses.
     */
    private val id = floatArrayOf(0f, 0f, 0f, 1f)
    @Before fun device() = ArDevice.reset()

    /** Top-surface points of a box, h metres up, in 5 cm voxel units: one point at each voxel centre. */
    private fun box(x: Int, z: Int, w: Int, d: Int, h: Float, step: Int = 1) =
        (0..w step step).flatMap { i -> (0..d step step).map { k -> floatArrayOf((x + i + .5f) * .05f, h, (z + k + .5f) * .05f) } }
    /** A 3 x 2.5 m floor at height 0. */
    private val floor = box(0, 0, 60, 50, 0f, step = 2)

    /**
     * Width, depth and height in inches of each found piece, for comparison with the expected
     * lists.
     */
    private fun sizes(r: MainActivity.ScanResult) = r.found.map { listOf(it.w, it.d, it.h) }

    /**
     * 23 floor points must be too few and leave the room at its 144 x 120 default; a cloud with a
     * raised box but no depth must yield no pieces.
     */
    @Test fun analyzePointsNeedsEnoughPointsAndDepth() {
        val act = AppHost().launch().act
        val few = act.analyzePoints(floor.take(23), true)
        assertEquals("Couldn't see enough of the room. Aim wider and scan again.", few.msg)
        assertEquals(144f to 120f, few.rw to few.rd)
        val noDepth = act.analyzePoints(floor + box(20, 10, 18, 12, .5f), false)
        assertTrue(noDepth.found.isEmpty() && noDepth.msg.startsWith("This picture has no depth measurement"))
    }

    /**
     * From points alone, the floor spans 3 x 2.5 m and the box 0.9 x 0.6 m, 0.5 m up, giving 35 x
     * 24 x 20 inches in a 120 x 96 room. Only the third plane is tracked and faces upward; its 4 x
     * 3 m size gives 156 x 120, and its height of -0.1 m puts the box top 0.6 m, or 24 inches,
     * above it.
     */
    @Test fun floorAndRoomComeFromTheTrackedPlaneElseFromThePoints() {
        val act = AppHost().launch().act
        val pts = floor + box(20, 10, 18, 12, .5f)
        val fromPoints = act.analyzePoints(pts, true)
        assertEquals(120f to 96f, fromPoints.rw to fromPoints.rd)
        assertEquals(listOf(listOf(35f, 24f, 20f)), sizes(fromPoints))
        ArDevice.planes = listOf(
            Plane(Plane.Type.HORIZONTAL_UPWARD_FACING, Pose(floatArrayOf(1.5f, -.5f, 1.25f), id), floatArrayOf(-1f, -1f, 1f, -1f, 1f, 1f), 2f, 2f, TrackingState.PAUSED),
            Plane(Plane.Type.HORIZONTAL_DOWNWARD_FACING, Pose(floatArrayOf(1.5f, -.4f, 1.25f), id), floatArrayOf(-1f, -1f, 1f, -1f, 1f, 1f), 2f, 2f),
            Plane(Plane.Type.HORIZONTAL_UPWARD_FACING, Pose(floatArrayOf(1.5f, -.1f, 1.25f), id), floatArrayOf(-2f, -1.5f, 2f, -1.5f, 2f, 1.5f, -2f, 1.5f), 4f, 3f))
        val fromPlane = act.analyzePoints(pts, true)
        assertEquals(156f to 120f, fromPlane.rw to fromPlane.rd)
        assertEquals(listOf(listOf(35f, 24f, 24f)), sizes(fromPlane))
    }

    @Test fun clustersAreMergedFilteredAndCappedAtSix() {
        val act = AppHost().launch().act
        // an L whose box holds a separate block: one piece
        val l = box(0, 0, 20, 2, .5f) + box(0, 0, 2, 20, .5f) + box(11, 11, 8, 8, .7f)
        // The L spans 20 voxels, 1 m, both ways, and its tallest part is 0.7 m: 39 x 39 x 28
        // inches.
        assertEquals(listOf(listOf(39f, 39f, 28f)), sizes(act.analyzePoints(floor + l, true)))
        // 9 points: noise; narrow and 1.3 m tall: not furniture
        val sparse = (0..2).flatMap { i -> (0..2).map { k -> floatArrayOf(.3f + i * .25f, .5f, .3f + k * .25f) } }
        // Nine points 25 cm apart are too sparse, and an 8-voxel box (0.4 m) standing 1.3 m tall
        // is too narrow for its height, so neither may count.
        assertTrue(act.analyzePoints(floor + sparse + box(40, 30, 8, 8, 1.3f), true).found.isEmpty())
        // eight apart: the six largest
        val eight = (0 until 8).flatMap { i -> box(i % 4 * 20, i / 4 * 25, 8 + i, 8, .5f) }
        // Box i spans 8 + i voxels: i = 7 gives 0.75 m ≈ 30 inches, down to i = 2 at 0.5 m ≈ 20;
        // the two smallest are dropped.
        assertEquals(listOf(30f, 28f, 26f, 24f, 22f, 20f), act.analyzePoints(floor + eight, true).found.map { it.w })
    }

    @Test fun layoutsPlaceScoreAndNoteTheFit() {
        val act = AppHost().launch().act
        act.items += Item("Piece 1", 30f, 130f, 30f, 0f, 0f)
        // A 130-inch depth cannot fit the room's 120, so the layout must turn the piece.
        assertTrue(act.makeLayout(0, "t", "d").items.single().rot)
        act.roomW = 96f; act.roomD = 96f; act.items.clear()
        repeat(2) { act.items += Item("Piece ${it + 1}", 96f, 96f, 30f, 0f, 0f) }
        val full = act.makeLayout(1, "t", "d")
        // Two 96-inch squares cannot both fit a 96-inch room: score 40 and the overfull note.
        assertEquals(40, full.score)
        assertEquals("Doesn't all fit in this room — try removing a piece. Big pieces sit apart from each other.", full.notes)
        act.roomW = 144f; act.roomD = 120f
        // With x at 0 and 25, the two 20-inch pieces leave a 5-inch gap; the piece at (62, 50) has
        // its centre at (72, 60), the room's middle.
        val near = listOf(Item("a", 20f, 20f, 0f, 0f, 0f), Item("b", 20f, 20f, 0f, 25f, 0f))
        assertEquals(97, act.score(near, 1))
        val middle = listOf(Item("a", 20f, 20f, 0f, 62f, 50f))
        assertEquals(92 to 98, act.score(middle, 3) to act.score(middle, 2))
        assertEquals("All pieces fit. No overlaps. Middle stays open — easy to get around.", act.notes(middle, 3))
        // 143.7 inches rounds to 144 and prints as 12', with no inch part.
        assertEquals(listOf("12' 6\"", "12'", "12'"), listOf(act.fmtIn(150f), act.fmtIn(144f), act.fmtIn(143.7f)))
    }

    @Test fun realHitTakesTheTiersInOrder() {
        val act = AppHost().launch().act
        // The camera only supplies intrinsics; all hits lie at (0.8, 0, 0.8), which the square
        // covers and the triangle, bounded by x + z = 0, does not.
        val camera = Camera(Pose(floatArrayOf(0f, 1f, 0f), id), RoomScene.parse(RoomScene.DEFAULT).intrinsics)
        val at = Pose(floatArrayOf(.8f, 0f, .8f), id)
        val triangle = Plane(Plane.Type.HORIZONTAL_UPWARD_FACING, Pose(floatArrayOf(0f, 0f, 0f), id), floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f), 2f, 2f)
        val square = Plane(Plane.Type.HORIZONTAL_UPWARD_FACING, Pose(floatArrayOf(0f, 0f, 0f), id), floatArrayOf(-1f, -1f, 1f, -1f, 1f, 1f, -1f, 1f), 2f, 2f)
        val hits = mutableListOf(HitResult(at, .01f, square), HitResult(at, 1f, Point(Point.OrientationMode.INITIALIZED_TO_IDENTITY)),
            HitResult(at, 1f, triangle), HitResult(at, 1f, Plane(Plane.Type.HORIZONTAL_UPWARD_FACING, Pose(floatArrayOf(0f, 0f, 0f), id),
                floatArrayOf(-1f, -1f, 1f, -1f, 1f, 1f, -1f, 1f), 2f, 2f, TrackingState.PAUSED)),
            HitResult(at, 1f, Point(Point.OrientationMode.ESTIMATED_SURFACE_NORMAL)), HitResult(at, 1f, DepthPoint()), HitResult(at, 1f, square))
        // Each pick is removed before the next call, so the expected kinds give the order of the
        // tiers; the two hits left at the end must yield null.
        for (kind in listOf("Surface", "Depth", "Feature", "Surface", "Feature")) {
            val (hit, k) = act.realHit(Frame(camera, hits = hits.toList()), 0f, 0f)!!
            assertEquals(kind, k)
            hits.remove(hit)
        }
        assertNull(act.realHit(Frame(camera, hits = hits), 0f, 0f))
    }

    @Test fun trackingFailureBeatsLowLightWhichBeatsSpeed() {
        val host = AppHost().launch()
        val room = RoomScene.parse(RoomScene.DEFAULT)
        fun frame(n: Int, light: Float = .8f, reason: TrackingFailureReason? = null) = Frame(
            Camera(Pose(floatArrayOf(n * .2f, 2f, 0f), id), room.intrinsics, if (reason == null) TrackingState.TRACKING else TrackingState.PAUSED,
                reason ?: TrackingFailureReason.NONE), LightEstimate(LightEstimate.State.VALID, light))
        // Frames 0 and 1 are 0.2 m apart, which reads as too fast; frame 3's low light then
        // outranks speed, and a PAUSED camera's failure reason outranks both.
        host.frames(2) { frame(it) }
        assertEquals("Too fast — slow down", host.pill)
        host.frames(1) { frame(3, light = .1f) }
        assertEquals("Low light — accuracy reduced", host.pill)
        mapOf(TrackingFailureReason.INSUFFICIENT_LIGHT to "Too dark — add light", TrackingFailureReason.EXCESSIVE_MOTION to "Too fast — slow down",
            TrackingFailureReason.INSUFFICIENT_FEATURES to "Aim at a textured surface", TrackingFailureReason.NONE to "Tracking lost — move slowly").forEach { (reason, text) ->
            host.frames(1) { frame(4, light = .1f, reason = reason) }
            assertEquals(text, host.pill)
        }
    }

    @Test fun resumeArNamesEachFailureAndRetriesConfigureWithoutDepth() {
        val host = AppHost().launch(); val act = host.act
        act.session = null
        // Each unavailable exception must produce its own pill text.
        mapOf(UnavailableArcoreNotInstalledException() to "Install Google Play Services for AR", UnavailableApkTooOldException() to "Update Google Play Services for AR",
            UnavailableSdkTooOldException() to "Update this app", UnavailableDeviceNotCompatibleException() to "This phone does not support ARCore").forEach { (e, text) ->
            ArDevice.unavailable = e; act.resumeAr(); assertEquals(text, host.pill)
        }
        // With two failing configure calls, an error and no session are expected; with one, a
        // session with depth and instant placement both off; without depth support, instant
        // placement on and depth off.
        ArDevice.unavailable = null; ArDevice.configureFailures = 2; act.resumeAr()
        assertEquals("AR error: Configuration not supported", host.pill)
        assertNull(act.session)
        ArDevice.configureFailures = 1; act.resumeAr()
        assertFalse(act.session == null || act.depthOn || act.instantOn)
        act.session = null; ArDevice.depthSupported = false; act.resumeAr()
        assertFalse(act.session == null || act.depthOn || !act.instantOn)
    }

    @Test fun emptyScansRetryTwiceThenStop() {
        val host = AppHost().launch(); val act = host.act
        val empty = MainActivity.ScanResult(144f, 120f, emptyList(), false, "nothing seen")
        // Two empty scans keep auto capture armed with a retry prompt; the third disarms it, shows
        // the scan message as a toast and keeps the dashboard closed.
        repeat(2) {
            act.applyAutoScan(empty)
            assertEquals("Aim wider — whole pieces in frame, trying again", host.pill)
            assertTrue(act.autoArmed)
        }
        act.applyAutoScan(empty)
        assertEquals("I could not clearly see furniture — aim wider, tap Take Picture", host.pill)
        assertFalse(act.autoArmed)
        assertEquals("nothing seen", ShadowToast.getTextOfLatestToast())
        assertFalse(host.dashShown)
    }
}
