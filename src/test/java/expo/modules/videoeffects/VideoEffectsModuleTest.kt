/*
 * Checks VideoEffectsModule's device check and its BackgroundBlurProcessor, which the module
 * registers with WebRTC's ProcessorProvider under NAME when it is created. Small I420 frames go
 * through the processor with a SurfaceTextureHelper. The tests read the processor's internal
 * fields by reflection and read the events the module sent from the host.
 */
package expo.modules.videoeffects

import android.app.ActivityManager
import android.os.Looper
import com.oney.WebRTCModule.videoEffects.ProcessorProvider
import com.oney.WebRTCModule.videoEffects.VideoEffectProcessor
import expo.modules.app
import expo.modules.host
import java.nio.ByteBuffer
import java.time.Duration
import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Whether the device suits the blur, and the blur on camera frames. */
@RunWith(RobolectricTestRunner::class)
class VideoEffectsModuleTest {
  private val module = host(VideoEffectsModule())

  private fun cameraFrame(rotation: Int = 90, timestampNs: Long = 123_456L): VideoFrame {
    val plane = { size: Int -> ByteBuffer.allocateDirect(size) }
    // A 64×48 frame with a full-size luma plane and two 32×24 chroma planes, each stride equal to
    // its plane's width, and no release callback.
    return VideoFrame(JavaI420Buffer.wrap(64, 48, plane(64 * 48), 64, plane(32 * 24), 32, plane(32 * 24), 32, null), rotation, timestampNs)
  }

  /** A camera whose frames can't be read. */
  private fun brokenFrame() = VideoFrame(
    object : VideoFrame.Buffer {
      override fun getWidth() = 64
      override fun getHeight() = 48
      // Reading the pixels throws, and its message, camera gone, is what the error event must
      // carry.
      override fun toI420(): VideoFrame.I420Buffer = throw IllegalStateException("camera gone")
      override fun retain() = Unit
      override fun release() = Unit
      override fun cropAndScale(x: Int, y: Int, w: Int, h: Int, sw: Int, sh: Int) = this
    },
    0,
    1L,
  )

  @Test
  fun isSupportedIsFalseOnLowRamDevices() {
    // Robolectric's device is not low-RAM by default.
    assertEquals(true, module.call("isSupported"))
    shadowOf(app.getSystemService(ActivityManager::class.java)).setIsLowRamDevice(true)
    assertEquals(false, module.call("isSupported"))
  }

  @Test
  fun cameraFramesAreBlurredThroughWebRtcsProcessor() {
    // Registered when the module was created.
    val processor = ProcessorProvider.getProcessor(BackgroundBlurProcessor.NAME)!!
    val helper = SurfaceTextureHelper.create("camera", null)
    val sent = mutableListOf<VideoFrame>()
    // The sink collects what the processor sends on for one captured frame.
    VideoEffectProcessor(listOf(processor), helper).apply { setSink { sent += it } }.onFrameCaptured(cameraFrame())

    val blurred = sent.single()
    assertTrue(blurred.buffer is VideoFrame.TextureBuffer)
    // The blurred frame is a texture that keeps the camera frame's rotation and timestamp.
    assertEquals(90 to 123_456L, blurred.rotation to blurred.timestampNs)
    assertTrue(module.events.isEmpty())

    // WebRTC's processor has released the sent frame; two seconds without frames release the renderer and the segmenter.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    // The main looper's two seconds run first and the helper's own looper drains after them, so
    // work handed to the helper's thread runs before the fields are read.
    shadowOf(helper.handler.looper).idle()
    assertNull(ReflectionHelpers.getField(processor, "renderer"))
    assertNull(ReflectionHelpers.getField(processor, "segmenter"))
  }

  @Test
  fun withoutATextureHelperFramesPassThrough() {
    val frame = cameraFrame()
    // With a null helper the very same frame instance comes back.
    assertSame(frame, ProcessorProvider.getProcessor(BackgroundBlurProcessor.NAME)!!.process(frame, null))
  }

  @Test
  fun theFirstFailureIsReportedOnceAndLaterFramesPassThrough() {
    val processor = ProcessorProvider.getProcessor(BackgroundBlurProcessor.NAME)!!
    val helper = SurfaceTextureHelper.create("camera", null)
    processor.process(brokenFrame(), helper)
    val frame = cameraFrame()
    // After the failure a good frame still comes back untouched, and the events hold only one
    // onError.
    assertSame(frame, processor.process(frame, helper))
    assertEquals(listOf("onError" to mapOf("effect" to "hithra-blur", "message" to "camera gone")), module.events.toList())
  }
}
