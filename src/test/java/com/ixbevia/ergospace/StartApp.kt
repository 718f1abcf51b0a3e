package com.ixbevia.ergospace

import android.graphics.Bitmap
import android.graphics.Canvas
import com.google.ar.core.ArDevice
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app on a room given as -Droom (see RoomScene), plays the camera frame after frame
 * until the dashboard opens, prints what the screen shows and writes target/ergospace.png.
 * Not part of the test run: mvn -q test -Dtest=StartApp -Droom="144x120; 72x36x30@36,6; 30x30x40@100,70"
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {
    @Test fun start() {
        val room = RoomScene.parse(System.getProperty("room")?.takeIf { it.isNotBlank() } ?: RoomScene.DEFAULT)
        ArDevice.reset()
        val host = AppHost().launch()
        val act = host.act
        var shown = ""
        for (i in 0 until 600) {
            if (host.pill != shown) { shown = host.pill; println("[pill] $shown") }
            if (host.dashShown) break
            host.frames(1) { room.frame(i) }
        }
        println("[dashboard]\n" + host.details)
        act.layouts.forEach { println("[layout] ${it.title} ${it.score}%") }
        val root = act.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/ergospace.png"); out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[picture] ${out.absolutePath}")
    }
}
