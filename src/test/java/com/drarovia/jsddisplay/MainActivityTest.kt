package com.drarovia.jsddisplay

import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.time.Duration

/**
 * The desktop side's part: a server on the app's port that reads and writes wire messages.
 */
private class Desk {
    val server = ServerSocket().apply {
        reuseAddress = true
        soTimeout = 5000
        bind(InetSocketAddress("127.0.0.1", MainActivity.PORT))
    }
    lateinit var input: DataInputStream
    private lateinit var out: DataOutputStream

    /**
     * Accepts the app's connection and returns its HELLO body.
     */
    fun accept(): ByteBuffer {
        val s = server.accept().apply { soTimeout = 5000 }
        input = DataInputStream(BufferedInputStream(s.getInputStream()))
        out = DataOutputStream(s.getOutputStream())
        return read(MainActivity.MSG_HELLO)
    }

    /**
     * Reads the next message and returns its type and body.
     */
    fun next(): Pair<Int, ByteBuffer> {
        val type = input.readUnsignedByte()
        return type to ByteBuffer.wrap(ByteArray(input.readInt()).also { input.readFully(it) })
    }

    /**
     * Reads the next message, which must be of the given type, and returns its body.
     */
    fun read(type: Int): ByteBuffer = next().also { assertEquals(type, it.first) }.second

    fun write(type: Int, len: Int, body: ByteArray = ByteArray(0)) {
        out.writeByte(type)
        out.writeInt(len)
        out.write(body)
        out.flush()
    }

    fun config() = write(
        MainActivity.MSG_CONFIG, 24,
        ByteBuffer.allocate(24).putInt(320).putInt(240)
            .putInt(4).put(byteArrayOf(0x67, 0x42, 0, 0x1e))
            .putInt(4).put(byteArrayOf(0x68, 0xce.toByte(), 0x3c, 0x80.toByte())).array()
    )

    fun frame(ns: Long, key: Boolean = false, size: Int = 64) =
        write(MainActivity.MSG_FRAME, 9 + size, ByteBuffer.allocate(9 + size).putLong(ns).put(if (key) 1 else 0).array())

    /**
     * Reads the next message, which must be the ACK for ns.
     */
    fun ack(ns: Long) = assertEquals(ns, read(MainActivity.MSG_ACK).long)
}

/**
 * Robolectric's stand-in decoder, counting the decoders released.
 */
@Implements(MediaCodec::class)
class CountingMediaCodec : ShadowMediaCodec() {
    companion object {
        @Volatile var released = 0
    }

    @Implementation
    protected fun native_release() {
        released++
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = Host()
    private var desk: Desk? = null

    @After
    fun leave() {
        host.leave()
        desk?.server?.close()
    }

    /**
     * Sends a touch event with a pointer at each (x, y); index is the pointer going down or up.
     */
    private fun touch(action: Int, vararg at: Pair<Float, Float>, index: Int = 0) {
        val props = Array(at.size) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(at.size) { MotionEvent.PointerCoords().apply { x = at[it].first; y = at[it].second } }
        val now = SystemClock.uptimeMillis()
        val ev = MotionEvent.obtain(
            now, now, action or (index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            at.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0
        )
        host.surfaceView.dispatchTouchEvent(ev)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads the next message, which must be a MOUSE of op and button at (x, y) in view pixels.
     */
    private fun Desk.mouse(op: Int, button: Int, x: Float, y: Float) {
        val b = read(MainActivity.MSG_MOUSE)
        assertEquals(listOf(op, button), listOf(b.get().toInt(), b.get().toInt()))
        assertEquals(x / host.surfaceView.width, b.float, 1e-6f)
        assertEquals(y / host.surfaceView.height, b.float, 1e-6f)
    }

    private fun listen() = Desk().also { desk = it }

    private fun connect(): Desk = listen().also {
        host.createSurface()
        it.accept()
    }

    @Test
    fun launchShowsConnectingOverlayAndKeepsScreenOn() {
        assertEquals("Menghubungkan ke komputer…", host.info.text.toString())
        assertEquals(View.VISIBLE, host.info.visibility)
        assertTrue(host.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun connectSendsHelloWithViewSize() {
        val d = listen()
        host.createSurface()
        val hello = d.accept()
        assertEquals(12, hello.remaining())
        assertEquals(1, hello.int)
        assertEquals(host.surfaceView.width, hello.int)
        assertEquals(host.surfaceView.height, hello.int)
        assertTrue(host.surfaceView.width > 0)
    }

    @Test
    fun streamIsDecodedAndEachFrameAckedInOrder() {
        val d = connect()
        d.config()
        d.frame(5000000123, key = true)
        d.ack(5000000000)
        assertTrue(host.runUntil(2000) { host.info.visibility == View.GONE })
        d.frame(5033000456)
        d.frame(5066000789)
        d.ack(5033000000)
        d.ack(5066000000)
    }

    @Test
    @Config(shadows = [CountingMediaCodec::class])
    fun waitsForTheComputerThenReconnectsAfterARejectedConfigOrABadLengthAndNeedsANewConfig() {
        host.createSurface()
        assertTrue(host.runUntil(5000) { host.info.text.startsWith("Menunggu komputer…") })
        val d = listen()
        d.accept()
        val rejects = object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(i: ByteBuffer, o: ByteBuffer) {}
            override fun onConfigured(f: MediaFormat, s: Surface?, c: MediaCrypto?, flags: Int) =
                throw IllegalArgumentException("format")
        }
        Host.addDecoder(rejects)
        val released = CountingMediaCodec.released
        d.config()
        assertEquals(-1, d.input.read())
        assertEquals(released + 1, CountingMediaCodec.released)
        Host.addDecoder()
        d.accept()
        for (len in intArrayOf((16 shl 20) + 1, -1)) {
            d.config()
            d.frame(1000, key = true)
            d.ack(1000)
            d.write(MainActivity.MSG_FRAME, len)
            assertEquals(-1, d.input.read())
            d.accept()
        }
        d.frame(3000, key = true)
        d.config()
        d.frame(4000, key = true)
        d.ack(4000)
    }

    @Test
    fun frameBiggerThanTheInputBufferRequestsAKeyframe() {
        val d = connect()
        d.config()
        d.frame(1000, key = true, size = Host.BUFFER_SIZE + 1)
        while (true) {
            val (type, body) = d.next()
            if (type == MainActivity.MSG_KEYREQ) return assertEquals(0, body.remaining())
        }
    }

    @Test
    fun shortFramesAndUnknownTypesAreSkippedWithTheStreamKeptAligned() {
        val d = connect()
        d.config()
        d.write(MainActivity.MSG_FRAME, 8, ByteArray(8))
        d.write(99, 3, byteArrayOf(MainActivity.MSG_FRAME.toByte(), 0, 0))
        d.frame(7000, key = true)
        d.ack(7000)
    }

    @Test
    fun surfaceDestroyedEndsTheConnectionAndDestroyLeavesNoThreads() {
        val d = connect()
        host.activity.surfaceDestroyed(host.holder)
        assertEquals(-1, d.input.read())
        host.leave()
        val left = Thread.getAllStackTraces().keys.filter { it.name.startsWith("jsddisplay-") }
        left.forEach { it.join(2000) }
        assertEquals(emptyList<String>(), left.filter { it.isAlive }.map { it.name })
    }

    @Test
    fun tapDragAndHoldAreSentAsMouseClicks() {
        val d = connect()
        val left = MainActivity.BTN_LEFT
        touch(MotionEvent.ACTION_DOWN, 100f to 200f)
        touch(MotionEvent.ACTION_UP, 100f to 200f)
        d.mouse(MainActivity.OP_MOVE, left, 100f, 200f)
        d.mouse(MainActivity.OP_DOWN, left, 100f, 200f)
        d.mouse(MainActivity.OP_UP, left, 100f, 200f)

        touch(MotionEvent.ACTION_DOWN, 100f to 200f)
        touch(MotionEvent.ACTION_MOVE, 110f to 200f)
        touch(MotionEvent.ACTION_MOVE, 120f to 200f)
        touch(MotionEvent.ACTION_MOVE, 150f to 220f)
        touch(MotionEvent.ACTION_UP, 150f to 220f)
        d.mouse(MainActivity.OP_MOVE, left, 100f, 200f)
        d.mouse(MainActivity.OP_DOWN, left, 100f, 200f)
        d.mouse(MainActivity.OP_MOVE, left, 120f, 200f)
        d.mouse(MainActivity.OP_MOVE, left, 150f, 220f)
        d.mouse(MainActivity.OP_UP, left, 150f, 220f)

        touch(MotionEvent.ACTION_DOWN, 50f to 60f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450))
        touch(MotionEvent.ACTION_UP, 50f to 60f)
        touch(MotionEvent.ACTION_DOWN, 10f to 20f)
        d.mouse(MainActivity.OP_MOVE, left, 50f, 60f)
        d.mouse(MainActivity.OP_DOWN, MainActivity.BTN_RIGHT, 50f, 60f)
        d.mouse(MainActivity.OP_UP, MainActivity.BTN_RIGHT, 50f, 60f)
        d.mouse(MainActivity.OP_MOVE, left, 10f, 20f)
    }

    @Test
    fun twoFingersScrollByTheCentroidUntilOneIsLeft() {
        val d = connect()
        touch(MotionEvent.ACTION_DOWN, 100f to 200f)
        touch(MotionEvent.ACTION_POINTER_DOWN, 100f to 200f, 200f to 200f, index = 1)
        touch(MotionEvent.ACTION_MOVE, 100f to 247f, 200f to 247f)
        touch(MotionEvent.ACTION_POINTER_DOWN, 100f to 247f, 200f to 247f, 300f to 100f, index = 2)
        touch(MotionEvent.ACTION_POINTER_UP, 100f to 247f, 200f to 247f, 300f to 100f, index = 2)
        touch(MotionEvent.ACTION_MOVE, 132f to 247f, 232f to 247f)
        touch(MotionEvent.ACTION_POINTER_UP, 132f to 247f, 232f to 247f, index = 1)
        touch(MotionEvent.ACTION_MOVE, 132f to 300f)
        touch(MotionEvent.ACTION_UP, 132f to 300f)
        touch(MotionEvent.ACTION_DOWN, 10f to 20f)
        d.mouse(MainActivity.OP_MOVE, MainActivity.BTN_LEFT, 100f, 200f)
        d.mouse(MainActivity.OP_MOVE, MainActivity.BTN_LEFT, 150f, 200f)
        val scroll = d.read(MainActivity.MSG_SCROLL)
        assertEquals(0f, scroll.float, 1e-6f)
        assertEquals(47f / host.surfaceView.height, scroll.float, 1e-6f)
        d.mouse(MainActivity.OP_MOVE, MainActivity.BTN_LEFT, 200f, 198f)
        val next = d.read(MainActivity.MSG_SCROLL)
        assertEquals(32f / host.surfaceView.width, next.float, 1e-6f)
        assertEquals(0f, next.float, 1e-6f)
        d.mouse(MainActivity.OP_MOVE, MainActivity.BTN_LEFT, 10f, 20f)
    }
}
