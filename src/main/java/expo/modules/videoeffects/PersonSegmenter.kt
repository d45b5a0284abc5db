package expo.modules.videoeffects

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.SegmentationMask
import com.google.mlkit.vision.segmentation.Segmenter
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Bridges WebRTC's synchronous frame callback to ML Kit's asynchronous selfie segmenter without
 * blocking the producer.
 *
 * The producer asks [nextInput] for a buffer, fills it and calls [submit]; while a frame is being
 * segmented, [nextInput] returns null so frames are dropped instead of queued. Segmentation runs
 * on a single worker [executor], and each result is quantised into a byte mask that [takeMask]
 * hands out under a lock. Input and result buffers are reused until the frame size changes.
 */
class PersonSegmenter(private val onFailure: (Exception) -> Unit) {
  // Tolerate transient single-frame failures so an inference hiccup doesn't strip the
  // effect, but report a sustained run of consecutive failures through onFailure.
  private companion object {
    const val MAX_FAILURES = 3
  }

  // Single on-demand worker that lets its thread time out when idle. ML Kit runs on it through
  // the options below and delivers its results back to it.
  private val executor = ThreadPoolExecutor(
    1,
    1,
    10L,
    TimeUnit.SECONDS,
    LinkedBlockingQueue()
  ) { runnable -> Thread(runnable, "HithraBlurSegmenter") }.also { it.allowCoreThreadTimeOut(true) }

  // Reused for the segmenter's lifetime. Stream mode because the video is continuous, not
  // independent stills.
  private val options = SelfieSegmenterOptions.Builder()
    .setDetectorMode(SelfieSegmenterOptions.STREAM_MODE)
    .setExecutor(executor)
    .build()

  // Drop-on-busy: the producer skips copying rather than queue frames and grow latency. Set on
  // the producer and cleared on the executor, so atomic.
  private val busy = AtomicBoolean(false)

  // Increments each time ML Kit delivers a segmentation result, drained by takeMaskCount.
  // Results arrive on the executor thread, so this is atomic.
  private val masks = AtomicInteger()

  // The executor publishes the mask while the drawer takes it from another thread, so the
  // published mask and its metadata are guarded by this lock.
  private val lock = Any()
  private var mask: ByteBuffer? = null
  private var maskWidth = 0
  private var maskHeight = 0
  private var maskRotation = 0

  // Bumped per delivered mask and compared by takers so a call with nothing new returns without
  // handing out the same mask again. Both are accessed only under [lock].
  private var maskVersion = 0
  private var takenVersion = 0

  // Input staging, reused while the frame size stays the same.
  private var bitmap: Bitmap? = null
  private var pixels: ByteBuffer? = null
  private var confidences = ByteArray(0)

  // Set by release(); read by the executor thread to refuse new work, so volatile.
  @Volatile
  private var released = false

  // Client is created lazily and, like the failure count, only touched on the executor, so
  // neither needs synchronization.
  private var client: Segmenter? = null
  private var failures = 0

  /**
   * Buffer to fill with the next frame's ARGB pixels, or null while ML Kit is busy or after
   * release, so an idle check costs one branch instead of a copy that would be thrown away.
   */
  fun nextInput(width: Int, height: Int): ByteBuffer? {
    if (busy.get() || released) return null
    bitmap.let {
      if (it == null || it.width != width || it.height != height) {
        // One allocation per size change.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Four bytes per ARGB_8888 pixel, so 640x480 needs 1,228,800 bytes. pixels is always
        // replaced together with bitmap, which is why the non-null assertions hold.
        pixels = ByteBuffer.allocateDirect(width * height * 4)
      }
    }
    return pixels!!.also { it.rewind() }
  }

  /** Hands [nextInput]'s bytes to ML Kit. Caller must have gotten non-null from it. */
  fun submit(rotation: Int) {
    // Without a prior nextInput there is no bitmap, and the call does nothing.
    val source = bitmap ?: return
    // copyPixelsFromBuffer reads from the buffer's current position.
    pixels!!.rewind()
    source.copyPixelsFromBuffer(pixels!!)
    // Set only after the copy, so nextInput returns null from here until the completion listener
    // or the catch below clears it.
    busy.set(true)
    executor.execute { segment(source, rotation) }
  }

  /** Hands the current mask to [upload] under the lock; does nothing until a new result has landed. */
  fun takeMask(upload: (ByteBuffer, Int, Int, Int) -> Unit) {
    synchronized(lock) {
      val liveMask = mask ?: return
      // Most calls have nothing new since the last take; the version compare turns those into
      // an early return instead of uploading the same mask again.
      if (maskVersion == takenVersion) return

      takenVersion = maskVersion
      // Rewound because publish leaves the position at the end. upload runs while holding lock, so
      // publish waits until it returns.
      upload(liveMask.also { it.rewind() }, maskWidth, maskHeight, maskRotation)
    }
  }

  /** Masks delivered since the last call. */
  fun takeMaskCount(): Int = masks.getAndSet(0)

  fun release() {
    released = true
    // Queued on the executor so closing runs after any segment already queued, and on the thread
    // that owns client.
    executor.execute {
      client?.close()
      client = null
    }
  }

  @Suppress("TooGenericExceptionCaught")
  private fun segment(bitmap: Bitmap, rotation: Int) {
    try {
      if (released) {
        busy.set(false)
        return
      }

      val segmenter = client ?: Segmentation.getClient(options).also { client = it }

      // The bitmap is segmented unrotated; the rotation travels with the published mask instead.
      segmenter.process(InputImage.fromBitmap(bitmap, 0))
        // Delivered back on our executor, where client and failures live.
        .addOnSuccessListener(executor) { publish(it, rotation) }
        .addOnFailureListener(executor) { failed(it) }
        .addOnCompleteListener(executor) { busy.set(false) }
    } catch (e: Exception) {
      // A synchronous throw skips the listeners entirely, so it takes the failure path directly.
      failed(e)
      // Cleared here too, because the completion listener may never have been attached.
      busy.set(false)
    }
  }

  /**
   * Quantises the segmentation confidences into the staging array, then copies them into the
   * published mask. The confidences are kept soft rather than thresholded into a hard
   * person/background cutout.
   */
  private fun publish(result: SegmentationMask, rotation: Int) {
    // Results that land after release are dropped and do not reset the failure count.
    if (released) return

    failures = 0
    val width = result.width
    val height = result.height
    val confidence = result.buffer.run {
      // asFloatBuffer starts at the buffer's current position, so rewind first to read from the
      // first confidence.
      rewind()
      asFloatBuffer()
    }
    val count = width * height
    if (confidences.size != count) confidences = ByteArray(count)

    for (i in 0 until count) {
      // Clamp to 0..1, scale onto the full unsigned byte range and round to nearest.
      confidences[i] = (confidence[i].coerceIn(0f, 1f) * 255f + 0.5f).toInt().toByte()
    }

    synchronized(lock) {
      // Reuse the published buffer unless the size changed.
      val staged = mask?.takeIf { it.capacity() == count } ?: ByteBuffer.allocateDirect(count)
      mask = staged.also {
        it.rewind()
        it.put(confidences)
      }
      maskWidth = width
      maskHeight = height
      maskRotation = rotation
      maskVersion++
    }
    masks.incrementAndGet()
  }

  private fun failed(e: Exception) {
    if (released) return
    // Equality rather than >= means a sustained run is reported once: the third consecutive
    // failure calls onFailure, and later ones stay silent until a success resets the count.
    if (++failures == MAX_FAILURES) onFailure(e)
  }
}
