/*
 * Starts the app under Robolectric, which stands in for Android, to run against the desktop side
 * (stubs/DesktopHost.java): mvn -q test -Dtest=Launch [-Dlaunch.seconds=20]. It prints the overlay
 * each time it changes and the app's log. Not part of the test run.
 */
package com.drarovia.jsddisplay

import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val host = Host()
        host.createSurface()
        var shown: String? = null
        host.runUntil(1000L * (System.getProperty("launch.seconds") ?: "20").toInt()) {
            val now = if (host.info.visibility == View.VISIBLE) host.info.text.toString() else "(hidden)"
            if (now != shown) println("overlay: $now")
            shown = now
            false
        }
        host.leave()
    }
}
