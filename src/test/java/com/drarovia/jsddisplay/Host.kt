/*
 * Does the host's part for MainActivity under Robolectric, as Android would, for Launch and the
 * tests alike: Robolectric's stand-in for the phone's AVC decoder, the activity's start, the window
 * system's surface, the main looper, and the user leaving. It holds no app logic.
 */
package com.drarovia.jsddisplay

import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec

class Host {
    companion object {
        /**
         * Input and output buffer size of the stand-in decoder, big enough for real frames.
         */
        const val BUFFER_SIZE = 1 shl 20

        /**
         * Makes codec the AVC decoder that the app creates next; by default it passes frames
         * through.
         */
        fun addDecoder(codec: ShadowMediaCodec.CodecConfig.Codec = ShadowMediaCodec.CodecConfig.Codec { i, o -> o.put(i) }) =
            ShadowMediaCodec.addDecoder(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, codec)
            )
    }

    init {
        addDecoder()
    }

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    private val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val surfaceView = root.getChildAt(0) as SurfaceView
    val info = root.getChildAt(1) as TextView
    /**
     * Robolectric's SurfaceView holder has no surface, so a real one stands behind it.
     */
    val holder: SurfaceHolder by lazy {
        val surface = Surface(SurfaceTexture(0))
        object : SurfaceHolder by surfaceView.holder {
            override fun getSurface() = surface
        }
    }

    fun createSurface() = activity.surfaceCreated(holder)

    /**
     * Runs the main looper for up to ms milliseconds of real time, and returns whether done()
     * came true.
     */
    fun runUntil(ms: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() >= end) return false
            Thread.sleep(10)
        }
    }

    /**
     * The user leaves: the surface goes, then the activity.
     */
    fun leave() {
        if (activity.isDestroyed) return
        activity.surfaceDestroyed(holder)
        controller.pause().stop().destroy()
    }
}
