package expo.modules.videoeffects

import android.os.Handler
import android.os.SystemClock
import android.util.Log
import com.oney.WebRTCModule.videoEffects.VideoFrameProcessor
import java.util.Locale
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoFrame

/**
 * Blurs the background of each camera frame, using [PersonSegmenter] for the person mask and
 * [BlurRenderer] for the drawing. On the first failure it reports once through [onFailure] and
 * from then on passes frames through unchanged.
 */
class BackgroundBlurProcessor(
  private val onFailure: (String) -> Unit,
) : VideoFrameProcessor {
  private var renderer: BlurRenderer? = null
  private var segmenter: PersonSegmenter? = null
  // Set from the segmentation callback and picked up by the next frame.
  @Volatile
  private var segmenterFailed = false
  // Once set, frames pass through unchanged and onFailure has been called.
  private var failed = false

  // Renderer and segmenter are released after IDLE_MS without frames.
  private var lastFrameAt = 0L
  private var handler: Handler? = null
  private val idleCheck = Runnable { releaseIfIdle() }

  private var statsSince = 0L
  private var statsFrames = 0
  private var statsNanos = 0L

  override fun process(frame: VideoFrame, textureHelper: SurfaceTextureHelper?): VideoFrame {
    // Without a texture helper there is nowhere to render, so the frame passes through and this
    // does not count as a failure.
    if (failed || textureHelper == null) return unchanged(frame)
    if (segmenterFailed) {
      fail("Person segmentation failed")
      return unchanged(frame)
    }
    val started = System.nanoTime()
    try {
      lastFrameAt = SystemClock.uptimeMillis()
      // start sets segmenter before renderer, and releaseIfIdle clears both together, so segmenter
      // is non-null whenever renderer is.
      val blurred = (renderer ?: start(textureHelper.handler)).render(frame, segmenter!!)
      record(frame, System.nanoTime() - started)
      return blurred ?: unchanged(frame)
    } catch (e: Throwable) {
      Log.e(TAG, "Background blur failed, the camera goes out as it is", e)
      fail(e.message ?: e.javaClass.simpleName)
      return unchanged(frame)
    }
  }

  /** Creates the renderer and segmenter on the frame thread and schedules the idle check. */
  private fun start(onto: Handler): BlurRenderer =
    BlurRenderer(onto).also { blurRenderer ->
      segmenter = PersonSegmenter { segmentationError ->
        Log.e(TAG, "Person segmentation failed", segmentationError)
        segmenterFailed = true
      }
      renderer = blurRenderer
      handler = onto
      statsSince = SystemClock.uptimeMillis()
      onto.postDelayed(idleCheck, IDLE_MS)
    }

  private fun fail(message: String) {
    // Both segmentation and render failures end up here, and this guard keeps onFailure to a
    // single call.
    if (failed) return
    failed = true
    onFailure(message)
  }

  // The returned frame is released by the caller, so the original is retained before handing it back.
  private fun unchanged(frame: VideoFrame): VideoFrame = frame.also { it.retain() }

  private fun releaseIfIdle() {
    val blurRenderer = renderer ?: return
    // With the last frame at 5000 ms, a check at 6500 ms finds 1500 ms idle and re-posts itself,
    // and the check at 8500 ms releases.
    if (SystemClock.uptimeMillis() - lastFrameAt >= IDLE_MS) {
      // Taken only once the GPU part has let go, so a failed release is tried again.
      if (releaseQuietly(blurRenderer)) {
        renderer = null
        segmenter?.release()
        segmenter = null
        return
      }
    }
    // This re-posts while the renderer is still in use or its release failed. After a release
    // nothing re-posts until start runs again.
    handler?.postDelayed(idleCheck, IDLE_MS)
  }

  // A release that throws counts as done, so it is not retried.
  private fun releaseQuietly(blurRenderer: BlurRenderer): Boolean =
    try {
      blurRenderer.release()
    } catch (e: Exception) {
      Log.w(TAG, "Could not free the blur's GPU resources", e)
      true
    }

  // Collects per-frame timings and logs a summary every STATS_MS.
  private fun record(frame: VideoFrame, nanos: Long) {
    statsFrames++
    statsNanos += nanos
    val now = SystemClock.uptimeMillis()
    if (now - statsSince < STATS_MS) return
    // statsFrames is at least 1 here. Over 10000 ms, 300 frames taking 1.5e9 ns in all log 5.0 ms
    // a frame and 30.0 frames/s.
    val seconds = (now - statsSince) / 1000f
    Log.d(
      TAG,
      String.format(
        Locale.ROOT,
        "%dx%d: %.1f ms a frame, %.1f frames/s, %.1f masks/s",
        frame.buffer.width,
        frame.buffer.height,
        statsNanos / 1e6 / statsFrames,
        statsFrames / seconds,
        (segmenter?.takeMaskCount() ?: 0) / seconds,
      ),
    )
    statsSince = now
    statsFrames = 0
    statsNanos = 0
  }

  companion object {
    const val NAME = "hithra-blur"

    const val TAG = "HithraBlur"

    private const val IDLE_MS = 2000L

    private const val STATS_MS = 10000L
  }
}
