/*
 * Shows a remote screen streamed over a loopback TCP connection and sends touch input back as
 * mouse and scroll messages. The surface lifecycle drives everything: surfaceCreated starts a
 * network thread, and surfaceDestroyed stops it and releases the decoder. The network thread reads
 * length-prefixed messages, builds an AVC MediaCodec from a config message and queues frame
 * messages into it. A per-codec output thread renders decoded frames and acknowledges each
 * timestamp. All outgoing messages go through one send HandlerThread, so they stay in order and
 * off the UI thread. A text overlay shows connection status until the first frame is rendered.
 */
package com.drarovia.jsddisplay

import android.app.Activity
import android.graphics.Color
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import kotlin.math.sqrt

class MainActivity : Activity(), SurfaceHolder.Callback {

    companion object {
        const val PORT = 27183

        /**
         * Every wire message is a 1-byte type, a 4-byte big-endian body length, then the body.
         * CONFIG and FRAME are read from the socket, and the other types are written by send().
         */
        const val MSG_CONFIG = 1
        const val MSG_FRAME = 2
        const val MSG_HELLO = 10
        const val MSG_ACK = 11
        const val MSG_KEYREQ = 12
        const val MSG_MOUSE = 20
        const val MSG_SCROLL = 21

        /**
         * OP and BTN values form the first two bytes of a MOUSE body.
         */
        const val OP_MOVE = 0
        const val OP_DOWN = 1
        const val OP_UP = 2
        const val BTN_LEFT = 0
        const val BTN_RIGHT = 1

        /**
         * Annex-B start code prepended to SPS and PPS to build csd-0 and csd-1.
         */
        val START_CODE = byteArrayOf(0, 0, 0, 1)
    }

    private lateinit var surfaceView: SurfaceView
    private lateinit var info: TextView
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single looper runs posted writes in the order they were posted.
     */
    private val sendThread = HandlerThread("jsddisplay-send").apply { start() }
    private val sender = Handler(sendThread.looper)

    /**
     * These fields are shared by the UI, network, output and send threads, so they are volatile.
     */
    @Volatile private var codec: MediaCodec? = null
    @Volatile private var surface: Surface? = null
    @Volatile private var out: OutputStream? = null
    @Volatile private var socket: Socket? = null
    @Volatile private var running = false
    @Volatile private var shownFirstFrame = false
    private var worker: Thread? = null
    private var outputThread: Thread? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the screen on and lays the window out under the cutout and the system bars, so the
        // video fills the whole display.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        window.setDecorFitsSystemWindows(false)

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        surfaceView = SurfaceView(this)
        root.addView(surfaceView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        info = TextView(this).apply {
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.BLACK)
            textSize = 18f
            gravity = Gravity.CENTER
            setPadding(64, 64, 64, 64)
        }
        root.addView(info, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(root)

        surfaceView.holder.addCallback(this)
        // The listener always returns true to claim every gesture, so later events of the same
        // gesture keep arriving.
        surfaceView.setOnTouchListener { _, e ->
            onTouch(e)
            true
        }
        setInfo("Menghubungkan ke komputer…")
    }

    override fun onResume() {
        super.onResume()
        hideBars()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideBars()
    }

    override fun onDestroy() {
        // The worker stops before the send thread quits. quitSafely still delivers writes that
        // were already due.
        stopWorker()
        sendThread.quitSafely()
        super.onDestroy()
    }

    private fun hideBars() {   // fullscreen: sembunyikan status/navigation bar
        window.insetsController?.apply {
            hide(WindowInsets.Type.systemBars())
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    // ---------- permukaan ----------

    override fun surfaceCreated(holder: SurfaceHolder) {
        surface = holder.surface
        startWorker()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        stopWorker()       // tunggu sampai decoder & socket benar-benar berhenti
        surface = null
    }

    /**
     * Posts to the main thread, so any thread may call it. Null hides the overlay.
     */
    private fun setInfo(text: String?) {
        main.post {
            if (text == null) info.visibility = View.GONE
            else {
                info.text = text
                info.visibility = View.VISIBLE
            }
        }
    }

    // ---------- jaringan ----------

    private fun startWorker() {
        // Guard against starting a second network thread while one is already running.
        if (running) return
        running = true
        worker = Thread({ networkLoop() }, "jsddisplay-net").apply {
            priority = Thread.MAX_PRIORITY
            start()
        }
    }

    private fun stopWorker() {
        running = false
        // Closing the socket unblocks a pending read, so networkLoop can see that running is false
        // and exit. The join waits at most 1.5 s, and the decoder is released afterwards either
        // way.
        try { socket?.close() } catch (_: Exception) {}
        worker?.join(1500)
        worker = null
        releaseDecoder()
    }

    private fun networkLoop() {
        // The buffer starts at 1 MiB and grows to 1.5 times any larger message, never shrinking.
        // For example, a 2,000,000-byte body reallocates it to 3,000,000 bytes.
        var payload = ByteArray(1 shl 20)
        // Counts consecutive failed connections. It resets whenever a whole message has been read.
        var attempts = 0
        while (running) {
            try {
                Socket().use { s ->
                    s.tcpNoDelay = true
                    s.receiveBufferSize = 2 * 1024 * 1024
                    s.connect(InetSocketAddress("127.0.0.1", PORT), 1500)
                    socket = s
                    out = s.getOutputStream()
                    // The hello is queued before any read and carries the view's current size.
                    sendHello()
                    val input = DataInputStream(BufferedInputStream(s.getInputStream(), 131072))
                    while (running) {
                        val type = input.readUnsignedByte()
                        val len = input.readInt()
                        // A negative length or one over 16 MiB throws, which drops the connection
                        // and starts a reconnect.
                        if (len < 0 || len > (16 shl 20)) throw IllegalStateException("panjang salah $len")
                        if (payload.size < len) payload = ByteArray(len + (len shr 1))
                        input.readFully(payload, 0, len)
                        attempts = 0
                        // Bodies of unknown types are still read in full, which keeps the stream
                        // aligned to the next header.
                        when (type) {
                            MSG_CONFIG -> configureDecoder(ByteBuffer.wrap(payload, 0, len))
                            MSG_FRAME -> feedFrame(payload, len)
                        }
                    }
                }
            } catch (_: Exception) {
                // port belum tersedia / koneksi putus – coba lagi
            } finally {
                // Clearing out makes send() drop messages while disconnected. Releasing the
                // decoder means each new connection must send a config again.
                out = null
                socket = null
                releaseDecoder()
            }
            if (!running) break
            // After the third straight failure the waiting message is shown. Retries sleep 400 ms,
            // then 1000 ms once attempts passes 10.
            attempts++
            if (attempts > 2) {
                setInfo("Menunggu komputer…\n\nBuka aplikasi JSD Display di Mac atau Windows dan sambungkan HP dengan kabel USB (USB debugging aktif).")
            }
            try { Thread.sleep(if (attempts > 10) 1000 else 400) } catch (_: InterruptedException) {}
        }
    }

    private fun send(type: Int, body: ByteArray) {
        // out is captured when the call is made, and the message is dropped if it is null. Write
        // errors are swallowed, and a broken connection surfaces later as a read failure in
        // networkLoop.
        val o = out ?: return
        val msg = ByteBuffer.allocate(5 + body.size)
            .put(type.toByte())
            .putInt(body.size)
            .put(body)
            .array()
        sender.post {
            try {
                o.write(msg)
            } catch (_: Exception) {
            }
        }
    }

    private fun sendHello() {
        // The 12-byte body holds a constant 1, then the view width and height, all as big-endian
        // ints.
        val body = ByteBuffer.allocate(12)
            .putInt(1)
            .putInt(surfaceView.width)
            .putInt(surfaceView.height)
            .array()
        send(MSG_HELLO, body)
    }

    // ---------- decoder ----------

    @Synchronized
    private fun configureDecoder(b: ByteBuffer) {
        // The config body holds width, height, SPS length, SPS bytes, PPS length and PPS bytes.
        // This method is synchronized with releaseDecoder, so a rebuild and a release never
        // interleave.
        val w = b.int
        val h = b.int
        val spsLen = b.int
        val sps = ByteArray(spsLen).also { b.get(it) }
        val ppsLen = b.int
        val pps = ByteArray(ppsLen).also { b.get(it) }
        // Without a surface the config is ignored, and codec stays null, so feedFrame drops every
        // frame.
        val s = surface ?: return

        // The old decoder is stopped, along with its output thread, before the replacement is
        // created.
        releaseDecoder()
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
            setByteBuffer("csd-0", ByteBuffer.wrap(START_CODE + sps))
            setByteBuffer("csd-1", ByteBuffer.wrap(START_CODE + pps))
            setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
            setInteger(MediaFormat.KEY_PRIORITY, 0)   // 0 = usahakan real-time
            // The input buffer size is w*h, for example 2,073,600 bytes at 1920x1080. Larger
            // frames take the keyframe-request path in feedFrame.
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, w * h)
            setInteger(MediaFormat.KEY_OPERATING_RATE, Short.MAX_VALUE.toInt())
        }
        val mc = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)

        // Cek apakah decoder mendukung low latency (hanya untuk log)
        val lowLatencyOk = try {
            mc.codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                .isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency)
        } catch (_: Exception) {
            false
        }
        Log.i(
            "JSDDisplay",
            "decoder ${mc.name} ${w}x$h lowLatency=$lowLatencyOk"
        )

        try {
            try {
                mc.configure(format, s, null, 0)
            } catch (_: Exception) {
                // Configuration is retried once with the operating-rate key removed.
                format.removeKey(MediaFormat.KEY_OPERATING_RATE)   // beberapa HP menolak kunci ini
                mc.configure(format, s, null, 0)
            }
            mc.start()
        } catch (e: Exception) {
            // A decoder that rejects the format or fails to start is released before the error
            // drops the connection.
            mc.release()
            throw e
        }
        // codec is set only after start(), so feedFrame never queues into an unstarted codec.
        // outputLoop watches this same field to know when to exit.
        codec = mc
        shownFirstFrame = false

        // One output thread runs per codec instance, and it exits once codec no longer refers to
        // mc.
        outputThread = Thread({ outputLoop(mc) }, "jsddisplay-out").apply {
            priority = Thread.MAX_PRIORITY
            start()
        }
    }

    private fun feedFrame(buf: ByteArray, len: Int) {
        // The frame body is an 8-byte big-endian host timestamp in ns, a flags byte whose bit 0
        // marks a keyframe, then the AVC data. Bodies under 9 bytes are ignored.
        val mc = codec ?: return
        if (len < 9) return
        val hostNs = ByteBuffer.wrap(buf, 0, 8).long
        val keyFrame = buf[8].toInt() and 1 == 1
        val dataLen = len - 9
        try {
            // Waits up to 50 ms for an input buffer. If none is free, the frame is dropped and a
            // keyframe is requested, so stale frames don't pile up.
            val idx = mc.dequeueInputBuffer(50000)
            if (idx < 0) {
                send(MSG_KEYREQ, ByteArray(0)) // dekoder tertinggal: minta keyframe, jangan antre bingkai basi
                return
            }
            val input = mc.getInputBuffer(idx) ?: return
            input.clear()
            if (input.capacity() < dataLen) {   // bingkai lebih besar dari buffer
                // An oversized frame returns the buffer empty, so the dequeued index is not held.
                mc.queueInputBuffer(idx, 0, 0, 0, 0)
                send(MSG_KEYREQ, ByteArray(0))
                return
            }
            input.put(buf, 9, dataLen)
            // The ns timestamp becomes µs here, e.g. 5,000,000,123 ns becomes 5,000,000 µs.
            // outputLoop multiplies by 1000, so the ack carries 5,000,000,000, and the
            // sub-microsecond digits are lost.
            mc.queueInputBuffer(idx, 0, dataLen, hostNs / 1000, if (keyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
        } catch (_: IllegalStateException) {
            // codec sedang dilepas
        }
    }

    private fun outputLoop(mc: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        while (codec === mc) {
            try {
                // The 100 ms timeout makes the loop recheck codec at least that often. Negative
                // indices, such as timeouts or format changes, are skipped, and any exception ends
                // the loop.
                val idx = mc.dequeueOutputBuffer(info, 100000)
                if (idx >= 0) {
                    mc.releaseOutputBuffer(idx, true)   // render ke surface segera
                    // The ack body is the frame's timestamp in ns, as an 8-byte big-endian long.
                    send(MSG_ACK, ByteBuffer.allocate(8).putLong(info.presentationTimeUs * 1000).array())
                    if (!shownFirstFrame) {
                        shownFirstFrame = true
                        setInfo(null)
                    }
                }
            } catch (_: Exception) {
                break
            }
        }
    }

    @Synchronized
    private fun releaseDecoder() {
        val mc = codec ?: return
        // Clearing codec first makes feedFrame return early and ends outputLoop. The join waits up
        // to 500 ms for that loop before the codec is stopped and released.
        codec = null         // outputLoop akan berhenti karena codec sudah null
        outputThread?.join(500)
        outputThread = null
        try { mc.stop() } catch (_: Exception) {}
        try { mc.release() } catch (_: Exception) {}
    }

    // ---------- input ----------

    private fun mouse(op: Int, button: Int, x: Float, y: Float) {
        // Coordinates are sent as fractions of the view size, e.g. x 540 in a width of 1080
        // becomes 0.5. Clamping the size to at least 1 avoids dividing by zero before layout.
        val w = surfaceView.width.toFloat().coerceAtLeast(1f)
        val h = surfaceView.height.toFloat().coerceAtLeast(1f)
        val body = ByteBuffer.allocate(10)
            .put(op.toByte())
            .put(button.toByte())
            .putFloat(x / w)
            .putFloat(y / h)
            .array()
        send(MSG_MOUSE, body)
    }

    private fun scroll(dx: Float, dy: Float) {
        // Deltas are scaled like mouse(), so a 108 px two-finger move on a view 1080 px tall sends
        // dy 0.1.
        val w = surfaceView.width.toFloat().coerceAtLeast(1f)
        val h = surfaceView.height.toFloat().coerceAtLeast(1f)
        val body = ByteBuffer.allocate(8)
            .putFloat(dx / w)
            .putFloat(dy / h)
            .array()
        send(MSG_SCROLL, body)
    }

    /**
     * Gesture states: PENDING runs from the first touch until the gesture becomes a tap, long
     * press, drag or scroll. DONE ignores the rest of the gesture until every finger is up.
     */
    private enum class Mode { NONE, PENDING, DRAG, SCROLL, DONE }

    private var mode = Mode.NONE
    private var downX = 0f
    private var downY = 0f
    private var lastCx = 0f
    private var lastCy = 0f
    /**
     * Lazy, because the activity context cannot be used yet when fields are initialized.
     */
    private val slop by lazy { ViewConfiguration.get(this).scaledTouchSlop.toFloat() }
    /**
     * Runs 450 ms after the first touch and acts only if the gesture is still PENDING.
     */
    private val longPress = Runnable {
        if (mode == Mode.PENDING) {            // tekan-tahan = klik kanan
            mouse(OP_DOWN, BTN_RIGHT, downX, downY)
            mouse(OP_UP, BTN_RIGHT, downX, downY)
            surfaceView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            mode = Mode.DONE
        }
    }

    /**
     * Averages the pointer positions, leaving out index skip. Events for a lifting pointer still
     * include that pointer, so callers pass its index here.
     */
    private fun centroid(ev: MotionEvent, skip: Int = -1): Pair<Float, Float> {
        var sx = 0f
        var sy = 0f
        var n = 0
        for (i in 0 until ev.pointerCount) {
            if (i == skip) continue
            sx += ev.getX(i)
            sy += ev.getY(i)
            n++
        }
        return if (n == 0) Pair(0f, 0f) else Pair(sx / n, sy / n)
    }

    private fun onTouch(ev: MotionEvent) {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mode = Mode.PENDING
                downX = ev.x; downY = ev.y
                // The cursor moves to the finger before any button event, so a later click lands
                // at that point.
                mouse(OP_MOVE, BTN_LEFT, downX, downY)
                main.postDelayed(longPress, 450)
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second finger cancels the long press, releases the button if dragging, and
                // switches to scrolling from the centroid.
                main.removeCallbacks(longPress)
                if (mode == Mode.DRAG) mouse(OP_UP, BTN_LEFT, ev.x, ev.y)
                mode = Mode.SCROLL
                val (cx, cy) = centroid(ev)
                lastCx = cx; lastCy = cy
                mouse(OP_MOVE, BTN_LEFT, cx, cy)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // pointerCount still includes the lifting finger. Going from 3 fingers to 2 keeps
                // scrolling with the centroid reset, so nothing jumps. Going from 2 to 1 sets
                // DONE, so the last finger does nothing.
                if (mode == Mode.SCROLL && ev.pointerCount - 1 >= 2) {
                    val (cx, cy) = centroid(ev, ev.actionIndex)
                    lastCx = cx; lastCy = cy
                } else if (mode == Mode.SCROLL) mode = Mode.DONE
            }
            MotionEvent.ACTION_MOVE -> when (mode) {
                Mode.PENDING -> {
                    val dx = ev.x - downX; val dy = ev.y - downY
                    // Once the finger moves past the touch slop, the left button is pressed at the
                    // original touch point and then dragged to the current one.
                    if (sqrt(dx * dx + dy * dy) > slop) {   // sudah seret: pegang tombol kiri
                        main.removeCallbacks(longPress)
                        mode = Mode.DRAG
                        mouse(OP_DOWN, BTN_LEFT, downX, downY)
                        mouse(OP_MOVE, BTN_LEFT, ev.x, ev.y)
                    }
                }
                Mode.DRAG -> mouse(OP_MOVE, BTN_LEFT, ev.x, ev.y)
                Mode.SCROLL -> if (ev.pointerCount >= 2) {
                    val (cx, cy) = centroid(ev)
                    // Each scroll step is the centroid's change since the previous event.
                    scroll(cx - lastCx, cy - lastCy)
                    lastCx = cx; lastCy = cy
                }
                else -> {}
            }
            MotionEvent.ACTION_UP -> {
                main.removeCallbacks(longPress)
                when (mode) {
                    Mode.PENDING -> {   // ketuk cepat = klik kiri
                        // Still PENDING on lift means a quick tap, so a left click is sent at the
                        // touch point.
                        mouse(OP_DOWN, BTN_LEFT, downX, downY)
                        mouse(OP_UP, BTN_LEFT, downX, downY)
                    }
                    Mode.DRAG -> mouse(OP_UP, BTN_LEFT, ev.x, ev.y)
                    else -> {}
                }
                mode = Mode.NONE
            }
            MotionEvent.ACTION_CANCEL -> {
                main.removeCallbacks(longPress)
                // A cancelled gesture releases a held left button, so the button is not left stuck
                // down.
                if (mode == Mode.DRAG) mouse(OP_UP, BTN_LEFT, ev.x, ev.y)
                mode = Mode.NONE
            }
        }
    }
}
